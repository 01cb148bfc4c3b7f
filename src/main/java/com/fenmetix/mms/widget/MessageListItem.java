/*
 * Binds one message to a row. The skin from the shared settings picks the bubble and text colour
 * by direction, and the item picks the status indicator. onFinishInflate caches the child views
 * once; bind then restyles every one of them on each call, so a recycled row keeps nothing from
 * its previous message. unbind drops the held item and text.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmetix.mms.data.DeliveryStatus;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.skins.SkinResourceProvider;

/**
 * A message-list row: the message in a bubble of the skin (own messages on the right), its info
 * line, and an indicator for failed, pending or delivered messages.
 */
public class MessageListItem extends LinearLayout {
    private View mBubble;
    private TextView mBodyTextView;
    private TextView mInfoTextView;
    private ImageView mStatusIndicator;
    private MessageItem mMessageItem;
    private boolean mConvertToIcons;

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain these ids; bind and unbind use the cached views without checking
        // for null.
        mBubble = findViewById(R.id.msg_list_item);
        mBodyTextView = (TextView) findViewById(R.id.text_view);
        mInfoTextView = (TextView) findViewById(R.id.date_and_contact_textview);
        mStatusIndicator = (ImageView) findViewById(R.id.right_status_indicator);
    }

    /**
     * Takes effect at the next bind.
     */
    public void setConvertToIcons(boolean convertToIcons) {
        mConvertToIcons = convertToIcons;
    }

    public void bind(MessageItem msgItem) {
        mMessageItem = msgItem;
        boolean outgoing = msgItem.isOutgoingMessage();
        SkinResourceProvider skin = SettingsManager.getSharedInstance().getSkinResourceProvider();
        // Outgoing rows align right and use the skin's own bubble and colour; incoming rows align
        // left with the friend's.
        setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
        mBubble.setBackgroundDrawable(outgoing ? skin.getComposeScreenMyBubble() : skin.getComposeScreenFriendBubble());
        mBodyTextView.setTextColor(outgoing ? skin.getComposeScreenMyColor() : skin.getComposeScreenFriendColor());
        // The icon setting is read here, which is why a change waits for the next bind.
        mBodyTextView.setText(msgItem.getFormattedMessage(mConvertToIcons));
        mInfoTextView.setText(msgItem.formatInfoLine());

        // 0 means no indicator: the image is cleared and the view hidden.
        int indicator = 0;
        // A failed send or a failed delivery both show the alert, and failure is tested first so
        // it wins over pending or received.
        if (msgItem.isFailedMessage() || msgItem.getDeliveryStatus() == DeliveryStatus.FAILED) {
            indicator = android.R.drawable.ic_dialog_alert;
        } else if (msgItem.getDeliveryStatus() == DeliveryStatus.PENDING) {
            indicator = android.R.drawable.presence_away;
        } else if (msgItem.getDeliveryStatus() == DeliveryStatus.RECEIVED) {
            indicator = android.R.drawable.presence_online;
        }
        mStatusIndicator.setImageResource(indicator);
        mStatusIndicator.setVisibility(indicator == 0 ? GONE : VISIBLE);
    }

    /**
     * Lets go of the item and its text when the row is recycled.
     */
    public void unbind() {
        mMessageItem = null;
        mBodyTextView.setText(null);
    }

    public MessageItem getMessageItem() {
        return mMessageItem;
    }
}
