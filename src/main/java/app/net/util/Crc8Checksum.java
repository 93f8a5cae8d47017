/*
 * Computes an 8-bit checksum through the standard Checksum interface, using a 256-entry lookup
 * table that is filled once when the class loads. Each update folds bytes into a running register
 * through that table, getValue reports the register's low 8 bits, and reset restores the starting
 * value of zero.
 */
package app.net.util;

import java.util.zip.Checksum;

public class Crc8Checksum implements Checksum {
	
	private short crc;
	private final short initValue;
	
	public static final short CRC8 = 0x8c;
	/**
	 * Entry i is the byte value i put through eight right shifts, with CRC8 xored in whenever the
	 * bit shifted out was set.
	 */
	private static final short[] crcTable = new short[256];
	static {
		for (int i = 0; i < crcTable.length; i++) {
			int c = i;
			for (int k = 0; k < 8; k++) {
				if ((c & 0x1) != 0) c = (c >>> 1) ^ CRC8;
				else c = c >>> 1;
			}
			crcTable[i] = (short) c;
		}
	}
	
	public Crc8Checksum() {
		this.initValue = 0;
		this.crc = 0;
	}
		
	public void updateAll(byte[] bytes) {
		this.update(bytes, 0, bytes.length);
	}

	@Override
	public long getValue() {
		return crc & 0xFF;
	}

	@Override
	public void reset() {
		crc = initValue;
	}

	@Override
	public void update(byte[] buffer, int offset, int byteCount) {
		for (int i = 0; i < byteCount; i++) {
			byte b = buffer[offset + i];
			// The index mixes the data byte with the register's low byte. Masking with 0xFF keeps
			// the index within 0..255 even when the byte is negative and sign-extends.
			crc = (short) (crcTable[((b ^ crc) & 0xFF)] ^ (crc << 8));
		}
	}

	@Override
	public void update(int b) {
		byte[] bArr = {(byte) b};
		this.update(bArr, 0, 1);
	}
	
}
