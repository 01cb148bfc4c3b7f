package com.fenmetix.zms;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * What the tests do with the phone around the app: type on its keyboard, keep SMS rows in the
 * provider stand-in, receive SMS from the network and send through Robolectric's SmsManager.
 */
public final class Phone {
	private Phone() {
	}

	/** Types as a keyboard does, a character at a time at the end. */
	public static void type(EditText editor, String text) {
		editor.requestFocus();
		for (char c : text.toCharArray()) {
			editor.getText().append(c);
		}
	}

	/** Stores an SMS in a box of the provider stand-in; returns its row. */
	public static Uri insertSms(Uri box, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(box, values);
	}

	/**
	 * Lets Robolectric's SmsManager send, as it does once the device has SMS on a subscription, and
	 * clears what it kept from an earlier test (it outlives the test that used it).
	 */
	public static void enableSms() {
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		sms.clearLastSentMultipartTextMessageParams();
	}

	/**
	 * The system's broadcast of an SMS that the network delivers: one SMS-DELIVER PDU with the text
	 * in the GSM 7-bit alphabet, or with the data and a header addressing ZMS port 16766 (0x417E).
	 * A data SMS goes without its sms://localhost:16766 URI, since Robolectric keeps only the
	 * actions of a manifest receiver's filter.
	 */
	public static void receive(String from, String text, byte[] data) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre address
		pdu.write(data == null ? 0x04 : 0x44); // SMS-DELIVER, no more messages, user data header for data
		byte[] address = PhoneNumberUtils.numberToCalledPartyBCD(from);
		pdu.write(from.replace("+", "").length());
		pdu.write(address, 0, address.length);
		pdu.write(0); // protocol
		pdu.write(data == null ? 0x00 : 0x04); // GSM 7-bit or 8-bit data
		pdu.write(new byte[] { 0x52, 0x11, 0x71, 0x21, 0x43, 0x00, 0x00 }, 0, 7);
		if (data == null) {
			byte[] septets = GsmAlphabet.stringToGsm7BitPacked(text);
			pdu.write(septets, 0, septets.length);
		} else {
			pdu.write(7 + data.length);
			pdu.write(new byte[] { 6, 5, 4, 0x41, 0x7E, 0x41, 0x7E }, 0, 7);
			pdu.write(data, 0, data.length);
		}
		String action = data == null ? Telephony.Sms.Intents.SMS_RECEIVED_ACTION : Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION;
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(action)
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"), null);
	}
}
