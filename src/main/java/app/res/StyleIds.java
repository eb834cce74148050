/*
 * Forty-three named int values held as public static, non-final fields, so any class can read or
 * reassign them.
 */
package app.res;

public final class StyleIds {
    public static int styleA = 2132018394;
    /**
     * styleB (2132018390) is below styleA (2132018394) and is the only uppercase field out of
     * ascending order. By value it falls between styleLowZ (2132018388) and styleA.
     */
    public static int styleB = 2132018390;
    public static int styleC = 2132018395;
    public static int styleD = 2132018400;
    public static int styleE = 2132018401;
    public static int styleF = 2132018402;
    public static int styleG = 2132018404;
    public static int styleH = 2132018407;
    public static int styleI = 2132018408;
    public static int styleJ = 2132018409;
    public static int styleK = 2132018433;
    public static int styleL = 2132018444;
    public static int styleM = 2132018445;
    public static int styleN = 2132018446;
    public static int styleO = 2132018468;
    public static int styleP = 2132018476;
    public static int styleQ = 2132018480;
    /**
     * The styleLow values ascend from 2132017518 to 2132018388 and all lie below every uppercase
     * value, so the two series occupy separate ranges.
     */
    public static int styleLowA = 2132017518;
    public static int styleLowB = 2132017628;
    public static int styleLowC = 2132017754;
    public static int styleLowD = 2132017821;
    /**
     * From styleLowE (2132018144) to styleLowL (2132018154) the values are close but not
     * consecutive: 2132018150 and 2132018151 are skipped before styleLowJ.
     */
    public static int styleLowE = 2132018144;
    public static int styleLowF = 2132018146;
    public static int styleLowG = 2132018147;
    public static int styleLowH = 2132018148;
    public static int styleLowI = 2132018149;
    public static int styleLowJ = 2132018152;
    public static int styleLowK = 2132018153;
    public static int styleLowL = 2132018154;
    public static int styleLowM = 2132018171;
    public static int styleLowN = 2132018219;
    public static int styleLowO = 2132018222;
    public static int styleLowP = 2132018255;
    public static int styleLowQ = 2132018266;
    public static int styleLowR = 2132018268;
    public static int styleLowS = 2132018296;
    public static int styleLowT = 2132018316;
    public static int styleLowU = 2132018318;
    public static int styleLowV = 2132018321;
    public static int styleLowW = 2132018367;
    public static int styleLowX = 2132018368;
    public static int styleLowY = 2132018376;
    public static int styleLowZ = 2132018388;
}
