/*
 * Message list item that decodes its body into text with drawable icons when the body is set, and
 * marks the item as carrying icons when the decoded text has any. getBodyFormat returns that
 * decoded text, converting plain words to icons for the current theme only when asked.
 */
package com.fenmetix.zms.data;

import android.content.Context;
import android.text.TextUtils;

import com.fenmetix.zms.pdu.ZmsDecoder;

public class MessageItem extends com.fenmetix.mms.data.MessageItem {
	private boolean mHasIcons;
	private boolean mSentScreen;
	private final ZmsDecoder mDecoder = new ZmsDecoder();

	/** body decoded with drawable icons, for display */
	private CharSequence mBodyFormatted;

	public MessageItem(Context context, String type, long msgId, long threadId) {
		super(context, type, msgId, threadId);
	}

	public boolean isZms() {
		return mHasIcons;
	}

	@Override
	public void setBody(CharSequence body, String encoding) {
		// Decoding runs before super.setBody so mBodyFormatted and mHasIcons already match the new
		// body.
		mBodyFormatted = mDecoder.decodeSmsToDrawableIcons(body, encoding, false);
		mHasIcons = ZmsMessage.hasIcons(mBodyFormatted, mContext);

		super.setBody(body, encoding);
	}

	@Override
	public CharSequence getBodyFormat(boolean convertAllWordsToIcons) {
		CharSequence body;
		if (TextUtils.isEmpty(mBodyFormatted)) {
			body = "";
		} else if (isZms()) {
			body = mBodyFormatted;
		} else {
			if (convertAllWordsToIcons) {
				body = mDecoder.convertTextToIcons(mBodyFormatted.toString(),
						SettingsManager.getSharedInstance().getThemeId(), false);
			} else {
				body = mBodyFormatted;
			}
		}

		return body;
	}

	public void setIsSend(boolean sentScreen) {
		mSentScreen = sentScreen;
	}

	@Override
	public String getContact() {
		String name;
		if (mSentScreen) {
			// On the sent screen the contact is looked up lazily by address through the shared
			// manager and reused on later calls.
			if (mContact == null) {
				mContact = com.fenmetix.mms.data.ContactManager.getInstance().get(mAddress);
			}

			name = mContact.getName();
		} else {
			name = super.getContact();
		}
		
		return name;
	}
}
