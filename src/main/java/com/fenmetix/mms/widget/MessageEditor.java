/*
 * Text input field that lets a listener intercept the Back key before the input method sees it.
 * onKeyPreIme offers the key-up of Back to the BackClickEventListener set through
 * setBackClickEventListener. The constructors chain to one that applies the platform auto-complete
 * style and makes the field focusable.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MessageEditor extends EditText {
    static final String TAG = "AutoCompleteTextView";
    static final boolean DEBUG = false;

    private BackClickEventListener mBackClickEventListener;

    public MessageEditor(Context context) {
        this(context, null);
    }

    public MessageEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public MessageEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, android.R.attr.autoCompleteTextViewStyle);
        init(context, attrs, defStyle);
    }

    public void setBackClickEventListener(BackClickEventListener listener) {
        mBackClickEventListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the ACTION_UP of Back reaches the listener, and only a true return consumes it. The
        // key-down, other keys or a missing listener fall through to platform handling.
        boolean handled =
                keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP &&
                        this.mBackClickEventListener != null &&
                        this.mBackClickEventListener.onBackClick();
        return handled ? true : super.onKeyPreIme(keyCode, event);
    }

    public interface BackClickEventListener {
        boolean onBackClick();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setFocusable(true);
    }
}
