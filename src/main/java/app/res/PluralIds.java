/*
 * Three named int values, ascending from 2131427330 to 2131427383 with gaps between them.
 */
package app.res;

public final class PluralIds {
    public static int pluralLowA = 2131427330;
    public static int pluralLowB = 2131427371;
    public static int pluralLowC = 2131427383;
}
