// Stand-in for the missing OFD engine: the engine's ellipse, a java.awt.geom ellipse.
package com.dorvador.ofd.render.awt.geom;

public abstract class Ellipse2D {
	private Ellipse2D() {
	}

	public static class Float extends java.awt.geom.Ellipse2D.Float {
		private static final long serialVersionUID = 1L;

		public Float(float x, float y, float w, float h) {
			super(x, y, w, h);
		}
	}
}
