/*
 * Holds one int ID, set by the static initializer.
 */
package app.res.ids;

public final class LayoutIds {
    public static final int layoutMain;

    static {
        layoutMain = 0x7f0b002d;
    }
}
