package com.drarara.czpos.auxlib.utils;

public class MyUtils {
	/**
	 * The length bytes of src from index from, as a new array.
	 */
	public static byte[] split(int from, int length, byte[] src) {
		byte[] part = new byte[length];
		System.arraycopy(src, from, part, 0, length);
		return part;
	}

	/**
	 * Upper-case hex text, two characters a byte.
	 */
	public static String bytes2HexStr1(byte[] src) {
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
