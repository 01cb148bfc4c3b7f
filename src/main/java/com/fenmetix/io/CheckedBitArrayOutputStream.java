package com.fenmetix.io;

import java.util.zip.Checksum;

/**
 * A bit stream that computes a checksum over the bytes written so far.
 */
public class CheckedBitArrayOutputStream extends BitArrayOutputStream {
	private final Checksum mChecksum;

	/**
	 * @param capacity the number of bytes to make room for at first
	 */
	public CheckedBitArrayOutputStream(int capacity, Checksum checksum) {
		super(capacity << 3);
		mChecksum = checksum;
	}

	/** @return the checksum of {@link #toByteArray()} */
	public long getFinalCheck() {
		byte[] bytes = toByteArray();
		mChecksum.reset();
		mChecksum.update(bytes, 0, bytes.length);
		return mChecksum.getValue();
	}
}
