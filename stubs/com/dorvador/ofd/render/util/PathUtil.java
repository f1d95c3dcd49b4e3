// Stand-in for the missing OFD engine: reads path text.
package com.dorvador.ofd.render.util;

import java.awt.Shape;

public final class PathUtil {
	private PathUtil() {
	}

	/**
	 * The path of an EGP text, the OFD AbbreviatedData syntax: "M x y", "S x y" (move), "L x y",
	 * "Q x1 y1 x y", "B x1 y1 x2 y2 x y" (cubic), "A rx ry angle large sweep x y", "C" or "Z"
	 * (close); numbers after a command repeat it.
	 */
	public static Shape toEGP(String egp) {
		return ExtendedGeneralPath.parse(egp);
	}
}
