package com.fenmetix.text;

public class TextHelper {

    private TextHelper() {
    }

    public static int indexOfSeparator(String text, int start) {
        return indexOfSeparator(text, start, false);
    }

    public static int indexOfSeparator(String text, int start, boolean ignoreEnterChar) {

        int index = Integer.MAX_VALUE;

        final int indexTab = text.indexOf('\t', start);

        final int indexLF = ignoreEnterChar ? -1 : text.indexOf('\n', start); // line feed
        final int indexVT = text.indexOf('\u000B', start); // veritical tab
        final int indexFF = text.indexOf('\u000C', start); // form feed
        final int indexCR = text.indexOf('\r', start); // carriage return
        final int indexSpace = text.indexOf(' ', start);

        if (indexTab >= 0) {
            index = Math.min(index, indexTab);
        }
        if (indexLF >= 0) {
            index = Math.min(index, indexLF);
        }
        if (indexVT >= 0) {
            index = Math.min(index, indexVT);
        }
        if (indexFF >= 0) {
            index = Math.min(index, indexFF);
        }
        if (indexCR >= 0) {
            index = Math.min(index, indexCR);
        }
        if (indexSpace >= 0) {
            index = Math.min(index, indexSpace);
        }

        if (index == Integer.MAX_VALUE) {
            index = -1;
        }

        return index;
    }
}
