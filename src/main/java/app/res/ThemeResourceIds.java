/*
 * Holds one int resource identifier, set once by a static initializer when the class loads.
 */
package app.res;

public abstract class ThemeResourceIds {
    public static int res_7f110128;
    static {
        res_7f110128 = 2131820840;
    }
}
