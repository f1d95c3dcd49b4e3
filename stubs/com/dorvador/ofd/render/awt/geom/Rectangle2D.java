// Stand-in for the missing OFD engine: the engine's rectangle, a java.awt.geom.Rectangle2D.
package com.dorvador.ofd.render.awt.geom;

public abstract class Rectangle2D extends java.awt.geom.Rectangle2D {

	/**
	 * Unlike java.awt.geom.Rectangle2D.Double, this class neither implements Serializable nor
	 * overrides toString, so it prints Object's default text instead of its coordinates.
	 */
	public static class Double extends Rectangle2D {
		public double x, y, width, height;

		public Double() {
		}

		public Double(double x, double y, double w, double h) {
			setRect(x, y, w, h);
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}

		@Override
		public double getWidth() {
			return width;
		}

		@Override
		public double getHeight() {
			return height;
		}

		@Override
		public boolean isEmpty() {
			return width <= 0 || height <= 0;
		}

		@Override
		public void setRect(double x, double y, double w, double h) {
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
		}

		@Override
		public int outcode(double px, double py) {
			return new java.awt.geom.Rectangle2D.Double(x, y, width, height).outcode(px, py);
		}

		@Override
		public java.awt.geom.Rectangle2D createIntersection(java.awt.geom.Rectangle2D r) {
			Double d = new Double();
			java.awt.geom.Rectangle2D.intersect(this, r, d);
			return d;
		}

		@Override
		public java.awt.geom.Rectangle2D createUnion(java.awt.geom.Rectangle2D r) {
			Double d = new Double();
			java.awt.geom.Rectangle2D.union(this, r, d);
			return d;
		}

		@Override
		public Double getBounds2D() {
			return new Double(x, y, width, height);
		}
	}
}
