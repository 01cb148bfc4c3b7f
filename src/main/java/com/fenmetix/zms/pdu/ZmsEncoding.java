/*
 * Defines the shared vocabulary of a bit-packed message protocol as static constants: per-language
 * character alphabets, field widths in bits, message and TLV type ids, protocol version bytes and
 * numeric human-language codes. getEncodingAlphabet is the one method with branching logic. It
 * maps a language code to one of the alphabet strings and falls back to the English alphabet for
 * any code it does not list. The three public decode methods are pass-through defaults that return
 * their input or an empty list, so real decoding has to come from subclasses. There are no
 * instance fields, so each method's result depends only on its arguments.
 */
package com.fenmetix.zms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, with static constants only. Protected members are visible to subclasses and to classes
 * in com.fenmetix.zms.pdu. The HUMAN_LANGUAGE_CODE constants have no access modifier, so only
 * classes in that package can see them.
 */
public abstract class ZmsEncoding
{   	
	/**
	 * 93 characters: a leading escaped symbol, then the lowercase and uppercase Latin runs, the
	 * ten digits, and 30 punctuation marks ending in a newline. The digit '0' is at index 53 (1 +
	 * 26 + 26), and every index from 0 to 92 fits in the 7 bits of WIDTH_ENCODING7.
	 */
	protected static final String ENCODING_ALPHABET_E1 =
		"\u00a7abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n";

	//German with Umlauts and SZ
	protected static final String ENCODING_ALPHABET_DE =
		"\u00a7abcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc\u00dfABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dc\u00e9\u00c90123456789 .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n";

	/**
	 * Inserts twelve escaped letters after each Latin case run and appends two more after the
	 * newline. This shifts every digit and punctuation mark: '0' moves to index 77 (1 + 26 + 12 +
	 * 26 + 12).
	 */
	protected static final String ENCODING_ALPHABET_ES =
    	"\u00a7abcdefghijklmnopqrstuvwxyz\u00e0\u00e1\u00e7\u00e8\u00e9\u00ef\u00ed\u00f1\u00f2\u00f3\u00fa\u00fcABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c7\u00c8\u00c9\u00cf\u00cd\u00d1\u00d2\u00d3\u00da\u00dc0123456789 .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n\u00bf\u00a1";

	/**
	 * Is ENCODING_ALPHABET_E1 with six escaped letters appended after the newline. The first 93
	 * characters keep their E1 indices, and only the appended letters take indices 93 to 98.
	 */
	protected static final String ENCODING_ALPHABET_SV =
    	"\u00a7abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n\u00e5\u00e4\u00f6\u00c5\u00c4\u00d6";

	/**
	 * Holds the same characters as ENCODING_ALPHABET_E1 in the same order. As equal compile-time
	 * constant literals, both refer to one interned String.
	 */
	protected static final String ENCODING_ALPHABET_ID = 
    	"\u00a7abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n";

	/**
	 * Refers to the same String as ENCODING_ALPHABET_E1, and so do the ZH, TL, MS and KM
	 * alphabets. getEncodingAlphabet also returns it for unknown codes, so editing E1 changes
	 * every one of these.
	 */
	protected static final String ENCODING_ALPHABET_EN =
    	ENCODING_ALPHABET_E1;

	/**
	 * Its first character differs from the escaped symbol that starts the other alphabets. The
	 * rest is printable ASCII: lowercase letters, four address marks, digits, fourteen symbols and
	 * uppercase letters, 81 characters in all. getEncodingAlphabet never returns it.
	 */
	protected static final String ENCODING_ALPHABET_EMAIL =
        "\uffff"+"abcdefghijklmnopqrstuvwxyz.-_@0123456789!#$%*/?|^{}'~,ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Adds six escaped letters after each Latin case run, so '0' sits at index 65 (1 + 26 + 6 + 26
	 * + 6) rather than at E1's 53.
	 */
	protected static final String ENCODING_ALPHABET_RO = (
            "\u00a7"+ //in place of the leading @ symbol
            "abcdefghijklmnopqrstuvwxyz"+
            "\u0103\u00ee\u00db\u015f\u021b\u0163"+
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "\u0102\u00ce\u00db\u015e\u021a\u0162"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n"
        );

    /**
     * Fifteen escaped letters follow each Latin case run. That gives 123 characters, still within
     * the 128 values of 7 bits, with '0' at index 83.
     */
    protected static final String ENCODING_ALPHABET_FR = (
            "\u00a7"+ //in place of the leading @ symbol
            "abcdefghijklmnopqrstuvwxyz"+
            "\u00e0\u00e8\u00ee\u00f4\u00f9\u00e2\u00e9\u00ef\u0153\u00fb\u00e6\u00ea\u00fc\u00e7\u00eb"+
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "\u00c0\u00c8\u00ce\u00d4\u00d9\u00db\u00c2\u00c9\u00cf\u0152\u00dc\u00c6\u00ca\u00c7\u00cb"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n"
        );

    protected static final String ENCODING_ALPHABET_ZH = ENCODING_ALPHABET_E1;

    /**
     * 229 characters: both Latin case runs first, then 136 escaped letters, then the digits from
     * index 189, then the usual 30 punctuation marks. Indices reach 228, beyond 7 bits but within
     * the 8 bits of WIDTH_ENCODING8.
     */
    protected static final String ENCODING_ALPHABET_VI = (
            "\u00a7abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "\u00e0\u00e1\u1ea1\u1ea3\u00e3"+
            "\u00e2\u1ea7\u1ea5\u1ead\u1ea9\u1eab"+
            "\u0103\u1eb1\u1eaf\u1eb7\u1eb3\u1eb5"+
            "\u0111\u00e8\u00e9\u1eb9\u1ebb\u1ebd"+
            "\u00ea\u1ec1\u1ebf\u1ec7\u1ec3\u1ec5"+
            "\u00ec\u00ed\u1ecb\u1ec9\u0129"+
            "\u00f2\u00f3\u1ecd\u1ecf\u00f5"+
            "\u00f4\u1ed3\u1ed1\u1ed9\u1ed5\u1ed7"+
            "\u01a1\u1edd\u1edb\u1ee3\u1edf\u1ee1"+
            "\u00f9\u00fa\u1ee5\u1ee7\u0169"+
            "\u01b0\u1eeb\u1ee9\u1ef1\u1eed\u1eef"+
            "\u1ef3\u00fd\u1ef5\u1ef7\u1ef9"+
            "\u0111\u00c0\u00c1\u1ea0\u1ea2\u00c3"+
            "\u00c2\u1ea6\u1ea4\u1eac\u1ea8\u1eaa"+
            "\u0102\u1eb0\u1eae\u1eb6\u1eb2\u1eb4"+
            "\u0110\u00c8\u00c9\u1eb8\u1eba\u1ebc"+
            "\u00ca\u1ec0\u1ebe\u1ec6\u1ec2\u1ec4"+
            "\u00cc\u00cd\u1eca\u1ec8\u0128"+
            "\u00d2\u00d3\u1ecc\u1ece\u00d5"+
            "\u00d4\u1ed2\u1ed0\u1ed8\u1ed4\u1ed6"+
            "\u01a0\u1edc\u1eda\u1ee2\u1ede\u1ee0"+
            "\u00d9\u00da\u1ee4\u1ee6\u0168"+
            "\u01af\u1eea\u1ee8\u1ef0\u1eec\u1eee"+
            "\u1ef2\u00dd\u1ef4\u1ef6\u1ef8\u0110"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*="+
            "<>[]{}\\~#\n"
    );

    /**
     * The leading char literal is joined to the String that follows it, so the whole expression is
     * string concatenation. Two char operands in a row would instead be added as ints. Seven
     * escaped letters follow the lowercase run and seven more precede the uppercase run, so '0' is
     * at index 67 (1 + 26 + 7 + 7 + 26).
     */
    protected static final String ENCODING_ALPHABET_TR = (
            '\u00a7'+ //there instead of '@'
            "abcdefghijklmnopqrstuvwxyz"+
            "\u00e7\u00e2\u011f\u0131\u00f6\u015f\u00fc"+
            "\u00c7\u00c2\u011e\u0130\u00d6\u015e\u00dc"+
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*=<>[]{}\\~#\n"
        );

    protected static final String ENCODING_ALPHABET_TL = ENCODING_ALPHABET_E1;

    /**
     * Two escaped letters after each Latin case run shift the digits by four, putting '0' at index
     * 57.
     */
    protected static final String ENCODING_ALPHABET_SQ = (
            "\u00a7abcdefghijklmnopqrstuvwxyz"+
            "\u00e7\u00eb"+
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "\u00c7\u00cb"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*="+
            "<>[]{}\\~#\n"
        );

    /**
     * Places an escaped letter block before each Latin case run. The string has 166 characters and
     * '0' sits at index 126, so the highest indices need more than 7 bits.
     */
    protected static final String ENCODING_ALPHABET_UK = (
            "\u00a7"+        //in place of '@'
            "\u0430\u0431\u0432\u0433\u0491\u0434\u0435\u0454"+
            "\u0436\u0437\u0451\u0438\u0456\u0457\u0439\u043a"+
            "\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442"+
            "\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a"+
            "\u044b\u044c\u044d\u044e\u044fabcdefghijklmnopqrstuvwxyz"+
            "\u0410\u0411\u0412\u0413\u0490\u0414\u0415\u0454"+
            "\u0416\u0417\u0418\u0456\u0457\u0419\u041a\u041b"+
            "\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423"+
            "\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b"+
            "\u042c\u042d\u042e\u042fABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*="+
            "<>[]{}\\~#\n"
        );

    /**
     * Follows the layout of ENCODING_ALPHABET_UK, with 33 escaped letters before each Latin case
     * run. '0' is at index 119 and the string has 159 characters. The leading char becomes text
     * because the next operand is a String.
     */
    protected static final String ENCODING_ALPHABET_RU = (
            '\u00a7'+        //in place of '@'
            "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437"+
            "\u0451\u0438\u0439\u043a\u043b\u043c\u043d\u043e"+
            "\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446"+
            "\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e"+
            "\u044fabcdefghijklmnopqrstuvwxyz"+
            "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417"+
            "\u0401\u0418\u0419\u041a\u041b\u041c\u041d\u041e"+
            "\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426"+
            "\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e"+
            "\u042fABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*="+
            "<>[]{}\\~#\n"
        );

    /**
     * Twelve escaped letters follow each Latin case run, putting '0' at index 77 in 117
     * characters. The punctuation is split over two literals but keeps the same 30 marks in E1's
     * order.
     */
    protected static final String ENCODING_ALPHABET_PT = (
            "\u00a7"+ //in place of the leading @ symbol
            "abcdefghijklmnopqrstuvwxyz"+
            "\u00e0\u00e9\u00ed\u00f3\u00f4\u00fa"+
            "\u00e1\u00ea\u00f5\u00e2\u00e3"+
            "\u00e7"+
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "\u00c0\u00c9\u00cd\u00d3\u00da"+
            "\u00c1\u00ca\u00d4"+
            "\u00c2\u00d5\u00c3"+
            "\u00c7"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*=<>"+
            "[]{}\\~#\n"
        );

    /**
     * Starts and ends with char operands. The first becomes text because the operand after it is a
     * String. Each trailing char is then appended to the String built so far, because + groups
     * left to right.
     */
    protected static final String ENCODING_ALPHABET_PL =
    	'\u00a7'+  //in place of '@'
        "abcdefghijklmnopqrstuvwxyz"+
        "\u0105\u0107\u0119\u0142\u0144\u015b7\u017a"+
        "\u017c\u00f3"+
    	"ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
        "\u0104\u0106\u0118F3\u0141\u0143\u015a7\u017b\u00d3"+
        "0123456789"+
    	" .,'?!\"-()@/:_;+&%*=<>" +
        '[' + ']' + '{' + '}' + '\\' + '~' + '#' + '\n';

    protected static final String ENCODING_ALPHABET_MS = ENCODING_ALPHABET_E1;

    protected static final String ENCODING_ALPHABET_KM = ENCODING_ALPHABET_E1;

    /**
     * Ten escaped lowercase letters and ten escaped uppercase letters come before the uppercase
     * Latin run. So '0' is at index 73 (1 + 26 + 10 + 10 + 26) in 113 characters.
     */
    protected static final String ENCODING_ALPHABET_IT = (
            "\u00a7"+ //in place of the leading @ symbol
            "abcdefghijklmnopqrstuvwxyz"+
            "\u00e0\u00e1\u00e8\u00e9\u00ec\u00ed\u00f2\u00f3\u00f9"+
            "\u00fa"+
            "\u00c0\u00c1\u00c8\u00c9\u00cc\u00cd\u00d2\u00d3\u00d9"+
            "\u00da"+
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
            "0123456789"+
            " .,'?!\"-()@/:_;+&%*=<>" +
            "[]{}\\~#\n"
        );

    /**
     * A block of 27 escaped letters sits between the leading symbol and the Latin runs. So 'a' is
     * at index 28 and '0' at index 80, in 120 characters.
     */
    protected static final String ENCODING_ALPHABET_HE =
        '\u00a7'+
        "\u05D3\u05D4\u05D5\u05D0\u05D1\u05D2\u05DE\u05DD\u05E0\u05DF\u05D9\u05DB\u05DA"+
        "\u05DC\u05D6\u05D7\u05D8\u05E8\u05E9\u05EA\u05E6\u05E5\u05E7\u05E1\u05E2\u05E4\u05E3"+
        "abcdefghijklmnopqrstuvwxyz"+
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
        "0123456789"+
        " .,'?!\"-()@/:_;+&%*"+
        "=<>[]{}\\~#\n";

    /**
     * Fifty-nine escaped characters sit between the lowercase and uppercase Latin runs. So 'A'
     * starts at index 86 and '0' is at index 112, in 152 characters.
     */
    protected static final String ENCODING_ALPHABET_HI =
        '\u00a7'+
        "abcdefghijklmnopqrstuvwxyz"+
        "\u0964"+
        "\u0905\u0906\u0907\u0908"+
        "\u0909\u090a\u090b"+
        "\u090f\u0910"+
        "\u090d"+
        "\u0913\u0914\u0911"+
        "\u0915\u0916\u0917\u0918\u0919\u0958\u0959"+
        "\u095a\u091a\u091b\u091c"+
        "\u091d\u091e\u095b"+
        "\u091f\u0920\u0921\u0922\u0923\u095c\u095d"+
        "\u0924\u0925\u0926\u0927\u0928\u0929"+
        "\u092a\u092b\u092c\u092d\u092e\u095e"+
        "\u092f\u0930"+
        "\u0932\u0933\u0935"+
        "\u0936\u0937\u0938\u0939\u0931\u0934\u095f"+
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
        "0123456789"+
        " .,'?!\"-()@/:_;+&%*"+
        "=<>[]{}\\~#\n";

    
    /**
     * Compares humanLanguageId against one HUMAN_LANGUAGE_CODE constant per branch and never
     * returns null. Codes that share an alphabet still get their own branches; the EN, ZH, KM, MS
     * and TL branches all yield the E1 string. For example, 22 (DE) returns ENCODING_ALPHABET_DE
     * and 140 (E1) returns ENCODING_ALPHABET_E1.
     */
    protected String getEncodingAlphabet(int humanLanguageId)
	{
		// null here means no branch has matched yet. It is replaced with the English alphabet
		// before returning, so callers never receive null.
		String result=null;
		
		// The compared codes are all distinct numbers, so the order of the branches does not
		// affect the result. If two codes ever shared a number, the earlier branch would win.
		if(humanLanguageId==HUMAN_LANGUAGE_CODE_ID)
		{
			result= ENCODING_ALPHABET_ID;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_DE)
		{
			result = ENCODING_ALPHABET_DE;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_FR)
		{
			result = ENCODING_ALPHABET_FR;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_EN)
		{
			result = ENCODING_ALPHABET_EN;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_ES)
		{
			result = ENCODING_ALPHABET_ES;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_E1)
		{
			result = ENCODING_ALPHABET_E1;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_SV)
		{
			result = ENCODING_ALPHABET_SV;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_RO)
		{
			result = ENCODING_ALPHABET_RO;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_PL)
		{
			result = ENCODING_ALPHABET_PL;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_IT)
		{
			result = ENCODING_ALPHABET_IT;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_HI)
		{
			result = ENCODING_ALPHABET_HI;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_HE)
		{
			result = ENCODING_ALPHABET_HE;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_PT)
		{
			result = ENCODING_ALPHABET_PT;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_VI)
		{
			result = ENCODING_ALPHABET_VI;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_RU)
		{
			result = ENCODING_ALPHABET_RU;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_KM)
		{
			result = ENCODING_ALPHABET_KM;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_SQ)
		{
			result = ENCODING_ALPHABET_SQ;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_ZH)
		{
			result = ENCODING_ALPHABET_ZH;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_UK)
		{
			result = ENCODING_ALPHABET_UK;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_MS)
		{
			result = ENCODING_ALPHABET_MS;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_TR)
		{
			result = ENCODING_ALPHABET_TR;
		}
		else if(humanLanguageId==HUMAN_LANGUAGE_CODE_TL)
		{
			result = ENCODING_ALPHABET_TL;
		}
		
		// Reached for every code without a branch, such as 21 (DA), 0, any negative number, or
		// anything from 141 up.
		if(result==null)
		{	
			return ENCODING_ALPHABET_EN;
		}
		
		return result;		
	}

	/**
	 * Splits an SMS into its text words and icons, using the flags code sent along with it. Only
	 * ZmsDecoder decodes; here there are no items.
	 */
	public List<Object> encodedMessageToItems(CharSequence sms, String encoded) {
		// Creates a new, empty, mutable list on each call, so a caller may add to it without
		// affecting other callers. Neither argument is read, so null inputs also yield an empty
		// list.
		return new ArrayList<Object>();
	}

	/**
	 * Returns the SMS with its icons drawn, using the flags code sent along with it. Only
	 * ZmsDecoder decodes; here the SMS is returned as it is.
	 */
	public CharSequence decodeSmsToDrawableIcons(CharSequence sms, String encoding, boolean small) {
		// Returns the very reference passed in, so a null sms comes back as null. The encoding and
		// small arguments are not read.
		return sms;
	}

	/**
	 * Returns a "via Fenmetix" SMS with its icons drawn. Only ZmsDecoder decodes; here the SMS is
	 * returned as it is.
	 */
	public CharSequence decodeTextSms(CharSequence sms, boolean small) {
		// small is ignored, and sms, including null, comes back unchanged.
		return sms;
	}

    /**
     * 140 bytes is 1120 bits. At 7 bits per character that gives the 160 of
     * GSM_PAYLOAD_ASCII_LENGTH; at 16 bits per character, the 70 of GSM_PAYLOAD_UCS2_LENGTH.
     */
    public static final int GSM_PAYLOAD_BINARY_LENGTH = 140;

    public static final int GSM_PAYLOAD_ASCII_LENGTH = 160;

    /**
     * Both header lengths are 6. 140 minus 6 equals MAX_MESSAGE_BYTES, 134.
     */
    public static final int GSM_PAYLOAD_HEADER_LENGTH = 6;

    public static final int GSM_PAYLOAD_TEXT_HEADER_LENGTH = 6;

    public static final int GSM_PAYLOAD_UCS2_LENGTH = 70;

    public static final int GSM_PAYLOAD_CONCATENATED_ASCII_LENGTH = 435;

    public static final int GSM_PAYLOAD_CONCATENATED_UCS2_LENGTH = 189;

    /**
     * Number of Bits for a protocol field.
     */
    protected static final int WIDTH_PROTOCOL = 8;
    
    /**
     * The number of bits in a Java int. WIDTH_TLV_LONG_LENGTH_FIELD is derived from it.
     */
    protected static final int WIDTH_INTEGER = 32;

    /**
     * Two bits give four values, 0 to 3, and the four encoding indicator constants use all of
     * them.
     */
    protected static final int WIDTH_ENCODING_INDICATOR_FIELD = 2;
    
    /**
     * Versions 1 to 7 take the consecutive bytes 53 to 59, so version n is 52 + n; for example,
     * version 5 is 57. PROTOCOL_VERSION_7_8BIT follows at 60.
     */
    protected static final byte PROTOCOL_VERSION_1 = (byte)53;
    
    protected static final byte PROTOCOL_VERSION_2 = (byte)54;
    
    protected static final byte PROTOCOL_VERSION_3 = (byte)55;
    
    protected static final byte PROTOCOL_VERSION_4 = (byte)56;
    
    protected static final byte PROTOCOL_VERSION_5 = (byte)57;
    
    protected static final byte PROTOCOL_VERSION_6 = (byte)58;
    
    protected static final byte PROTOCOL_VERSION_7 = (byte)59;
    
    protected static final byte PROTOCOL_VERSION_7_8BIT = (byte)60;
    
    /**
     * Zero lies below every numbered version byte, which start at 53.
     */
    public static final byte PROTOCOL_VERSION_SMS = (byte)0;
        
    /**
     * Equals PROTOCOL_VERSION_7, 59.
     */
    public static final byte PROTOCOL_VERSION_6BIT = (byte)59;
    
    /**
     * PROTOCOL_VERSION_7BIT, PROTOCOL_VERSION_8BIT and PROTOCOL_VERSION_7_8BIT all equal 60. An
     * equality test on the byte therefore matches all three names alike.
     */
    public static final byte PROTOCOL_VERSION_7BIT = (byte)60;
    
    public static final byte PROTOCOL_VERSION_8BIT = (byte)60;
    
    /**
     * Resolves to 60. As a compile-time constant it is inlined into the classes that use it, so
     * they must be recompiled when the value changes.
     */
    public static final byte PROTOCOL_VERSION = PROTOCOL_VERSION_8BIT;
    
    /**
     * Written with sixteen hex digits but an int 255 that keeps the low 8 bits. A byte of -1
     * widened to int becomes 255 after masking, while 60 stays 60.
     */
    protected static final int PROTOCOL_MASK = 0x00000000000000FF;
    
    /**
     * 63 keeps the low 6 bits, matching WIDTH_PROTOCOL6. Every version byte from 53 to 60 is at
     * most 63 and passes through unchanged, while 0xFC & 0x3F gives 60.
     */
    protected static final int PROTOCOL_MASK_6_BITS = 0x000000000000003F;
    
    /**
     * These 31 low bits plus the 19 of WIDTH_INTERNATIONAL_PHONE_NUMBER_HI make up the 50 of
     * WIDTH_INTERNATIONAL_PHONE_NUMBER.
     */
    public static final int WIDTH_INTERNATIONAL_PHONE_NUMBER_LO = 31;
    
    /**
     * Two bits hold exactly the four NPI values, 0 to 3, declared below.
     */
    public static final int WIDTH_NPI = 2;
    
    /**
     * First TLV type id of the long TLV range.
     */
    public static final int TLV_LONG_START_ID = 224;
       
    public static final int NPI_NONE = 0;
    
    public static final int NPI_PLUS = 1;
    
    public static final int NPI_SINGLE_ZERO = 2;
    
    public static final int NPI_DOUBLE_ZERO = 3;

    
    public static final int WIDTH_INTERNATIONAL_PHONE_NUMBER_HI = 19;
    

    /**
     * The sum is 50 bits. The mask below is (1L << 31) - 1 = 2147483647, shifted as a long because
     * 1 << 31 in int arithmetic is negative. A value up to 2^50 - 1 splits into n & mask for the
     * low part and n >>> 31 for a high part that fits in 19 bits.
     */
    public static final int WIDTH_INTERNATIONAL_PHONE_NUMBER =
		WIDTH_INTERNATIONAL_PHONE_NUMBER_HI + WIDTH_INTERNATIONAL_PHONE_NUMBER_LO;
    
    /**
     * Width of the new updates indicator sent from the server to the client.
     */
    public static final int WIDTH_SERVER_2_CLIENT_NEW_UPDATES_INDICATOR = 1;

    /**
     * Width of the client's hide captions setting.
     */
    public static final int WIDTH_CLIENT_TO_SERVER_HIDE_CAPTIONS = 1;
    
    /**
     * Width of the client's AB testing setting.
     */
    public static final int WIDTH_CLIENT_TO_SERVER_AB_TESTING = 2;

    public static final int WIDTH_CLIENT_TO_SERVER_RESERVED = 1;
    
    public static final int WIDTH_CLIENT_TO_SERVER_TEST_AUTO_CHANGE_WORD = 1;

    /**
     * Four bits allow values 0 to 15.
     */
    public static final int WIDTH_CLIENT_TO_SERVER_ID = 4;

    /**
     * Ten bits allow values 0 to 1023.
     */
    public static final int WIDTH_DEVICE_ID = 10;
    /**
     * Width of the reserved bits sent from the server to the client.
     */
    public static final int WIDTH_SERVER_TO_CLIENT_RESERVED = 2;
    
    /**
     * Width of the client resources version.
     */
    public static final int WIDTH_CLIENT_VERSION = 16;
    

    public static final int WIDTH_CONVERT_TO_ICONS_FLAG = 1;

    public static final int WIDTH_UNDO_CONVERT_TO_ICONS_FLAG = 1;

    
    /**
     * 3 * 32 / 4 evaluates left to right as 96 / 4 = 24. With the division done first, 3 / 4 would
     * truncate to 0 and give a zero width.
     */
    public static final int WIDTH_TLV_LONG_LENGTH_FIELD = 3 * WIDTH_INTEGER / 4;
    
    
    /**
     * Width of a message id.
     */
    public static final int WIDTH_MESSAGE_ID = 24;

    /**
     * Six bits allow 64 ids, 0 to 63.
     */
    protected static final int WIDTH_CLIENT_ZMS_MESSAGE_ID = 6;

    /**
     * Copies WIDTH_MESSAGE_ID at compile time, so it is 24 and follows that constant when the
     * source changes.
     */
    private static final int NUM_BITS_FOR_MESSAGE_HISTORY =
        WIDTH_MESSAGE_ID;

    /**
     * 19985760 minutes is exactly 13879 days of 1440 minutes. The L suffix makes it a long, so any
     * expression combining it with int values is evaluated in long.
     */
    protected static final long MINUTES_UNTIL_1_1_2008 =
        19985760L;
    
    /**
     * Mask for the low part of an international phone number.
     */
    public static final long MASK_INTERNATIONAL_PHONE_NUMBER_LO =
        (1L<<WIDTH_INTERNATIONAL_PHONE_NUMBER_LO)-1;


    /**
     * Encoding indicator values.
     */
    protected static final int WIDTH_ENCODING6_INDICATOR = 0;

    /**
     * These hold indicator values 1, 2 and 3, with WIDTH_ENCODING6_INDICATOR holding 0; they are
     * not widths. By suffix they match WIDTH_ENCODING7, WIDTH_ENCODING8 and WIDTH_ENCODING16.
     */
    protected static final int WIDTH_ENCODING7_INDICATOR = 1;

    protected static final int WIDTH_ENCODING8_INDICATOR = 2;

    protected static final int WIDTH_ENCODING16_INDICATOR = 3;    

    /**
     * Maximum number of bytes of a message.
     */
    protected static final int MAX_MESSAGE_BYTES = 134;


    /**
     * Three bits give offsets 0 to 7. WIDTH_SHORT_ICON_OFFSET_FIELD has two bits, for 0 to 3.
     */
    protected static final int WIDTH_LONG_ICON_OFFSET_FIELD = 3;
    

    /**
     * Width of the field holding the number of items of a message.
     */
    protected static final int WIDTH_MESSAGE_NUM_ITEMS_FIELD = 7;
    

    /**
     * One bit, selecting SHORT_ICON_INDICATOR (0) or LONG_ICON_INDICATOR (1).
     */
    protected static final int WIDTH_SHORT_OR_LONG_ICON_INDICATOR = 1;

    /**
     * No value repeats among the MESSAGE_TYPE_ constants. The non-negative ones stay within 0 to
     * 62, which the 6 bits of WIDTH_MESSAGE_TYPE can hold.
     */
    public static final int MESSAGE_TYPE_REGISTRATION_REPLY = 2;
    public static final int MESSAGE_TYPE_REGISTRATION = 1;
    /**
     * -2-1 evaluates to -3, one below MESSAGE_TYPE_POLL's -2.
     */
    public static final int MESSAGE_TYPE_PROTOCOL_UNKNOWN = -2-1;
    /**
     * Negative types cannot be held in a 6-bit field of values 0 to 63.
     */
    public static final int MESSAGE_TYPE_SMS = -1;
    public static final int MESSAGE_TYPE_CLIENT2SERVER = 4;
    public static final int MESSAGE_TYPE_SERVER2CLIENT = 5;
    public static final int MESSAGE_TYPE_CLIENT2SERVER_ADMIN = 9;
    public static final int MESSAGE_TYPE_SERVER2CLIENT_ADMIN = 10;
    public static final int MESSAGE_TYPE_REQUEST_CONFIGURATION_INFORMATION = 7;
    public static final int MESSAGE_TYPE_FINALIZE_REGISTRATION = 8;
    public static final int MESSAGE_TYPE_POLLING_REQUEST = 11;  
    public static final int MESSAGE_TYPE_DYNAMIC_CONFIGURATION = 3;
    public static final int MESSAGE_TYPE_IGNORE = 0;
    /**
     * 0xfffffff0 is an int literal equal to -16, the lowest of the negative message types.
     */
    public static final int MESSAGE_TYPE_ZMS_FORWARD = 0xfffffff0;
    public static final int MESSAGE_TYPE_POLL = -2;
    public static final int MESSAGE_TYPE_CLIENT2CLIENT=28;
    public static final int MESSAGE_TYPE_CONTACT = 62;

    /**
     * TEXT_ENCODING_TOKEN starts with a newline and TEXT_ENCODING_TOKEN2 with a space. Both end
     * with the full text of TEXT_ENCODING_SUFFIX, so a search for the suffix finds either form.
     */
    protected static final String TEXT_ENCODING_TOKEN = "\nvia Fenmetix:";
    protected static final String TEXT_ENCODING_TOKEN2 = " via Fenmetix:";
    public static final String TEXT_ENCODING_SUFFIX = "via Fenmetix:";
	
	/**
	 * 26 and 27 are also TYPE_TEXT_13 and TYPE_TEXT_14, and other values repeat between the
	 * MESSAGE_TYPE_ and TYPE_ groups. Compare only against the group that matches the field being
	 * read.
	 */
	public static final int MESSAGE_TYPE_ZMS_TEXTUAL = 26;	
    public static final int MESSAGE_TYPE_ZMS_TEXTUAL_BINARY = 27;	
    public static final int MESSAGE_TYPE_GET_DYNAMIC_DATA=16;
    public static final int MESSAGE_TYPE_CHECK_FOR_DYNAMIC_UPDATES=22;
    /**
     * Each WITH_REGISTRATION_INFO dynamic header is its plain counterpart plus 2: 116 and 118, and
     * 117 and 119.
     */
    public static final int TYPE_CLIENT2SERVER_DYNAMIC_MESSAGE_HEADER = 116;
    public static final int TYPE_CLIENT2SERVER_DYNAMIC_MESSAGE_HEADER_WITH_REGISTRATION_INFO = 118;
    public static final int TYPE_CLIENT2SERVER_DYNAMIC_EMAIL_HEADER = 117;
    public static final int TYPE_CLIENT2SERVER_DYNAMIC_EMAIL_HEADER_WITH_REGISTRATION_INFO = 119;
    public static final int TYPE_CLIENT2SERVER_EMAIL_HEADER=102;
    /**
     * Each NEW header's WITH_REGISTRATION_INFO variant is 4 higher: 104 and 108 here, and 103 and
     * 107 for message headers.
     */
    public static final int TYPE_CLIENT2SERVER_NEW_EMAIL_HEADER=104;
    public static final int TYPE_CLIENT2SERVER_NEW_EMAIL_HEADER_WITH_REGISTRATION_INFO=108;
	public static final int TYPE_MESSAGE_STRING = 69;

	public static final int MESSAGE_TYPE_INITIAL_CLIENT_TO_SERVER_MESSAGE = 14;
	public static final int MESSAGE_TYPE_INVITATION_MESSAGE = 15;
	public static final int MESSAGE_TYPE_DYNAMIC_DATA_RESPONSE=17;
	public static final int MESSAGE_TYPE_GET_STORE_FRONT_DATA=18;
	public static final int MESSAGE_TYPE_GET_THEME_PREVIEW_DATA=19;
	public static final int MESSAGE_TYPE_THEME_PREVIEW_RESPONSE=20;
	public static final int MESSAGE_TYPE_GET_THEME_DATA=21;
	public static final int MESSAGE_TYPE_STORE_FRONT_DATA_RESPONSE=24;
	public static final int TYPE_LINK_MESSAGE = 101;
	public static final int TYPE_CHANGE_NICKNAME = 94;
	public static final int TYPE_SERVER2CLIENT_DYNAMIC_MESSAGE_HEADER = 121;


	public static final int TYPE_CLIENT2SERVER_MESSAGE_HEADER = 99;
	public static final int TYPE_CLIENT2SERVER_NEW_MESSAGE_HEADER = 103;
	public static final int TYPE_CLIENT2SERVER_NEW_MESSAGE_HEADER_WITH_REGISTRATION_INFO = 107;
	public static final int TYPE_SERVER2CLIENT_MESSAGE_HEADER = 100;
	public static final int TYPE_SERVER2CLIENT_NEW_MESSAGE_HEADER = 105;

    public static final int TYPE_EXTENDED_ICON_TABLE = 40;
    public static final int TYPE_MESSAGE_ID = 49;

    public static final int TYPE_AI_RENEW_SUBSCRIPTION = 87;
	public static final int TYPE_SERVICE_MESSAGE = 52;
	public static final int TYPE_NOTIFICATION_HEADER = 47;
	public static final int TYPE_ICON_WITH_NAME = 115;
	public static final int TYPE_MIXED_CONTENT=42;
	public static final int TYPE_SERVER_RECEIVED_TIME = 90;
	public static final int TYPE_POLLING_TYPE = 53;
	public static final int TYPE_SENDER_PHONE_NUMBER = 4;
	public static final int TYPE_SERVER_HOST_NAME = 66;
	public static final int TYPE_REAL_PHONE_NUMBER = 67;


	public static final int TYPE_AI_SEND_MESSAGE_ZMS = 82;
	public static final int TYPE_AI_SEND_MESSAGE_SMS = 85;
	public static final int TYPE_AI_ADD_TO_CONTACT_LIST = 88;
	public static final int TYPE_AI_ENABLE_CLIENT = 98;
	public static final int TYPE_AI_DISABLE_CLIENT = 95;
	public static final int TYPE_AI_CHANGE_SHORTCODE = 60;
	public static final int TYPE_AI_REREGISTER = 109;


	public static final int TYPE_EMAIL_ADDRESS = 93;

    /**
     * Together with ITEM_TYPE_SHORT_TEXT (0) and ITEM_TYPE_LONG_TEXT (1), these values fill the
     * four slots of the 2-bit WIDTH_ITEM_TYPE_FIELD.
     */
    public static final int ITEM_TYPE_SHORT_ICON = 2;
    public static final int ITEM_TYPE_LONG_ICON = 3;        

    /**
     * TYPE_EXTENDED_ICON_7 to 16 run from 30 to 39, TYPE_TEXT_7 to 16 from 20 to 29, and
     * TYPE_ICON_7 to 16 from 10 to 19. So suffix n maps to base + n - 7; for example, TYPE_TEXT_12
     * is 20 + 5 = 25.
     */
    public static final int TYPE_EXTENDED_ICON_7 = 30;
    public static final int TYPE_EXTENDED_ICON_8 = 31;
    public static final int TYPE_EXTENDED_ICON_9 = 32;
    public static final int TYPE_EXTENDED_ICON_10 = 33;
    public static final int TYPE_EXTENDED_ICON_11 = 34;
    public static final int TYPE_EXTENDED_ICON_12 = 35;
    public static final int TYPE_EXTENDED_ICON_13 = 36;
    public static final int TYPE_EXTENDED_ICON_14 = 37;
    public static final int TYPE_EXTENDED_ICON_15= 38;
    public static final int TYPE_EXTENDED_ICON_16 = 39;
	
    public static final int TYPE_TEXT_7 = 20;
    public static final int TYPE_TEXT_8 = 21;
    public static final int TYPE_TEXT_9 = 22;
    public static final int TYPE_TEXT_10 = 23;
    public static final int TYPE_TEXT_11 = 24;
    public static final int TYPE_TEXT_12 = 25;
    public static final int TYPE_TEXT_13 = 26;    
    public static final int TYPE_TEXT_14 = 27;
    public static final int TYPE_TEXT_15= 28;
    public static final int TYPE_TEXT_16 = 29;
    
    public static final int TYPE_ICON_7 = 10;
    public static final int TYPE_ICON_8 = 11;
    public static final int TYPE_ICON_9 = 12;
    public static final int TYPE_ICON_10 = 13;
    public static final int TYPE_ICON_11 = 14;
    public static final int TYPE_ICON_12 = 15;
    public static final int TYPE_ICON_13 = 16;    
    public static final int TYPE_ICON_14 = 17;
    public static final int TYPE_ICON_15= 18;
    public static final int TYPE_ICON_16 = 19;
	
	public static final int TYPE_HEADER_WITH_NICKNAME = 44;
	public static final int TYPE_SIMPLE_HEADER = 43;
	public static final int TYPE_HEADER_WITH_NICKNAME_AND_ORIGINATOR_NUMBER = 45;
	public static final int TYPE_REGISTRATION_REPLY = 46;
	public static final int TYPE_REGISTRATION = 1;
	public static final int TYPE_DESTINATION_PHONE_NUMBER = 9;
	public static final int TYPE_NICKNAME = 8;
	public static final int TYPE_SECURITY_TOKEN = 2;
	public static final int TYPE_OPERATOR = 5;
	public static final int TYPE_DEVICE_TYPE = 3;
	public static final int TYPE_FENMETIX_CLIENT_VERSION_NUMBER = 6;
	public static final int TYPE_LANGUAGE = 7;

	        
    /**
     * One bit. TEXT_INDICATOR and SHORT_TEXT_INDICATOR are 0 and LONG_TEXT_INDICATOR is 1.
     */
    protected static final int WIDTH_SHORT_OR_LONG_TEXT_INDICATOR = 1;
    protected static final int TEXT_INDICATOR = 0;


    protected static final int SHORT_OR_LONG_TEXT_TO_BE_DECODED_INDICATOR = 16;
    protected static final boolean ENCODE_SHORT_OR_LONG_TEXT_INDICATOR = true;
    protected static final boolean DONT_ENCODE_SHORT_OR_LONG_TEXT_INDICATOR = false;
    protected static final boolean DONT_USE_EMAIL_ALPHABET = false;
    protected static final boolean USE_EMAIL_ALPHABET = true;

    /**
     * 64 characters (26 + 26 + 10 + 2), exactly the 2^6 values of BITS_PER_CHANNEL_URL. Each value
     * from 0 to 63 indexes one character; for example, 0 is 'A' and 63 is '-'.
     */
    protected static final String URL_SAFE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-";

    /**
     * 15 is the largest value of the 4-bit WIDTH_CONTENT_TEXT_LENGTH_FIELD (2^4 - 1).
     */
    protected static final int CONTENT_TEXT_LENGTH_FIELD_MAX = 15;

    protected static final int WIDTH_CONTENT_TEXT_LENGTH_FIELD = 4;

    /**
     * Six bits hold types 0 to 63.
     */
    public static final int WIDTH_MESSAGE_TYPE = 6;

    /**
     * Nine bits hold lengths 0 to 511.
     */
    protected static final int WIDTH_EMAIL_LENGTH_FIELD = 9;

    /**
     * The largest values of the 6-bit and 8-bit widths are 63 and 255, matching
     * PROTOCOL_MASK_6_BITS and PROTOCOL_MASK.
     */
    protected static final int WIDTH_PROTOCOL6 = 6;
    protected static final int WIDTH_PROTOCOL7 = 7;
    protected static final int WIDTH_PROTOCOL8 = 8;    
    
    /**
     * Eight bits per byte here, against 6 for URL text, whose 64 values URL_SAFE_CHARS fills.
     */
    protected static final int BITS_PER_CHANNEL_BINARY = 8;

    protected static final int BITS_PER_CHANNEL_URL = 6;

    /**
     * 5 bits index 32 symbols, 6 bits 64, 7 bits 128 and 8 bits 256, and 16 bits hold a full Java
     * char.
     */
    protected static final int WIDTH_ENCODING5 = 5;

    protected static final int WIDTH_ENCODING6 = 6;

    protected static final int WIDTH_ENCODING7 = 7;

    protected static final int WIDTH_ENCODING8 = 8;

    protected static final int WIDTH_ENCODING16 = 16;


    /**
     * Three bits allow 0 to 7.
     */
    protected static final int WIDTH_TEXT_ITEM_TYPE_FIELD = 3;
    
    public static final int TYPE_MODEL_NAME = 56;
    public static final int TYPE_VENDOR_NAME = 55;
    public static final int TYPE_HWDEVICE_TYPE = 57;
    public static final int TYPE_FAMILY_NAME = 58;
    public static final int TYPE_FENMETIX_LANGUAGE_VERSION= 59;
    public static final int TYPE_HTTP_ADDRESS = 62;
    public static final int TYPE_MODE_OF_OPERATION = 63;
	public static final int TYPE_CONTACT_LIST = 77;
	/**
	 * Sixteen bits hold 0 to 65535.
	 */
	public static final int WIDTH_CRC16 = 16;
	public static final int TYPE_CRC16 = 75;

	/**
	 * Five bits allow lengths 0 to 31.
	 */
	protected static final int WIDTH_DISPLAYNAME_LENGTH_FIELD = 5;

	public static final int TYPE_CREDIT_LEFT = 78;

	public static final int TYPE_MESSAGE_TYPE = 54;

	public static final int TYPE_COMMUNICATION_METHOD = 76;

	public static final int TYPE_TARGET_PORT_NUMBER = 79;

	public static final int TYPE_AI_SEND_SMS = 132;
	public static final int TYPE_AI_SEND_ZMS = 111;
	public static final int TYPE_AI_SEND_LINK = 81;
	public static final int TYPE_AI_NO_ACTION = 89;
	public static final int TYPE_DISPLAY_MODE = 80;


	public static final int TYPE_STATUS_CODE = 70;
	public static final int TYPE_NUMBER_OF_SEGMENTS = 91;
	public static final int TYPE_SEGMENT_NUMBER = 92;

	public static final int WIDTH_FENMETIX_LANGUAGE_ID = 6;
	/**
	 * Eight bits hold codes 0 to 255, enough for every HUMAN_LANGUAGE_CODE value, the highest
	 * being 140.
	 */
	protected static final int WIDTH_HUMAN_LANGUAGE_ID = 8;

	/**
	 * Ten bits, whose largest value is TLV_LENGTH_FIELD_MAX_BITS, 1023.
	 */
	public static final int WIDTH_TLV_LENGTH_FIELD=10;
	public static final int TYPE_UPGRADE_URL = 65;

	/**
	 * 128 bits, equal to WIDTH_UUID_MSB plus WIDTH_UUID_LSB, 64 each.
	 */
	public static final int WIDTH_UUID = 128;

	public static final int WIDTH_UUID_INDICATOR = 1;
	public static final int WIDTH_UUID_MSB = 64;
	public static final int WIDTH_UUID_LSB = 64;

	/**
	 * 2^10 - 1, the largest value a 10-bit WIDTH_TLV_LENGTH_FIELD can hold.
	 */
	protected static final int TLV_LENGTH_FIELD_MAX_BITS = 1023;


	public static final int TYPE_ACTION_INSTRUCTION =  71;
	public static final int TYPE_HTTP_REGISTER_URL = 73;
	public static final int TYPE_HTTP_GET_URL = 72;
	public static final int TYPE_DELIVERY_HISTORY = 50;
	public static final int TYPE_CORRUPT_MESSAGE_COUNTER = 64;
	public static final int TYPE_AI_SEND_WAKEUP_ZMS = 83;
	public static final int TYPE_AI_POLL_FOR_MESSAGES = 84;
	public static final int TYPE_AI_UPGRADE_VERSION = 86;

	public static final int TYPE_INVITE_MESSAGE = 106;
	public static final int TYPE_CONTAINERS_LOCATION = 61;
	public static final int TYPE_REGISTRATION_TOKEN = 68;
	/**
	 * Equals WIDTH_UUID, 128, and fits the 8-bit WIDTH_TLV_TYPE_FIELD.
	 */
	public static final int TYPE_UUID = 128;


	public static final int TYPE_DYNAMIC_MIXED_CONTENT = 114;


	public static final int TYPE_DELIVERY_HISTORY_RESET = 51;
	public static final int TYPE_NOT_USED_48 = 48;

	public static final int TYPE_NEW_CLIENT_VERSION = 74;



	protected static final int WIDTH_THEME_ID = 16;
	protected static final int WIDTH_RESPONSE_STATUS = 16;
	/**
	 * 0xe2, 0xe3, 0xe4 and 0xE6 are 226, 227, 228 and 230, at or above TLV_LONG_START_ID (224).
	 * 0x7a to 0x85 are 122 to 133, below it.
	 */
	public static final int TYPE_GET_THEME_PREVIEW_RESPONSE = 0xe3;
	public static final int TYPE_GET_STORE_FRONT_DATA=0x7a;
	public static final int TYPE_STORE_FRONT_DATA_RESPONSE=0xe2;
	public static final int TYPE_GET_THEME_PREVIEW_DATA=0x7f;
	public static final int TYPE_GET_MESSAGE_DATA=0x7e;
	public static final int TYPE_DYNAMIC_MESSAGE_DATA_RESPONSE= 0xE6;
	public static final int TYPE_GET_THEME_DATA = 0x81;

	public static final int TYPE_GET_DYNAMIC_UPDATES = 0x7c;

	public static final int TYPE_PACKAGE_DATA_RESPONSE = 0xe4;

	public static final int TYPE_CLIENT2CLIENT_DYNAMIC_MESSAGE_HEADER = 0x85;
	public static final int TYPE_DYNAMIC_ICON = 0x70;
	public static final int TYPE_AI_DOWNLOAD_DYNAMIC_ICONS = 0x71;
	/**
	 * 0x60 and 0x61 are 96 and 97; 0x70 and 0x71 above are 112 and 113.
	 */
	public static final int TYPE_AI_96 = 0x60;
	public static final int TYPE_AI_CONCLUDE_REGISTRATION = 0x61;


    /**
     * 14 bits hold 0 to 16383.
     */
    public static final int WIDTH_FAMILY_CODE = 14;      
	/**
	 * Seven bits give 128 values; ENCODING_ALPHABET_EMAIL has 81 characters.
	 */
	public static final int WIDTH_EMAIL_CHAR=7;
    /**
     * Twelve bits hold 0 to 4095 (0xFFF), fewer than the 16 of WIDTH_CHARACTER_UNICODE.
     */
    public static final int WIDTH_CHARACTER_UNICODE_MESSAGE = 12;
	protected static final int WIDTH_TAG = 1;
	/**
	 * 16 bits is the size of a Java char. WIDTH_NICKNAME_CHAR is also 16.
	 */
	public static final int WIDTH_CHARACTER_UNICODE = 16;
	/**
	 * Seven bits cover 0 to 127, the ASCII range.
	 */
	public static final int WIDTH_CHARACTER_ASCII = 7;
	protected static final int WIDTH_MESSAGE_N_OF_ITEMS_FIELD = 7;
	public static final int WIDTH_NICKNAME_CHAR= 16;
	protected static final int WIDTH_TEXT_OR_ICON_INDICATOR = 1;
	/**
	 * 0x2 is plain 2 written in hex; two bits allow four icon item types.
	 */
	protected static final int WIDTH_ICON_ITEM_TYPE_FIELD = 0x2;

	public static final int TYPE_NEW_MIXED_CONTENT = 110;

	protected static final int WIDTH_SHORT_ICON_OFFSET_FIELD = 2;

	/**
	 * 28 bits hold 0 to 268435455.
	 */
	public static final int WIDTH_SERVER_RECEIVED_TIME = 28;

    /**
     * One bit, with ICON_TAG_NOT_INDEX (0) and ICON_TAG_IS_INDEX (1) as its values.
     */
    protected static final int WIDTH_ICON_TAG_INDEX = 1;
    protected static final int ICON_TAG_NOT_INDEX = 0;
    protected static final int ICON_TAG_IS_INDEX = 1;
	protected static final int WIDTH_ITEM_TYPE_FIELD = 2;    
	protected static final int SHORT_ICON_INDICATOR = 0;
	protected static final int LONG_ICON_INDICATOR = 1;
	protected static final int ICON_INDICATOR = 1;
	protected static final int SHORT_TEXT_INDICATOR = 0;
	protected static final int LONG_TEXT_INDICATOR = 1;
	protected static final int ITEM_TYPE_SHORT_TEXT = 0;
	protected static final int ITEM_TYPE_LONG_TEXT = 1;
	/**
	 * TEXT_TAG (0) and ICON_TAG (1) are the two values of the one-bit WIDTH_TAG.
	 */
	protected static final int TEXT_TAG = 0;
	/**
	 * Eight bits allow type ids 0 to 255. Every TYPE_ value here fits, the highest being 0xE6
	 * (230).
	 */
	public static final int WIDTH_TLV_TYPE_FIELD = 8;
	protected static final int ICON_TAG = 1;
	
	
	/**
	 * Numbered mostly in name order from 1 (AA) to 139 (ZU). No value repeats, which
	 * getEncodingAlphabet's equality chain relies on.
	 */
	static final int HUMAN_LANGUAGE_CODE_AA=1;
	static final int HUMAN_LANGUAGE_CODE_AB=2;
	static final int HUMAN_LANGUAGE_CODE_AF=3;
	static final int HUMAN_LANGUAGE_CODE_AM=4;
	static final int HUMAN_LANGUAGE_CODE_AR=5;
	static final int HUMAN_LANGUAGE_CODE_AS=6;
	static final int HUMAN_LANGUAGE_CODE_AY=7;
	static final int HUMAN_LANGUAGE_CODE_AZ=8;
	static final int HUMAN_LANGUAGE_CODE_BA=9;
	static final int HUMAN_LANGUAGE_CODE_BE=10;
	static final int HUMAN_LANGUAGE_CODE_BG=11;
	static final int HUMAN_LANGUAGE_CODE_BH=12;
	static final int HUMAN_LANGUAGE_CODE_BI=13;
	static final int HUMAN_LANGUAGE_CODE_BN=14;
	static final int HUMAN_LANGUAGE_CODE_BO=15;
	static final int HUMAN_LANGUAGE_CODE_BR=16;
	static final int HUMAN_LANGUAGE_CODE_CA=17;
	static final int HUMAN_LANGUAGE_CODE_CO=18;
	static final int HUMAN_LANGUAGE_CODE_CS=19;
	static final int HUMAN_LANGUAGE_CODE_CY=20;
	static final int HUMAN_LANGUAGE_CODE_DA=21;
	static final int HUMAN_LANGUAGE_CODE_DE=22;
	static final int HUMAN_LANGUAGE_CODE_DZ=23;
	/**
	 * 140 lies outside the 1 to 139 run and still fits the 8 bits of WIDTH_HUMAN_LANGUAGE_ID.
	 */
	static final int HUMAN_LANGUAGE_CODE_E1=140;
	static final int HUMAN_LANGUAGE_CODE_EL=24;
	static final int HUMAN_LANGUAGE_CODE_EN=25;
	static final int HUMAN_LANGUAGE_CODE_EO=26;
	static final int HUMAN_LANGUAGE_CODE_ES=27;
	static final int HUMAN_LANGUAGE_CODE_ET=28;
	static final int HUMAN_LANGUAGE_CODE_EU=29;
	static final int HUMAN_LANGUAGE_CODE_FA=30;
	static final int HUMAN_LANGUAGE_CODE_FI=31;
	static final int HUMAN_LANGUAGE_CODE_FJ=32;
	static final int HUMAN_LANGUAGE_CODE_FO=33;
	static final int HUMAN_LANGUAGE_CODE_FR=34;
	static final int HUMAN_LANGUAGE_CODE_FY=35;
	static final int HUMAN_LANGUAGE_CODE_GA=36;
	static final int HUMAN_LANGUAGE_CODE_GD=37;
	static final int HUMAN_LANGUAGE_CODE_GL=38;
	static final int HUMAN_LANGUAGE_CODE_GN=39;
	static final int HUMAN_LANGUAGE_CODE_GU=40;
	static final int HUMAN_LANGUAGE_CODE_HA=41;
	static final int HUMAN_LANGUAGE_CODE_HE=42;
	static final int HUMAN_LANGUAGE_CODE_HI=43;
	static final int HUMAN_LANGUAGE_CODE_HR=44;
	static final int HUMAN_LANGUAGE_CODE_HU=45;
	static final int HUMAN_LANGUAGE_CODE_HY=46;
	static final int HUMAN_LANGUAGE_CODE_IA=47;
	/**
	 * ID is 50 while IE is 48 and IK is 49, so the numbering leaves name order here. Go by value,
	 * not by position in the list.
	 */
	static final int HUMAN_LANGUAGE_CODE_ID=50;
	static final int HUMAN_LANGUAGE_CODE_IE=48;
	static final int HUMAN_LANGUAGE_CODE_IK=49;
	static final int HUMAN_LANGUAGE_CODE_IS=51;
	static final int HUMAN_LANGUAGE_CODE_IT=52;
	static final int HUMAN_LANGUAGE_CODE_IU=53;
	static final int HUMAN_LANGUAGE_CODE_JA=54;
	static final int HUMAN_LANGUAGE_CODE_JW=55;
	static final int HUMAN_LANGUAGE_CODE_KA=56;
	static final int HUMAN_LANGUAGE_CODE_KK=57;
	static final int HUMAN_LANGUAGE_CODE_KL=58;
	static final int HUMAN_LANGUAGE_CODE_KM=59;
	static final int HUMAN_LANGUAGE_CODE_KN=60;
	static final int HUMAN_LANGUAGE_CODE_KO=61;
	static final int HUMAN_LANGUAGE_CODE_KS=62;
	static final int HUMAN_LANGUAGE_CODE_KU=63;
	static final int HUMAN_LANGUAGE_CODE_KY=64;
	static final int HUMAN_LANGUAGE_CODE_LA=65;
	static final int HUMAN_LANGUAGE_CODE_LN=66;
	static final int HUMAN_LANGUAGE_CODE_LO=67;
	static final int HUMAN_LANGUAGE_CODE_LT=68;
	static final int HUMAN_LANGUAGE_CODE_LV=69;
	static final int HUMAN_LANGUAGE_CODE_MG=70;
	static final int HUMAN_LANGUAGE_CODE_MI=71;
	static final int HUMAN_LANGUAGE_CODE_MK=72;
	static final int HUMAN_LANGUAGE_CODE_ML=73;
	static final int HUMAN_LANGUAGE_CODE_MN=74;
	static final int HUMAN_LANGUAGE_CODE_MO=75;
	static final int HUMAN_LANGUAGE_CODE_MR=76;
	static final int HUMAN_LANGUAGE_CODE_MS=77;
	static final int HUMAN_LANGUAGE_CODE_MT=78;
	static final int HUMAN_LANGUAGE_CODE_MY=79;
	static final int HUMAN_LANGUAGE_CODE_NA=80;
	static final int HUMAN_LANGUAGE_CODE_NE=81;
	static final int HUMAN_LANGUAGE_CODE_NL=82;
	static final int HUMAN_LANGUAGE_CODE_NO=83;
	static final int HUMAN_LANGUAGE_CODE_OC=84;
	static final int HUMAN_LANGUAGE_CODE_OM=85;
	static final int HUMAN_LANGUAGE_CODE_OR=86;
	static final int HUMAN_LANGUAGE_CODE_PA=87;
	static final int HUMAN_LANGUAGE_CODE_PL=88;
	static final int HUMAN_LANGUAGE_CODE_PS=89;
	static final int HUMAN_LANGUAGE_CODE_PT=90;
	static final int HUMAN_LANGUAGE_CODE_QU=91;
	static final int HUMAN_LANGUAGE_CODE_RM=92;
	static final int HUMAN_LANGUAGE_CODE_RN=93;
	static final int HUMAN_LANGUAGE_CODE_RO=94;
	static final int HUMAN_LANGUAGE_CODE_RU=95;
	static final int HUMAN_LANGUAGE_CODE_RW=96;
	static final int HUMAN_LANGUAGE_CODE_SA=97;
	static final int HUMAN_LANGUAGE_CODE_SD=98;
	static final int HUMAN_LANGUAGE_CODE_SG=99;
	static final int HUMAN_LANGUAGE_CODE_SH=100;
	static final int HUMAN_LANGUAGE_CODE_SI=101;
	static final int HUMAN_LANGUAGE_CODE_SK=102;
	static final int HUMAN_LANGUAGE_CODE_SL=103;
	static final int HUMAN_LANGUAGE_CODE_SM=104;
	static final int HUMAN_LANGUAGE_CODE_SN=105;
	static final int HUMAN_LANGUAGE_CODE_SO=106;
	static final int HUMAN_LANGUAGE_CODE_SQ=107;
	static final int HUMAN_LANGUAGE_CODE_SR=108;
	static final int HUMAN_LANGUAGE_CODE_SS=109;
	static final int HUMAN_LANGUAGE_CODE_ST=110;
	static final int HUMAN_LANGUAGE_CODE_SU=111;
	static final int HUMAN_LANGUAGE_CODE_SV=112;
	static final int HUMAN_LANGUAGE_CODE_SW=113;
	static final int HUMAN_LANGUAGE_CODE_TA=114;
	static final int HUMAN_LANGUAGE_CODE_TE=115;
	static final int HUMAN_LANGUAGE_CODE_TG=116;
	static final int HUMAN_LANGUAGE_CODE_TH=117;
	static final int HUMAN_LANGUAGE_CODE_TI=118;
	static final int HUMAN_LANGUAGE_CODE_TK=119;
	static final int HUMAN_LANGUAGE_CODE_TL=120;
	static final int HUMAN_LANGUAGE_CODE_TN=121;
	static final int HUMAN_LANGUAGE_CODE_TO=122;
	static final int HUMAN_LANGUAGE_CODE_TR=123;
	static final int HUMAN_LANGUAGE_CODE_TS=124;
	static final int HUMAN_LANGUAGE_CODE_TT=125;
	static final int HUMAN_LANGUAGE_CODE_TW=126;
	static final int HUMAN_LANGUAGE_CODE_UG=127;
	static final int HUMAN_LANGUAGE_CODE_UK=128;
	static final int HUMAN_LANGUAGE_CODE_UR=129;
	static final int HUMAN_LANGUAGE_CODE_UZ=130;
	static final int HUMAN_LANGUAGE_CODE_VI=131;
	static final int HUMAN_LANGUAGE_CODE_VO=132;
	static final int HUMAN_LANGUAGE_CODE_WO=133;
	static final int HUMAN_LANGUAGE_CODE_XH=134;
	static final int HUMAN_LANGUAGE_CODE_YI=135;
	static final int HUMAN_LANGUAGE_CODE_YO=136;
	static final int HUMAN_LANGUAGE_CODE_ZA=137;
	static final int HUMAN_LANGUAGE_CODE_ZH=138;
	static final int HUMAN_LANGUAGE_CODE_ZU=139;
}
