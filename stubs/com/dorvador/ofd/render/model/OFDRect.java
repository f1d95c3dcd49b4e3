// Stand-in for the missing OFD engine: a rectangle in page millimetres.
package com.dorvador.ofd.render.model;

import java.io.Serializable;

/** x, y of the top-left corner, width and height, in mm (y grows downward). */
public class OFDRect implements Serializable {
	private static final long serialVersionUID = 1L;

	private final float x, y, width, height;

	public OFDRect(double x, double y, double w, double h) {
		this.x = (float) x;
		this.y = (float) y;
		this.width = (float) w;
		this.height = (float) h;
	}

	public OFDRect(java.awt.geom.Rectangle2D r) {
		this(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return x + " " + y + " " + width + " " + height;
	}
}
