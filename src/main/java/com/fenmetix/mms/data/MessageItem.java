/*
 * Models one SMS or MMS message for a conversation screen. Callers construct it with the transport
 * type and ids, then fill it through setters, and it builds display text on demand.
 * getFormattedMessage joins the subject, the smiley-parsed body and case-insensitive highlight
 * matches into a spannable and caches it in mFormattedMessage. Most setters call clearFormat so
 * the next call rebuilds that text. setDate builds the timestamp from the current message type, so
 * setMessageType must be called first. getMessageDetails builds a multi-line details text, and for
 * MMS send requests and retrieved messages it loads the PDU from the provider.
 */
package com.fenmetix.mms.data;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MessageUtils;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.model.SlideshowModel;
import com.fenmetix.mms.pdu.EncodedStringValue;
import com.fenmetix.mms.pdu.MultimediaMessagePdu;
import com.fenmetix.mms.pdu.PduPersister;
import com.fenmetix.mms.pdu.RetrieveConf;
import com.fenmetix.mms.pdu.SendReq;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.util.SmileyParser;

import android.provider.Telephony;

/**
 * Natural ordering sorts by transport type string first and then by id. So every "mms" item sorts
 * before every "sms" item, whatever their ids.
 */
public class MessageItem implements Comparable<MessageItem> {
    private final static String[] CONTACT_NAME = {
            "%s"
    };
    public static final String TRANSPORT_TYPE_SMS="sms";
    public static final String TRANSPORT_TYPE_MMS="mms";
    
    /**
     * Used as the StyleSpan style for highlight matches and contact names; 1 equals Typeface.BOLD.
     */
    protected static int TYPEFACE_HIGHLIGHT = 1;
    protected String mAddress;
    private final long mId;
    private long mThreadId;
    private String mEncoding;
    protected final Context mContext;
    // toLowerCase() the highlight string.
    public String mHighlight;
    /**
     * Compared against TRANSPORT_TYPE_SMS and TRANSPORT_TYPE_MMS; any other value makes both isMms
     * and isSms return false.
     */
    private final String mTransportType;
    
    private CharSequence mBody;
    public Contact mContact;
    private long mDate;
    public int mBoxId;
    private boolean mRead;
    private int mStatus;
    private boolean mLocked;
    public Uri mMessageUri;
    public String mSubject;
    private int mMessageType;
    private DeliveryStatus mDeliveryStatus;
    private boolean mReadReport;
    public int mErrorType;
    /**
     * Cached result of formatMessage; null means it must be rebuilt on the next
     * getFormattedMessage call.
     */
    private CharSequence mFormattedMessage;
    /**
     * Assigned only by setDate and null until then; formatMessage and formatInfoLine read it
     * through getTimestamp.
     */
    public String mTimestamp;
    public String mTextContentType;
    public int mMessageSize;
    public int mAttachmentType;
    public SlideshowModel mSlideshow;
    
    
    
    
    public MessageItem(Context context, String transportType, long id, long threadId) {
        this(context, transportType, id,  threadId, null);
    }

    /**
     * The highlight is lowercased once here so that formatMessage can search a lowercased copy of
     * the content, e.g. "Hello" is stored as "hello".
     */
    public MessageItem(Context context, String transportType, long id, 
            long threadId, String highlight) {
        mContext = context;
        mTransportType = transportType;
        mId = id;
        mThreadId=threadId;
        mBoxId = 0;
        mHighlight = highlight != null ? highlight.toLowerCase() : null;
    }

    public long getId() {
        return mId;
    }

    public String getTransportType() {
        return mTransportType;
    }

    /**
     * Read only when setDate runs, so the template chosen depends on the message type set before
     * that call.
     */
    private int getTimestampStrId() {
        // 130 is the notification indication message type
        return (130 == mMessageType) ?
                R.string.expire_on : R.string.sent_on_templete;
    }

    public boolean isMms() {
        return TRANSPORT_TYPE_MMS.equals(mTransportType);
    }

    public boolean isSms() {
        return TRANSPORT_TYPE_SMS.equals(mTransportType);
    }
    
    @Override
    public String toString(){
        return "type: "+getTransportType()+" box: "+getBoxId()+" uri: "+getUri()+" address: "+getAddress()+" contact: "
                +getContact()+" read: "+isReadReport()+" delivery status: "+getDeliveryStatus()
                +"Body "+mBody.toString();
    }
    /**
     * Differences in id are reduced to their sign, e.g. two "sms" items with ids 5 and 9 give r =
     * -4 and a result of -1; equal ids leave result at 0.
     */
    @Override
    public int compareTo( MessageItem other ) {
        int result;
        
        result = mTransportType.compareTo(other.mTransportType);
        if (result == 0) {
            long r = this.mId - other.mId;
            if (r > 0) {
                result = 1;
            } else {
                if (r < 0) {
                    result = -1;
                }
            }
        }
        return result;
    }   
    
    public long getThreadId(){
        return mThreadId;
    }
    public void setThreadId(long threadId){
        mThreadId=threadId;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Dropping mContact forces getContact to look up the new address instead of returning the
     * contact cached for the old one.
     */
    public void setAddress(String address) {
        mAddress = address;
        mContact = null;
        clearFormat();
    }

    public CharSequence getBody(boolean emoji) {
        return mBody;
    }

    public void setBody(CharSequence body ,String encoding) {
        mBody = body;
        clearFormat();
    }

    public CharSequence getBodyFormat(boolean emoji) {
        return getBody(emoji);
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
        // The type-dependent template gets the formatted time as its argument, so a later change
        // of message type does not update this string until setDate runs again.
        mTimestamp = String.format(
                mContext.getString(getTimestampStrId()),
                MessageUtils.formatTimeStampString(mContext, date));
        clearFormat();
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
        clearFormat();
    }   

    public int getBoxId() {
        return mBoxId;
    }

    public void setBoxId(int boxId) {
        mBoxId = boxId;
        clearFormat();
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
        clearFormat();
    }
    

    public boolean isLocked() {
        return mLocked;
    }

    /**
     * Locked state, URI, attachment type, encoding and slideshow do not appear in the formatted
     * text, so their setters leave the cache alone.
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    public Uri getUri() {
        return mMessageUri;
    }

    public void setUri(Uri uri) {
        mMessageUri = uri;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
        clearFormat();
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int messageType) {
        mMessageType = messageType;
        clearFormat();
    }

    public DeliveryStatus getDeliveryStatus() {
        return mDeliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatus isDelivered) {
        mDeliveryStatus = isDelivered;
        clearFormat();
    }

    public boolean isReadReport() {
        return mReadReport;
    }

    public void setReadReport(boolean readReport) {
        mReadReport = readReport;
        clearFormat();
    }

    public int getErrorType() {
        return mErrorType;
    }

    public void setErrorType(int type) {
        mErrorType = type;
        clearFormat();
    }

    /**
     * Reports true for every instance of this class.
     */
    public boolean isDownloaded() {
        return true;
    }
    
    /**
     * MMS box ids are tested with the SMS outgoing-folder check. For SMS, drafts also count as
     * outgoing, so an SMS in box 3 is outgoing while an MMS in box 3 is not.
     */
    public boolean isOutgoingMessage() {
        int boxId = getBoxId();
        boolean isOutgoingMms = isMms() && Telephony.Sms.isOutgoingFolder(boxId);
        // box 3 is the draft folder
        boolean isOutgoingSms = isSms()
                && (Telephony.Sms.isOutgoingFolder(boxId) || boxId == Telephony.Sms.MESSAGE_TYPE_DRAFT);
        return isOutgoingMms || isOutgoingSms;
    }

    /**
     * MMS failure depends only on the error type and SMS failure only on the box id, so each
     * transport ignores the other's field.
     */
    public boolean isFailedMessage() {
        // error types from 10 upwards are failures; box 5 is the failed folder
        boolean isFailedMms = isMms() && getErrorType() >= Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT;
        boolean isFailedSms = isSms() && getBoxId() == Telephony.Sms.MESSAGE_TYPE_FAILED;
        return isFailedMms || isFailedSms;
    }
    
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the "self" label for outgoing messages or when the address is null or empty.
     * Otherwise it looks the address up once through ContactManager and reuses the cached Contact
     * until setAddress clears it.
     */
    public String getContact() {
        String name;
        if( TextUtils.isEmpty( mAddress ) || isOutgoingMessage()) {
            name = mContext.getString( R.string.messagelist_sender_self );
        } else {
            if( mContact == null ) {
                mContact = ContactManager.getInstance().get( mAddress );
            }
            name = mContact.getName();
        }

        return name;
    }
    
    public void setHighlight( String highlight ) {
        mHighlight = highlight != null ? highlight.toLowerCase() : null;
        clearFormat();
    }

    /**
     * The emoji flag only matters while the cache is empty. Later calls return the cached text
     * whatever flag they pass, until clearFormat runs.
     */
    public CharSequence getFormattedMessage(boolean emoji) {
        if( mFormattedMessage == null ) {
            mFormattedMessage = formatMessage( getContact(), getBodyFormat(emoji), getSubject(), getTimestamp(), mHighlight );
        }
        return mFormattedMessage;
    }

    /**
     * Returns null when contact is empty; otherwise it builds "subject - body" or just one part,
     * then bolds each highlight match. The contact and date parameters are only tested for
     * emptiness, not appended.
     */
    protected CharSequence formatMessage( String contact, CharSequence body, String subject, String date, String highlightString ) {
        SpannableStringBuilder buf = null;
        boolean hasSubject = false;

        if( !TextUtils.isEmpty( contact ) ) {
            buf = new SpannableStringBuilder();

            hasSubject = !TextUtils.isEmpty(subject);
            if( hasSubject ) {
                buf.append( mContext.getResources().getString( R.string.inline_subject,subject ) );
            }

            if( !TextUtils.isEmpty( body ) ) {
                // Add a separator if there was a subject
                if( hasSubject ) {
                    buf.append( " - " );
                }
                // formatBody may attach smiley spans, which the highlight loop below later treats
                // as already occupied ranges.
                buf.append( formatBody(body));
            }

            if( !TextUtils.isEmpty( highlightString ) ) {
                final int highlightStringLen = highlightString.length();
                // Match positions found in this lowercased copy are used directly as span offsets
                // in buf.
                String contentString = buf.toString().toLowerCase();
                int position = 0;
                // Matches do not overlap because the search resumes at the end of each match. For
                // example, "aa" in "aaaa" is found at 0 and 2, not at 1.
                while( (position = contentString.indexOf(highlightString, position)) >= 0 ) {
                    int end = position + highlightStringLen;

                    // check if the content is already highlighted.
                    Object[] spans = buf.getSpans( position, end, Object.class );
                    // A match is skipped if any span already covers part of it, such as a smiley
                    // image, so highlights never stack on existing spans.
                    if( spans == null || spans.length == 0 ) {
                        buf.setSpan( new StyleSpan( TYPEFACE_HIGHLIGHT ), position, end, 0 );
                    }
                    position = end;
                }
            }

        }

        return buf;
    }

    /**
     * Returns null when getContact is empty. Outgoing messages read "contact, time" and incoming
     * ones "time ,contact", with the contact in bold. A skin colour span then covers the whole
     * buffer on top of the timestamp colour.
     */
    public CharSequence formatInfoLine() {
        SpannableStringBuilder buffer = null;
        if( !TextUtils.isEmpty( getContact() ) ) {
            SpannableStringBuilder timeStamp = new SpannableStringBuilder();
            if( !TextUtils.isEmpty( getTimestamp() ) ) {
                int start = timeStamp.length();
               
                
                timeStamp.append( getTimestamp() );
                int colour = (mContext.getResources()).getColor(R.color.timestamp_color);
                timeStamp.setSpan( new ForegroundColorSpan( colour ), start, timeStamp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }

            SpannableStringBuilder contact = new SpannableStringBuilder( getContact() );
            contact.setSpan( new StyleSpan( TYPEFACE_HIGHLIGHT ), 0, contact.length(), 0 );

            buffer = new SpannableStringBuilder();
            
            if(isOutgoingMessage()){
                buffer.append( contact );
                buffer.append( ", " );
                buffer.append( timeStamp );
                
            }else{
                buffer.append( timeStamp );
                buffer.append( " ," );
                buffer.append( contact );
            }
            
            SkinResourceProvider skinProvider =  SettingsManager.getSharedInstance().getSkinResourceProvider();
            buffer.setSpan( new ForegroundColorSpan(skinProvider.getComposeScreenInfoColor()),0,buffer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        return buffer;
    }

    /**
     * Uses the shared SmileyParser instance to turn smiley text in the body into spans.
     */
    protected CharSequence formatBody(CharSequence body) {
        SmileyParser parser = SmileyParser.getInstance();
        return parser.addSmileySpans(body);
    }

    /**
     * Called by most setters; the next getFormattedMessage call rebuilds the text from current
     * fields.
     */
    public void clearFormat() {
        mFormattedMessage = null;
    }
    
    public int getMessageSize() {
        return mMessageSize;
    }
    
    public String formatDetails(){
        return getMessageDetails();
    }

    /**
     * Get the details of this message. This includes the recipients, subject (for mms),
     * sender, time, etc.
     *
     * @return Details of this message
     */
    protected String getMessageDetails() {
        // Any transport type other than "mms" takes the text-message path, and MMS types not
        // listed yield an empty string after a warning.
        String details;
        if (TRANSPORT_TYPE_MMS.equals(getTransportType())) {
            int type = getMessageType();
            // 128: send request, 132: retrieve confirmation, 130: notification indication
            switch (type) {
                case 128:
                case 132:
                    details = getMultimediaMessageDetails();
                    break;
                case 130:
                    details = getNotificationIndDetails();
                    break;
                default:
                    LogTag.warn("No details could be retrieved.");
                    details = "";
            }
        } else
            details =  getTextMessageDetails();

        return details;
    }

    /**
     * Get the details of a text message.
     * @return Details of the message
     */
    protected String getTextMessageDetails() {
        StringBuilder details = new StringBuilder();
        Resources res = mContext.getResources();
        // Message Type: Text message.
        details.append(res.getString(R.string.message_type_label));
        details.append(res.getString(R.string.text_message));
        details.append('\n');

        // Read separately from isOutgoingMessage because the date label below depends on the exact
        // box, not just the direction.
        int smsType = getBoxId();
        if (isOutgoingMessage()) {
            // Recipients label for a sent message.
            details.append(res.getString(R.string.to_address_label));
        } else {
            // From label for a received message.
            details.append(res.getString(R.string.from_label));
        }
        details.append(getAddress());
        details.append('\n');

        // Only drafts and inbox get their own labels; every other box, including outbox and
        // failed, is labelled as sent.
        if (smsType == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
            // The date shown is the last update date.
            details.append(res.getString(R.string.saved_label));
        } else if (smsType == Telephony.Sms.MESSAGE_TYPE_INBOX) {
            // Date for a received message.
            details.append(res.getString(R.string.received_label));
        } else {
            // Date for a sent message.
            details.append(res.getString(R.string.sent_label));
        }

        long timestamp =  getDate();
        details.append(MessageUtils.formatTimeStampString(mContext, timestamp, true));

        return details.toString();
    }

    /**
     * Get the details of a multimedia message.
     * @return Details of the message
     */
    protected String getMultimediaMessageDetails() {
        // Starts from the stored message size; the subject length is added below before converting
        // to kilobytes.
        int size =  getMessageSize();
        StringBuilder details = new StringBuilder();
        Resources res = mContext.getResources();
        long id = getId();
        getMessageType();
        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);
        MultimediaMessagePdu msg;

        try {
            // Loads the PDU for this id from the MMS provider. If loading fails, the method
            // returns the "cannot get details" string instead of partial details.
            msg = (MultimediaMessagePdu) PduPersister.getPduPersister(mContext).load(uri, true);
        } catch (MmsException e) {
            LogTag.error("Failed to load the message: " + uri, e);
            return mContext.getResources().getString(R.string.cannot_get_details);
        }

        // Message Type: Multimedia message.
        details.append(res.getString(R.string.message_type_label));
        details.append(res.getString(R.string.multimedia_message));
        details.append('\n');

        // Only retrieved messages show a From line; a missing sender is shown with the
        // hidden-sender label.
        if (msg instanceof RetrieveConf) {
            // From: ***
            String from = getAddress();
            details.append(res.getString(R.string.from_label));
            details.append(!TextUtils.isEmpty(from) ? from :
                    res.getString(R.string.hidden_sender_address));
            details.append('\n');
        }

        // To: ***
        details.append(res.getString(R.string.to_address_label));
        EncodedStringValue[] to = msg.getTo();
        if (to != null) {
            details.append(EncodedStringValue.concat(to));
        }

        // A Bcc line is added only for send requests with at least one Bcc value, and it begins on
        // its own line after the To list.
        if (msg instanceof SendReq) {
            // Bcc: ***
            EncodedStringValue[] values = ((SendReq) msg).getBcc();
            if (values != null && values.length > 0) {
                details.append('\n');
                details.append(res.getString(R.string.bcc_label));
                details.append(EncodedStringValue.concat(values));
            }
        }
        details.append('\n');

        int boxId =getBoxId();
        // Uses the MMS box constants, not the SMS message types used for text details.
        if (boxId == Telephony.Mms.MESSAGE_BOX_DRAFTS) {
            // The date shown is the last update date.
            details.append(res.getString(R.string.saved_label));
        } else if (boxId == Telephony.Mms.MESSAGE_BOX_INBOX) {
            // Date for a received message.
            details.append(res.getString(R.string.received_label));
        } else {
            // Date for a sent message.
            details.append(res.getString(R.string.sent_label));
        }
        long timestamp =  getDate();
        details.append(MessageUtils.formatTimeStampString(mContext, timestamp, true));

        // Subject: ***
        details.append('\n');
        details.append(res.getString(R.string.subject_label));
        String subject = getSubject();
        if (subject != null) {
            String data = subject;
            // The subject's character count is added to the byte size, so a 10-character subject
            // adds 10 to the total.
            size += data.length();
            details.append(data);
        }

        details.append('\n');
        details.append(res.getString(R.string.message_size_label));
        // Rounds up to whole kilobytes: 0 gives 0, 1 and 1024 give 1, and 1025 gives 2.
        details.append((size + 1023) >>> 10);
        details.append(" KB");

        return details.toString();
    }

    /**
     * Builds notification details from stored fields alone, with no PDU load. The size here
     * excludes the subject length and uses the kilobyte string resource as its unit.
     */
    protected String getNotificationIndDetails() {
        StringBuilder details = new StringBuilder();
        Resources res = mContext.getResources();

        // Message Type: Multimedia notification.
        details.append(res.getString(R.string.message_type_label));
        details.append(res.getString(R.string.multimedia_notification));
        details.append('\n');

        // From: ***
        String from = getAddress();
        details.append(res.getString(R.string.from_label));
        details.append(!TextUtils.isEmpty(from) ? from : res.getString(R.string.hidden_sender_address));
        details.append('\n');

        // Subject: ***
        details.append(res.getString(R.string.subject_label));
        String subject =  getSubject();
        if (subject != null) {
            details.append(subject);
        }

        // Message size: *** KB
        details.append('\n');
        details.append(res.getString(R.string.message_size_label));
        // Same round-up as above, e.g. a 3000-byte notification shows 3.
        details.append((getMessageSize() + 1023) >>> 10);
        details.append(mContext.getString(R.string.kilobyte));

        return details.toString();
    }
    
    public int getAttachmentType() {
        return mAttachmentType;
    }

    public void setAttachmentType(int type) {
        mAttachmentType = type;
    }
    
    public void setEncoding(String encoding){
        mEncoding = encoding;
    }

    public String getEncoding(){
        return mEncoding;
    }
    
    public SlideshowModel getSlideshow() {
        return mSlideshow;
    }
    
    public void setSlideshow(SlideshowModel slideshow){
        mSlideshow = slideshow;
    }
    
 }
