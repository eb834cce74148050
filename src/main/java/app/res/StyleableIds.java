/*
 * Sixty-two named int values held as public static, non-final fields. No value repeats, and the
 * three series occupy separate value ranges.
 */
package app.res;

/**
 * Because the fields are not final, a switch statement cannot use them as case labels, and each
 * read fetches the current value. Reassigning one changes what every later reader sees.
 */
public final class StyleableIds {
    /**
     * Uppercase values run from 2130969563 (styleableA) to 2130969912 (styleableZ). They sit above
     * every styleableLow value and below every 0-suffixed value.
     */
    public static int styleableA = 2130969563;
    public static int styleableB = 2130969590;
    public static int styleableC = 2130969604;
    public static int styleableD = 2130969607;
    public static int styleableE = 2130969608;
    public static int styleableF = 2130969610;
    public static int styleableG = 2130969612;
    public static int styleableH = 2130969613;
    public static int styleableI = 2130969614;
    public static int styleableJ = 2130969618;
    public static int styleableK = 2130969619;
    public static int styleableL = 2130969620;
    public static int styleableM = 2130969622;
    public static int styleableN = 2130969626;
    public static int styleableO = 2130969642;
    public static int styleableP = 2130969661;
    public static int styleableQ = 2130969812;
    public static int styleableR = 2130969823;
    public static int styleableS = 2130969877;
    public static int styleableT = 2130969878;
    public static int styleableU = 2130969879;
    /**
     * styleableV through styleableZ, then styleableLowA0 through styleableLowC0, form eight
     * consecutive values from 2130969908 to 2130969915.
     */
    public static int styleableV = 2130969908;
    public static int styleableW = 2130969909;
    public static int styleableX = 2130969910;
    public static int styleableY = 2130969911;
    public static int styleableZ = 2130969912;
    /**
     * styleableLowA–styleableLowZ span 2130968644–2130969556, the lowest range here. styleableLowZ
     * (2130969556) and styleableA (2130969563) are just 7 apart.
     */
    public static int styleableLowA = 2130968644;
    /**
     * Only letters A through J have a 0-suffixed field. These ten start at 2130969913, one above
     * styleableZ, and end at 2130970245, the largest value in the class.
     */
    public static int styleableLowA0 = 2130969913;
    public static int styleableLowB = 2130968683;
    public static int styleableLowB0 = 2130969914;
    public static int styleableLowC = 2130968729;
    public static int styleableLowC0 = 2130969915;
    public static int styleableLowD = 2130968818;
    public static int styleableLowD0 = 2130969981;
    public static int styleableLowE = 2130968873;
    public static int styleableLowE0 = 2130969999;
    public static int styleableLowF = 2130968888;
    public static int styleableLowF0 = 2130970026;
    public static int styleableLowG = 2130968890;
    public static int styleableLowG0 = 2130970041;
    public static int styleableLowH = 2130968904;
    public static int styleableLowH0 = 2130970061;
    public static int styleableLowI = 2130968910;
    public static int styleableLowI0 = 2130970129;
    public static int styleableLowJ = 2130968912;
    public static int styleableLowJ0 = 2130970245;
    /**
     * styleableLowK through styleableLowZ have no 0-suffixed partner.
     */
    public static int styleableLowK = 2130968984;
    public static int styleableLowL = 2130969094;
    public static int styleableLowM = 2130969095;
    public static int styleableLowN = 2130969096;
    public static int styleableLowO = 2130969201;
    public static int styleableLowP = 2130969330;
    public static int styleableLowQ = 2130969331;
    public static int styleableLowR = 2130969518;
    public static int styleableLowS = 2130969520;
    public static int styleableLowT = 2130969521;
    public static int styleableLowU = 2130969525;
    public static int styleableLowV = 2130969535;
    public static int styleableLowW = 2130969536;
    public static int styleableLowX = 2130969543;
    public static int styleableLowY = 2130969546;
    public static int styleableLowZ = 2130969556;
}
