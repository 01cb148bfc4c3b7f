package com.fenmetix.util.zip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRC16Test {

	/** The check that the server's enable-client PDU carries over its first 108 bits. */
	@Test
	public void serverPduCheck() {
		byte[] covered = { (byte) 0xb9, (byte) 0x8d, 0x01, (byte) 0x8a, (byte) 0x80, 0x04, 0x00,
				0x00, 0x18, 0x19, 0x00, (byte) 0x88, 0x01, 0x00 };
		CRC16 crc = new CRC16();
		crc.update(covered);
		assertEquals(0xFDA0, crc.getValue());
	}
}
