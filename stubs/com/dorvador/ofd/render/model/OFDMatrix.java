// Stand-in for the missing OFD engine: an affine matrix [a b c d e f] as OFD writes it in CTM.
package com.dorvador.ofd.render.model;

import java.awt.geom.AffineTransform;

public class OFDMatrix {
	private final double a, b, c, d, e, f;

	private OFDMatrix(double[] v) {
		a = v[0];
		b = v[1];
		c = v[2];
		d = v[3];
		e = v[4];
		f = v[5];
	}

	/** The matrix of the six values a b c d e f. */
	public static OFDMatrix from(double[] abcdef) {
		return new OFDMatrix(abcdef);
	}

	public double getA() {
		return a;
	}

	public double getB() {
		return b;
	}

	public double getC() {
		return c;
	}

	public double getD() {
		return d;
	}

	public double getE() {
		return e;
	}

	public double getF() {
		return f;
	}

	public AffineTransform toTransform() {
		return new AffineTransform(a, b, c, d, e, f);
	}

	@Override
	public String toString() {
		return a + " " + b + " " + c + " " + d + " " + e + " " + f;
	}
}
