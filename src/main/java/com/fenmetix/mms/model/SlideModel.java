package com.fenmetix.mms.model;

/**
 * One slide of a slideshow: a text part, or an attachment that holds no text.
 */
public class SlideModel {
    private final TextModel mText;

    public SlideModel(TextModel text) {
        mText = text;
    }

    public boolean hasText() {
        return mText != null;
    }

    public TextModel getText() {
        return mText;
    }
}
