package com.drarara.czpos.auxlib.utils;

public class Crc {
	/**
	 * CRC-16 of the first len bytes of buf: polynomial 0x1021, start 0, no final XOR. Run over a
	 * frame followed by its CRC (high byte first) it gives 0.
	 */
	public static int do_crc(byte[] buf, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= (buf[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}
}
