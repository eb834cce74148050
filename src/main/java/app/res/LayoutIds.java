/*
 * Twenty-eight named int values held as public static, non-final fields, so each can be reassigned
 * and none is a compile-time constant.
 */
package app.res;

public final class LayoutIds {
    /**
     * layoutA and layoutB (2131558861 and 2131558862) lie above every layoutLow value, whose
     * largest is layoutLowZ at 2131558855, so declaration order is not value order.
     */
    public static int layoutA = 2131558861;
    public static int layoutB = 2131558862;
    /**
     * The layoutLow values climb with the letter but skip numbers; for example, they jump from
     * 2131558622 at layoutLowE to 2131558629 at layoutLowF.
     */
    public static int layoutLowA = 2131558617;
    public static int layoutLowB = 2131558619;
    public static int layoutLowC = 2131558620;
    public static int layoutLowD = 2131558621;
    public static int layoutLowE = 2131558622;
    public static int layoutLowF = 2131558629;
    public static int layoutLowG = 2131558630;
    public static int layoutLowH = 2131558631;
    public static int layoutLowI = 2131558824;
    public static int layoutLowJ = 2131558825;
    public static int layoutLowK = 2131558826;
    public static int layoutLowL = 2131558828;
    public static int layoutLowM = 2131558829;
    public static int layoutLowN = 2131558830;
    public static int layoutLowO = 2131558839;
    public static int layoutLowP = 2131558840;
    public static int layoutLowQ = 2131558841;
    public static int layoutLowR = 2131558843;
    public static int layoutLowS = 2131558845;
    public static int layoutLowT = 2131558848;
    public static int layoutLowU = 2131558849;
    public static int layoutLowV = 2131558850;
    public static int layoutLowW = 2131558851;
    public static int layoutLowX = 2131558852;
    public static int layoutLowY = 2131558854;
    public static int layoutLowZ = 2131558855;
}
