/*
 * Holds 121 int drawable IDs as blank static finals, each set once in the static initializer when
 * the class is first initialized. Every value has the upper 16 bits 0x7f08, and the low parts run
 * without gaps or repeats from 0x027e to 0x02f6. They fall into three blocks of 52 slots: base
 * names, then the _0 names, then the _1 names, with lower-case letters ahead of upper-case ones in
 * each block. Because the fields are not constant expressions, readers get the value at run time
 * instead of an inlined copy, and cannot use them as switch case labels.
 */
package app.res.ids;

/**
 * Final, so no subclass can add IDs; because every field is a blank final, the compiler requires
 * the static block to assign each one exactly once, so a new field with no assignment, or with
 * two, will not compile.
 */
public final class DrawableIds {
    /**
     * Upper-case names come in pairs: a base ID and an _0 ID that is always 0x34 (52) higher, one
     * full block further on.
     */
    public static final int drawableA;
    public static final int drawableA_0;
    public static final int drawableB;
    public static final int drawableB_0;
    public static final int drawableC;
    public static final int drawableC_0;
    public static final int drawableD;
    public static final int drawableD_0;
    public static final int drawableE;
    public static final int drawableE_0;
    public static final int drawableF;
    public static final int drawableF_0;
    public static final int drawableG;
    public static final int drawableG_0;
    public static final int drawableH;
    public static final int drawableH_0;
    public static final int drawableI;
    public static final int drawableI_0;
    public static final int drawableJ;
    public static final int drawableJ_0;
    public static final int drawableK;
    public static final int drawableK_0;
    public static final int drawableL;
    public static final int drawableL_0;
    public static final int drawableM;
    public static final int drawableM_0;
    public static final int drawableN;
    public static final int drawableN_0;
    public static final int drawableO;
    public static final int drawableO_0;
    public static final int drawableP;
    public static final int drawableP_0;
    public static final int drawableQ;
    public static final int drawableQ_0;
    public static final int drawableR;
    public static final int drawableR_0;
    public static final int drawableS;
    public static final int drawableS_0;
    public static final int drawableT;
    public static final int drawableT_0;
    public static final int drawableU;
    public static final int drawableU_0;
    public static final int drawableV;
    public static final int drawableV_0;
    public static final int drawableW;
    public static final int drawableW_0;
    public static final int drawableX;
    public static final int drawableX_0;
    public static final int drawableY;
    public static final int drawableY_0;
    public static final int drawableZ;
    public static final int drawableZ_0;
    /**
     * Lower-case names from a to q come in triples of base, _0 and _1, each step 0x34 apart; these
     * bases hold the lowest values in the file.
     */
    public static final int drawableLowerA;
    public static final int drawableLowerA_0;
    public static final int drawableLowerA_1;
    public static final int drawableLowerB;
    public static final int drawableLowerB_0;
    public static final int drawableLowerB_1;
    public static final int drawableLowerC;
    public static final int drawableLowerC_0;
    public static final int drawableLowerC_1;
    public static final int drawableLowerD;
    public static final int drawableLowerD_0;
    public static final int drawableLowerD_1;
    public static final int drawableLowerE;
    public static final int drawableLowerE_0;
    public static final int drawableLowerE_1;
    public static final int drawableLowerF;
    public static final int drawableLowerF_0;
    public static final int drawableLowerF_1;
    public static final int drawableLowerG;
    public static final int drawableLowerG_0;
    public static final int drawableLowerG_1;
    public static final int drawableLowerH;
    public static final int drawableLowerH_0;
    public static final int drawableLowerH_1;
    public static final int drawableLowerI;
    public static final int drawableLowerI_0;
    public static final int drawableLowerI_1;
    public static final int drawableLowerJ;
    public static final int drawableLowerJ_0;
    public static final int drawableLowerJ_1;
    public static final int drawableLowerK;
    public static final int drawableLowerK_0;
    public static final int drawableLowerK_1;
    public static final int drawableLowerL;
    public static final int drawableLowerL_0;
    public static final int drawableLowerL_1;
    public static final int drawableLowerM;
    public static final int drawableLowerM_0;
    public static final int drawableLowerM_1;
    public static final int drawableLowerN;
    public static final int drawableLowerN_0;
    public static final int drawableLowerN_1;
    public static final int drawableLowerO;
    public static final int drawableLowerO_0;
    public static final int drawableLowerO_1;
    public static final int drawableLowerP;
    public static final int drawableLowerP_0;
    public static final int drawableLowerP_1;
    public static final int drawableLowerQ;
    public static final int drawableLowerQ_0;
    public static final int drawableLowerQ_1;
    /**
     * From r to z there is no _1 field, so the third block holds only the 17 entries for a through
     * q and ends at drawableLowerQ_1.
     */
    public static final int drawableLowerR;
    public static final int drawableLowerR_0;
    public static final int drawableLowerS;
    public static final int drawableLowerS_0;
    public static final int drawableLowerT;
    public static final int drawableLowerT_0;
    public static final int drawableLowerU;
    public static final int drawableLowerU_0;
    public static final int drawableLowerV;
    public static final int drawableLowerV_0;
    public static final int drawableLowerW;
    public static final int drawableLowerW_0;
    public static final int drawableLowerX;
    public static final int drawableLowerX_0;
    public static final int drawableLowerY;
    public static final int drawableLowerY_0;
    public static final int drawableLowerZ;
    public static final int drawableLowerZ_0;

    static {
        // Upper half of the first block: 0x7f080298 is the block start 0x7f08027e plus 26, so the
        // 26 lower-case bases fill the slots before it.
        drawableA = 0x7f080298;
        // 0x7f0802cc minus 0x7f080298 is 0x34, the same 52-slot stride that separates every base
        // from its _0 partner.
        drawableA_0 = 0x7f0802cc;
        drawableB = 0x7f080299;
        drawableB_0 = 0x7f0802cd;
        drawableC = 0x7f08029a;
        drawableC_0 = 0x7f0802ce;
        drawableD = 0x7f08029b;
        drawableD_0 = 0x7f0802cf;
        drawableE = 0x7f08029c;
        drawableE_0 = 0x7f0802d0;
        drawableF = 0x7f08029d;
        drawableF_0 = 0x7f0802d1;
        drawableG = 0x7f08029e;
        drawableG_0 = 0x7f0802d2;
        drawableH = 0x7f08029f;
        drawableH_0 = 0x7f0802d3;
        drawableI = 0x7f0802a0;
        drawableI_0 = 0x7f0802d4;
        drawableJ = 0x7f0802a1;
        drawableJ_0 = 0x7f0802d5;
        drawableK = 0x7f0802a2;
        drawableK_0 = 0x7f0802d6;
        drawableL = 0x7f0802a3;
        drawableL_0 = 0x7f0802d7;
        drawableM = 0x7f0802a4;
        drawableM_0 = 0x7f0802d8;
        drawableN = 0x7f0802a5;
        drawableN_0 = 0x7f0802d9;
        drawableO = 0x7f0802a6;
        drawableO_0 = 0x7f0802da;
        drawableP = 0x7f0802a7;
        drawableP_0 = 0x7f0802db;
        drawableQ = 0x7f0802a8;
        drawableQ_0 = 0x7f0802dc;
        drawableR = 0x7f0802a9;
        drawableR_0 = 0x7f0802dd;
        drawableS = 0x7f0802aa;
        drawableS_0 = 0x7f0802de;
        drawableT = 0x7f0802ab;
        drawableT_0 = 0x7f0802df;
        drawableU = 0x7f0802ac;
        drawableU_0 = 0x7f0802e0;
        drawableV = 0x7f0802ad;
        drawableV_0 = 0x7f0802e1;
        drawableW = 0x7f0802ae;
        drawableW_0 = 0x7f0802e2;
        drawableX = 0x7f0802af;
        drawableX_0 = 0x7f0802e3;
        drawableY = 0x7f0802b0;
        drawableY_0 = 0x7f0802e4;
        // drawableZ at 0x2b1 closes the first block; the next value, 0x2b2, is drawableLowerA_0,
        // which opens the second block.
        drawableZ = 0x7f0802b1;
        // drawableZ_0 at 0x2e5 closes the second block, and 0x2e6 opens the third with
        // drawableLowerA_1.
        drawableZ_0 = 0x7f0802e5;
        // 0x7f08027e is the smallest value in the class, so the lower-case base names start the
        // first block at offset 0.
        drawableLowerA = 0x7f08027e;
        drawableLowerA_0 = 0x7f0802b2;
        // Third block: 0x2e6 = 0x2b2 + 0x34, so the lower-case triple a, a_0, a_1 is 0x27e, 0x2b2,
        // 0x2e6.
        drawableLowerA_1 = 0x7f0802e6;
        drawableLowerB = 0x7f08027f;
        drawableLowerB_0 = 0x7f0802b3;
        drawableLowerB_1 = 0x7f0802e7;
        drawableLowerC = 0x7f080280;
        drawableLowerC_0 = 0x7f0802b4;
        drawableLowerC_1 = 0x7f0802e8;
        drawableLowerD = 0x7f080281;
        drawableLowerD_0 = 0x7f0802b5;
        drawableLowerD_1 = 0x7f0802e9;
        drawableLowerE = 0x7f080282;
        drawableLowerE_0 = 0x7f0802b6;
        drawableLowerE_1 = 0x7f0802ea;
        drawableLowerF = 0x7f080283;
        drawableLowerF_0 = 0x7f0802b7;
        drawableLowerF_1 = 0x7f0802eb;
        drawableLowerG = 0x7f080284;
        drawableLowerG_0 = 0x7f0802b8;
        drawableLowerG_1 = 0x7f0802ec;
        drawableLowerH = 0x7f080285;
        drawableLowerH_0 = 0x7f0802b9;
        drawableLowerH_1 = 0x7f0802ed;
        drawableLowerI = 0x7f080286;
        drawableLowerI_0 = 0x7f0802ba;
        drawableLowerI_1 = 0x7f0802ee;
        drawableLowerJ = 0x7f080287;
        drawableLowerJ_0 = 0x7f0802bb;
        drawableLowerJ_1 = 0x7f0802ef;
        drawableLowerK = 0x7f080288;
        drawableLowerK_0 = 0x7f0802bc;
        drawableLowerK_1 = 0x7f0802f0;
        drawableLowerL = 0x7f080289;
        drawableLowerL_0 = 0x7f0802bd;
        drawableLowerL_1 = 0x7f0802f1;
        drawableLowerM = 0x7f08028a;
        drawableLowerM_0 = 0x7f0802be;
        drawableLowerM_1 = 0x7f0802f2;
        drawableLowerN = 0x7f08028b;
        drawableLowerN_0 = 0x7f0802bf;
        drawableLowerN_1 = 0x7f0802f3;
        drawableLowerO = 0x7f08028c;
        drawableLowerO_0 = 0x7f0802c0;
        drawableLowerO_1 = 0x7f0802f4;
        drawableLowerP = 0x7f08028d;
        drawableLowerP_0 = 0x7f0802c1;
        drawableLowerP_1 = 0x7f0802f5;
        drawableLowerQ = 0x7f08028e;
        drawableLowerQ_0 = 0x7f0802c2;
        // drawableLowerQ_1 at 0x7f0802f6 is the largest value in the class; no slot after it is
        // assigned.
        drawableLowerQ_1 = 0x7f0802f6;
        // r's _0 value, 0x2c3, follows q_0 at 0x2c2 in the second block, and r has no _1 partner.
        drawableLowerR = 0x7f08028f;
        drawableLowerR_0 = 0x7f0802c3;
        drawableLowerS = 0x7f080290;
        drawableLowerS_0 = 0x7f0802c4;
        drawableLowerT = 0x7f080291;
        drawableLowerT_0 = 0x7f0802c5;
        drawableLowerU = 0x7f080292;
        drawableLowerU_0 = 0x7f0802c6;
        drawableLowerV = 0x7f080293;
        drawableLowerV_0 = 0x7f0802c7;
        drawableLowerW = 0x7f080294;
        drawableLowerW_0 = 0x7f0802c8;
        drawableLowerX = 0x7f080295;
        drawableLowerX_0 = 0x7f0802c9;
        drawableLowerY = 0x7f080296;
        drawableLowerY_0 = 0x7f0802ca;
        drawableLowerZ = 0x7f080297;
        // drawableLowerZ_0 at 0x2cb sits directly before drawableA_0 at 0x2cc, so in the second
        // block the lower-case _0 IDs come before the upper-case ones, just as the bases do in the
        // first.
        drawableLowerZ_0 = 0x7f0802cb;
    }
}
