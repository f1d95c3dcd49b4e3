// Stand-in for the missing ralleza library: hexadecimal digits of bytes.
package ralleza.util;

public final class Hex {
	private static final char[] LOWER = "0123456789abcdef".toCharArray();
	private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

	private Hex() {
	}

	/** Two digits per byte, lower case when toLowerCase is true, else upper case. */
	public static char[] encodeHex(byte[] data, boolean toLowerCase) {
		char[] digits = toLowerCase ? LOWER : UPPER;
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = digits[(data[i] >> 4) & 0xF];
			out[2 * i + 1] = digits[data[i] & 0xF];
		}
		return out;
	}
}
