/*
 * Ten named int values held as public static fields that ascend with the letter.
 */
package app.res;

public final class BoolIds {
    public static int boolLowA = 2131099770;
    public static int boolLowB = 2131099774;
    public static int boolLowC = 2131099775;
    public static int boolLowD = 2131099776;
    public static int boolLowE = 2131099777;
    /**
     * The jump from boolLowE at 2131099777 to boolLowF at 2131100572 is the widest gap between
     * neighbouring fields here.
     */
    public static int boolLowF = 2131100572;
    public static int boolLowG = 2131100875;
    public static int boolLowH = 2131100902;
    public static int boolLowI = 2131100903;
    public static int boolLowJ = 2131100906;
}
