/*
 * Holds two int IDs with consecutive values, assigned once at class initialization.
 */
package app.res.ids;

public final class AttrIds {
    public static final int alphaAttr;
    public static final int betaAttr;

    static {
        alphaAttr = 0x7f010026;
        betaAttr = 0x7f010027;
    }
}
