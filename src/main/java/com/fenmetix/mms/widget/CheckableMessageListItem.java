/*
 * Shows one message as a selectable list row, reusing the sender, subject, date and avatar widgets
 * that the header view finds when it is inflated. The check box found in onFinishInflate backs the
 * Checkable methods, so those methods work only after inflation. bind stores the message, fills
 * the date, sender and subject, and then redraws the avatar and skin colours. The avatar override
 * reads the stored message, so it depends on bind having set it.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;

import com.fenmetix.mms.MessageUtils;
import com.fenmetix.mms.data.ContactList;
import com.fenmetix.mms.data.ContactManager;
import com.fenmetix.mms.data.Conversation;
import com.fenmetix.mms.data.ConversationManager;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.data.UpdateListener;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.util.SmileyParser;

public class CheckableMessageListItem extends ConversationHeaderView implements
        UpdateListener<Contact>, Checkable {

    private static final String TAG = "CheckableMessageListItem";
    /**
     * Looked up in onFinishInflate and hidden there, so every row starts with no visible check
     * box.
     */
    private CheckBox mCheckBox;
    /**
     * Set by bind and read by updateAvatarView and getMessageItem; it is null until the first
     * bind.
     */
    private MessageItem mMessageItem;

    public CheckableMessageListItem(Context context) {
        super(context);
    }

    public CheckableMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void toggle() {
        mCheckBox.toggle();
    }

    public void setCheckBoxVisible(boolean visibility) {
        if (visibility) {
            mCheckBox.setVisibility(VISIBLE);
            mCheckBox.setHeight(0);
        } else {
            mCheckBox.setVisibility(GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCheckBox = (CheckBox) findViewById(R.id.check);

        setCheckBoxVisible(false);
    }

    public final void bind(MessageItem messageItem) {
        // keep a reference to who we are bind to
        mMessageItem = messageItem;

        mDateView.setText(MessageUtils.formatTimeStampString(getContext(), messageItem.getDate()));

        // TODO add contact to contacts if does not exist
        SpannableStringBuilder fromStringBuilder = new SpannableStringBuilder();

        // A message with an address uses its precalculated contact text. Otherwise the sender
        // comes from the recipients of the cached conversation for the message's thread id, and
        // the contact text is used if that lookup finds nothing.
        if (messageItem.getAddress() != null) {
            // from precalculated
            fromStringBuilder.append(messageItem.getContact());

        } else {
            // get from ContactList
            Conversation conv = ConversationManager.getInstance().get(messageItem.getThreadId());

            if (conv != null && conv.getRecipients() != null) {

                // Set up recipients if user identified.
                ContactList contacts = conv.getRecipients();

                setPresenceIcon(contacts.getPresenceResId());

                fromStringBuilder.append(contacts.formatNames(", "));
            } else {
                // did not find user
                fromStringBuilder.append(messageItem.getContact());
            }
        }

        // The bold span covers the whole sender text, from 0 to its length, and is added only for
        // unread messages.
        if (!messageItem.isRead()) {
            fromStringBuilder.setSpan(STYLE_BOLD, 0, fromStringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        mFromView.setText(fromStringBuilder);

        // Body
        CharSequence subject;
        // Converting to icons takes priority over any encoding here, which is the opposite of the
        // parent's bind. With no encoding the body is shown as is; otherwise the raw body,
        // getBody(false), is decoded with that encoding.
        if (mConvertToIcons) {
            subject = mDecoder.convertTextToIcons(
                            messageItem.getBody(mConvertToIcons).toString(),
                            SettingsManager.getSharedInstance().getThemeId(),
                            true);

        } else if (TextUtils.isEmpty(messageItem.getEncoding())) {
            subject = messageItem.getBody(mConvertToIcons);
        } else {
            subject = mDecoder.decodeSmsToDrawableIcons(
                    messageItem.getBody(false),
                    messageItem.getEncoding(),
                    true);
        }


        SmileyParser parser = SmileyParser.getInstance();

        // Small smiley spans are added after whichever branch ran, so decoded and plain bodies
        // both get them.
        subject = parser.addSmallSmileySpans(subject);

        mSubjectView.setText(subject);

        updateAvatarView();

        mSubjectView.setLinksClickable(false);

        // Skin colours are reapplied on every bind, after the texts are set.
        updateUISkin();
    }

    @Override
    public void updateUISkin() {

        SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider();

        mSubjectView.setTextColor(selectedSkin.getConversationsScreenTextColorSubject());
        mDateView.setTextColor(selectedSkin.getConversationsScreenTextColorDate());
        mFromView.setTextColor(selectedSkin
                .getConversationsScreenTextColorFrom());

    }

    @Override
    protected void updateAvatarView() {

        // Starts from the single-contact drawable. That drawable is replaced only when a contact
        // with an avatar is found for the message's address, and messages without an address
        // always show it.
        Drawable avatarDrawable = getResources().getDrawable(R.drawable.contact_single);
        // A recycled row keeps no link from its last message; a saved contact sets it below.
        mAvatarView.assignContactUri(null);

        if (mMessageItem.getAddress() != null) {

            Contact contact = ContactManager.getInstance().get(mMessageItem.getAddress());

            if (contact != null) {

                if (contact.getAvatar() != null) {
                    avatarDrawable = contact.getAvatar();
                }

                // Only a contact saved in the database gets a tappable badge link.
                if (contact.existsInDatabase()) {
                    mAvatarView.assignContactUri(contact.getUri());
                }

            }

        }

        mAvatarView.setImageDrawable(avatarDrawable);
        mAvatarView.setVisibility(VISIBLE);
    }

    /**
     * Returns the message from the most recent bind, or null if none has happened.
     */
    public MessageItem getMessageItem() {
        return mMessageItem;
    }

}
