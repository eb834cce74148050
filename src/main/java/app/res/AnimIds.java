/*
 * Twelve named int values kept as public static fields, which other code reads directly with no
 * methods or setup involved.
 */
package app.res;

public final class AnimIds {
    /**
     * The values rise with the letter but leave gaps, for example 2131230887 then 2131230978, so
     * no field can be derived from another by adding an offset.
     */
    public static int animLowA = 2131230887;
    public static int animLowB = 2131230978;
    public static int animLowC = 2131231119;
    public static int animLowD = 2131231160;
    public static int animLowE = 2131231162;
    public static int animLowF = 2131231170;
    public static int animLowG = 2131231171;
    public static int animLowH = 2131231172;
    public static int animLowI = 2131231181;
    public static int animLowJ = 2131231184;
    public static int animLowK = 2131231190;
    public static int animLowL = 2131231206;
}
