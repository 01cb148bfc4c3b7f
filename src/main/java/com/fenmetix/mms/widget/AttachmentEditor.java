package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenmetix.mms.data.WorkingMessage;

/**
 * The compose screen's place for a message's attachments. Attachments go only by MMS, so it shows
 * while the message requires MMS.
 */
public class AttachmentEditor extends LinearLayout {

    public AttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void update(WorkingMessage msg) {
        setVisibility(msg.requiresMms() ? VISIBLE : GONE);
    }
}
