/*
 * Declares the slide view contract that places video, image and text in pixel regions given as
 * left, top, width and height, with a size-change listener hook.
 */
package com.fenmetix.mms.widget;

public interface AdaptableSlideViewInterface extends SlideViewInterface {
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    void setVideoRegion(int left, int top, int width, int height);
    void setImageRegion(int left, int top, int width, int height);
    void setTextRegion(int left, int top, int width, int height);
    void setOnSizeChangedListener(OnSizeChangedListener l);
}
