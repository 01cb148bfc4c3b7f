/*
 * Turns a ZmsMessage into the compact forms the app sends: a bit-packed binary message (an 8-bit
 * version, a message type and TLV sections for the sender header and the mixed icon/text content,
 * an optional UUID and a CRC16 trailer), URL-safe base-64 strings cut six bits at a time from a
 * BitArrayInputStream, and SMS bodies that wrap such a string in a download link. encodeMessage
 * drives the binary path through encodeContentMessage, appendDynamicClientToServerHeader and
 * appendDynamicMixedContent, which all write into one shared bit stream in call order. The link
 * paths go through createDownloadLinkForTextMessage or createMessageLink into
 * encodeOutgoingTextZmsToSafe64, and encodeZmsForSms then fits the filled template to one SMS with
 * reduceTextSize. Text is packed as alphabet indexes whose per-character width
 * getEncodingWidthPerChar picks and appendStringNew writes with that same width.
 */
package com.fenmetix.zms.pdu;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.fenmetix.io.BitArrayInputStream;
import com.fenmetix.io.BitArrayOutputStream;
import com.fenmetix.io.CheckedBitArrayOutputStream;
import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.data.Contact;
import com.fenmetix.util.BitlyUtils;
import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.util.zip.CRC16;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.ContactManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.graphics.drawable.IconDrawable;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Constants used here without a qualifier, such as URL_SAFE_CHARS, the TLV type codes and the
 * field widths, are inherited through ZmsEncoding.
 */
public class ZmsEncoder extends ZmsEncoding {
	private static final String TAG = "ZmsEncoder";

    /**
     * Written as the first 8 bits of every message from encodeMessage; for an SMS link (via == 0)
     * the URL_SAFE_CHARS character at this index is written in its place. textToZms also stores it
     * in the messages it builds.
     */
    public static final byte FENMETIX_PROTOCOL_VERSION = 60;
    
    private static final String APP_STORE_ID = "YOUR_APP_STORE_ID";

    public static final int GSM_PAYLOAD_CONCATENATED_ASCII_LENGTH = 435;
    public static final int GSM_PAYLOAD_CONCATENATED_UCS2_LENGTH  = 189;
    
    /**
     * Limit getMaxTextLength returns once any character falls outside GSM-7; text made only of
     * GSM-7 characters gets 160.
     */
    private static final int NON_GSM7_MAX_TEXT_LENGTH = 70;
    
    /**
     * Query parameter pair added as bs=0 by createDownloadLinkForTextMessage when the pref_nbs
     * preference is on, which it is by default.
     */
    private static final String BS_PARAM = "bs";
    private static final String BS_VALUE = "0";
    
    /**
     * Builds the readable form of a message: icons become their names, text items are copied as
     * they are, and a single space goes between items unless the text so far already ends in a
     * Unicode space character. For example items "hi", an icon named smile and "there" give "hi
     * smile there". With appendLink, TEXT_ENCODING_TOKEN and the base-64 form from
     * encodeZmsToURL64 follow the text.
     */
    public String encodeTextSms(ZmsMessage zms, boolean appendLink) {
		final StringBuffer sb = new StringBuffer();

		final int size = zms.getLength();
		// Declared outside the loop so that after it ends it still holds the last item for the
		// trailing-space check below.
		Object item = null;
		for (int i = 0; i < size; ++i) {
			item = zms.getItem(i);
			// makes sure that there is a space between icons and other items
			if (sb.length() > 0) {
				char c = sb.charAt(sb.length() - 1);
				// Items that are neither icons nor text still trigger this separator but append
				// nothing, and the next item then sees the space and adds none.
				if (!Character.isSpaceChar(c))
					sb.append(' ');
			}

			if (item instanceof IconData) {
				IconData icon = (IconData) item;
				sb.append(icon.getName());
			} else if (item instanceof CharSequence) {
				sb.append(item);
			}
		}

		// make sure that last icon is then appended with a space
		if (item instanceof IconData) {
			if (sb.length() > 0) {
				char c = sb.charAt(sb.length() - 1);
				if (!Character.isSpaceChar(c))
					sb.append(' ');
			}
		}

		if (appendLink) {
			sb.append(TEXT_ENCODING_TOKEN);
			sb.append(encodeZmsToURL64(zms));
		}

		return sb.toString();
	}
	
	/**
	 * Splits an edited Spanned into message items: each stretch of plain text becomes a String, an
	 * ImageSpan whose drawable is an IconDrawable becomes its IconData, and any other ImageSpan
	 * contributes the text it covers. Input that is not Spanned yields an empty list, even when it
	 * holds text.
	 */
	public List<Object> parseItems(CharSequence s) {
		final List<Object> items = new ArrayList<Object>();
		Class<ImageSpan> type = ImageSpan.class;

		if (s instanceof Spanned) {
			Spanned sp = (Spanned) s;
			ImageSpan[] spans;

			int start = 0;
			int end = s.length();
			spans = sp.getSpans(start, end, type);
			int numSpans = spans.length;
			for (int i = 0; i < numSpans; ++i) {
				ImageSpan span = spans[i];
				int spanStart = sp.getSpanStart(span);
				int spanEnd = sp.getSpanEnd(span);

				// Text between the current position and this span becomes its own String item.
				if (spanStart > start) {
					String item = sp.subSequence(start, spanStart).toString();
					items.add(item);
					start = spanStart;
				}

				// Only a span starting exactly at the current position is taken; a span that
				// starts before it, such as one overlapping the previous span, is skipped.
				if (spanStart == start && spanEnd <= end) {
					Drawable drawable = span.getDrawable();
					if (drawable instanceof IconDrawable) {
						IconDrawable idrawable = (IconDrawable) drawable;
						IconData item = idrawable.getIcon();
						items.add(item);
					} else {
						String item = sp.subSequence(spanStart, spanEnd).toString();
						items.add(item);
					}
					// Moves one past the span end, so the character right after each span, for
					// example a separating space, belongs to no item; if the span ends the text,
					// start passes end and no tail item is added.
					start = spanEnd + 1;
				}
			}

			if (start < end) {
				String item = sp.subSequence(start, end).toString();
				items.add(item);
			}
		}

		return items;
	}
		
	/**
	 * Encodes array of bytes to URL/filename safe base 64.
	 * @param message
     * @param nBits - number of valid bits in the message stream
     */
    public String encodeURL64(byte[] message, int nBits) {
        BitArrayInputStream bsi = new BitArrayInputStream(message, nBits);

		return encodeURL64(bsi);
	}
	
	/**
	 * Encodes array of bytes to URL/filename safe base 64.
	 * @param message
     */
    public String encodeURL64(byte[] message) {
        // Every bit of the array counts: 3 bytes give 24 bits and so 4 characters.
        return encodeURL64(message, message.length << 3);
    }

    /**
     * Reads the stream six bits at a time and maps each value to the character at that index of
     * URL_SAFE_CHARS, so the result has ceil(nBits / 6) characters. For 16 bits the reads are 6, 6
     * and 4 bits, giving three characters, the last built from only four bits. An EOFException
     * ends the loop early and returns the characters produced so far.
     */
    public String encodeURL64(BitArrayInputStream bsi) {
        int nBits = bsi.available();
        int capacity = nBits / 6;
        if (nBits % 6 > 0) {
            capacity++;
        }

        StringBuffer sb = new StringBuffer(capacity);

        int val = 0;
        char chr = '\0';
        int i = 0;
        for (int remaining = nBits; i < nBits; i += 6, remaining -= 6) {
            try {
                val = bsi.read(Math.min(6, remaining));
                chr = URL_SAFE_CHARS.charAt(val);
                LogTag.d(TAG, "channel encode - pos = %d, val = %d, chr = %c", i, val, chr);

                sb.append(chr);
            } catch (EOFException e) {
                e.printStackTrace();
                break;
            }
        }

        return sb.toString();
    }
	
	/** if input number is larger than max capacity of the output field, reduce to maximum possible */
	public String encodeToURL64(int number) {
		// Writes number as two digits in base L, where L is the length of URL_SAFE_CHARS, high
		// digit first. The remainder is always below L, so only the high digit is clamped, to L -
		// 1. A negative number gives a negative remainder and charAt throws
		// StringIndexOutOfBoundsException.
		int lsb = number % URL_SAFE_CHARS.length();
		int msb = number / URL_SAFE_CHARS.length();
		lsb = Math.min(lsb, URL_SAFE_CHARS.length() - 1);
		msb = Math.min(msb, URL_SAFE_CHARS.length() - 1);
		char lsb_char = URL_SAFE_CHARS.charAt(lsb);
		char msb_char = URL_SAFE_CHARS.charAt(msb);
		
		return "" + msb_char + lsb_char;
	}

	
	/**
	 * Packs a message into a short bit string: 8 bits of language code, 16 bits of theme id, then
	 * one code per item, returned as URL-safe base 64. An icon found in the lexicon list for its
	 * name and theme is written as a 1, bit 20 of its id, then its list position in unary, that
	 * many 0 bits closed by a 1. For example an id matching the entry at index 2 writes 1, that
	 * bit, 0, 0, 1. Any other item is treated as text.
	 */
	public String encodeZmsToURL64(ZmsMessage zms) {
		BitArrayOutputStream bs = new BitArrayOutputStream();
		final int humanLanguageCode = zms.getHumanLanguageCode();
		final int themeId = zms.getThemeId();

		final int size = zms.getLength();

		bs.writeBits(humanLanguageCode, 8);
		bs.writeBits(themeId, 16);

		IconData icon;
		int id;
		int index;
		Object item;

		for (int i = 0; i < size; ++i) {
			item = zms.getItem(i);

			// optimization for short-cut sequences
			if (item instanceof IconData) {
				icon = (IconData) item;
				id = icon.getId();
				// The id with bit 20 cleared, so a list entry without that bit still matches.
				int idMask1 = (id & ~0x100000);
				int[] ids = IconData.findLexiconIds(icon.getName(), true,
						themeId);
				if (ids != null) {
					// either we find id itself, or the variation idMask1
					// which has bit 20 cleared
					index = -1;
					for (int j = 0; j < ids.length; ++j) {
						if (ids[j] == id || ids[j] == idMask1) {
							index = j;
							break;
						} else if (ids[j] == 0) {
							break;
						}
					}
					if (index >= 0) {
						bs.writeBits(1, 1);
						int colorBit = (id >> 20) & 1;
						bs.writeBits(colorBit, 1);

						for (int j = 0; j < index; ++j) {
							bs.writeBits(0, 1);
						}

						bs.writeBits(1, 1);
					} else {
						// An icon not in its list falls through to the text branch below under its
						// name.
						item = icon.getName();
					}
				} else {
					item = icon.getName();
				}
			}

			// Text writes a 0 marker and then one more 0 per space character among all but the
			// last character; the characters themselves are not written.
			if (item instanceof CharSequence) {
				bs.writeBits(0, 1);

				CharSequence text = (CharSequence) item;
				final int len = text.length();
				char c = '\0';
				for (int j = 1, pos = 0; j < len; ++j, ++pos) {
					c = text.charAt(pos);
					if (Character.isSpaceChar(c)) {
						bs.writeBits(0, 1);
					}
				}
			}
		}

		// bs.size() is passed as the valid-bit count, so only the bits written are turned into
		// characters.
		return encodeURL64(bs.toByteArray(),bs.size());
	}
	

	/**
	 * Returns the payload unchanged.
	 */
	public byte[] encodeBinary(byte[] bytes, int nBits) {
        return bytes;
	}
	/**
	 * Passes length * 8 as the bit count; the result is still the same array.
	 */
	public byte[] encodeBinary(byte[] used) {
		return encodeBinary(used, used.length << 3);
	}
	
	/**
	 * Builds the binary message in order: 8-bit version, then for content messages the type and
	 * TLV sections, then an optional UUID TLV and finally the CRC16 TLV. A message type of -1
	 * gives null. Content messages get the CRC trailer only when a recipient is given; other types
	 * always get it.
	 */
	public byte[] encodeMessage(ZmsMessage zms, String to) {
		byte[] bytes;
		
		if (zms.getMessageType() == -1) {
			bytes = null;
			
		} else {		
			boolean appendCheck = true;
			int check = 134;

			// Created with 134 and a CRC16; appendContentCheck later takes its check value from
			// this stream through getFinalCheck.
			CheckedBitArrayOutputStream cbos = new CheckedBitArrayOutputStream(
					check, new CRC16());

			int version = FENMETIX_PROTOCOL_VERSION;
			
			// If the message is an SMS link (via = 0), the version is written as its character in the alphabet A..Za..z0..9*-
			if (zms.via == 0 && version >= 53 && version <= 60) {
				version = URL_SAFE_CHARS.charAt(version);
			}
			cbos.writeBits(version, 8);

			// write payload
			if (zms.isMessageTypeContent()) {
				encodeContentMessage(zms, to, cbos);
				appendCheck = (to != null);
			}

			// The UUID is always added when via is 2; when via is 0 it is added only if
			// cbos.size() plus 146 and 34 stays within 1072, and other via values never carry it.
			if (zms.via == 2 || 
				(zms.via == 0 && 
				 cbos.size() + 146 + 34 <= 1072)) {
				appendUUID(zms, cbos);
			}
			
			// Runs after the UUID so the check is read only once all other sections are in the
			// stream.
			if (appendCheck) {
				appendContentCheck(cbos);
			}
			
			bytes = cbos.toByteArray();
		}
		
		return bytes;
	}

	/**
	 * Writes nothing when both halves are zero; otherwise a TLV type followed by the low half and
	 * then the high half.
	 */
	private void appendUUID(ZmsMessage zms, BitArrayOutputStream bs) {
		if(zms.getUuidMSB()!=0L || zms.getUuidLSB()!=0L){
			bs.writeBits(TYPE_UUID, WIDTH_TLV_TYPE_FIELD);
			bs.writeBits(zms.getUuidLSB(), WIDTH_UUID_LSB);
			bs.writeBits(zms.getUuidMSB(), WIDTH_UUID_MSB);
		}
	}

	private void appendContentCheck(CheckedBitArrayOutputStream checked) {
		// Read before the trailer is written, so the trailer's own bits cannot change the value it
		// carries.
		final long check = checked.getFinalCheck();
		checked.writeBits(TYPE_CRC16, WIDTH_TLV_TYPE_FIELD);
		checked.writeBits(check, WIDTH_CRC16);
	}

	/**
	 * Writes the message type, then the sender header when a recipient is given, then the mixed
	 * content when the message has items.
	 */
	private void encodeContentMessage(ZmsMessage zms, String to,
			CheckedBitArrayOutputStream cbos) {		 
		cbos.writeBits(zms.getMessageType(), WIDTH_MESSAGE_TYPE);

		 // must always come first, if it appears at all
		if (to != null) {			 
			Contact user = ContactManager.getInstance().getContactItemUser();			 
			appendDynamicClientToServerHeader(zms, to, user.getName(), cbos);
		}
		
		if (zms.getLength() > 0) {
			appendDynamicMixedContent(zms, cbos, true);
		}
	}

	/**
	 * Writes the items in two passes. The first classifies each one and adds up encodedSize, the
	 * bit count of everything after the optional TLV header: 12 bits of count and widths, per text
	 * 3 type bits, 4 length bits, the characters, 2 width bits unless the width is 5 and a
	 * terminator when over 15 characters; per icon 2 type bits, 2 flag bits and the id field. The
	 * second pass writes the 7-bit item count, the two extra-width fields and each item in order.
	 */
	private void appendDynamicMixedContent(ZmsMessage zms,
			BitArrayOutputStream bs, boolean addHeader) {

		final int nItems = zms.getLength();
		if (nItems == 0) { // nothing to write for an empty message
			return;
		}

		// inspect / discover content
		int nShortIcons = 0;
		int nLongIcons = 0;
		int shortIconMax = 0;
		int longIconMax = 0;
		// Per-item results of the first pass, read back by index in the second pass.
		final int[] itemTypes = new int[nItems];
		final int[] iconsId = new int[nItems];
		final int[] textWidths = new int[nItems];

		int encodedSize = 12; // items count and field widths
		int encodedSizeWithoutItemCount = 0;

		Object item = null;
		IconData icon = null;
		int i;
		int type;
		int id;
		int encodingWidth;
		int humanLangCode = zms.getHumanLanguageCode();
		for (i = 0; i < nItems; ++i) {
			item = zms.getItem(i);

			if (item instanceof String) {
				String itemStr = (String) item;
				textWidths[i] = encodingWidth = getEncodingWidthPerChar(
						itemStr, humanLangCode, false);
				encodedSize += 3; // item type
				encodedSize += 4; // text length field
				// The 4-bit length field holds at most 15, so longer text is written with length 0
				// and a terminating character, counted here.
				if (itemStr.length() > 15) {
					encodedSize += encodingWidth;
				}
				encodedSize += itemStr.length() * encodingWidth;
				
				// Width 5 is type 0; any other width is type 1 and also needs the 2-bit width
				// indicator.
				if (encodingWidth == 5) {
					itemTypes[i] = 0; // short text
				} else {
					encodedSize += 2;
					itemTypes[i] = 1; // long text
				}

			} else if (item instanceof IconData) {
				icon = (IconData) item;
				encodedSize += 4;
				id = icon.getId();
				// Keeps the low 13 bits and moves bits 14 to 19 down to 13 to 18, dropping bits 13
				// and 20, which are written separately as flags. For example (3 << 14) | 5 = 49157
				// becomes (3 << 13) | 5 = 24581, a long icon.
				id = ((id >> 14) & 0x3f) << 13
						| (id & 0x1fff);

				iconsId[i] = id;

				if (id < 4096) {
					itemTypes[i] = 2; // short icon
					if (id > shortIconMax)
						shortIconMax = id;
					++nShortIcons;
				} else {
					itemTypes[i] = 3; // long icon
					if (id > longIconMax)
						longIconMax = id;
					++nLongIcons;
				}
			}
		}

		int fw;
		// Finds the smallest width of at least 9 bits that holds shortIconMax; 700 needs 10 bits,
		// so the extra width written is 1. Short ids stay below 4096, so the extra is 0 to 3 and
		// fits its 2-bit field.
		for (fw = 9; (shortIconMax >> fw) > 0; ++fw) {}
		int shortIconFieldWidth = fw - 9;
		encodedSizeWithoutItemCount += nShortIcons * fw;

		// Same search from 13 bits; remapped ids fit 19 bits, so the extra is 0 to 6 and fits its
		// 3-bit field.
		for (fw = 13; (longIconMax >> fw) > 0; ++fw) {}
		int longIconFieldWidth = fw - 13;
		encodedSizeWithoutItemCount += nLongIcons * fw;

		encodedSize += encodedSizeWithoutItemCount;
		// Only the binary message adds the TLV type and length; the base-64 link path writes the
		// same body without them.
		if (addHeader) {
			bs.writeBits(TYPE_DYNAMIC_MIXED_CONTENT, WIDTH_TLV_TYPE_FIELD);
			bs.writeBits(encodedSize, WIDTH_TLV_LENGTH_FIELD);
		}
		
		bs.writeBits(nItems, 7);
		bs.writeBits(shortIconFieldWidth, 2);
		bs.writeBits(longIconFieldWidth, 3);

		int bit13, bit20;

		for (i = 0; i < nItems; ++i) {
			item = zms.getItem(i);
			type = itemTypes[i];

			switch (type) {
			
			case 2:
			case 3:
				// Icons are written with the shared field width for their class, not their own bit
				// length.
				encodingWidth = (type == 2 ? 9
						+ shortIconFieldWidth : 13 + longIconFieldWidth);
				id = ((IconData) item).getId();
				bit13 = (id >> 13) & 1;
				bit20 = ((id >> 20) & 1);
				bs.writeBits(type, 2);
				// Two flag bits: bit 20 of the original id, then bit 13, the two bits the
				// remapping dropped.
				bs.writeBits(((bit20 << 1) | (bit13 & 1)), 2);
				bs.writeBits(iconsId[i], encodingWidth);
				break;

			case 1:
			case 0:
				encodingWidth = textWidths[i];
				String itemStr = (String) item;

				// Text types take 3 bits here while icon types take 2.
				bs.writeBits(type, 3);
				// No short/long indicator and a 4-bit length, matching the sizes counted in the
				// first pass.
				appendStringNew(itemStr, encodingWidth, false, false, 4, humanLangCode, bs);
				break;
			}
		}
	}

	/**
	 * Writes the sender header TLV: the user's number as MSISDN, the hide-captions bit, language
	 * code, theme id and the sender name. encodedSize is worked out first because the length field
	 * precedes the body: 77 fixed bits, 1 indicator bit, 2 width bits unless the width is 5, 5
	 * length bits and the name characters.
	 */
	private void appendDynamicClientToServerHeader(ZmsMessage zms, String to,
			String fromName, BitArrayOutputStream bs) {
		int encodedSize = 0;
		int encodingWidth = 0;

		bs.writeBits(TYPE_CLIENT2CLIENT_DYNAMIC_MESSAGE_HEADER, WIDTH_TLV_TYPE_FIELD);

		Contact ci = ContactManager.getInstance().getContactItemUser();
		String from = ci.getNumber();

		encodedSize += 52 + 1 + 8 + 16; // MSISDN + hide captions + language code + theme id
		
		encodedSize += 1;
		encodingWidth = getEncodingWidthPerChar(fromName, zms.getHumanLanguageCode(),
				false);
		if (encodingWidth != 5) {
			encodedSize += 2;
		}
		
		encodedSize += 5;
		// An empty name still costs one character, the terminator appendStringNew writes for
		// length 0. A name over 31 characters is written with length 0 too, so its terminator
		// counts as well.
		encodedSize += (fromName.length() > 0 ? fromName.length()
				* encodingWidth : encodingWidth);
		if (fromName.length() > 31) {
			encodedSize += encodingWidth;
		}

		bs.writeBits(encodedSize, WIDTH_TLV_LENGTH_FIELD);
		appendMSISDN(from, bs);
		bs.writeBits(zms.getHideCaptions(), 1);
		bs.writeBits(zms.getHumanLanguageCode(), 8);
		bs.writeBits(zms.getThemeId(), 16);
		appendStringNew(fromName, encodingWidth, false, true, 5, zms.getHumanLanguageCode(), bs);
	}

	/**
	 * Picks the bits per character for a string: 16 when any character is missing from the
	 * alphabet, so raw UTF-16 code units are written, otherwise the narrowest width for the
	 * highest index used: up to 30 gives 5, 31 to 62 gives 6, 63 to 126 gives 7 and above 126
	 * gives 8. An empty string gives 5.
	 */
	private int getEncodingWidthPerChar(String s,
			final int humanLanguageCode, boolean isEmail) {
		String alphabet;

		if (isEmail) {
			alphabet = ENCODING_ALPHABET_EMAIL;
		} else {
			alphabet = getEncodingAlphabet(humanLanguageCode);
		}

		int maxIndex = 0;
		char c = '\0';
		for (int i = 0; i < s.length(); ++i) {
			c = s.charAt(i);
			int index = alphabet.indexOf(c);
			if (index == -1) {
				return 16;
			}
			if (index > maxIndex) {
				maxIndex = index;
			}
		}

		int encodingWidth = 5; // minimum is 5 bit indexed
		if (maxIndex > 126) {
			encodingWidth = 8; // maximum is 8 bit indexed
		} else if (maxIndex > 62) {
			encodingWidth = 7;
		} else if (maxIndex > 30) {
			encodingWidth = 6;
		}

		return encodingWidth;
	}

    /**
     * Writes one string: an optional 1-bit flag (0 for width 5), a 2-bit width code unless the
     * width is 5 (6, 7 and 8 map to 0, 1 and 2, and 16 to 3), the length in widthOfLength bits,
     * the characters, and a zero terminator when the length could not be written. The caller must
     * pass the width getEncodingWidthPerChar gave for the same text and alphabet.
     */
    private void appendStringNew(CharSequence text, int encodingWidth,
            boolean isEmail, boolean hasShortOrLongIndicator,
            int widthOfLength, int humanLangCode, BitArrayOutputStream bs) {
        if (hasShortOrLongIndicator) {
            if (encodingWidth == 5) {
                bs.writeBits(0, 1);
            } else {
                bs.writeBits(1, 1);
            }
        }

        if (encodingWidth != 5) {
            int encodingWidthIndicator = 3;
            if (encodingWidth == 6) {
                encodingWidthIndicator = 0;
            } else if (encodingWidth == 7) {
                encodingWidthIndicator = 1;
            } else if (encodingWidth == 8) {
                encodingWidthIndicator = 2;
            }
            bs.writeBits(encodingWidthIndicator, 2);
        }

        String alphabet;

        int len = text.length();
        int lenToEncode = len;
        boolean zeroTerminate = false;
        // empty or too long strings are written with length 0 and a terminating zero
        if (lenToEncode == 0 || lenToEncode > (65535 >> (16 - widthOfLength))) {
            lenToEncode = 0;
            zeroTerminate = true;
        }

        bs.writeBits(lenToEncode, widthOfLength);

        if (isEmail) {
            alphabet = ENCODING_ALPHABET_EMAIL;
        } else {
            alphabet = getEncodingAlphabet(humanLangCode);
        }

        char c = '\0';
        int i = 0;
        for (i = 0; i < len; ++i) {
            c = text.charAt(i);
            if (encodingWidth == 16) {
                bs.writeBits(c, 16);
            } else {
                int index = alphabet.indexOf(c);
                bs.writeBits(index, encodingWidth);
            }
        }
        
        if (zeroTerminate) {
            bs.writeBits(0, encodingWidth);
        }
    }

	/**
	 * Writes the numbering-plan code and then the digits as one number; the code keeps the leading
	 * zeros or plus sign that the digit value drops.
	 */
	private void appendMSISDN(CharSequence number, BitArrayOutputStream bs) { 
		int prefixType = getNumberingPlanIndicator(number);
		bs.writeBits(prefixType, WIDTH_NPI);
		bs.writeBits(makeLongFromString(number), WIDTH_INTERNATIONAL_PHONE_NUMBER);
	}

	/**
	 * Looks at the first significant character, skipping anything that is not '+' or a digit: '+'
	 * gives NPI_PLUS, "00" gives NPI_DOUBLE_ZERO, a lone '0' gives NPI_SINGLE_ZERO and 1 to 9
	 * gives NPI_NONE, as does a number with no digit. Only the very next character is checked
	 * after a '0', so "(00" is double zero but "0 0" is single zero.
	 */
	private int getNumberingPlanIndicator(CharSequence number) {
        int numberingPlanIndicator = NPI_NONE; // default is country local
        int nChars = number.length();
        for (int i = 0; i < nChars; ++i) {
            char c = number.charAt(i);
            if (c == '+') {
                numberingPlanIndicator = NPI_PLUS; // international
                break;
            } else if (c == '0') {
                if (nChars > i + 1) {
                    char cc = number.charAt(i + 1);
                    if (cc == '0') {
                        numberingPlanIndicator = NPI_DOUBLE_ZERO; // alt international;
                    } else {
                        numberingPlanIndicator = NPI_SINGLE_ZERO; // starts with a single '0'
                    }
                } else {
                    numberingPlanIndicator = NPI_SINGLE_ZERO;
                }
                break;
            } else if (c >= '1' && c <= '9') {
                break; // country local
            }
        }
		return numberingPlanIndicator;
	}

	/**
	 * Leading zeros add nothing, so "0044 20" and "44 20" both give 4420. Long arithmetic wraps
	 * silently, so digit strings longer than a long can hold give a wrong value rather than an
	 * error.
	 */
	private long makeLongFromString(CharSequence message) {
		long value = 0;

		if (TextUtils.isEmpty(message)) {
			value = 0;
		} else {
			long factor = 1;
			char nextChar = '\0';
			int nextCharVal = 0;
			// Digits are read right to left and other characters are skipped, so "12-34" gives
			// 1234. Null or empty gives 0.
			for (int i = message.length() - 1; i >= 0; --i) {
				nextChar = message.charAt(i);
				LogTag.d(TAG, "nextChar is %c", nextChar);
				if (nextChar < '0' || nextChar > '9') {
					continue;
				}
				nextCharVal = (nextChar - '0');
				LogTag.d(TAG, "nextCharVal is %d", nextCharVal);
				LogTag.d(TAG, "factor is %d", factor);
				value += nextCharVal * factor;
				factor *= 10;
				LogTag.d(TAG, "asLong is %ld", value);
			}
		}
		return value;
	}
	

    /**
     * Builds the SMS text for a message or invitation from an optional business-info suffix, the
     * download link from createDownloadLinkForTextMessage and a configured template, fitted to one
     * SMS by reduceTextSize. The body passed on is always empty, so only the template or the link
     * itself fill the text.
     */
    public String encodeZmsForSms(ZmsMessage zms, String destPhoneNumber) {
        
        boolean inviteMessage = zms.getMessageType() == MESSAGE_TYPE_INVITATION_MESSAGE;
        String biParamValue = "";

        if(BusinessInfoManager.getSharedInstance().shouldSendBiOverLink()){
        	biParamValue = "&s=" + BusinessInfoManager.getSharedInstance().createBiParamValue();
        }
        // When the configured download URL already has a query, the &m=, &i= or &p= in the built
        // link is turned into ?m=, ?i= or ?p=.
        boolean urlWithParamas = SettingsManager.getSharedInstance().getDownloadURL().contains("?");
        
        Uri smsDownloadUrl = createDownloadLinkForTextMessage(zms, destPhoneNumber, inviteMessage, biParamValue);
        
        String downloadLink = smsDownloadUrl.toString();
        if(urlWithParamas){
            downloadLink = smsDownloadUrl.toString();
            downloadLink = downloadLink.replace("&m=", "?m=");
            downloadLink = downloadLink.replace("&i=", "?i=");
            downloadLink = downloadLink.replace("&p=", "?p=");
        }
        
        String messageBody = "";
        String smsTextWithBodyTemplate = null;
        String linkToAppStore = downloadLink;


        if(inviteMessage){
        	String userName = SettingsManager.getSharedInstance().getUserName();
            // Invitations use their own template, with $$USERNAME$$ filled from settings.
            smsTextWithBodyTemplate = SettingsManager.getSharedInstance().getConfString(
                    R.string.zms_i_message_template).replace("$$USERNAME$$", userName);
        } else {
            smsTextWithBodyTemplate = SettingsManager.getSharedInstance().getConfString(
                    R.string.zms_m_message_template);
        }


        return reduceTextSize(smsTextWithBodyTemplate, messageBody, biParamValue, linkToAppStore);
    }


    /**
     * Builds the download link: the configured URL plus a parameter named i for invitations or m
     * otherwise, carrying encodeOutgoingTextZmsToSafe64 with the item list, then bs=0 when
     * enabled. biParamValue is added to the built string as it is, without encoding, and the whole
     * is parsed again.
     */
    private Uri createDownloadLinkForTextMessage(ZmsMessage zms, String destPhoneNumber, boolean inviteMessage, String biParamValue) {
        String encodedZmsMessage = encodeOutgoingTextZmsToSafe64(zms, destPhoneNumber, true);
        String downloadURL = SettingsManager.getSharedInstance().getDownloadURL();

        boolean isNbs = SettingsManager.getSharedInstance().getPrefBoolean("pref_nbs", true);

        Uri downloadUri = Uri.parse(downloadURL);
        Uri.Builder uriBuilder = downloadUri.buildUpon();
        String messagePhoneS = inviteMessage ? "i": "m";
        uriBuilder.appendQueryParameter(messagePhoneS, encodedZmsMessage);

        //add bs=0 parameter
        if (isNbs) {
            uriBuilder.appendQueryParameter(BS_PARAM, BS_VALUE);
        }
        
        return Uri.parse(uriBuilder.build() + biParamValue);
    }
    
    /**
     * Same link without the business-info parameter, handed to BitlyUtils together with the name
     * and short URL.
     */
    public String encodeZmsForBitlySms(String firstName, ZmsMessage zms, String bitlyURL, String destPhonenumber) {
        boolean inviteMessage = zms.getMessageType() == MESSAGE_TYPE_INVITATION_MESSAGE;
        Uri smsDownloadUrl = createDownloadLinkForTextMessage(zms, destPhonenumber, inviteMessage, "");
        
        return BitlyUtils.createBitlyShortendMessage(firstName, bitlyURL, smsDownloadUrl);
    }

    /**
     * Gives null when no body can be extracted from the text.
     */
    public ZmsMessage bitlyMessageToZms(String message, String destPhonenumber) {
        String messageBody = BitlyUtils.extractsMessageBody(message);

            ZmsMessage bitlyZms = null;
            if(!TextUtils.isEmpty(messageBody)){
            bitlyZms = textToZms(destPhonenumber, messageBody);
        } ;

        return bitlyZms;
    }
    
    /**
     * Rebuilds a message from plain text: the body is split on whitespace, each word that has
     * lexicon ids for the current theme becomes an IconData with the first id, and every other
     * word stays text. The whitespace itself is dropped, so "hi  there" gives two items. The
     * version comes from this class and the theme from settings.
     */
    public ZmsMessage textToZms(String destPhonenumber, String messageBody) {
        ZmsMessage bitlyZms = new ZmsMessage();
        
        StringTokenizer st = new StringTokenizer(messageBody);
        int searchFromIndex = 0;
        String smsPart = null;
        int start;
        ArrayList<Object> items = new ArrayList<Object>();
        while (st.hasMoreElements()) {
            smsPart = st.nextToken();
            start = messageBody.indexOf(smsPart, searchFromIndex);
            searchFromIndex = start + smsPart.length();
            int[] lexiconIds = IconData.findLexiconIds(smsPart, true, SettingsManager.getSharedInstance().getThemeId());
            if(lexiconIds!=null && lexiconIds.length > 0){
                IconData icon = new IconData(lexiconIds[0], SettingsManager.getSharedInstance().getThemeId());
                items.add(icon);
            } else {
                items.add(smsPart);
            }
        }
        
        bitlyZms.setProtocolVersion(FENMETIX_PROTOCOL_VERSION);
        bitlyZms.setItems(items);
        bitlyZms.setPhoneNumber(destPhonenumber);
        bitlyZms.setThemeId(SettingsManager.getSharedInstance().getThemeId());
        
        return bitlyZms;
    }

    /**
     * Prefixes the link with the shortened template and one space.
     */
    public String encodeMessageForNonBinarySupportPairedContact(ZmsMessage zms, String destPhoneNumber) {
       String messageLink = createMessageLink(zms, destPhoneNumber);

       return SettingsManager.getSharedInstance().getConfString(R.string.zms_shortened_template) + " " + messageLink;

    }

    /**
     * Unlike createDownloadLinkForTextMessage, appends ?i= or ?m= and the payload straight onto
     * the URL string, with no bs or business-info parameter.
     */
    private String createMessageLink(ZmsMessage zms, String destPhoneNumber) {
        String messageLink = SettingsManager.getSharedInstance().getDownloadURL();
        
        String immIndicatorUrl = "";

        if(zms.getMessageType()==MESSAGE_TYPE_INVITATION_MESSAGE){
            immIndicatorUrl = "?i=";
        } else {
            immIndicatorUrl = "?m=";
        }
        messageLink +=immIndicatorUrl;
        
        messageLink +=encodeOutgoingTextZmsToSafe64(zms, destPhoneNumber, true);
        return messageLink;
    }
    
    /**
     * Packs sender and recipient numbers, each as numbering plan plus digit value, and with
     * includeList the language, theme and mixed content without its TLV header. encodeURL64 gets
     * only the byte array, so all length * 8 bits are encoded, any padding in the last byte
     * included.
     */
    public String encodeOutgoingTextZmsToSafe64(ZmsMessage zms, String destPhone, boolean includeList) {
        BitArrayOutputStream bs = new BitArrayOutputStream();


        Contact user = ContactManager.getInstance().getContactItemUser();
        appendMSISDN(user.getNumber(), bs);
        appendMSISDN(destPhone, bs);
        if (includeList) {
        	bs.writeBits(zms.getHumanLanguageCode(), 8);
        	bs.writeBits(zms.getThemeId(), 16);
            appendDynamicMixedContent(zms, bs, false);
        }
        
        byte[] byteArray = bs.toByteArray();
        return encodeURL64(byteArray);

    }

    /**
     * Fills $$DOWNLOADLINK$$ and $$SHOWALLMESSAGE$$ in the template. With concatenated messages
     * allowed the result is used whole; otherwise it must be strictly shorter than 160, or 70 when
     * any character is outside GSM-7, else it falls back to body plus link and then to a trimmed
     * body plus link. The limit comes from the filled template and is used for the fallback too.
     */
    private String reduceTextSize(String smsTextWithBodyTemplate, String messageBody, String biParamValue, String linkToAppStore) {
        StringBuilder tempResultText = new StringBuilder();
        tempResultText.append(smsTextWithBodyTemplate.replace("$$DOWNLOADLINK$$", linkToAppStore).replace("$$SHOWALLMESSAGE$$", messageBody));
        String resultText;
        boolean sendConcatenatedMessages = SettingsManager.getSharedInstance().getPrefBoolean("pref_concat_outgoing_messages", false);
        if(sendConcatenatedMessages){
            resultText = tempResultText.toString();
        } else {
            int maxTextLength = getMaxTextLength(tempResultText.toString());
            // A text of exactly the limit length fails this test and goes to the fallback.
            boolean withinSmsLimit = maxTextLength > tempResultText.toString().length();
            if(withinSmsLimit){
                resultText = tempResultText.toString();
            } else {
                tempResultText.setLength(0);
                tempResultText.append(messageBody);
                tempResultText.append(" "+linkToAppStore);
                boolean isWithinSmsLimitWithMessageBody = maxTextLength > tempResultText.toString().length();

                if (isWithinSmsLimitWithMessageBody) {
                    resultText = tempResultText.toString();
                } else {
                    String trimBody = reduceBodySize(messageBody);
                    resultText = trimBody +" "+linkToAppStore;
                }
            }
        }
        return resultText;
    }

    /**
     * Returns true when the limit for currentString is above maxSmsTextLength; the string's length
     * plays no part.
     */
    private boolean isTextWithinSmsLimit(int maxSmsTextLength, String currentString) {
        boolean isMessageTooLong = maxSmsTextLength < getMaxTextLength(currentString);
        return isMessageTooLong;
    }

    public int getMaxTextLength(String string) {
        int max = 160;
        if (!TextUtils.isEmpty(string)) {
            for (char ch : string.toCharArray()) {
                if (!FenmetixTextUtils.isGsm7Char(ch)) {
                    max = NON_GSM7_MAX_TEXT_LENGTH;
                    break;
                }
            }
        }
         return max;
    }

    /**
     * Shortens text of more than three words to the first three, joined by single spaces, followed
     * by "..."; "see you at the park" becomes "see you at...", 13 characters against 19. Three
     * words or fewer, or a shortened form that is not shorter, return the original.
     */
    private String reduceBodySize(String messageBody) {
        StringTokenizer stringTokenizer = new StringTokenizer(messageBody);
        String result;
        StringBuilder stringBuilder = new StringBuilder();
        int tokenSize = stringTokenizer.countTokens();
        if(tokenSize <=3 ){
            result = messageBody;
        } else {
            int countMin =0;
            while(countMin<2){
                stringBuilder.append(stringTokenizer.nextToken()+" ");
                countMin++;
            }
            stringBuilder.append(stringTokenizer.nextToken());
            stringBuilder.append("...");
            String temp = stringBuilder.toString();
            if(temp.length()<messageBody.length()){
                result = temp;
            }   else {
                result = messageBody;
            }
        }
        return result;
    }

}
