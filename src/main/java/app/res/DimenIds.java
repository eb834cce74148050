/*
 * Eighty-five named int values held as public static fields, none sharing a value. Fields are
 * grouped by name rather than by value, so declaration order and numeric order differ.
 */
package app.res;

/**
 * The fields are static but not final. Each can be reassigned at run time, none is a compile-time
 * constant, and none can serve as a switch case label. Every read returns whatever value is
 * current at that moment.
 */
public final class DimenIds {
    /**
     * Sorted by value, the fields fall into four runs: dimenLowA–dimenLowZ
     * (2131165289–2131165497), then dimenA–dimenZ (2131165703–2131166053), then
     * dimenLowA0–dimenLowZ0 (2131166054–2131166218), and last dimenA0–dimenG0
     * (2131166231–2131166252).
     */
    public static int dimenA = 2131165703;
    public static int dimenA0 = 2131166231;
    public static int dimenB = 2131165885;
    public static int dimenB0 = 2131166237;
    public static int dimenC = 2131165892;
    public static int dimenC0 = 2131166244;
    public static int dimenD = 2131165932;
    public static int dimenD0 = 2131166245;
    public static int dimenE = 2131165933;
    public static int dimenE0 = 2131166246;
    public static int dimenF = 2131165939;
    public static int dimenF0 = 2131166247;
    /**
     * dimenG through dimenL step by exactly one, from 2131165953 to 2131165958.
     */
    public static int dimenG = 2131165953;
    public static int dimenG0 = 2131166252;
    public static int dimenH = 2131165954;
    public static int dimenI = 2131165955;
    public static int dimenJ = 2131165956;
    public static int dimenK = 2131165957;
    public static int dimenL = 2131165958;
    /**
     * dimenL at 2131165958 and dimenM at 2131166029 differ by 71, so adjacent letters do not mean
     * adjacent values; look each value up by its name.
     */
    public static int dimenM = 2131166029;
    public static int dimenN = 2131166030;
    public static int dimenO = 2131166031;
    public static int dimenP = 2131166037;
    public static int dimenQ = 2131166040;
    /**
     * dimenR through dimenZ again step by one, from 2131166045 to 2131166053.
     */
    public static int dimenR = 2131166045;
    public static int dimenS = 2131166046;
    public static int dimenT = 2131166047;
    public static int dimenU = 2131166048;
    public static int dimenV = 2131166049;
    public static int dimenW = 2131166050;
    public static int dimenX = 2131166051;
    public static int dimenY = 2131166052;
    public static int dimenZ = 2131166053;
    public static int dimenLowA = 2131165289;
    /**
     * dimenLowA0 at 2131166054 is one above dimenZ at 2131166053, even though the two are declared
     * far apart.
     */
    public static int dimenLowA0 = 2131166054;
    public static int dimenLowB = 2131165290;
    public static int dimenLowB0 = 2131166059;
    public static int dimenLowC = 2131165292;
    public static int dimenLowC0 = 2131166060;
    public static int dimenLowD = 2131165302;
    public static int dimenLowD0 = 2131166066;
    public static int dimenLowE = 2131165307;
    public static int dimenLowE0 = 2131166067;
    public static int dimenLowF = 2131165311;
    public static int dimenLowF0 = 2131166069;
    public static int dimenLowG = 2131165312;
    public static int dimenLowG0 = 2131166075;
    public static int dimenLowH = 2131165317;
    public static int dimenLowH0 = 2131166107;
    public static int dimenLowI = 2131165332;
    public static int dimenLowI0 = 2131166108;
    public static int dimenLowJ = 2131165333;
    public static int dimenLowJ0 = 2131166110;
    public static int dimenLowK = 2131165336;
    public static int dimenLowK0 = 2131166114;
    public static int dimenLowL = 2131165338;
    public static int dimenLowL0 = 2131166115;
    public static int dimenLowM = 2131165339;
    public static int dimenLowM0 = 2131166116;
    public static int dimenLowN = 2131165426;
    public static int dimenLowN0 = 2131166127;
    public static int dimenLowO = 2131165427;
    public static int dimenLowO0 = 2131166128;
    public static int dimenLowP = 2131165430;
    public static int dimenLowP0 = 2131166129;
    public static int dimenLowQ = 2131165431;
    public static int dimenLowQ0 = 2131166130;
    public static int dimenLowR = 2131165432;
    public static int dimenLowR0 = 2131166131;
    public static int dimenLowS = 2131165435;
    public static int dimenLowS0 = 2131166132;
    public static int dimenLowT = 2131165439;
    public static int dimenLowT0 = 2131166153;
    public static int dimenLowU = 2131165441;
    public static int dimenLowU0 = 2131166155;
    public static int dimenLowV = 2131165457;
    public static int dimenLowV0 = 2131166173;
    public static int dimenLowW = 2131165492;
    public static int dimenLowW0 = 2131166184;
    public static int dimenLowX = 2131165494;
    public static int dimenLowX0 = 2131166186;
    public static int dimenLowY = 2131165496;
    public static int dimenLowY0 = 2131166197;
    public static int dimenLowZ = 2131165497;
    public static int dimenLowZ0 = 2131166218;
}
