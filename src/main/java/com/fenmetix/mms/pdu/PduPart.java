package com.fenmetix.mms.pdu;

/**
 * One part of an MMS body: its content type and its bytes (UTF-8 for text parts).
 */
public class PduPart {
    private final String mContentType;
    private final byte[] mData;

    public PduPart(String contentType, byte[] data) {
        mContentType = contentType;
        mData = data;
    }

    public String getContentType() {
        return mContentType;
    }

    public byte[] getData() {
        return mData;
    }
}
