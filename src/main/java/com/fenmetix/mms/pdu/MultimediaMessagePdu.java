package com.fenmetix.mms.pdu;

/**
 * A PDU that carries a multimedia body: its recipients, its body and its date in seconds.
 */
public class MultimediaMessagePdu extends GenericPdu {
    private final EncodedStringValue[] mTo;
    private final PduBody mBody;
    private final long mDate;

    public MultimediaMessagePdu(EncodedStringValue[] to, PduBody body, long date) {
        mTo = to;
        mBody = body;
        mDate = date;
    }

    public EncodedStringValue[] getTo() {
        return mTo;
    }

    public PduBody getBody() {
        return mBody;
    }

    public long getDate() {
        return mDate;
    }
}
