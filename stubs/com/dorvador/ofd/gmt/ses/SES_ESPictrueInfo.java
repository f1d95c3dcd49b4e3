// Stand-in for the missing OFD engine: the picture of a seal (SES_ESPictrueInfo).
package com.dorvador.ofd.gmt.ses;

public class SES_ESPictrueInfo {
	private final String type;
	private final byte[] data;
	private final int width, height;

	public SES_ESPictrueInfo(String type, byte[] data, int width, int height) {
		this.type = type;
		this.data = data;
		this.width = width;
		this.height = height;
	}

	/** Image format, e.g. "PNG". */
	public String getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	/** Width in mm. */
	public int getWidth() {
		return width;
	}

	/** Height in mm. */
	public int getHeight() {
		return height;
	}
}
