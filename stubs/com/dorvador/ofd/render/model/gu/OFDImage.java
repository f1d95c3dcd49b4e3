// Stand-in for the missing OFD engine: an image object (graph unit type 1).
package com.dorvador.ofd.render.model.gu;

import com.dorvador.ofd.render.model.OFDGraphUnit;

public class OFDImage extends OFDGraphUnit {
	private String format;
	private byte[] image;
	private String resourceId;

	public OFDImage() {
	}

	@Override
	public int getType() {
		return 1;
	}

	/** Image format, e.g. "png". */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/** The encoded image file. */
	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	/** The MultiMedia resource the image came from; null for an image made in memory. */
	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
