/*
 * A single named int value, 2131820546, held in a public static field.
 */
package app.res;

public final class MenuIds {
    public static int menuLowA = 2131820546;
}
