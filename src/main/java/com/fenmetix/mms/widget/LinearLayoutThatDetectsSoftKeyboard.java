package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that tells its listener when the soft keyboard shows or hides. With adjustResize the
 * window shrinks by the keyboard's height, so a change of height at the same width (not a
 * rotation) means the keyboard came or went.
 */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
    public interface SoftKeyboardChangeListener {
        void onSoftKeyboardShown(boolean isShowing);
    }

    private SoftKeyboardChangeListener mListener;

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SoftKeyboardChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null && oldh != 0 && w == oldw && h != oldh) {
            mListener.onSoftKeyboardShown(h < oldh);
        }
    }
}
