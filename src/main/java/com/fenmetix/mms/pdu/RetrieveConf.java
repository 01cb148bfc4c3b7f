/*
 * Adds the sender to what MultimediaMessagePdu holds; the sender is null when PduPersister finds
 * no sender row.
 */
package com.fenmetix.mms.pdu;

/**
 * A received multimedia message (message type 132).
 */
public class RetrieveConf extends MultimediaMessagePdu {
    private final EncodedStringValue mFrom;

    public RetrieveConf(EncodedStringValue from, EncodedStringValue[] to, PduBody body, long date) {
        super(to, body, date);
        mFrom = from;
    }

    public EncodedStringValue getFrom() {
        return mFrom;
    }
}
