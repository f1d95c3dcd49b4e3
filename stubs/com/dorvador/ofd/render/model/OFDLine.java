// Stand-in for the missing OFD engine: the stroke style of a path.
package com.dorvador.ofd.render.model;

/** Widths and dashes in mm; cap 0 butt, 1 round, 2 square; join 0 miter, 1 round, 2 bevel. */
public class OFDLine {
	private float width = 0.353f;
	private int cap;
	private int join;
	private float miterLimit = 3.528f;
	private float dashOffset;
	private float[] dashPattern;

	public OFDLine() {
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public int getCap() {
		return cap;
	}

	public void setCap(int cap) {
		this.cap = cap;
	}

	public int getJoin() {
		return join;
	}

	public void setJoin(int join) {
		this.join = join;
	}

	public float getMiterLimit() {
		return miterLimit;
	}

	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}

	public float getDashOffset() {
		return dashOffset;
	}

	public void setDashOffset(float dashOffset) {
		this.dashOffset = dashOffset;
	}

	public float[] getDashPattern() {
		return dashPattern;
	}

	public void setDashPattern(float[] dashPattern) {
		this.dashPattern = dashPattern;
	}
}
