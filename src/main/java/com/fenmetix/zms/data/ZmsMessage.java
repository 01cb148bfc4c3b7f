/*
 * Holds one message as an ordered list of items (icon entries and text) plus protocol header
 * values, addressing, status flags, action fields and theme. fromData builds an instance from a
 * decoded data message that passed its content check, copying each field and the item list.
 * Setting or finding the theme rewrites icon items so they all carry one theme id. The other
 * helpers scan the items to look up icons by name, detect a particular icon id, or count
 * characters and icons for analytics.
 */
package com.fenmetix.zms.data;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.fenmetix.zms.R;
import com.fenmetix.zms.graphics.drawable.IconDrawable;
import com.fenmetix.zms.pdu.ZmsDataMessage;
import com.fenmetix.zms.pdu.ZmsEncoder;
import com.fenmetix.zms.pdu.ZmsEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unused")
public class ZmsMessage {

	/**
	 * Negative type values stand apart from the non-negative protocol type numbers below;
	 * isMessageTypeContent only ever matches some of the non-negative ones.
	 */
	public static final int MESSAGE_TYPE_SMS = -1;

	public static final int MESSAGE_TYPE_POLL = -2;
	public static final int MESSAGE_TYPE_PROTOCOL_UNKNOWN = -3;

	public static final int MESSAGE_TYPE_ZMS_FORWARD = -16;

	public static final int MESSAGE_TYPE_IGNORE = 0;

	public static final int MESSAGE_TYPE_REGISTRATION = 1;
	public static final int MESSAGE_TYPE_REGISTRATION_REPLY = 2;
	public static final int MESSAGE_TYPE_DYNAMIC_CONFIGURATION = 3;
	public static final int MESSAGE_TYPE_CLIENT2SERVER = 4;
	public static final int MESSAGE_TYPE_SERVER2CLIENT = 5;
	public static final int MESSAGE_TYPE_CLIENT2SERVER_ADMIN = 9;
	public static final int MESSAGE_TYPE_SERVER2CLIENT_ADMIN = 10;
	public static final int MESSAGE_TYPE_POLLING_REQUEST = 11;
	public static final int MESSAGE_TYPE_INITIAL_CLIENT_TO_SERVER_MESSAGE = 14;
	public static final int MESSAGE_TYPE_INVITATION_MESSAGE = 15;
	public static final int MESSAGE_TYPE_GET_DYNAMIC_DATA = 16;
	public static final int MESSAGE_TYPE_DYNAMIC_DATA_RESPONSE = 17;
	public static final int MESSAGE_TYPE_FINALIZE_REGISTRATION = 8;
	public static final int MESSAGE_TYPE_REQUEST_CONFIGURATION_INFORMATION = 7;
	public static final int MESSAGE_TYPE_GET_THEME_PREVIEW_DATA = 19;
	public static final int MESSAGE_TYPE_THEME_PREVIEW_RESPONSE = 20;
	public static final int MESSAGE_TYPE_GET_THEME_DATA = 21;
	public static final int MESSAGE_TYPE_CHECK_FOR_DYNAMIC_UPDATES = 22;
	public static final int MESSAGE_TYPE_GET_STORE_FRONT_DATA = 18;
	public static final int MESSAGE_TYPE_STORE_FRONT_DATA_RESPONSE = 24;
	public static final int MESSAGE_TYPE_ZMS_TEXTUAL = 26;
	public static final int MESSAGE_TYPE_ZMS_TEXTUAL_BINARY = 27;
	
	public static final int MESSAGE_TYPE_CLIENT2CLIENT = 28;
	public static final int MESSAGE_TYPE_CONTACT = 62;


	public static final int COMMUNICATION_METHOD_UNDEFINED = 0;

	public static final int COMMUNICATION_METHOD_HTTP_HTTP = 10;
	public static final int COMMUNICATION_METHOD_SMS_HTTP = 11;
	public static final int COMMUNICATION_METHOD_SMS_SMS = 13;
	private static final String FLURRY_PARAM_ICONS_IDS = "Icons ids";
	public static final int COMMUNICATION_METHOD_ZUM_POC = 14;
	public static final int COMMUNICATION_METHOD_ZUM_MT = 16;
	public static final int COMMUNICATION_METHOD_SMS_SMS_HTTP_HTTP = 17;
	public static final int COMMUNICATION_METHOD_ZUM_MO = 18;
	public static final int COMMUNICATION_METHOD_ZUM_NO = 19;

	public static final int COMMUNICATION_METHOD_WEB_CLIENT = 30;
	public static final int COMMUNICATION_METHOD_EMAIL_CLIENT = 31;

	public static final int COMMUNICATION_METHOD_MIDP1_WMA_LRN = 25;

	public static final byte SHOW_MESSAGE_CAPTIONS = 0;
	public static final byte HIDE_MESSAGE_CAPTIONS = 1;

	public static final int MESSAGE_MODE_TEXT = 0;
	public static final int MESSAGE_MODE_TEXT_FROM_URL = 1;
	public static final int MESSAGE_MODE_PICTURE_FROM_URL = 2;
	public static final int MESSAGE_MODE_WEBSITE = 3;

	public static final int WIDTH_MESSAGE_TYPE = 6;
	public static final int WIDTH_COMMUNICATION_METHOD = 6;

	public static final int SEND_VIA_SMS = 0;
	public static final int SEND_VIA_HTTP = 2;

	/**
	 * Status values are single-bit flags that can be OR-ed into one byte; STATUS_80 is -128
	 * because the top bit of a signed Java byte reads as negative.
	 */
	public static final byte STATUS_NONE = 0;
	public static final byte STATUS_UNREAD = 1;
	public static final byte STATUS_MODIFIED = 2;
	public static final byte STATUS_DELETED = 4;
	public static final byte STATUS_REPLY = 8;
	public static final byte STATUS_FORWARD = 16;
	public static final byte STATUS_40 = 64;
	public static final byte STATUS_MARKED = 32;
	public static final byte STATUS_80 = -128;

	public static final String FLURRY_PARAM_NUM_OF_CHARS = "Number of characters";
	private static final String FLURRY_PARAM_ICONS_COUNT = "Icons number";
	private static final String FLURRY_PARAM_THEME_ID = "Theme ID";

	/**
	 * Holds IconData and CharSequence objects in message order, as the loops below expect. It is
	 * final, so setItems copies into it rather than replacing the list.
	 */
	private final List<Object> mItems = new ArrayList<Object>();

	private int mStatusCode;

	private long mTimestamp;

	private int mHumanLanguageCode;

	int aiMessageAfterAlertAction;

	public String aiMessageText1;

	public int ai = ZmsEncoding.TYPE_AI_NO_ACTION;
	public int aiDisplayMode = 0;
	public String aiText;

	public int aiId;
	public String aiMessageText;

	public String aiLinkMessage;

	public String aiMSISDN;

	public int newCommunicationMethod = COMMUNICATION_METHOD_UNDEFINED;
	public String newShortCode;
	private int mMessageType;
	private long mUuidMSB;
	private long mUuidLSB;
	private int mId;

	private byte mProtocolVersion;

	private int mThemeId;

	private byte mHideCaptions;

	private String mSenderName;
	public int via = SEND_VIA_SMS;
	private String mPhoneNumber;
	private String mMail;
	private byte mStatus = STATUS_NONE;
	private short mPort = 16766;
	private String mSendToAddress;
	private boolean mNewDynamicIcons;
	private boolean mNonBinaryClient;

	/**
	 * The language code is read from IconData's static value at construction time, so a later
	 * change there does not affect messages already built.
	 */
	public ZmsMessage(int type) {
		this.mMessageType = type;
		mHumanLanguageCode = IconData.humanLanguageCode;
	}

	public ZmsMessage() {
		this(ZmsMessage.MESSAGE_TYPE_CLIENT2CLIENT);
	}

	public boolean isMessageTypeContent() {
		return mMessageType == MESSAGE_TYPE_SERVER2CLIENT
				|| mMessageType == MESSAGE_TYPE_CLIENT2CLIENT
				|| mMessageType == MESSAGE_TYPE_CONTACT
				|| mMessageType == MESSAGE_TYPE_INVITATION_MESSAGE
				|| mMessageType == MESSAGE_TYPE_INITIAL_CLIENT_TO_SERVER_MESSAGE
				|| mMessageType == MESSAGE_TYPE_ZMS_TEXTUAL;
	}

	/**
	 * The loop never breaks, so if several icons share the name, the id of the last one wins. It
	 * returns -1 when no icon matches or the list is empty.
	 */
	public int getIconIdForWordInMessage(String word) {
		int id = -1;
		for (int i = 0; i < mItems.size(); i++) {
			Object x = mItems.get(i);
			if (x instanceof IconData) {
				IconData icon = (IconData) x;
				if (icon.getName().equals(word)) {
					id = icon.getId();
				}
			}
		}
		return id;
	}

	/**
	 * Clearing and then copying means later changes to the caller's list do not reach this
	 * message. A null list leaves the message with no items.
	 */
	public void setItems(List<Object> items) {
		this.mItems.clear();
		if (items != null) {
			this.mItems.addAll(items);
		}
	}

	public int getLength() {
		return mItems.size();
	}

	public Object getItem(int index) {
		return mItems.get(index);
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getMail() {
		return mMail;
	}

	public void setMail(String mail) {
		mMail = mail;
	}

	public byte getStatus() {
		return mStatus;
	}

	public void setStatus(byte status) {
		mStatus = status;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	public long getUuidMSB() {
		return mUuidMSB;
	}

	public void setUuidMSB(long uuidMSB) {
		mUuidMSB = uuidMSB;
	}

	public long getUuidLSB() {
		return mUuidLSB;
	}

	public void setUuidLSB(long uuidLSB) {
		mUuidLSB = uuidLSB;
	}

	public byte getHideCaptions() {
		return mHideCaptions;
	}

	public void setHideCaptions(byte hideCaptions) {
		mHideCaptions = hideCaptions;
	}

	public int getHumanLanguageCode() {
		return mHumanLanguageCode;
	}

	public void setHumanLanguageCode(int humanLanguageCode) {
		mHumanLanguageCode = humanLanguageCode;
	}

	public int getThemeId() {
		return mThemeId;
	}

	/**
	 * Each icon whose theme differs is replaced in place by a new IconData with the same id and
	 * the new theme, and other items are left alone. For example, with items [text, icon id 5
	 * theme 2], setThemeId(3) puts IconData(5, 3) at index 1.
	 */
	public void setThemeId(int themeId) {
		mThemeId = themeId;
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			Object obj = mItems.get(i);
			if (obj instanceof IconData) {
				IconData data = (IconData) obj;
				if (data.getThemeId() != themeId) {
					IconData newData = new IconData(data.getId(), themeId);
					mItems.set(i, newData);
				}
			}
		}
	}

	public String getSenderName() {
		return mSenderName;
	}

	public void setSenderName(String senderName) {
		mSenderName = senderName;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	public short getPort() {
		return mPort;
	}

	public void setPort(short port) {
		mPort = port;
	}

	public String getSendToAddress() {
		return mSendToAddress;
	}

	public void setSendToAddress(String sendToAddress) {
		mSendToAddress = sendToAddress;
	}

	public int getId() {
		return mId;
	}

	public void setProtocolVersion(byte protocol) {
		mProtocolVersion = protocol;
	}

	public byte getProtocolVersion() {
		return mProtocolVersion;
	}

	public void setMessageType(int type) {
		mMessageType = type;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public boolean isNewDynamicIcons() {
		return mNewDynamicIcons;
	}

	/**
	 * Returns null when the data message failed its content check. Otherwise every field is copied
	 * directly, bypassing setThemeId, so the icon items keep whatever theme they arrived with.
	 */
	public static ZmsMessage fromData(ZmsDataMessage dataMessage) {
		
		if (!dataMessage.contentCheckPassed) {
			return null;
		}
		ZmsMessage message = new ZmsMessage(dataMessage.messageType);
		message.ai = dataMessage.ai;
		message.aiDisplayMode = dataMessage.aiDisplayMode;
		message.aiId = dataMessage.aiId;
		message.aiLinkMessage = dataMessage.aiLinkMessage;
		message.aiMessageAfterAlertAction = dataMessage.aiMessageAfterAlertAction;
		message.aiMessageText = dataMessage.aiMessageText;
		message.aiMessageText1 = dataMessage.aiMessageText1;
		message.aiMSISDN = dataMessage.aiMSISDN;
		message.aiText = dataMessage.aiText;
		message.mNewDynamicIcons = dataMessage.containsNewDynamicIcons;
		message.mHideCaptions = dataMessage.hideCaptions;
		message.mHumanLanguageCode = dataMessage.humanLanguageCode;
		message.mId = dataMessage.id;
		// Goes through setItems so the message owns its own list, separate from dataMessage.items.
		message.setItems(dataMessage.items);//copy the array
		message.mMail = dataMessage.mail;
		message.newCommunicationMethod = dataMessage.newCommunicationMethod;
		message.newShortCode = dataMessage.newShortCode;
		message.mPhoneNumber = dataMessage.phoneNumber;
		// The narrowing cast keeps only the low 16 bits, so a port above 32767 becomes negative,
		// e.g. 40000 becomes -25536.
		message.mPort = (short)dataMessage.port;
		message.mProtocolVersion = dataMessage.protocolVersion;
		message.mSenderName = dataMessage.senderName;
		message.mSendToAddress = dataMessage.sendToAddress;
		message.mStatus = dataMessage.status;
		message.mStatusCode = dataMessage.statusCode;
		message.mThemeId = dataMessage.themeId;
		message.mTimestamp = dataMessage.timestamp;
		message.mUuidLSB = dataMessage.uuidLSB;
		message.mUuidMSB = dataMessage.uuidMSB;
		message.mNonBinaryClient = dataMessage.noBinaryClient;
		return message;
	}

	/**
	 * A soft indication that the message has icons (not smileys)
	 */
	public static boolean hasIcons(CharSequence rawContent, Context context) {
		// The smiley name list is loaded from resources on every call, even when the content turns
		// out not to be spannable.
		String[] smileysNames=context.getResources().getStringArray(R.array.default_smiley_texts);
		// Only spannable content can carry image spans, so plain strings and null always give
		// false.
		if (rawContent != null && rawContent instanceof Spannable) {
			Spannable span = (Spannable) rawContent;
			ImageSpan[] imageSpans = span.getSpans(0, rawContent.length(),ImageSpan.class);
			if (imageSpans != null && imageSpans.length > 0) {
				for (ImageSpan imageSpan: imageSpans){
					// Image spans with other drawables are skipped. The method returns true at the
					// first icon whose name is not in the smiley list, so a message made only of
					// smileys gives false.
					if(imageSpan.getDrawable() instanceof IconDrawable){
						IconDrawable icon=(IconDrawable)imageSpan.getDrawable();
						String name=icon.getIcon().getName();
						if(!isSmiley(name,smileysNames))
							return true;

					}
				}
			}
		}
		return false;
	}


	/**
	 * Only the icon name is trimmed, not the list entries, and matching is exact and
	 * case-sensitive.
	 */
	private static boolean isSmiley(final String smileysName,String[] smileysNames){
		String tempSmileysName=smileysName.trim();
		for(String smileyName:smileysNames){
			if(tempSmileysName.equals(smileyName))
				return true;
		}
		return false;
	}

	/**
	 * The first icon item's theme wins, and with no icons the current theme is kept. setThemeId
	 * then rewrites the remaining icons to match. For example, icons with themes 4 and 7 both end
	 * up with theme 4, and 4 is returned.
	 */
	public int findTheme() {
		int themeId;
		themeId = getThemeId();
		for (Object x : mItems) {
			if (x instanceof IconData) {
				IconData icon = (IconData) x;
				themeId = icon.getThemeId();
				break;
			}
		}
		setThemeId(themeId);
		return themeId;
	}

	public boolean isNonBinaryClient() {
		return mNonBinaryClient;
	}

	/**
	 * A TreeMap keeps the keys in sorted order. Items that are neither icons nor character
	 * sequences are ignored.
	 */
	public Map<String, String> getFlurryParams() {
		TreeMap<String, String> params = new TreeMap<String, String>();

		int charsCount = 0;
		int numOfIcons = 0;
		String iconsIDs = "";

		for (Object obj : mItems) {
			if (obj instanceof IconData) {
				IconData icon = (IconData) obj;
				// Each id is followed by a comma, so ids 3 and 9 give "3,9," with a trailing
				// comma, and no icons give an empty string.
				iconsIDs = iconsIDs + icon.getId() + ",";
				numOfIcons++;
			} else if (obj instanceof CharSequence) {
				CharSequence chars = (CharSequence) obj;
				charsCount = charsCount + chars.length();
			}
		}

		params.put(FLURRY_PARAM_ICONS_IDS, iconsIDs);
		params.put(FLURRY_PARAM_NUM_OF_CHARS, String.valueOf(charsCount));
		params.put(FLURRY_PARAM_ICONS_COUNT, String.valueOf(numOfIcons));
		params.put(FLURRY_PARAM_THEME_ID, String.valueOf(getThemeId()));

		return params;
	}

	/**
	 * Returns true as soon as any icon item has the id 16384, and false for messages without
	 * icons.
	 */
	public boolean isMessageContainNoIcon() {
		for (Object obj : mItems) {
			if (obj instanceof IconData) {
				IconData icon = (IconData) obj;
				if (icon.getId() == 16384)
					return true;
			}
		}
		return false;
	}

	/**
	 * The phone number is taken from the SMS only when the sender differs from the configured
	 * short code. Otherwise any existing phone number is left unchanged.
	 */
	public void setOriginalPhoneNumber(SmsMessage sms){
		final SettingsManager settings=SettingsManager.getSharedInstance();
		final String shortCode=settings.getShortCode();
		if(!shortCode.equals(sms.getOriginatingAddress())){
			setPhoneNumber(sms.getOriginatingAddress());
		}
	}


	/**
	 * Builds a client-to-client message with no action, the encoder's current protocol version and
	 * the given address as its phone number.
	 */
	public static ZmsMessage BitlyNoUserTextMessage(String message, String senderAddress) {
		ZmsMessage zmsMessage = new ZmsMessage();
		zmsMessage.ai = ZmsEncoding.TYPE_AI_NO_ACTION;
		zmsMessage.setMessageType(MESSAGE_TYPE_CLIENT2CLIENT);
		zmsMessage.setPhoneNumber(senderAddress);
		zmsMessage.setProtocolVersion(ZmsEncoder.FENMETIX_PROTOCOL_VERSION);
		// Adds the text directly as the only item, so getFlurryParams counts its length as
		// characters and reports no icons.
		zmsMessage.mItems.add(message);
		return zmsMessage;

	}
}
