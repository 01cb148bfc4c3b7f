package com.fenmetix.mms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenmetix.zms.R;

/**
 * The dialog that comes up when the user wants to delete a thread.
 */
public class DeleteDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
    /**
     * The cookie passed to each callback is whatever setCookie last stored, or null.
     */
    public interface DeletionListener {
        void onDeleteConfirmed(Object cookie);

        void onDeleteCancelled(Object cookie);
    }

    private final int mMsg;
    private final int mMsgAllOrLocked;

    private View mContents;
    private TextView mText;
    private CheckBox mCheckbox;
    private DeletionListener mListener;
    private Object mCookie;

    /**
     * Puts up the dialog.
     * 
     * @param context
     *            the Activity that put up the dialog
     * @param msg
     *            the resource id of the prompt shown by default
     * @param msgAllOrLocked
     *            the resource id of the prompt shown when deleting all
     */
    public DeleteDialog(Activity context, int msg, int msgAllOrLocked) {
        super(context);

        mMsg = msg;
        mMsgAllOrLocked = msgAllOrLocked;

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
    public DeleteDialog(Activity context, int theme, int msg, int msgAllOrLocked) {
        super(context, theme);

        mMsg = msg;
        mMsgAllOrLocked = msgAllOrLocked;

        init(context);
    }

    private void init(Context context) {
        mContents = View.inflate(context, R.layout.delete_thread_dialog_view, null);

        mText = (TextView) mContents.findViewById(R.id.message);
        mCheckbox = (CheckBox) mContents.findViewById(R.id.delete_locked);
        // Checkbox clicks come back to this dialog's onClick(View).
        mCheckbox.setOnClickListener(this);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.delete), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.no), this);

        setCancelable(true);
        // Starts with the default prompt; setDeleteAll(true) switches to the delete-all text.
        setDeleteAll(false);
        setIcon(android.R.drawable.ic_dialog_alert);
        // Hides the checkbox; a later setLockedMessages(true) changes only the title, and nothing
        // here shows it again.
        setLockedMessages(false);
        setOnCancelListener(this);
        setView(mContents);
    }

    public void setDeleteAll(boolean deleteAll) {
        mText.setText(deleteAll ? mMsgAllOrLocked : mMsg);
    }

    public void setLockedMessages(boolean locked) {
        if (locked) {
            setTitle(R.string.confirm_dialog_locked_title);
        } else {
            setTitle(R.string.confirm_dialog_title);
            mCheckbox.setVisibility(android.view.View.GONE);
        }
    }

    public void setCookie(Object cookie) {
        mCookie = cookie;
    }

    /**
     * Checkbox clicks need no handling here; its state is not read by this class.
     */
    public void onClick(View v) {
        if (v == mCheckbox) {
            return;
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        // BUTTON1 and BUTTON2 have the same values as BUTTON_POSITIVE and BUTTON_NEGATIVE.
        if (which == DialogInterface.BUTTON1) {
            if (mListener != null) {
                mListener.onDeleteConfirmed(mCookie);
            }
        } else if (which == DialogInterface.BUTTON2) {
            // The No button goes through the cancel path, so the listener sees one callback for
            // both.
            onCancel(dialog);
        }
    }

    public void setDeleteListener(DeletionListener listener) {
        mListener = listener;
    }

    /*
     * DialogInterface.OnCancelListener interface
     */
    public void onCancel(DialogInterface dialog) {
        // With no listener set, confirm and cancel do nothing.
        if (mListener != null) {
            mListener.onDeleteCancelled(mCookie);
        }
    }
}
