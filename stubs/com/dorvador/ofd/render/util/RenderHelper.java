// Stand-in for the missing OFD engine: rendering arithmetic.
package com.dorvador.ofd.render.util;

public final class RenderHelper {
	private RenderHelper() {
	}

	/** The dpi at which a page pageWidthMm wide renders targetWidthPx pixels wide. */
	public static float dpi(int targetWidthPx, float pageWidthMm) {
		return targetWidthPx * 25.4f / pageWidthMm;
	}
}
