package com.fenmetix.io;

import java.io.EOFException;

/**
 * Reads bit fields, least significant bit first, as {@link BitArrayOutputStream} writes them.
 * Positions, counts and skips are in bits.
 */
public class BitArrayInputStream {
	protected final byte[] mData;
	private final int mBits;
	protected int mPos;
	private int mMark;

	/** A null array reads as empty. */
	public BitArrayInputStream(byte[] data) {
		this(data, data == null ? 0 : data.length << 3);
	}

	public BitArrayInputStream(byte[] data, int nBits) {
		mData = data == null ? new byte[0] : data;
		mBits = nBits;
	}

	/** Reads nBits (0..32) into an int, the first bit read as bit 0. */
	public int read(int nBits) throws EOFException {
		return (int) readLong(nBits);
	}

	/** Reads nBits (0..64) into a long, the first bit read as bit 0. */
	public long readLong(int nBits) throws EOFException {
		if (nBits > available()) {
			throw new EOFException("need " + nBits + " bits, " + available() + " left");
		}
		long value = 0;
		for (int i = 0; i < nBits; ++i, ++mPos) {
			if ((mData[mPos >> 3] & (1 << (mPos & 7))) != 0) {
				value |= 1L << i;
			}
		}
		return value;
	}

	public long readLong() throws EOFException {
		return readLong(64);
	}

	/** @return the next 8 bits, 0..255 */
	public int readByte() throws EOFException {
		return read(8);
	}

	/** @return the number of bits left */
	public int available() {
		return mBits - mPos;
	}

	public void mark(int readLimit) {
		mMark = mPos;
	}

	public void reset() {
		mPos = mMark;
	}

	public long skip(long nBits) {
		long n = Math.max(0, Math.min(nBits, available()));
		mPos += n;
		return n;
	}
}
