package com.fenmetix.mms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenmetix.zms.R;

/**
 * This AlertDialog is used to discard an MMS message.
 */
public class DiscardDialog extends AlertDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
    /**
     * The cookie passed to each callback is whatever setCookie last stored, or null.
     */
    public interface DiscardListener {
        void onDiscardConfirmed(Object cookie);

        void onDiscardCancelled(Object cookie);
    }

    private DiscardListener mListener;
    private Object mCookie;

    /**
     * Puts up the dialog.
     * 
     * @param context
     *            the Activity that put up the dialog
     */
    public DiscardDialog(Activity context) {
        super(context);
        init(context);
    }

    /**
     * Constructor.
     * 
     * @param context
     *            the {@link Context} to use
     * @param theme
     *            the resource ID of the theme against which to inflate this
     *            dialog, or <code>0</code> to use the parent
     *            {@link #getContext() Context}'s default alert dialog theme
     */
    public DiscardDialog(Activity context, int theme) {
        super(context, theme);
        init(context);
    }

    private void init(Context context) {
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.yes), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.no), this);

        // Back-key cancels reach onCancel through the listener set below.
        setCancelable(true);
        setIcon(android.R.drawable.ic_dialog_alert);
        setMessage(context.getText(R.string.discard_message_reason));
        setOnCancelListener(this);
        setTitle(R.string.discard_message);
    }

    public void setCookie(Object cookie) {
        mCookie = cookie;
    }

    public void onClick(DialogInterface dialog, int which) {
        // BUTTON1 and BUTTON2 have the same values as BUTTON_POSITIVE and BUTTON_NEGATIVE.
        if (which == DialogInterface.BUTTON1) {
            if (mListener != null) {
                mListener.onDiscardConfirmed(mCookie);
            }
        } else if (which == DialogInterface.BUTTON2) {
            // No is reported exactly like a back-key cancel.
            onCancel(dialog);
        }
    }

    public void setDiscardListener(DiscardListener listener) {
        mListener = listener;
    }

    /*
     * DialogInterface.OnCancelListener interface
     */
    public void onCancel(DialogInterface dialog) {
        // With no listener set, confirm and cancel do nothing.
        if (mListener != null) {
            mListener.onDiscardCancelled(mCookie);
        }
    }
}
