package com.fenmetix.zms.pdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmetix.io.BitArrayInputStream;
import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.data.ContactManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.ZmsMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** A message of words and icons through each of the three ZMS forms the app sends. */
@RunWith(RobolectricTestRunner.class)
public class ZmsRoundTripTest {
	private final ZmsEncoder mEncoder = new ZmsEncoder();
	private final ZmsDecoder mDecoder = new ZmsDecoder();
	private ZmsMessage mZms;

	@Before
	public void setUp() throws Exception {
		Host.setupProviders();
		FreshProcess.start();
		SettingsManager.getSharedInstance().updatePhoneNumber("+1 555-0100");

		// "kiss" is the second icon of its word, "hug" a long id, "beach" hides its caption
		IconData beach = new IconData(IconData.findLexiconIds("beach", true, 1)[0], 1);
		beach.setCaption(false);
		List<Object> items = new ArrayList<Object>(Arrays.asList("Hi",
				new IconData(IconData.findLexiconIds("kiss", true, 1)[1], 1), "at", beach,
				new IconData(IconData.findLexiconIds("hug", true, 1)[0], 1), "ok!"));
		mZms = new ZmsMessage();
		mZms.setItems(items);
		mZms.setThemeId(1);
	}

	@Test
	public void binaryPdu() {
		byte[] payload = mEncoder.encodeBinary(mEncoder.encodeMessage(mZms, "+1 555-1234"));
		ZmsMessage received = ZmsMessage.fromData(mDecoder.decodeMessage(payload));
		assertEquals(describe(mZms), describe(received));
		assertEquals("+15550100", received.getPhoneNumber());

		// the byte before the last lies within the 16-bit check
		payload[payload.length - 2] ^= 1;
		assertNull(ZmsMessage.fromData(mDecoder.decodeMessage(payload)));
	}

	@Test
	public void binaryPduSizesALongSenderNameAndFlagsANewIconBeforeAStoredOne() throws Exception {
		// Past 31 characters the name goes with length 0 and a terminator: its size counts both.
		SettingsManager.getSharedInstance().setUserName("Alexandra Konstantinopoulou-Smith");
		ContactManager.getInstance().setContactItemUser("+1 555-0100");
		// 16384 has no picture here, "pizza" has one.
		mZms.setItems(new ArrayList<Object>(Arrays.asList(new IconData(16384, 1),
				new IconData(IconData.findLexiconIds("pizza", true, 1)[0], 1))));
		byte[] payload = mEncoder.encodeMessage(mZms, "+1 555-1234");

		BitArrayInputStream in = new BitArrayInputStream(payload);
		in.read(8 + 6); // version and message type
		assertEquals(133, in.read(8));
		in.skip(in.read(10));
		assertEquals(114, in.read(8));
		assertTrue(ZmsMessage.fromData(mDecoder.decodeMessage(payload)).isNewDynamicIcons());
	}

	@Test
	public void link() {
		String sms = mEncoder.encodeZmsForSms(mZms, "+1 555-1234");
		assertTrue(sms, sms.contains("?m="));
		ZmsMessage received = ZmsDecoder.incomingMessageToZms(RuntimeEnvironment.getApplication(),
				mDecoder, mEncoder, sms, "+15550100");
		assertEquals(describe(mZms), describe(received));
		assertEquals("+15551234", received.getSendToAddress());
	}

	@Test
	public void linkWithMoreThan255CharactersOfTextBeforeAnIcon() {
		// A text over 15 characters goes terminated, with no limit on its length.
		String text = String.join(" ", Collections.nCopies(30, "see you later"));
		mZms.setItems(new ArrayList<Object>(Arrays.asList(text,
				new IconData(IconData.findLexiconIds("pizza", true, 1)[0], 1))));
		ZmsMessage received = ZmsDecoder.incomingMessageToZms(RuntimeEnvironment.getApplication(),
				mDecoder, mEncoder, mEncoder.encodeZmsForSms(mZms, "+1 555-1234"), "+15550100");
		assertEquals(describe(mZms), describe(received));
	}

	@Test
	public void viaText() {
		String sms = mEncoder.encodeTextSms(mZms, true);
		assertTrue(sms, sms.startsWith("Hi kiss at beach hug ok!\nvia Fenmetix:"));
		List<Object> items = mDecoder.decodeTextSmsItems(sms);
		ZmsMessage received = new ZmsMessage();
		received.setItems(items);
		received.setThemeId(((IconData) items.get(1)).getThemeId());
		assertEquals(describe(mZms), describe(received));
	}

	/** The theme, then each item: a text, or an icon's name and id. */
	private static String describe(ZmsMessage zms) {
		StringBuilder sb = new StringBuilder().append(zms.getThemeId());
		for (int i = 0; i < zms.getLength(); i++) {
			Object item = zms.getItem(i);
			sb.append(' ').append(item instanceof IconData
					? "[" + ((IconData) item).getName() + " " + ((IconData) item).getId() + "]"
					: item);
		}
		return sb.toString();
	}
}
