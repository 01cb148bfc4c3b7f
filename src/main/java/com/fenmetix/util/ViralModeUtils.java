/*
 * Recognises and unpacks messages that contain the configured download link. The pattern is the
 * SettingsManager download URL without its trailing slash, and the user text is everything before
 * the last newline that precedes the link. viralMessageToZms encodes that text for a destination
 * and returns null when it is empty.
 */
package com.fenmetix.util;

import android.content.Context;
import android.text.TextUtils;

import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.pdu.ZmsEncoder;

public class ViralModeUtils {

	public static ZmsMessage viralMessageToZms(String destination, String message,
			Context context) {
		String messageBody = extractViralMessageBody(message, context);
		if (TextUtils.isEmpty(messageBody)) {
			return null;
		}
		ZmsEncoder encoder = new ZmsEncoder();
		return encoder.textToZms(destination, messageBody);
	}

	public static String extractViralMessageBody(String message,
			Context context) {
		// isViralFenmetixMessage matches any occurrence, but extraction keys on the last one.
		int bitlyLinkIndex = message.lastIndexOf(getDownloadURLpattern(context));
		int endIndex = message.lastIndexOf(BitlyUtils.MESSAGE_DELIMITER,
				bitlyLinkIndex);
		// With no newline before the link, or no link at all, the whole message is treated as the
		// body.
		if (endIndex < 0) {
			return message;
		}
		return message.substring(0, endIndex);
	}

	public static boolean isViralFenmetixMessage(String message, Context context) {
		return message.contains(getDownloadURLpattern(context));
	}

	public static String getDownloadURLpattern(Context context) {
		String downloadUrl = SettingsManager.getSharedInstance()
				.getDownloadURL();
		if (downloadUrl.endsWith("/")) { // remove trailing '/'
			downloadUrl = downloadUrl
					.substring(0, downloadUrl.length() - 1);
		}
		return downloadUrl;
	}
}
