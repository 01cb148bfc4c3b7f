package com.fenmetix.io;

import java.util.Arrays;
import java.util.zip.Checksum;

/**
 * A bit stream that computes a checksum over the bits read so far, packed as
 * {@link CheckedBitArrayOutputStream} packs the bits it checks.
 */
public class CheckedBitArrayInputStream extends BitArrayInputStream {
	private final Checksum mChecksum;

	public CheckedBitArrayInputStream(byte[] data, Checksum checksum) {
		super(data);
		mChecksum = checksum;
	}

	/** @return the checksum of the bits before the current position, the last byte zero-padded */
	public long getFinalCheck() {
		byte[] bytes = Arrays.copyOf(mData, (mPos + 7) >> 3);
		if ((mPos & 7) != 0) {
			bytes[bytes.length - 1] &= (1 << (mPos & 7)) - 1;
		}
		mChecksum.reset();
		mChecksum.update(bytes, 0, bytes.length);
		return mChecksum.getValue();
	}
}
