// Stand-in for the missing ralleza library: Base64 text of bytes.
package ralleza.util;

public final class Base64 {
	private Base64() {
	}

	/**
	 * Base64 text of data. lineBreaks true splits the text into MIME lines of 76 characters,
	 * false gives one line.
	 */
	public static String encodeToString(byte[] data, boolean lineBreaks) {
		if (data == null) {
			return null;
		}
		return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(data)
				: java.util.Base64.getEncoder().encodeToString(data);
	}
}
