package com.fenmetix.mms.model;

/**
 * The text of one MMS part, with the part's content type.
 */
public class TextModel {
    private final String mContentType;
    private final String mText;

    public TextModel(String contentType, String text) {
        mContentType = contentType;
        mText = text;
    }

    /**
     * A part wrapped by OMA DRM has a content type of application/vnd.oma.drm.*.
     */
    public boolean isDrmProtected() {
        return mContentType.startsWith("application/vnd.oma.drm.");
    }

    public String getText() {
        return mText;
    }

    public String getContentType() {
        return mContentType;
    }
}
