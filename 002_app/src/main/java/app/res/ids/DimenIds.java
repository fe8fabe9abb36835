/*
 * Holds four int IDs with consecutive values, assigned at class initialization, so none is a
 * compile-time constant.
 */
package app.res.ids;

public final class DimenIds {
    public static final int dimenOne;
    public static final int dimenTwo;
    public static final int dimenThree;
    public static final int dimenFour;

    static {
        dimenOne = 0x7f0701f6;
        dimenTwo = 0x7f0701f7;
        dimenThree = 0x7f0701f8;
        dimenFour = 0x7f0701f9;
    }
}
