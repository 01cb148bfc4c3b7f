package com.fenmetix.io;

import java.util.Arrays;

/**
 * Collects bit fields, least significant bit first: the first bit written is bit 0 of the first
 * byte. The buffer grows as needed.
 */
public class BitArrayOutputStream {
	private byte[] mBuffer;
	private int mSize;

	public BitArrayOutputStream() {
		this(256);
	}

	/**
	 * @param capacity the number of bits to make room for at first
	 */
	public BitArrayOutputStream(int capacity) {
		mBuffer = new byte[Math.max(1, (capacity + 7) >> 3)];
	}

	/** Appends the low nBits (0..64) of value, its bit 0 first. */
	public void writeBits(long value, int nBits) {
		for (int i = 0; i < nBits; ++i, ++mSize) {
			if ((mSize >> 3) == mBuffer.length) {
				mBuffer = Arrays.copyOf(mBuffer, mBuffer.length << 1);
			}
			if (((value >> i) & 1) != 0) {
				mBuffer[mSize >> 3] |= 1 << (mSize & 7);
			}
		}
	}

	/** @return the number of bits written */
	public int size() {
		return mSize;
	}

	/** @return the written bits, the unused high bits of the last byte left 0 */
	public byte[] toByteArray() {
		return Arrays.copyOf(mBuffer, (mSize + 7) >> 3);
	}
}
