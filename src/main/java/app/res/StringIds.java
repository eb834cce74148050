/*
 * Fifty-three named int values held as public static, non-final fields, none sharing a value. The
 * uppercase and lowercase series interleave by value instead of following field order.
 */
package app.res;

public final class StringIds {
    /**
     * Sorted by value, the order is stringLowA (2131951805), then stringLowB–stringLowZ
     * (2131951846–2131952457), then stringA–stringZ (2131952458–2131952612), and last stringLowA0
     * (2131952934). This makes stringLowZ and stringA consecutive numbers.
     */
    public static int stringA = 2131952458;
    public static int stringB = 2131952459;
    public static int stringC = 2131952460;
    public static int stringD = 2131952461;
    public static int stringE = 2131952462;
    public static int stringF = 2131952463;
    public static int stringG = 2131952464;
    public static int stringH = 2131952465;
    public static int stringI = 2131952466;
    public static int stringJ = 2131952467;
    public static int stringK = 2131952468;
    public static int stringL = 2131952469;
    public static int stringM = 2131952470;
    public static int stringN = 2131952471;
    /**
     * The run skips 2131952472 between stringN and stringO, and 2131952474–2131952476 before
     * stringP. A value computed as stringA plus a letter offset would therefore be wrong from
     * stringO on.
     */
    public static int stringO = 2131952473;
    public static int stringP = 2131952477;
    public static int stringQ = 2131952478;
    public static int stringR = 2131952479;
    public static int stringS = 2131952480;
    public static int stringT = 2131952481;
    public static int stringU = 2131952482;
    public static int stringV = 2131952483;
    public static int stringW = 2131952484;
    public static int stringX = 2131952485;
    public static int stringY = 2131952486;
    /**
     * stringZ jumps to 2131952612, well past stringY at 2131952486.
     */
    public static int stringZ = 2131952612;
    public static int stringLowA = 2131951805;
    /**
     * stringLowA0 holds the largest value in this class, even though it is declared second.
     */
    public static int stringLowA0 = 2131952934;
    public static int stringLowB = 2131951846;
    public static int stringLowC = 2131951847;
    public static int stringLowD = 2131951848;
    public static int stringLowE = 2131951874;
    public static int stringLowF = 2131952081;
    public static int stringLowG = 2131952167;
    public static int stringLowH = 2131952291;
    public static int stringLowI = 2131952348;
    public static int stringLowJ = 2131952390;
    public static int stringLowK = 2131952392;
    public static int stringLowL = 2131952431;
    public static int stringLowM = 2131952432;
    public static int stringLowN = 2131952433;
    public static int stringLowO = 2131952442;
    public static int stringLowP = 2131952443;
    public static int stringLowQ = 2131952444;
    public static int stringLowR = 2131952445;
    public static int stringLowS = 2131952446;
    public static int stringLowT = 2131952447;
    public static int stringLowU = 2131952450;
    public static int stringLowV = 2131952451;
    public static int stringLowW = 2131952452;
    public static int stringLowX = 2131952455;
    public static int stringLowY = 2131952456;
    public static int stringLowZ = 2131952457;
}
