package com.fenmetix.mms.pdu;

/**
 * An address or text header of an MMS PDU.
 */
public class EncodedStringValue {
    private final String mString;

    public EncodedStringValue(String string) {
        mString = string;
    }

    public String getString() {
        return mString;
    }

    /**
     * Joins the values with ";", the separator of recipient lists.
     */
    public static String concat(EncodedStringValue[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(values[i].getString());
        }
        return sb.toString();
    }
}
