package com.fenmetix.mms.transaction;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsConfig;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.data.ContactList;
import com.fenmetix.mms.data.ContactManager;
import com.fenmetix.mms.data.Conversation;
import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsDataMessage;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import android.provider.Telephony;

/**
 * This class is the sms implementation of {@link MessageSender} interface
 * 
 */
public class SmsMessageSender implements MessageSender {

	private static final String TAG = "SmsMsgSender";

	private static final String[] SERVICE_CENTER_PROJECTION = { "reply_path_present", "service_center" };

	private static final int COLUMN_REPLY_PATH_PRESENT = 0;

	private static final int COLUMN_SERVICE_CENTER = 1;

	public static final String FLURRY_PARAM_MESSAGE_TYPE = "Message type";

	protected static final String FLURRY_EVENT_MESSAGE_SENT = "Message sent";

	protected final Context mContext;

	protected final ContactList mDests;

	protected final long mThreadId;

	protected final CharSequence mMessageText;

	protected final int mNumberOfDests;

	protected final String mServiceCenter;

	protected final long mTimestamp = System.currentTimeMillis();

	protected Map<String, String> mFlurryParams;

	protected static final boolean DEFAULT_DELIVERY_REPORT_MODE = false;

	public SmsMessageSender(Context context, Conversation conv, CharSequence msgText) throws MmsException {
		mContext = context;
		mMessageText = msgText;
		mDests = conv.getRecipients();
		mNumberOfDests = mDests.size();
		// A conversation with no recipients cannot be sent.
		if (mNumberOfDests == 0) {
			throw new MmsException("No message dest.");
		}

		mThreadId = conv.getThreadId();

		// Get the special sc (service center) for this thread.
		mServiceCenter = getOutgoingServiceCenter(mThreadId);
	}

	@Override
	public boolean sendMessage(long token) throws MmsException {

		// An empty body is rejected before any row is stored or any part is sent.
		if (TextUtils.isEmpty(mMessageText)) {
			throw new MmsException("Empty message body.");
		}

		// Delivery reports are off unless the preference is set.
		boolean requestDeliveryReport = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
				"pref_key_sms_delivery_reports", DEFAULT_DELIVERY_REPORT_MODE);
		final String text = mMessageText.toString();

		if (mFlurryParams == null) {
			mFlurryParams = new TreeMap<String, String>();
		}
		// The same params map goes with the sent event of every recipient.
		mFlurryParams.put("Number of reciepients", String.valueOf(mDests.size()));

		for (Contact contact : mDests) {

			// The contact is looked up again by number so the paired and binary flags come from
			// the ContactManager entry.
			contact = ContactManager.getInstance().get(contact.getNumber());

			sendMessage(token, contact, text, requestDeliveryReport);

		}

		return false;
	}

	protected void sendMessage(long token, Contact contact, CharSequence text, boolean requestDeliveryReport)
			throws MmsException {

		ContentResolver cr = mContext.getContentResolver();
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> messages = null;
		String emailGateway = MmsConfig.getEmailGateway();
		String address = contact.getNumber();
		ZmsMessage zms = null;
		ZmsDecoder decoder = new ZmsDecoder();
		ZmsEncoder encoder = new ZmsEncoder();

		// Check user setting
		boolean isNonBsClient = SettingsManager.getSharedInstance().getPrefBoolean("pref_nbs", true);

		String destinationNumber;
		String messageWithNumberIfNecessary;

		destinationNumber = address; // default
		messageWithNumberIfNecessary = text.toString(); // default
		if (emailGateway != null && (contact.isEmail() || contact.isAlias())) {
			// the email gateway receives the message with the real address prefixed to the text
			messageWithNumberIfNecessary = address + " " + text.toString();
			destinationNumber = emailGateway;
		}

		// zms is set only for Fenmetix text. Every later use of zms sits behind the same isFenmetixSms
		// check.
		if (decoder.isFenmetixSms(messageWithNumberIfNecessary)) {
			zms = ZmsMessage.fromData(decoder.decodeFenmetixSms(messageWithNumberIfNecessary));
		}

		// check to see if we should send a non binary message
		String messageTextToSend = null;

		// Paired contacts get the non-binary encoding when the "pref_nbs" setting (default true)
		// is on or the contact is flagged as not taking binary messages.
		if (contact.isPaired() && decoder.isFenmetixSms(messageWithNumberIfNecessary)
				&& (isNonBsClient || contact.isNoBinaryMessageContact())) {

			messageTextToSend = encoder.encodeMessageForNonBinarySupportPairedContact(zms, destinationNumber);

		} else {

			// pref is set to use bitly
			boolean shouldUseBitly = SettingsManager.getSharedInstance().getPrefBoolean("pref_use_bitly", false);

			if (!contact.isPaired() && decoder.isFenmetixSms(messageWithNumberIfNecessary) && shouldUseBitly) {

				String messageBody = encoder.encodeTextSms(zms, false);
				String bitlyMessage = encoder.encodeZmsForBitlySms(messageBody, zms, mContext.getResources().getString(
						R.string.bitly_promotion), destinationNumber);
				// An empty bitly result falls back to the text body. Only GSM-7 bodies get the
				// promo line appended.
				if (!TextUtils.isEmpty(bitlyMessage)) {

					messageTextToSend = bitlyMessage;

				} else {

					// encoding to bitly failed. send the text body
					if (FenmetixTextUtils.isGsm7String(messageBody)) {

						// add viral promo text
						messageTextToSend = viralModeGsm7(messageBody, mContext);

					} else {

						messageTextToSend = messageBody;
					}
				}

			} else {

				messageTextToSend = messageWithNumberIfNecessary; // default
			}
		}

		// One sent intent is built per part. Delivery intents stay empty unless reports are
		// requested.
		messages = smsManager.divideMessage(messageTextToSend);

		int messageCount = messages.size();

		if (messageCount == 0) {
			// Don't try to send an empty message
			throw new MmsException("SmsMsgSender.sendMessage: divideMessage returned " + "empty messages. Original message is \""
					+ mMessageText + "\"");
		}

		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);

		// Set Url64
		String url64 = null;
		// This runs after divideMessage, so re-encoding here changes only the stored and intent
		// text, never the transmitted parts.
		if (decoder.isFenmetixSms(messageWithNumberIfNecessary)) {

			url64 = encoder.encodeZmsToURL64(zms);

			boolean forceFilterEmoji = false;

			// The stored message text is the plain text form of the zms; the URL64 form is saved alongside it.
			messageWithNumberIfNecessary = encoder.encodeTextSms(zms, forceFilterEmoji);
		}

		// Add a new record to the SMS table.
		Uri uri;
		try {

			// The outbox row is written before sending so its uri can tag every sent and delivery
			// intent. It stores destinationNumber (the gateway for email or alias recipients) and
			// the plain-text form, not the bitly or non-binary text actually sent.
			uri = Telephony.Sms.Outbox.addMessage(cr, destinationNumber, messageWithNumberIfNecessary, null, mTimestamp,
					requestDeliveryReport, mThreadId);

			if (url64 != null) {
				// The new row's id is the uri's last path segment, and the URL64 entry is keyed by
				// that id.
				long msgId = Long.parseLong(uri.getLastPathSegment());
				FenmetixInboxManager.sharedInstance(null).createFenmetixMessasgeEntry(msgId, url64);
			}
		} catch (SQLiteException e) {
			throw new MmsException(e);
		}

		for (int i = 0; i < messageCount; i++) {
			if (requestDeliveryReport) {
				Intent deliveryIntent = new Intent("com.fenmetix.zms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
						uri, mContext, MessageStatusReceiver.class);
				deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0, deliveryIntent, 0));
			}

			Intent sentIntent = new Intent("com.android.mms.transaction.MESSAGE_SENT", uri, mContext,
					MessageStatusReceiver.class);

			// the stored message text travels with the intent so it can be translated back to zms
			sentIntent.putExtra("pdu", messageWithNumberIfNecessary.getBytes());
			sentIntents.add(PendingIntent.getBroadcast(mContext, 0, sentIntent, 0));

		}

		if (Log.isLoggable("Zms:transaction", Log.DEBUG)) {
			LogTag.d(TAG, "sendMessage: address=" + destinationNumber + ", threadId=" + mThreadId + ", uri=" + uri
					+ ", msgs.count=" + messageCount);
		}

		try {

			smsManager.sendMultipartTextMessage(destinationNumber, mServiceCenter, messages, sentIntents, deliveryIntents);

			FenmetixFlurryAgent.onEvent(FLURRY_EVENT_MESSAGE_SENT, mFlurryParams);

		} catch (Exception ex) {
			// Any send failure surfaces as MmsException, but the outbox row already exists by
			// then.
			throw new MmsException(ex);
		}
	}

	/**
	 * Appends the promo on a new line, e.g. "hi" becomes "hi\n" + promo + " " + download URL.
	 */
	private String viralModeGsm7(String messageBody, Context c) {
		String gsm7ShortViralPromoText = c.getResources().getString(R.string.short_viral_mode_promo);
		String fenmetixURL = SettingsManager.getSharedInstance().getDownloadURL();
		String msgEnd = gsm7ShortViralPromoText + " " + fenmetixURL;

		// promo text goes on a new line
		return messageBody + "\n" + msgEnd;
	}

	/**
	 * Convert a Fenmetix message into its icon form. If it is not a Fenmetix message, then just return the original message.
	 * 
	 * @param msgText
	 *            - the Zms message to be converted
	 * @return Encoded formatted zms string.
	 */
	private String convertOutgoingViralMessageToIcons(String msgText) {

		ZmsDecoder decoder = new ZmsDecoder();
		ZmsEncoder encoder = new ZmsEncoder();

		String textToWrite;

		// Check whether this is a zms message first
		if (decoder.isFenmetixSms(msgText)) {
			ZmsDataMessage zmsData = null;
			zmsData = decoder.decodeFenmetixSms(msgText);
			ZmsMessage zms = ZmsMessage.fromData(zmsData);
			textToWrite = encoder.encodeTextSms(zms, true);
		} else {
			textToWrite = msgText;
		}

		return textToWrite;
	}

	/**
	 * Returns the service center of the latest message in the thread if that message has a reply path, otherwise null.
	 * 
	 * @param threadId
	 * @return the service center or null
	 */
	protected String getOutgoingServiceCenter(long threadId) {
		Cursor cursor = null;
		try {
			// Only the newest message in the thread is consulted.
			cursor = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI, SERVICE_CENTER_PROJECTION,
					"thread_id = " + threadId, null, "date DESC");
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst()) {
				// The reply path counts as present only when the column holds exactly 1.
				boolean usePath = (1 == cursor.getInt(COLUMN_REPLY_PATH_PRESENT));
				return usePath ? cursor.getString(COLUMN_SERVICE_CENTER) : null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public void setInviteMessage() {
		// do nothing
	}

	@Override
	public void addFlurryParams(Map<String, String> flurryParams) {
		if (mFlurryParams == null) {
			mFlurryParams = new TreeMap<String, String>();
		}
		mFlurryParams.putAll(flurryParams);
		// Counts characters after trimming, e.g. "  hi " gives 2.
		mFlurryParams.put("Number of characters", String.valueOf(mMessageText.toString().trim().length()));
	}
}
