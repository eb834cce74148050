/*
 * Four named int values that run consecutively from 2130772002 to 2130772005 in field order.
 */
package app.res;

public final class AttrIds {
    public static int attrLowA = 2130772002;
    public static int attrLowB = 2130772003;
    public static int attrLowC = 2130772004;
    public static int attrLowD = 2130772005;
}
