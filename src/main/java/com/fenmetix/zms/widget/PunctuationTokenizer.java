package com.fenmetix.zms.widget;

/**
 * Finds the word around a cursor position; words end at white space and punctuation.
 */
public class PunctuationTokenizer {
    private static final String PUNCTUATION = ".,;:!?\"()";

    private static boolean isDelimiter(char c) {
        return Character.isWhitespace(c) || PUNCTUATION.indexOf(c) >= 0;
    }

    /**
     * Returns the position just after the last delimiter before cursor, or 0.
     */
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && !isDelimiter(text.charAt(i - 1))) {
            i--;
        }
        return i;
    }

    /**
     * Returns the position of the first delimiter at or after cursor, or the text's length.
     */
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len && !isDelimiter(text.charAt(i))) {
            i++;
        }
        return i;
    }
}
