/*
 * Scans link parts in a CharSequence from a start index and returns an index, or -1 when the text
 * cannot form that part. A backslash before a character that EscapeCheck.isEscapable accepts
 * consumes both, so an escaped closer never ends a scan. Running off the end returns
 * input.length() for labels, raw destinations and scanUntilDelimiter, but -1 for angle-bracket
 * destinations and titles.
 */
package obnolor;

public class LinkScanner {

    /**
     * The angle form returns the index just past '>', so "<a b>x" from 0 gives 5. An unescaped
     * '<', a newline or a missing '>' gives -1.
     */
    public static int scanLinkDestination(CharSequence in, int start) {
        if (start >= in.length()) {
            return -1;
        }

        if (in.charAt(start) == '<') {
            int index = start + 1;

            while (index < in.length()) {
                char value = in.charAt(index);
                if (value == '>') {
                    return index + 1;
                }
                if (value == '<' || value == '\n') {
                    return -1;
                }

                if (value == '\\' && EscapeCheck.isEscapable(in, index + 1)) {
                    index++;
                }

                index++;
            }

            return -1;
        }

        return scanRawLinkDestination(in, start);
    }

    /**
     * Stops at a space, NUL, control character or a ')' with no open match, so "a(b)c d" from 0
     * gives 5, the space. Stopping on a space, NUL or control character at the start gives -1, as
     * do more than 32 open parentheses.
     */
    private static int scanRawLinkDestination(CharSequence input, int start) {
        int parenDepth = 0;
        int index = start;

        while (index < input.length()) {
            char value = input.charAt(index);

            switch (value) {
                case ' ':
                case '\0':
                    return index == start ? -1 : index;

                case '(':
                    parenDepth++;
                    // Too deeply nested parentheses are rejected.
                    if (parenDepth > 32) {
                        return -1;
                    }
                    index++;
                    break;

                case ')':
                    if (parenDepth == 0) {
                        return index;
                    }
                    parenDepth--;
                    index++;
                    break;

                case '\\':
                    if (EscapeCheck.isEscapable(input, index + 1)) {
                        index++;
                    }
                    index++;
                    break;

                default:
                    if (Character.isISOControl(value)) {
                        return index == start ? -1 : index;
                    }
                    index++;
                    break;
            }
        }

        return input.length();
    }

    /**
     * Returns the index of ']' itself, not past it, so "ab]" gives 2; an unescaped '[' gives -1.
     */
    public static int scanLinkLabel(CharSequence input, int start) {
        int index = start;

        while (index < input.length()) {
            char value = input.charAt(index);

            switch (value) {
                case '\\':
                    if (EscapeCheck.isEscapable(input, index + 1)) {
                        index++;
                    }
                    index++;
                    break;

                case ']':
                    return index;

                case '[':
                    return -1;

                default:
                    index++;
                    break;
            }
        }

        return input.length();
    }

    /**
     * The opening character picks the closer, and the result is the index just past it, so "'x'"
     * from 0 gives 3.
     */
    public static int scanLinkTitle(CharSequence input, int start) {
        if (start >= input.length()) {
            return -1;
        }

        final char close;

        switch (input.charAt(start)) {
            case '"' -> {
                close = '"';
            }
            case '\'' -> {
                close = '\'';
            }
            case '(' -> {
                close = ')';
            }
            default -> {
                return -1;
            }
        }

        int index = scanUntilDelimiter(input, start + 1, close);
        if (index == -1) {
            return -1;
        }

        if (index < input.length() && input.charAt(index) == close) {
            return index + 1;
        }

        return -1;
    }


    /**
     * Returns the delimiter's index, or input.length() if there is none. An unescaped '(' fails
     * only when the delimiter is ')'.
     */
    public static int scanUntilDelimiter(CharSequence input, int start, char delimiter) {
        int index = start;

        while (index < input.length()) {
            char value = input.charAt(index);

            if (value == '\\' && EscapeCheck.isEscapable(input, index + 1)) {
                index++;
            } else if (value == delimiter) {
                return index;
            } else if (delimiter == ')' && value == '(') {
                return -1;
            }

            index++;
        }

        return input.length();
    }
}
