/*
 * Fifty-seven distinct named int values held as public static, non-final fields. They form an
 * uppercase series, a lowercase series and five 0-suffixed extras.
 */
package app.res;

/**
 * Sorted by value, the order is viewLowA–viewLowZ (2131362112–2131363020), then viewA–viewZ
 * (2131363023–2131363471), then viewLowA0–viewLowE0 (2131363472–2131363864), so declaration order
 * is not value order.
 */
public final class ViewIds {
    public static int viewA = 2131363023;
    public static int viewB = 2131363025;
    public static int viewC = 2131363026;
    public static int viewD = 2131363030;
    public static int viewE = 2131363032;
    public static int viewF = 2131363033;
    public static int viewG = 2131363034;
    public static int viewH = 2131363035;
    public static int viewI = 2131363036;
    public static int viewJ = 2131363040;
    public static int viewK = 2131363041;
    public static int viewL = 2131363042;
    public static int viewM = 2131363043;
    public static int viewN = 2131363044;
    public static int viewO = 2131363045;
    public static int viewP = 2131363046;
    public static int viewQ = 2131363047;
    /**
     * viewR jumps to 2131363241 from viewQ at 2131363047, so a value cannot be inferred from its
     * neighbouring letters.
     */
    public static int viewR = 2131363241;
    public static int viewS = 2131363293;
    public static int viewT = 2131363308;
    public static int viewU = 2131363309;
    public static int viewV = 2131363453;
    public static int viewW = 2131363454;
    public static int viewX = 2131363469;
    public static int viewY = 2131363470;
    public static int viewZ = 2131363471;
    public static int viewLowA = 2131362112;
    /**
     * viewLowA0 (2131363472) is one above viewZ (2131363471). The 0-suffixed fields exist only for
     * letters A through E.
     */
    public static int viewLowA0 = 2131363472;
    public static int viewLowB = 2131362168;
    public static int viewLowB0 = 2131363473;
    public static int viewLowC = 2131362172;
    public static int viewLowC0 = 2131363474;
    public static int viewLowD = 2131362190;
    /**
     * viewLowD0 jumps to 2131363853 from viewLowC0 at 2131363474.
     */
    public static int viewLowD0 = 2131363853;
    public static int viewLowE = 2131362232;
    public static int viewLowE0 = 2131363864;
    public static int viewLowF = 2131362233;
    public static int viewLowG = 2131362473;
    public static int viewLowH = 2131362515;
    /**
     * viewLowI, viewLowJ and viewLowK are consecutive, from 2131362780 to 2131362782.
     */
    public static int viewLowI = 2131362780;
    public static int viewLowJ = 2131362781;
    public static int viewLowK = 2131362782;
    public static int viewLowL = 2131362785;
    public static int viewLowM = 2131362787;
    public static int viewLowN = 2131362788;
    public static int viewLowO = 2131362790;
    public static int viewLowP = 2131362797;
    public static int viewLowQ = 2131363009;
    public static int viewLowR = 2131363011;
    public static int viewLowS = 2131363012;
    public static int viewLowT = 2131363013;
    public static int viewLowU = 2131363014;
    public static int viewLowV = 2131363016;
    public static int viewLowW = 2131363017;
    public static int viewLowX = 2131363018;
    public static int viewLowY = 2131363019;
    public static int viewLowZ = 2131363020;
}
