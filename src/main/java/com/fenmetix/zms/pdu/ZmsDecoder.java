/*
 * Turns received SMS bodies into displayable text with icon spans and into ZmsDataMessage objects.
 * Two text paths split a body into words and read one flag bit per word from a URL64 bit string: a
 * set flag marks the word as an icon, and the bits after it choose the caption and which lexicon
 * id to use; getDrawableIcons then renders those items. The binary path checks the first byte for
 * a protocol version, unpacks the payload and reads TLV fields through a CRC16-checked bit stream,
 * and decodeTLV fills the message field by field. postDecode runs actions only after a passed
 * content check. Link-style bodies go through isFenmetixSms and decodeFenmetixSms, and the static
 * helpers at the end send a whole incoming body to whichever decoder recognises it.
 */
package com.fenmetix.zms.pdu;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.fenmetix.io.BitArrayInputStream;
import com.fenmetix.io.BitArrayOutputStream;
import com.fenmetix.io.CheckedBitArrayInputStream;
import com.fenmetix.mms.LogTag;
import com.fenmetix.text.TextHelper;
import com.fenmetix.util.BitlyUtils;
import com.fenmetix.util.ViralModeUtils;
import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.util.zip.CRC16;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.ContactManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.ZmsMessage;
import com.fenmetix.zms.graphics.drawable.IconDrawable;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The alphabet, field widths and type codes used here without qualification are inherited from
 * ZmsEncoding, so width changes there change how every bit stream in this class is read.
 */
public class ZmsDecoder extends ZmsEncoding {
    private static final String TAG = "ZmsDecoder";
    /**
     * When this query fragment appears anywhere in a link body, isNonBinaryClient reports true and
     * the decoded message is flagged with noBinaryClient.
     */
    private static final String NON_BINARY_CLIENT_PATTERN = "&bs=0";
    /**
     * Minimum buffer size for zero-terminated strings in decodeStringNew; longer terminated
     * strings fit only when the remaining bits allow it.
     */
    private static final int MAX_TEXT_LENGTH = 255;
    /**
     * isFenmetixSms requires this character, and the first "i=" or "m=" must come after its first
     * occurrence.
     */
    public static final String urlPattern = "?";
    public static final String I_MESSASGE_PATTERN = "i=";
    public static final String M_MESSASGE_PATTERN = "m=";
    
    /**
     * In the protocol 57 path, an exact match of the whole payload against one of these two
     * strings yields an enable or disable action without any TLV parsing.
     */
    public static final String AI_ENABLE_CLIENT =  "52YAKCIBAAAGZAAiBALBBg2P";
    public static final String AI_DISABLE_CLIENT = "52YAKCIBAAAGZAAfBALBBa7P";

    /*
     * (non-Javadoc)
     * @see com.fenmetix.zms.pdu.ZmsEncoding#encodedMessageToItems(java.lang.CharSequence, java.lang.String)
     */
    @Override
    public List<Object> encodedMessageToItems(CharSequence sms, String encodedMessage) {
    	
        // Stays empty when no encoding is given or when the encoding holds a character outside the
        // URL64 alphabet.
        List<Object> items = new ArrayList<Object>();
        
        if (!TextUtils.isEmpty(encodedMessage)) {
        	
            String body = sms.toString();
            
            // decodeURL64 returns null on any unknown character, and the body is then not split at
            // all.
            byte[] flags = decodeURL64(encodedMessage);
            if (flags != null) {
                BitArrayInputStream in = new BitArrayInputStream(flags);
                try {
                    // The first 8 bits are skipped; the next 16 bits give the theme used for every
                    // lexicon lookup below.
                    in.read(8);
                    int themeId = in.read(16);
                
                    int len = body.length();
                    int start = 0;
                    // Words end at the position that indexOfSeparator returns; -1 means the last
                    // word runs to the end of the body.
                    int end = TextHelper.indexOfSeparator(body, start, true);
                    if (end == -1) end = len;
                    
                    // Example: for "hi yo" the first end is 2, giving "hi"; start becomes 3, no
                    // separator is found, so end is 5 and the word is "yo". Once start passes len,
                    // an end of -1 is replaced by len, which is less than start, and the loop
                    // stops.
                    while (end >= start && end <= len) {
                        String word = body.substring(start, end);
                        
                        // Flag bits are consumed strictly in word order, so the bit string must
                        // hold one entry per word of the body in the same order.
                        int flag = in.read(1);
                        if (flag == 1) {
                            int skipCaption = in.read(1);
        
                            // index of the lexicon entry is encoded as a run of zero bits ended by a one
                            int Ni = -1;
                            // Unary count: bits 0,0,1 leave Ni at 2 and select the third lexicon
                            // id for the word.
                            do {
                                Ni++;
                                flag = in.read(1);
                            } while (flag != 1);
                            
                            int[] ids = IconData.findLexiconIds(word, true, themeId);
                            // The word stays plain text when the lexicon has no id at position Ni
                            // or its first id is 0.
                            if (ids != null && ids.length > Ni && ids[0] != 0) {
                                int id = ids[Ni];
                                // A caption bit of 0 passes true to idAsInteger, which folds the
                                // caption choice into the icon id.
                                id = IconData.idAsInteger(id, skipCaption==0);
                                
                                IconData iconData = new IconData(id, themeId);
                                items.add(iconData);
                            } else
                                items.add(word);
                        } else
                            items.add(word);
                        
                        start = end + 1;
                        end = TextHelper.indexOfSeparator(body, start, true);
                        if (end == -1) end = len;
                    }
                } catch (EOFException e) {
                    e.printStackTrace();
                    LogTag.e(TAG, "%s", e.getMessage());
                }
            }
        }
        
        return items;
    }
    
	/**
     * The decodeSms method is called to recover the original sms text + icons
     * @param sms raw sms data
     * @param encoding an additional encoding information that comes along with sms body separated by space
     * @param small if set to "true" this method will return smaller icons (wrappers will be ignored)
     * @return the string with text portions + image spans.
     */
	@Override
	public CharSequence decodeSmsToDrawableIcons(CharSequence sms, String encoding, boolean small) {
        // The input comes back unchanged when it is empty or yields no items.
        CharSequence out = sms;
        
        if (!TextUtils.isEmpty(sms)) {
            List<Object> items = encodedMessageToItems(sms, encoding);
            if (items.size() != 0) {
                out = getDrawableIcons(sms, small, items);
            }
        }
        
        return out;
	}

	/**
     * Recovers the original sms text + icons from FENMETIX formatted TEXT sms
     * @param sms the FENMETIX SMS
     * @param small if set to "true" this method will return smaller icons (wrappers will be ignored)
     * @return the string with text portions + image spans.
     */
	@Override
    public CharSequence decodeTextSms(CharSequence sms, boolean small) {
        CharSequence out = sms;
        
        if (!TextUtils.isEmpty(sms)) {
            List<Object> items = decodeTextSmsItems(sms);
            if (items.size() != 0) {
                out = getDrawableIcons(sms, small, items);
            }
        }
        
        return out;
	}

	/**
	 * Rebuilds the message from items: text items are appended as they are, and each IconData is
	 * appended as its name with an ImageSpan over exactly those characters, so copying the text
	 * gives the icon names.
	 */
	private SpannableStringBuilder getDrawableIcons(CharSequence sms, boolean small,
			List<Object> items) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		int smsLen = sms.length();

		for (Object item : items) {
		    // Items are always joined by a single space, whatever separators the original body
		    // used.
		    if (out.length() > 0) out.append(' ');
		    
		    if (item instanceof CharSequence) {
                final CharSequence seq = (CharSequence) item;
		        out.append(seq);
		    }
		    else if (item instanceof IconData) {
                final IconData iconData = (IconData) item;
		        CharSequence seq = iconData.getName();
                IconDrawable idrawable;
		        if (small) {
                    ImageCache cache = ImageCache.getInstance();
                    idrawable = cache.getSmallIconDrawable(iconData, false);
		        } else {
		            // The large-icon path reads a configuration flag for aligning icons and asks
		            // the item whether to show its caption; the small path does neither.
		            boolean alignIconForCaptions = SettingsManager.getSharedInstance().getConfBoolean(R.bool.conf_align_icons_without_captions);
                    ImageCache cache = ImageCache.getInstance();
                    boolean showCaption = iconData.isShowCaption();
                    idrawable = cache.getIconDrawable(iconData, showCaption, alignIconForCaptions);
		        }
		        
		        ImageSpan ispan = new ImageSpan(idrawable);                    
		        int spos = out.length();
		        int epos = spos+seq.length();
		        out.append(seq);
		        // EXCLUSIVE_EXCLUSIVE keeps the span from growing over the space or text appended
		        // next to it.
		        out.setSpan(ispan, spos, epos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		    }
		}
		return out;
	}
	
	/**
	 * Maps each character to its 6-bit index in URL_SAFE_CHARS and packs the indexes into bytes;
	 * for example, four characters give 24 bits, or 3 bytes. Spaces are skipped with a warning,
	 * and any other character outside the alphabet makes the whole result null.
	 */
	public byte[] decodeURL64(char[] message) {
		int numBits = 6;
		
		int len = message.length;
		// The buffer is sized at 8 bits per input character, which is more than the 6 bits each
		// character produces.
		BitArrayOutputStream out = new BitArrayOutputStream(len << 3);
		
        for (int i=0; i<len; i++) {
            // Only the low byte of each character is looked up.
            int chr = message[i] & 0xFF;
            if (chr == 32) {
            	LogTag.w(TAG, "channel decode - pos = %d, chr = %c", i, chr);
                continue;
            }
            
            int val = URL_SAFE_CHARS.indexOf(chr);
            LogTag.d(TAG, "channel decode - pos = %d, val = %d, chr = %c", i, val, chr);
            if (val == -1) return null;
            out.writeBits(val, numBits);
        }
        
        return out.toByteArray();
	}

	public byte[] decodeURL64(String message) {
		return decodeURL64(message.toCharArray());
	}
	
	/**
	 * Each byte is widened to a char; a negative byte such as -1 becomes 0xFFFF, which the
	 * low-byte mask in the char version brings back to 255.
	 */
	public byte[] decodeURL64(byte[] message) {
		char[] s = new char[message.length];
		for (int i=0; i<message.length; i++) {
			s[i] = (char) message[i];
		}
		return decodeURL64(s);
	}
	
	/**
	 * Binary payloads are used as they arrive.
	 */
	public byte[] decodeBinary(byte[] payload) {
        return payload;
	}
	
	/**
	 * Splits the message on whitespace with StringTokenizer and replaces each token that has
	 * lexicon ids with the icon for its first id; other tokens stay text. Empty or null input is
	 * returned as given.
	 */
	public CharSequence convertTextToIcons(String message, int themeId, boolean small) {
	    if (TextUtils.isEmpty(message)) return message;
	    
        StringTokenizer texts = new StringTokenizer(message);
        SpannableStringBuilder out = new SpannableStringBuilder();
        int smsLen = message.length();

        while (texts.hasMoreElements()) {
            CharSequence seq = texts.nextToken();
            if (out.length() > 0) out.append(' ');
            
            int[] ids = IconData.findLexiconIds(seq.toString(), true, themeId);
            if (ids != null && ids.length != 0) {
                IconDrawable idrawable;
                if (small) {
                    ImageCache cache = ImageCache.getInstance();
                    idrawable = cache.getSmallIconDrawable(new IconData(ids[0], themeId), false);
                }
                else {
                    ImageCache cache = ImageCache.getInstance();
                    // The large path draws the icon directly from id and theme, without going
                    // through an IconData.
                    idrawable = cache.getIconDrawable(ids[0], themeId);
                }
                
                ImageSpan ispan = new ImageSpan(idrawable);                    
                int spos = out.length();
                int epos = spos+seq.length();
                out.append(seq);
                out.setSpan(ispan, spos, epos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
            } else out.append(seq);
        }
        
        return out;
    }

	/**
	 * Recovers the original sms text + icons from FENMETIX formatted TEXT sms, using regular sized icons
	 * @param sms the FENMETIX SMS
	 * @return the string with text portions + image spans.
	 */
    public CharSequence decodeTextSms(CharSequence sms) {
		return decodeTextSms(sms, false);
	}

    /**
     * Splits the text at the last occurrence of TEXT_ENCODING_TOKEN, or failing that
     * TEXT_ENCODING_TOKEN2, into a body before the token and encoded flags after it, then decodes
     * the body words the same way encodedMessageToItems does.
     */
    public List<Object> decodeTextSmsItems(CharSequence sms) {
        List<Object> items = new ArrayList<Object>();
    
        if (!TextUtils.isEmpty(sms)) {
            String s = sms.toString();
    
            String via = TEXT_ENCODING_TOKEN;
            int i = s.lastIndexOf(via);
            // A token at index 0 counts as absent, because there would be no body in front of it.
            if (i <= 0) {
                via = TEXT_ENCODING_TOKEN2;
                i = s.lastIndexOf(via);
                if (i <= 0) return items;
            }
            
            String body = s.substring(0, i);
            String flagsEncoded = s.substring(i+via.length());
            
            // The flags must form a single word; if a separator follows the token, the list stays
            // empty.
            i = TextHelper.indexOfSeparator(flagsEncoded, 0);
            if (i < 0) {
                byte[] flags = decodeURL64(flagsEncoded);
                BitArrayInputStream in = new BitArrayInputStream(flags);
                try {
                    in.read(8);
                    int themeId = in.read(16);
                
                    int len = body.length();
                    int start = 0;
                    // This overload is called without the extra boolean that encodedMessageToItems
                    // passes.
                    int end = TextHelper.indexOfSeparator(body, start);
                    if (end == -1) end = len;
                    
                    while (end >= start && end <= len) {
                        String word = body.substring(start, end);
                        
                        // One flag bit per word, read in word order; after it come the caption bit
                        // and the unary lexicon index, as in the other decoder.
                        int flag = in.read(1);
                        if (flag == 1) {
                            int skipCaption = in.read(1);
        
                            // index of the lexicon entry is encoded as a run of zero bits ended by a one
                            int Ni = -1;
                            do {
                                Ni++;
                                flag = in.read(1);
                            } while (flag != 1);
                            
                            int[] ids = IconData.findLexiconIds(word, true, themeId);
                            if (ids != null && ids.length > Ni && ids[0] != 0) {
                                int id = ids[Ni];
                                id = IconData.idAsInteger(id, skipCaption==0);
                                
                                IconData iconData = new IconData(id, themeId);
                                items.add(iconData);
                            } else
                                items.add(word);
                        } else
                            items.add(word);
                        
                        start = end + 1;
                        end = TextHelper.indexOfSeparator(body, start);
                        if (end == -1) end = len;
                    }
                } catch (EOFException e) {
                    e.printStackTrace();
                    LogTag.e(TAG, "%s", e.getMessage());
                }
            }
        }
        
        return items;
    }

    /**
     * Returns the protocol version if it is supported (57, 59 or 60), otherwise 0.
     * A version given as a digit character is first mapped through the URL64 alphabet.
     */
    public byte validateZmsProtocol(byte protocolVersion) {
        // Bytes 49 to 57 are the ASCII digits 1 to 9, and they are replaced by their index in the
        // URL64 alphabet before the check.
        if (protocolVersion >= 49 && protocolVersion <= 57) {
            protocolVersion = (byte) URL_SAFE_CHARS
                    .indexOf(protocolVersion);
        }
        // Any value other than these three becomes 0, which decodeMessage treats as unsupported.
        if (protocolVersion == 57 || protocolVersion == 59 || protocolVersion == 60) {
            return protocolVersion;
        }
        return 0;
    }

	/**
	 * Decodes a binary or URL64 payload whose first byte carries the protocol version. Version 59
	 * URL64-decodes the whole payload, 60 uses the raw bytes with an 8-bit leading field instead
	 * of 6, and 57 uses the raw bytes with message type 5. The leading field is skipped, then TLVs
	 * are read. A null or empty payload, an unsupported version and any decoding exception all
	 * give null.
	 */
	public ZmsDataMessage decodeMessage(byte[] payload) {
		ZmsDataMessage out = null;
		if (payload == null || payload.length == 0) return out;
		
		byte version = payload[0];
		
		byte protocolVersion = validateZmsProtocol(version);
		
		out = new ZmsDataMessage();
		out.protocolVersion = protocolVersion;
		
		byte[] messageWithoutPrefix = payload;
		if (protocolVersion == 0) {
			out.messageType = -1;
			out.items.add(payload);
			out = null;
			return out;
		} 
		
		// Width of the leading field that is skipped before the TLVs; the 60 branch widens it to 8
		// bits.
		int typeAndCIDWidth = 6;
		String getMessageAsString;
		if (protocolVersion == 59) {
		    new String(payload);
			// The version character itself is part of the URL64 text that is decoded.
			messageWithoutPrefix = decodeURL64(payload);
		}
		else if (protocolVersion == 60) {
			typeAndCIDWidth = 8;
			messageWithoutPrefix = decodeBinary(payload);
		}
		else if (protocolVersion == 57) {
			messageWithoutPrefix = payload;
			out.messageType = 5;
            getMessageAsString = new String(messageWithoutPrefix);
			// Only an exact match of the whole payload string counts; the check is marked as
			// passed so that postDecode runs.
			if (getMessageAsString.compareTo(AI_ENABLE_CLIENT) == 0) {
                out.ai = TYPE_AI_ENABLE_CLIENT;
                out.contentCheckPassed = true;
                postDecode(out);
                return out;
			}
            if (getMessageAsString.compareTo(AI_DISABLE_CLIENT) == 0) {
                out.ai = TYPE_AI_DISABLE_CLIENT;
                out.contentCheckPassed = true;
                postDecode(out);
                return out;
            }
		}
		
		// The CRC16 checker follows the bits as they are read, and the checksum TLV (type 75)
		// compares it with the value sent.
		CheckedBitArrayInputStream in = new CheckedBitArrayInputStream(messageWithoutPrefix, new CRC16());
		
		try {
		    in.read(typeAndCIDWidth);
		    
			// For version 57 the third argument is true, so no message type is read and the preset
			// type 5 is kept; 59 and 60 read the type from the stream.
			decodeMessage(out, in, protocolVersion < 59);
		}
       catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (StringIndexOutOfBoundsException iobe) {
            iobe.printStackTrace();
            return null;
        }
		
		
		// Actions and the status bit are applied only after a complete parse.
		postDecode(out);
		
		return out;
	}

	/**
	 * A body qualifies only when it contains '?', the first "i=" or "m=" comes after the first
	 * '?', and a full decodeFenmetixSms succeeds. Example: "x?m=abc" has '?' at 1 and "m=" at 2,
	 * so it is decoded.
	 */
	public boolean isFenmetixSms(String string) {
        int questionMarkIndex = string.indexOf(urlPattern);
        int i_index = string.indexOf(I_MESSASGE_PATTERN);
        int m_index = string.indexOf(M_MESSASGE_PATTERN);
        
        if (questionMarkIndex < 0) return false;
        
        if (i_index > questionMarkIndex || m_index > questionMarkIndex) {
            return decodeFenmetixSms(string) != null;
        }
        
        return false;
    }

	/**
	 * Reads the message type (unless it is not encoded) and then all TLV fields until the stream is exhausted.
	 */
	private void decodeMessage(ZmsDataMessage out, CheckedBitArrayInputStream in, boolean encodeMessageType) throws IOException {
		if (!encodeMessageType) {
			out.messageType = in.read(WIDTH_MESSAGE_TYPE);
		}
		
		int type;
		
		// A type of 0, such as all-zero padding, ends the field loop.
		while ((type = in.read(WIDTH_TLV_TYPE_FIELD)) > 0) {
            int length;
            // Long types carry a length in bytes that is shifted to bits (5 becomes 40), the CRC
            // type has a fixed width, and every other type carries its length in bits directly.
            if (type >= TLV_LONG_START_ID)
                length = in.read(WIDTH_TLV_LONG_LENGTH_FIELD) << 3; 
            else if (type == TYPE_CRC16)
                length = WIDTH_CRC16;
            else {
                length = in.read(WIDTH_TLV_LENGTH_FIELD);
            }
			
            // decodeTLV never uses the length to skip ahead; each case reads only its own bits, so
            // the next type is read wherever that case stopped.
            decodeTLV(out, in, type, length);
            
            // Eight or fewer bits left are taken as padding; otherwise the position is marked so
            // that the checksum case can rewind to this point.
            if (in.available() <= 8) {
            	break;
            } // remaining bits are padding
            else {
            	in.mark(0);
            }
        }
	}

    /**
     * Reads one field's value into the message. Many cases store the type code itself in out.ai,
     * and processAI later switches on that value.
     */
    private void decodeTLV(ZmsDataMessage out, CheckedBitArrayInputStream in, int type, int length) throws IOException {
		switch (type) {
            case 8:  // sender name, 16 bit characters
                // Characters are 16 bits each, so the count is length / 16.
                out.senderName = decodeString(in, length, 16);
                break;

            case 9:  // sender MSISDN
                // MSISDN fields have fixed widths; the TLV length is not used.
                out.aiMSISDN = decodeMSISDN(in);
                break;

            case 15:
                decodeDynamicMixedContent(out, in, length);
                break;

            // The width is type - 13: type 20 gives 7-bit characters, 25 gives 12-bit and 29 gives
            // 16-bit. For example, 70 bits at type 20 is 10 characters.
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // plain text, the character width is derived from the type
                out.items.add(decodeString(in, length, type - 20 + 7));
                break;
    
            case 49: // 24 bit
                // Always 24 bits, whatever length was sent.
                out.id = in.read(24);
                break;

            case 54:
                out.messageType = in.read(6);
                break;

            case 60: // new short code
                out.ai = type;
                out.newShortCode = decodeString(in, length, 7);
                break;

            case 67:
            {
                // The number is stored as the contact user, and an empty string takes the place of
                // a missing number.
                String senderNumberStr = decodeMSISDN(in);
                if (senderNumberStr == null) {
                    senderNumberStr = "";
                }
                ContactManager.getInstance().setContactItemUser(senderNumberStr);
            }   
            break;

            case 69:
                out.aiMessageText = decodeString(in, length, 12);
                break;

            case 70: // status
                // The TLV length is the bit width of the value.
                out.statusCode = in.read(length);
                break;

            case 75: { // checksum
                // The sent value is read first; reset goes back to the mark set after the previous
                // field, the running check is taken, and skip moves forward again by length plus 8
                // bits.
                long decodedChecksum = in.read(length);
                in.reset();
                long checksum = in.getFinalCheck();
                in.skip(length+8);

                LogTag.d(TAG, "CRC-16 exp %d, act %d", decodedChecksum, checksum);
                
                out.contentCheckPassed = checksum == decodedChecksum;
                
                // A mismatch clears the items decoded so far and leaves contentCheckPassed false,
                // so postDecode will skip actions; fields that come later are still parsed.
                if (!out.contentCheckPassed) {
                    LogTag.w(TAG, "content check failed: exp %d, act %d", decodedChecksum, checksum);
                    out.items.clear();
                }
                
                break;
            }

            case 76: // new communication method
                out.newCommunicationMethod = in.read(length);
                break;

            case 79: // port
                out.port = in.read(length); 
                break;

            case 80: // display mode
                out.aiDisplayMode = in.read(length);
                break;

            case 81:
                out.ai = type;
                out.aiText = decodeString(in, length, 7);
                break;
                
            case 82:
                out.ai = type;
                out.aiId = in.read(6);
                break;
                
            case 83:
                out.ai = type;
                break;
                
            case 85:
                out.ai = type;
                out.aiText = decodeString(in, length, 7);
                break;
                
            case 86:
                out.ai = type;
                break;

            case 88:
                out.aiMSISDN = decodeMSISDN(in);
                // Strings here are decoded with the alphabet for humanLanguageCode, so the header
                // TLV that sets the language must come earlier in the stream or the current value
                // of the field is used.
                out.aiText = decodeStringNew(in, out.humanLanguageCode, false, 16, 5);
                out.ai = type;
                break;

            case 89:
                out.ai = type;
                break;

            case 90: // timestamp
                // 28 bits, read without converting the unit.
                out.timestamp = in.read(28);
                break;

            case 95:
                out.ai = type;
                break;

            case 98:
                out.ai = type;
                break;

            case 101:
                out.aiLinkMessage = decodeString(in, length, 12);
                break;

            case 109:
                out.ai = type;
                break;

            case 110: // mixed content
                // Reads no bits at all.
                decodeNewMixedContent(in, length);
                break;

            case 111:
                out.ai = type;
                out.aiText = decodeString(in, length, 7);
                break;
                
            case 114:
                decodeDynamicMixedContent(out, in, length);
                break;
                
            case 121:
            case 133:
                // Type 133 is the client-to-client variant of the header; 121 is server to client.
                decodeDynamicServerToClientHeader(out, in, length, type == 133);
                break;
            
            case 128: // message UUIDs
                // Two 64-bit values are read, the low half first and then the high half.
                out.uuidLSB = in.readLong();
                out.uuidMSB = in.readLong();
                break;

            case 132:
                out.ai = type;
                // Four strings follow one another in this fixed order, each carrying its own size
                // and length prefix.
                out.aiText = decodeStringNew(in, out.humanLanguageCode, false, 16, 5);
                out.aiMessageText = decodeStringNew(in, out.humanLanguageCode, false, 16, 5);
                out.aiMessageText1 = decodeStringNew(in, out.humanLanguageCode, false, 16, 5);
                out.aiMSISDN = decodeStringNew(in, out.humanLanguageCode, false, 16, 5);
                break;

            default:
                break;
        }
    }

    /**
     * Decodes the header of a dynamic message, either server to client or client to client.
     */
    private void decodeDynamicServerToClientHeader(ZmsDataMessage out, BitArrayInputStream in, int length, boolean isClient2Client) throws EOFException {
        // The MSISDN comes first in both variants. The server variant then adds an id, a 28-bit
        // minute count and extra flag bits that client-to-client messages omit.
        String senderNumberStr = decodeMSISDN(in);

        if (isClient2Client) {
            // Client-to-client messages carry no time, so the local decode time is used.
            out.timestamp = System.currentTimeMillis();
        } else {
            out.id = in.read(24);
            // minutes since 2008-01-01 UTC
            long minutesSince2008 = in.read(28);
            // Minutes are turned into epoch milliseconds: one minute past the base gives
            // (MINUTES_UNTIL_1_1_2008 + 1) * 60000.
            out.timestamp = (MINUTES_UNTIL_1_1_2008 + minutesSince2008) * 60000L;
        }
        out.hideCaptions = (byte) in.read(1);
        if (!isClient2Client) {
            // flags that are read but not used
            in.read(1);
            in.read(1);
            in.read(1);
            in.read(2);
        }
        // The language code chooses the alphabet that decodeStringNew uses for every later string
        // in the message.
        out.humanLanguageCode = in.read(8);
        out.themeId = in.read(16);
        if (!isClient2Client) {
            // additional MSISDN flag, ignored
            in.read(1);
        }
        {
            out.senderName = decodeStringNew(in, out.humanLanguageCode, false, 16, 5);
            // Client-to-client messages prefer sendToAddress when it is set, otherwise the decoded
            // sender. Server messages use the decoded sender and fall back to sendToAddress when
            // it is null.
            if (isClient2Client) {
                if (TextUtils.isEmpty(out.sendToAddress)) 
                    out.phoneNumber = senderNumberStr;
                else 
                    out.phoneNumber = out.sendToAddress;
            } else out.phoneNumber = senderNumberStr == null ? out.sendToAddress : senderNumberStr;
        }
    }

    /**
     * Mixed content is not decoded; the field is ignored.
     */
    private void decodeNewMixedContent(BitArrayInputStream in, int length) 
    {
    }

    /**
     * Decodes a list of text items and short or long icon ids into the message items.
     */
    private void decodeDynamicMixedContent(ZmsDataMessage out, BitArrayInputStream in, int length) throws EOFException {
        // Reads a 7-bit item count (0 to 127) and two extra widths: short icon ids take 9 plus 0
        // to 3 bits, and long ids take 13 plus 0 to 7 bits. Each item starts with a 2-bit type and
        // a 1-bit flag.
        int encodingId = out.humanLanguageCode;
        int themeId = out.themeId;
        int nItems = in.read(7);
        int shortIconBits = in.read(2);
        int longIconBits = in.read(3);  
        for (int i=0; i<nItems; i++) {
            int multiplexType = in.read(2);
            
            int flag = in.read(1) & 1;
            
            switch (multiplexType) {
              
                case ITEM_TYPE_SHORT_ICON: {
                    // short icon ids
                    int showCaption = in.read(1) & 1;
                    
                    int id = in.read(9+shortIconBits);
                    
                    // Repacks the id: the low 13 bits stay, the flag goes to bit 13, the higher id
                    // bits move up one place to bit 14 and above, and the caption goes to bit 20.
                    // Example with flag 0 and no caption: a 14-bit id 8193 becomes 16384 | 1 =
                    // 16385.
                    int idBase = (flag << 13) | (id & 0x00001FFF);
                    // Short example: id 5 with flag 1 and caption 1 gives 1048576 | 0 | 8197 =
                    // 1056773.
                    id = (showCaption << 20) | ((id << 1) & ~0x00003FFF) | idBase;
                    
                    out.items.add(new IconData(id, themeId));
                    
                    // The message is marked as having new dynamic icons whenever
                    // isDynamicIconInRMS returns false for an icon.
                    out.containsNewDynamicIcons |= 
                        !IconData.isDynamicIconInRMS(id, themeId);
                } break;
                
                case ITEM_TYPE_LONG_ICON: {
                    // long icon ids
                    int showCaption = in.read(1) & 1;
                    
                    // Same layout as short ids, but the id is 13 plus longIconBits bits wide.
                    int id = in.read(13+longIconBits);
                    
                    int idBase = (flag << 13) | (id & 0x00001FFF);
                    id = (showCaption << 20) | ((id << 1) & ~0x00003FFF) | idBase;

                    out.items.add(new IconData(id, themeId));
                    
                    out.containsNewDynamicIcons |= !IconData.isDynamicIconInRMS(id, themeId);
                } break;
              
                // Every other item type is text: item type 0 selects the 5-bit alphabet, and the
                // others read a 2-bit size code. The 4-bit length allows up to 15 characters, and
                // 0 means the text ends at a zero symbol. A set flag on a text item also marks new
                // dynamic icons.
                default: {
                    // short strings
                    out.containsNewDynamicIcons |= flag == 1;
                    int textType = multiplexType == 0 ? 0 : 1;
                    out.items.add(decodeStringNew(in, encodingId, false, textType, 4));
                } break;
            } // switch
        }
    }

    /**
     * Runs actions and sets bit 0 of status only when the content check passed, or when a special
     * path marked it as passed.
     */
    private void postDecode(ZmsDataMessage out) {
        if  (out.contentCheckPassed) { 
            processAI(out);

            out.status |= 1;
        }
    }

    /**
     * Only a short code change has an effect, saving the new code; re-registration is only logged.
     */
    private void processAI(ZmsDataMessage out) {
        Log.v("AI", "ai = " + out.ai);
        switch (out.ai) {
            case TYPE_AI_CHANGE_SHORTCODE: {
                SettingsManager.getSharedInstance().saveNewShortCode(out.newShortCode);
            } break;
        
            case TYPE_AI_REREGISTER:
                Log.v("AI", "registration");
            break;

            default:
            break;
        }
    }

    /**
     * Reads a number-plan code and a fixed-width number. Because the number is held as a long,
     * leading zeros are lost, and the plan code restores "+", "0" or "00" in front; for example,
     * plus with 123 gives "+123". A zero number returns null.
     */
    public String decodeMSISDN(BitArrayInputStream in) throws EOFException {
        int typeOfNumber = in.read(WIDTH_NPI);
        int numberOfBits = WIDTH_INTERNATIONAL_PHONE_NUMBER;
        long phoneNumber = in.readLong(numberOfBits);
        String out = null;
        if (phoneNumber != 0) {
            if (typeOfNumber == NPI_PLUS)
                out = "+" + phoneNumber;
            else if (typeOfNumber == NPI_SINGLE_ZERO)
                out = "0" + phoneNumber;
            else if (typeOfNumber == NPI_DOUBLE_ZERO)
                out = "00" + phoneNumber;
            else out = String.valueOf(phoneNumber);
        }
        return out;
    }
    
    /**
     * Reads length / symSize characters of symSize bits each; integer division leaves any
     * remainder bits unread. For example, 20 bits at 7 bits per character gives 2 characters and
     * leaves 6 bits.
     */
    private String decodeString(BitArrayInputStream in, int length, int symSize) throws EOFException {
        int numOfChars = length / symSize;
        
        String out;
        if (length == 0) out = "";
        else {
            char[] chars = new char[numOfChars];
            for (int j=0; j<numOfChars; j++) {
                chars[j] = (char) in.read(symSize);
            }
            out = new String(chars);
        }
        return out;
    }
    
    private String decodeStringNew(BitArrayInputStream in, int encodingId, 
            boolean useEmailAlphabet, int type, int n) throws EOFException {
        // type 16 means the type is read as 1 bit:
        // 0 => 5 bits
        // 1 => 2 bits: 00 6 bit, 01 7 bits, 10 8 bits, 11 16 bits
        if (type == 16) type = in.read(1);
        
        // Example: a type of 1 followed by size bits 10 gives 8-bit symbols; a type of 0 keeps
        // 5-bit symbols.
        int symSize = 5;
        if (type == 1) {
            int sizeType = in.read(2);
            if (sizeType == 0)
                symSize = 6;
            else if (sizeType == 1)
                symSize = 7;
            else if (sizeType == 2)
                symSize = 8;
            else if (sizeType == 3)
                symSize = 16;
        }
                
        // An n-bit count: with n = 5 a string holds up to 31 characters, and 0 switches to
        // zero-terminated mode.
        int numOfChars = in.read(n); 
        
        // a length of zero means the text is terminated by a zero symbol
        boolean nullTerminated = false;
        char[] chars;
        if (numOfChars == 0) {
            nullTerminated = true;
            
            // a terminated text may pass MAX_TEXT_LENGTH: room for as many as the bits left hold
            chars = new char[Math.max(MAX_TEXT_LENGTH, in.available() / symSize)];
        } else {
            // Counted strings read exactly this many symbols, and the array needs no trimming
            // afterwards.
            chars = new char[numOfChars];
        }
        String extendedSet;
        if (useEmailAlphabet) {
        	extendedSet = ENCODING_ALPHABET_EMAIL;
        }
        else {
        	// Symbols narrower than 16 bits are indexes into this alphabet; 16-bit symbols are
        	// stored directly as UTF-16 units.
        	extendedSet = getEncodingAlphabet(encodingId);
        }
        
        int j = 0;
        
        // A terminated string stops at the first zero symbol, which is not stored; a counted
        // string reads exactly numOfChars symbols.
        for (; nullTerminated || j<numOfChars; j++) {
            int chr = in.read(symSize);
            
            if (nullTerminated && chr == 0) break;
            
            if (symSize == 16) 
                chars[j] = (char) chr;
            else 
                chars[j] = extendedSet.charAt(chr);
        }
        
        String out = new String(chars);
        // Cuts off the unused part of the buffer after the terminator.
        if (nullTerminated) out = out.substring(0, j);

        return out;
    }
    
    /**
     * Decodes a link-style body: it reads the sender and recipient MSISDNs, a language byte and a
     * theme taken from the low 4 bits of the next byte, then consumes one more byte and decodes
     * mixed content. A body containing "?i=" or "&i=" becomes an invitation; any other body is
     * textual. Running out of bits still succeeds with the default invite text when both numbers
     * are well formed; every other failure returns null.
     */
    public ZmsDataMessage decodeFenmetixSms(String messageBody) {
        String encodedMessageBody = FenmetixTextUtils.getDecodedMessageBody(messageBody);

        byte[] decodedBySafeUrlBytes = decodeURL64(encodedMessageBody);
        CheckedBitArrayInputStream messageBodyBytes = new CheckedBitArrayInputStream(
                decodedBySafeUrlBytes, new CRC16());
        ZmsDataMessage zmsDataMessage = new ZmsDataMessage();
        try {
            zmsDataMessage.phoneNumber = decodeMSISDN(messageBodyBytes);
            zmsDataMessage.sendToAddress = decodeMSISDN(messageBodyBytes);
            final int humanLanguageCode = messageBodyBytes.readByte();
            // Only the low 4 bits count: a byte of 0x2A gives theme 10.
            final int themeId = messageBodyBytes.readByte() & 0x000F;
            // Consumed so that the mixed content is read from the right position.
            final int secondThemeIdByte = messageBodyBytes.readByte();
            zmsDataMessage.humanLanguageCode = humanLanguageCode;
            zmsDataMessage.themeId = themeId;
            if (messageBody.indexOf("?" + I_MESSASGE_PATTERN) > 0
                    || messageBody.indexOf("&" + I_MESSASGE_PATTERN) > 0) {
                zmsDataMessage.messageType = MESSAGE_TYPE_INVITATION_MESSAGE;
            } else
                zmsDataMessage.messageType = MESSAGE_TYPE_ZMS_TEXTUAL;

            zmsDataMessage.protocolVersion = PROTOCOL_VERSION;
            zmsDataMessage.noBinaryClient = isNonBinaryClient(messageBody);
            // Type 15 sends the rest of the stream to decodeDynamicMixedContent; the length
            // argument is not used there.
            decodeTLV(zmsDataMessage, messageBodyBytes, 15, 0);
        } catch (EOFException e) {
            if (isSenderAndRecieverNumbersAreValid(zmsDataMessage)) {
                setZmsBodyToVersion2Invite(zmsDataMessage);
                return zmsDataMessage;
            }
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // No CRC is compared on this path; a complete parse alone marks the check as passed.
        zmsDataMessage.contentCheckPassed = true;
        return zmsDataMessage;
    }

    /**
     * Fills the message with the default received invite text.
     */
    private void setZmsBodyToVersion2Invite(ZmsDataMessage zmsDataMessage) {
        // The configured invite text is split into whitespace tokens, each becoming one item, and
        // ai is set to 15.
        String messageBody = SettingsManager.getSharedInstance().getConfString(R.string.default_recieved_invite_message);
        StringTokenizer itemsTokenizer = new StringTokenizer(messageBody);
        while (itemsTokenizer.hasMoreTokens()) {
            zmsDataMessage.items.add(itemsTokenizer.nextToken());
        }
        zmsDataMessage.contentCheckPassed = true;
        zmsDataMessage.ai = 15;
    }

    private boolean isSenderAndRecieverNumbersAreValid(
            ZmsDataMessage zmsDataMessage) {
        // Both numbers must be present and pass PhoneNumberUtils.isWellFormedSmsAddress.
        return zmsDataMessage.phoneNumber != null && zmsDataMessage.sendToAddress != null
                && PhoneNumberUtils.isWellFormedSmsAddress(zmsDataMessage.phoneNumber)
                && PhoneNumberUtils.isWellFormedSmsAddress(zmsDataMessage.sendToAddress);
    }

    /**
     * Tries the link format, then bitly links, then viral messages, and the first match decides; a
     * body that matches none gives null.
     */
    public static ZmsMessage incomingMessageToZms(Context context, ZmsDecoder decoder, ZmsEncoder encoder, String concatenatedBody, String senderAddress) {
        ZmsMessage zmsMessage = null;
        
        if (decoder.isFenmetixSms(concatenatedBody)) { 
            zmsMessage = ZmsDecoder.encodedMessageToZms(concatenatedBody, senderAddress, decoder, encoder);
        } else if (BitlyUtils.isBitly(concatenatedBody)) {
            zmsMessage = BitlyUtils.BitlyMessageToZms(concatenatedBody, senderAddress, decoder, encoder);
        } else if (ViralModeUtils.isViralFenmetixMessage(concatenatedBody,context)) {
            zmsMessage = ViralModeUtils.viralMessageToZms(senderAddress, concatenatedBody, context);
        }
        return zmsMessage;
    }
    
    public static boolean isNonBinaryClient(String messageBody) {
        return messageBody.contains(NON_BINARY_CLIENT_PATTERN);
    }
    
    public static ZmsMessage encodedMessageToZms(String messageBody, String senderAddress, ZmsDecoder decoder, ZmsEncoder encoder) {
        ZmsMessage zmsMessage;
        ZmsDataMessage zmsData = decoder.decodeFenmetixSms(messageBody);
        if (zmsData == null) {
            zmsMessage = null;
        } else {
            // The carrier sender address replaces the decoded number unless it is empty or equals
            // the configured short code.
            if (!TextUtils.isEmpty(senderAddress) && !SettingsManager.getSharedInstance().getShortCode().equals(senderAddress)) {
                zmsData.phoneNumber = senderAddress;
            }
            zmsMessage = ZmsMessage.fromData(zmsData);
        }
        return zmsMessage;
    }
}
