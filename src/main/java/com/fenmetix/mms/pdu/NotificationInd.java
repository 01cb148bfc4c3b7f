package com.fenmetix.mms.pdu;

/**
 * The notice of a multimedia message waiting to be downloaded (message type 130). The expiry is
 * in seconds.
 */
public class NotificationInd extends GenericPdu {
    private final EncodedStringValue mFrom;
    private final byte[] mContentLocation;
    private final long mMessageSize;
    private final long mExpiry;

    public NotificationInd(EncodedStringValue from, byte[] contentLocation, long messageSize, long expiry) {
        mFrom = from;
        mContentLocation = contentLocation;
        mMessageSize = messageSize;
        mExpiry = expiry;
    }

    public EncodedStringValue getFrom() {
        return mFrom;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public long getMessageSize() {
        return mMessageSize;
    }

    public long getExpiry() {
        return mExpiry;
    }
}
