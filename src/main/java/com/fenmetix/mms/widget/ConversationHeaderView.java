/*
 * Renders one conversation-list row: sender line, subject, date, attachment and error icons, and a
 * contact badge. bind stores the header, registers the view with ContactManager and lays out the
 * icons. It then formats the text and redraws the avatar and skin colours. Until unbind
 * deregisters the view, contact updates reach onUpdate, which rebuilds the sender line and avatar
 * from the stored header. For that reason bind must run before any update arrives.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.data.ContactList;
import com.fenmetix.mms.data.ContactManager;
import com.fenmetix.mms.data.UpdateListener;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.util.SmileyParser;

public class ConversationHeaderView extends RelativeLayout implements UpdateListener<Contact> {
    private static final String TAG = "ConversationHeaderView";

    /**
     * One shared bold span, used by this class and its subclass to embolden unread rows.
     */
    protected static final StyleSpan STYLE_BOLD    = new StyleSpan(Typeface.BOLD);

    protected TextView mFromView;
    protected TextView mSubjectView;
    protected TextView mDateView;
    protected ImageView mAttachmentView;
    protected ImageView mErrorIndicator;
    protected QuickContactBadge mAvatarView;

    protected ImageView mPresenceView;
    protected final ZmsDecoder mDecoder = new ZmsDecoder();

    /**
     * Chooses the subject branch taken by the next bind; it defaults to false.
     */
    protected boolean mConvertToIcons = false;

    /**
     * Set only by bind; updateAvatarView and updateFromView read it and assume it is non-null.
     */
    private ConversationHeader mConversationHeader;

    public ConversationHeaderView(Context context) {
        super(context);

    }

    public ConversationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFromView = (TextView) findViewById(R.id.from);

        mSubjectView = (TextView) findViewById(R.id.subject);
        mDateView = (TextView) findViewById(R.id.date);
        mAttachmentView = (ImageView) findViewById(R.id.attachment);
        mErrorIndicator = (ImageView) findViewById(R.id.error);

        mAvatarView = (QuickContactBadge) findViewById(R.id.avatar);

    }

    /**
     * The body is empty, so the presence resource ids passed in by callers are dropped.
     */
    public void setPresenceIcon(int iconId) {
        // TODO add call to Image View here to set appropriate user state icon
    }

    public ConversationHeader getConversationHeader() {
        return mConversationHeader;
    }

    private void setConversationHeader(ConversationHeader h) {
        mConversationHeader = h;

    }

    /**
     * Sets only the two texts; no header, listener, avatar or skin is touched.
     */
    public void bind(String title, String explain) {
        mFromView.setText(title);
        mSubjectView.setText(explain);

    }

    /**
     * Example: sender "Ann", 3 messages, a draft, unread gives "Ann (3) ". The draft label is
     * added from index 8, styled small and red, and then the whole text is made bold. A count of 0
     * or 1 adds no suffix.
     */
    private CharSequence formatMessage(ConversationHeader ch) {

        final String from = ch.getFrom();

        SpannableStringBuilder buf = new SpannableStringBuilder(from);

        if (ch.getMessageCount() > 1) {
            buf.append(" (" + ch.getMessageCount() + ") ");
        }
        // The draft styling starts here, so the sender name and count stay unstyled.
        int before = buf.length();
        if (ch.hasDraft()) {
            buf.append(" ");
            buf.append(getContext().getResources()
                    .getString(R.string.has_draft));
            buf.setSpan(new TextAppearanceSpan(getContext(),
                    android.R.style.TextAppearance_Small,
                    8), before, buf.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            buf.setSpan(
                    new ForegroundColorSpan(getContext().getResources()
                            .getColor(R.drawable.text_color_red)), before,
                    buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (!ch.isRead()) {
            buf.setSpan(STYLE_BOLD, 0, buf.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return buf;

    }

    /**
     * Exactly one contact shows its own avatar, or the single-contact default. Zero or several
     * contacts show the multi-contact drawable with no badge link. Every path reassigns the link,
     * so a recycled row never keeps a stale one.
     */
    protected void updateAvatarView() {

        ConversationHeader ch = mConversationHeader;

        Drawable avatarDrawable = getResources().getDrawable(R.drawable.contact_single);

        if (ch.getContacts().size() == 1) {

            final Contact contact = ch.getContacts().get(0);

            if (contact.getAvatar() != null) {
                avatarDrawable = contact.getAvatar();
            }

            if (contact.existsInDatabase()) {
                mAvatarView.assignContactUri(contact.getUri());

            } else {
                mAvatarView.assignContactUri(null);
            }

        } else {
            avatarDrawable = getResources().getDrawable(R.drawable.contact_multi);
            mAvatarView.assignContactUri(null);
        }

        mAvatarView.setImageDrawable(avatarDrawable);
        mAvatarView.setVisibility(VISIBLE);
    }

    private void updateFromView() {
        ConversationHeader ch = getConversationHeader();
        // Recipients are refreshed before formatting so that changed contact names appear.
        ch.updateRecipients();
        mFromView.setText(formatMessage(ch));
        setPresenceIcon(ch.getContacts().getPresenceResId());
        updateAvatarView();
    }

    /**
     * The changed contact is ignored, and the whole row header is rebuilt.
     */
    @Override
    public void onUpdate(Contact updated) {
        updateFromView();
    }

    /**
     * Reads the current skin on every call, so a skin change shows on the next bind.
     */
    public void updateUISkin() {

        SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider();

        setBackgroundColor(Color.TRANSPARENT);
        mSubjectView.setTextColor(selectedSkin.getConversationsScreenTextColorSubject());
        mDateView.setTextColor(selectedSkin.getConversationsScreenTextColorDate());
        mFromView.setTextColor(selectedSkin.getConversationsScreenTextColorFrom());

    }

    public final void bind(Context c, final ConversationHeader ch) {

        LogTag.v(TAG,"bind()");

        // Stored first because updateAvatarView, called near the end of bind, reads it.
        setConversationHeader(ch);
        // Contact updates reach onUpdate until unbind.
        ContactManager.getInstance().addListener(this);

        // The attachment icon sits left of the error icon when there is an error, and otherwise
        // left of the date. Calling addRule on the same params replaces the previous LEFT_OF
        // anchor of a recycled row.
        RelativeLayout.LayoutParams attachmentLayout = (RelativeLayout.LayoutParams) mAttachmentView
                .getLayoutParams();
        boolean hasError = ch.hasError();
        if (hasError) {
            attachmentLayout.addRule(RelativeLayout.LEFT_OF, R.id.error);
        } else {
            attachmentLayout.addRule(RelativeLayout.LEFT_OF, R.id.date);
        }
        boolean hasAttachment = ch.hasAttachment();
        mAttachmentView.setVisibility(hasAttachment ? VISIBLE : GONE);



        mDateView.setText(ch.getDate());

        mFromView.setText(formatMessage(ch));

        ContactList contacts = ch.getContacts();

        setPresenceIcon(contacts.getPresenceResId());

        CharSequence subject;
        // An encoded message wins over converting to icons, and the plain subject is used when
        // neither applies.
        if (!TextUtils.isEmpty(ch.getEncodedMessage())) {
            subject = mDecoder.decodeSmsToDrawableIcons(ch.getSubject(),
                    ch.getEncodedMessage(), true);

        } else if (mConvertToIcons) {

            subject = mDecoder.convertTextToIcons(ch.getSubject().toString(),
                    SettingsManager.getSharedInstance().getThemeId(), true);

        } else {
            subject = ch.getSubject();
        }

        SmileyParser parser = SmileyParser.getInstance();

        subject = parser.addSmallSmileySpans(subject);

        mSubjectView.setText(subject);

        RelativeLayout.LayoutParams subjectLayout = (RelativeLayout.LayoutParams) mSubjectView
                .getLayoutParams();
        // The subject is anchored to the nearest right-hand element that is shown: attachment
        // first, then error, then date. For example, a row with both an attachment and an error
        // anchors to the attachment, which itself sits left of the error icon.
        int subjectAdjacent;
        if (hasAttachment) {
            subjectAdjacent = R.id.attachment;
        } else if (hasError) {
            subjectAdjacent = R.id.error;
        } else {
            subjectAdjacent = R.id.date;
        }
        subjectLayout.addRule(RelativeLayout.LEFT_OF, subjectAdjacent);

        mErrorIndicator.setVisibility(hasError ? VISIBLE : GONE);

        updateAvatarView();

        updateUISkin();

    }

    public final void unbind() {
        // Unregister for updates in unbind to avoid leaks.
        LogTag.v(TAG, "unbind: contacts.removeListeners " + this);
        ContactManager.getInstance().removeListener(this);

    }

    /**
     * Applies only to later bind calls; subject text already shown is not redrawn.
     */
    public void setConvertToIcons(boolean mConvertToIcons) {
        this.mConvertToIcons = mConvertToIcons;
    }
}
