// Stand-in for the missing OFD engine: one character of a text object.
package com.dorvador.ofd.render.model.gu;

/** x and the baseline y are relative to the text's boundary, in mm; w is the advance, h the height. */
public class TextCode {
	private final float x;
	private float y;
	private final char c;
	private float w, h;

	public TextCode(float x, float y, char c) {
		this.x = x;
		this.y = y;
		this.c = c;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public char getC() {
		return c;
	}

	public String getValue() {
		return String.valueOf(c);
	}

	public float getW() {
		return w;
	}

	public void setW(float w) {
		this.w = w;
	}

	public float getH() {
		return h;
	}

	public void setH(float h) {
		this.h = h;
	}
}
