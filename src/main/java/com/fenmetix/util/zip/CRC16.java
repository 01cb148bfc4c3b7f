/*
 * Computes a 16-bit CRC behind the standard Checksum interface, using a table lookup for each
 * byte. The register starts at 0xffff, every input byte updates it through TABLE, and getValue
 * inverts it on the way out. reset() sets the register back to its start value so that the same
 * object can be reused.
 */
package com.fenmetix.util.zip;

import java.util.zip.Checksum;

/** Composable class that computes CRC16 checksum. Output is computed using <b>{@link #getValue}.</b> */
public class CRC16 implements Checksum
{
	/**
	 * Holds 256 precomputed entries, one for each possible byte index, so that each input byte
	 * costs one lookup, one shift and one XOR instead of eight bit steps.
	 */
	private static final int[] TABLE = 
	{	0,  6094,  4063,  6161,  8126,  2160,  4193,  1967, 
		7999,  2289,  4320,  1838,   129,  5967,  3934,  6288, 
		7741,  2547,  4578,  1580,   387,  5709,  3676,  6546, 
		258,  5836,  3805,  6419,  7868,  2418,  4451,  1709, 
		7225,  3063,  5094,  1064,   903,  5193,  3160,  7062, 
		774,  5320,  3289,  6935,  7352,  2934,  4967,  1193, 
		516,  5578,  3547,  6677,  7610,  2676,  4709,  1451, 
		7483,  2805,  4836,  1322,   645,  5451,  3418,  6804, 
		6193,  4095,  6126,    32,  1935,  4161,  2128,  8094, 
		1806,  4288,  2257,  7967,  6320,  3966,  5999,   161, 
		1548,  4546,  2515,  7709,  6578,  3708,  5741,   419, 
		6451,  3837,  5868,   290,  1677,  4419,  2386,  7836, 
		1032,  5062,  3031,  7193,  7094,  3192,  5225,   935, 
		6967,  3321,  5352,   806,  1161,  4935,  2902,  7320, 
		6709,  3579,  5610,   548,  1419,  4677,  2644,  7578, 
		1290,  4804,  2773,  7451,  6836,  3450,  5483,   677, 
		4129,  2031,  8190,  2096,  3999,  6225,    64,  6030, 
		3870,  6352,   193,  5903,  4256,  1902,  8063,  2225, 
		3612,  6610,   451,  5645,  4514,  1644,  7805,  2483, 
		4387,  1773,  7932,  2354,  3741,  6483,   322,  5772, 
		3096,  7126,   967,  5129,  5030,  1128,  7289,  2999, 
		4903,  1257,  7416,  2870,  3225,  6999,   838,  5256, 
		4645,  1515,  7674,  2612,  3483,  6741,   580,  5514, 
		3354,  6868,   709,  5387,  4772,  1386,  7547,  2741, 
		2064,  8158,  1999,  4097,  6062,    96,  6257,  4031, 
		5935,   225,  6384,  3902,  2193,  8031,  1870,  4224, 
		5677,   483,  6642,  3644,  2451,  7773,  1612,  4482, 
		2322,  7900,  1741,  4355,  5804,   354,  6515,  3773, 
		5161,   999,  7158,  3128,  2967,  7257,  1096,  4998, 
		2838,  7384,  1225,  4871,  5288,   870,  7031,  3257, 
		2580,  7642,  1483,  4613,  5546,   612,  6773,  3515, 
		5419,   741,  6900,  3386,  2709,  7515,  1354,  4740, 
	};
	/**
	 * Holds the running register before the final inversion, and stays within 16 bits because the
	 * table entries and the shifted register both fit there.
	 */
	private int mValue;
	public CRC16() { reset();	}
	/** Returns the CRC-16 checksum. */
	public long getValue()
	{
		// XOR with 0xffff inverts all 16 bits, so a register of 0xffff gives 0; the long mask
		// keeps the result non-negative.
		return (mValue^0xffff)&0xffffffffL;
	}
	/** Resets CRC-16 to initial value. */
	public void reset()
	{
		mValue=0xffff;
	}
	public void update(int b)
	{
		// Only the low 8 bits of b count, because the index below is masked to 0..255.
		b^=mValue&0xff;
		// Shifting right by 8 drops the byte just consumed, and the table entry folds its effect
		// back into the remaining bits.
		mValue=TABLE[b&0xff]^mValue>>8;
	}
	public void update(byte[] b,int off,int len)
	{
		if (b==null) throw new NullPointerException();
		if (off<0||len<0||(off+len)>b.length) throw new ArrayIndexOutOfBoundsException();
		// Masking with 0xff turns negative Java bytes such as -1 into 255 before they reach
		// update(int).
		for (int i=0,o=off;i<len;i++,o++) update(b[o]&0xff);
	}
	public void update(byte b[]) { update(b,0,b.length); }
	/**
	 * hashCode and toString expose the raw register, not the inverted value that getValue returns.
	 */
	public int hashCode() { return mValue; }
	public String toString() { return String.valueOf(mValue); }
}
