package app.res;

/**
 * The four values are consecutive, 2130837540 through 2130837543, with no gaps.
 */
public final class DrawableIds {
    public static int drawableLowA = 2130837540;
    public static int drawableLowB = 2130837541;
    public static int drawableLowC = 2130837542;
    public static int drawableLowD = 2130837543;
}
