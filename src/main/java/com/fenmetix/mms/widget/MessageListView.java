/*
 * Message list that adds two behaviours to ListView. A keyboard shortcut on C copies the selected
 * SMS message's body to the clipboard, and every size change is reported as a Message to the
 * Handler set through setSizeChangedEventHandler.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

import com.fenmetix.mms.data.MessageItem;

public final class MessageListView extends ListView {
    private Handler sizeChangedEventHandler;

    public void setSizeChangedEventHandler(Handler handler){
    	this.sizeChangedEventHandler = handler;
    }

	public MessageListView(Context context) {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
                // The cast assumes the selected row is a MessageListItem. A non-SMS item or an
                // empty selection leaves handled false, so platform shortcut handling runs.
                MessageListItem mli = (MessageListItem) getSelectedView();
                if (mli != null) {
                    MessageItem mi = mli.getMessageItem();
                    if (mi != null && mi.isSms()) {
                        ClipboardManager clip = (ClipboardManager) getContext().
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(mi.getBody(false));
                        handled = true;
                    }
                }
            default:

            break;
        }

        return handled ? handled : super.onKeyShortcut(keyCode, event);
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// The bundle carries the height change as a positive delta, and what gives its direction:
    	// 3 when the view shrank, 2 when it grew or kept its height. For example, 800 to 500
    	// pixels sends delta 300 with what 3.
    	Bundle data = new Bundle();
        data.putInt("delta", Math.abs(h -oldh));
        Message sizeChangedEvent = Message.obtain();
    	sizeChangedEvent.setData(data);
    	sizeChangedEvent.setTarget(sizeChangedEventHandler);
    	if(h<oldh){
    		sizeChangedEvent.what = 3;
    	}else{
    		sizeChangedEvent.what = 2;
    	}
    	sizeChangedEvent.sendToTarget();
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
