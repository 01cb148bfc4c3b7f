/*
 * TextView that bolds every case-insensitive match of a search term in its text. setText stores
 * the full text and the term, then shows the result of passing them through highlightText.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that highlights global search bold matches.
 */
public class SearchSnippet extends TextView {

    protected static final int TYPEFACE_HIGHLIGHT = 1;

    protected CharSequence mFullText;
    protected String mTargetString;


    public SearchSnippet(Context context) {
        super(context);
    }

    public SearchSnippet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchSnippet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(CharSequence fullText, String targetString) {
        mFullText = fullText;
        mTargetString = targetString;
        super.setText(highlightText(mFullText, mTargetString));
    }

    /**
     * Empty text or an empty term returns the text unchanged. Matches are found left to right
     * without overlap, each search resuming after the previous match. So 'aaaa' with term 'aa'
     * bolds 0-2 and 2-4, and 'Hello hello' with 'HELLO' bolds both words.
     */
    protected CharSequence highlightText(CharSequence fullText, String targetString) {
        if (TextUtils.isEmpty(fullText) || TextUtils.isEmpty(targetString)) {
            return fullText;
        }

        // Find the highlighted bit
        Spannable text = new SpannableStringBuilder(fullText);
        String fullString = fullText.toString();
        String fullLower = fullString.toLowerCase();
        String targetLower = targetString.toLowerCase();
        int targetLen = targetString.length();
        int start = 0;
        int pos = 0;
        pos = fullLower.indexOf(targetLower, start);
        while (pos >= 0) {
            start = pos + targetLen;
            Object[] spans = text.getSpans(pos, start, Object.class);
            // A match whose range already carries any span, such as one copied from styled input,
            // gets no bold span.
            if (spans == null || spans.length == 0) {
                Object u = new StyleSpan(Typeface.BOLD);
                text.setSpan(u, pos, start, 0);
            }
            pos = fullLower.indexOf(targetLower, start);
        }
        return text;
    }
}
