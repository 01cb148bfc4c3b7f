package com.fenmetix.mms.pdu;

/**
 * A multimedia message to send or sent (message type 128).
 */
public class SendReq extends MultimediaMessagePdu {
    private final EncodedStringValue[] mBcc;

    public SendReq(EncodedStringValue[] to, EncodedStringValue[] bcc, PduBody body, long date) {
        super(to, body, date);
        mBcc = bcc;
    }

    public EncodedStringValue[] getBcc() {
        return mBcc;
    }
}
