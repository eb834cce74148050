package obnolor;

/**
 * Backslash escapes of link text: a backslash escapes the ASCII punctuation character after it.
 */
public class EscapeCheck {

    private static final String ESCAPABLE = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    /** True when index is inside the text and the character there can be escaped. */
    public static boolean isEscapable(CharSequence input, int index) {
        return index < input.length() && ESCAPABLE.indexOf(input.charAt(index)) >= 0;
    }
}
