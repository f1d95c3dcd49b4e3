// Stand-in for the missing OFD engine: hexadecimal text of bytes.
package com.dorvador.ofd.util;

public final class Hex {
	private Hex() {
	}

	/** Two lower-case digits per byte. */
	public static String encodeHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
