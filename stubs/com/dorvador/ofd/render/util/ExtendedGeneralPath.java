// Stand-in for the missing OFD engine: a general path that also draws elliptical arcs and is
// written as OFD AbbreviatedData text.
package com.dorvador.ofd.render.util;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import com.dorvador.ofd.render.awt.geom.Rectangle2D;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/** Gson reads and writes it as its AbbreviatedData text (see PathUtil.toEGP). */
@JsonAdapter(ExtendedGeneralPath.Adapter.class)
public class ExtendedGeneralPath implements Shape, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * All Shape calls are passed to this Path2D.Double, yet the class declares no clone, unlike
	 * Path2D, which is Cloneable.
	 */
	private final Path2D.Double path;

	public ExtendedGeneralPath() {
		this(PathIterator.WIND_NON_ZERO);
	}

	public ExtendedGeneralPath(int windingRule) {
		path = new Path2D.Double(windingRule);
	}

	public ExtendedGeneralPath(Shape s) {
		path = new Path2D.Double(s);
	}

	public void moveTo(double x, double y) {
		path.moveTo(x, y);
	}

	public void lineTo(double x, double y) {
		path.lineTo(x, y);
	}

	public void quadTo(double x1, double y1, double x, double y) {
		path.quadTo(x1, y1, x, y);
	}

	public void curveTo(double x1, double y1, double x2, double y2, double x, double y) {
		path.curveTo(x1, y1, x2, y2, x, y);
	}

	/** An elliptical arc from the current point to (x, y), as SVG and OFD define it. */
	public void arcTo(double rx, double ry, double angle, boolean largeArc, boolean sweep, double x, double y) {
		Point2D p0 = path.getCurrentPoint();
		if (p0 == null) {
			path.moveTo(x, y);
			return;
		}
		double x0 = p0.getX(), y0 = p0.getY();
		if (x0 == x && y0 == y) {
			return;
		}
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		if (rx == 0 || ry == 0) {
			path.lineTo(x, y);
			return;
		}
		double phi = Math.toRadians(angle % 360), cos = Math.cos(phi), sin = Math.sin(phi);
		double dx2 = (x0 - x) / 2, dy2 = (y0 - y) / 2;
		double x1 = cos * dx2 + sin * dy2, y1 = -sin * dx2 + cos * dy2;
		double l = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
		if (l > 1) {
			rx *= Math.sqrt(l);
			ry *= Math.sqrt(l);
		}
		double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
		double den = rx * rx * y1 * y1 + ry * ry * x1 * x1;
		double coef = (largeArc == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
		double cx1 = coef * rx * y1 / ry, cy1 = -coef * ry * x1 / rx;
		double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2, cy = sin * cx1 + cos * cy1 + (y0 + y) / 2;
		double start = Math.toDegrees(Math.atan2((y1 - cy1) / ry, (x1 - cx1) / rx));
		double end = Math.toDegrees(Math.atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx));
		double extent = end - start;
		if (sweep && extent < 0) {
			extent += 360;
		} else if (!sweep && extent > 0) {
			extent -= 360;
		}
		// Arc2D angles grow counter-clockwise with y up; in y-down space they are negated.
		Arc2D arc = new Arc2D.Double(-rx, -ry, rx * 2, ry * 2, -start, -extent, Arc2D.OPEN);
		AffineTransform at = AffineTransform.getTranslateInstance(cx, cy);
		at.rotate(phi);
		path.append(at.createTransformedShape(arc).getPathIterator(null), true);
	}

	public void closePath() {
		path.closePath();
	}

	public void append(Shape s, boolean connect) {
		path.append(s, connect);
	}

	public void append(PathIterator pi, boolean connect) {
		path.append(pi, connect);
	}

	public Point2D getCurrentPoint() {
		return path.getCurrentPoint();
	}

	public int getWindingRule() {
		return path.getWindingRule();
	}

	public void setWindingRule(int rule) {
		path.setWindingRule(rule);
	}

	public void transform(AffineTransform at) {
		path.transform(at);
	}

	public Shape createTransformedShape(AffineTransform at) {
		return path.createTransformedShape(at);
	}

	public void reset() {
		path.reset();
	}

	@Override
	public Rectangle getBounds() {
		return path.getBounds();
	}

	/**
	 * Path2D.getBounds2D gives a java.awt.geom.Rectangle2D.Double; here its values are copied into
	 * the engine's Rectangle2D.Double type instead.
	 */
	@Override
	public Rectangle2D getBounds2D() {
		java.awt.geom.Rectangle2D r = path.getBounds2D();
		return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	@Override
	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	@Override
	public boolean contains(Point2D p) {
		return path.contains(p);
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	@Override
	public boolean intersects(java.awt.geom.Rectangle2D r) {
		return path.intersects(r);
	}

	@Override
	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	@Override
	public boolean contains(java.awt.geom.Rectangle2D r) {
		return path.contains(r);
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path.getPathIterator(at, flatness);
	}

	/** The OFD AbbreviatedData text of this path. */
	@Override
	public String toString() {
		// Path2D keeps Object's toString; here toString gives the same text that the Gson adapter
		// writes.
		return toText(this);
	}

	/** The OFD AbbreviatedData text of any shape. */
	public static String toText(Shape s) {
		StringBuilder sb = new StringBuilder();
		double[] c = new double[6];
		for (PathIterator pi = s.getPathIterator(null); !pi.isDone(); pi.next()) {
			int n;
			switch (pi.currentSegment(c)) {
				case PathIterator.SEG_MOVETO:
					sb.append("M");
					n = 2;
					break;
				case PathIterator.SEG_LINETO:
					sb.append("L");
					n = 2;
					break;
				case PathIterator.SEG_QUADTO:
					sb.append("Q");
					n = 4;
					break;
				case PathIterator.SEG_CUBICTO:
					sb.append("B");
					n = 6;
					break;
				default:
					sb.append("C");
					n = 0;
					break;
			}
			for (int i = 0; i < n; i++) {
				sb.append(' ').append(num(c[i]));
			}
			sb.append(' ');
		}
		return sb.toString().trim();
	}

	private static String num(double v) {
		String s = String.format(Locale.ROOT, "%.3f", v);
		s = s.indexOf('.') < 0 ? s : s.replaceAll("0+$", "").replaceAll("\\.$", "");
		return "-0".equals(s) ? "0" : s;
	}

	/** Reads AbbreviatedData text (see PathUtil.toEGP); unknown letters are skipped. */
	public static ExtendedGeneralPath parse(String text) {
		ExtendedGeneralPath p = new ExtendedGeneralPath(PathIterator.WIND_NON_ZERO);
		if (text == null) {
			return p;
		}
		String[] t = text.trim().replaceAll("([A-Za-z])", " $1 ").trim().split("[\\s,]+");
		char cmd = 0;
		int i = 0;
		while (i < t.length) {
			String tok = t[i];
			if (tok.isEmpty()) {
				i++;
				continue;
			}
			if (Character.isLetter(tok.charAt(0))) {
				cmd = Character.toUpperCase(tok.charAt(0));
				i++;
				if (cmd == 'C' || cmd == 'Z') {
					p.closePath();
				}
				continue;
			}
			int need = cmd == 'M' || cmd == 'S' || cmd == 'L' ? 2 : cmd == 'Q' ? 4 : cmd == 'B' ? 6 : cmd == 'A' ? 7 : 0;
			if (need == 0 || i + need > t.length) {
				i++;
				continue;
			}
			double[] v = new double[need];
			try {
				for (int k = 0; k < need; k++) {
					v[k] = Double.parseDouble(t[i + k]);
				}
			} catch (NumberFormatException e) {
				i++;
				continue;
			}
			i += need;
			if (p.getCurrentPoint() == null && cmd != 'M' && cmd != 'S') {
				p.moveTo(0, 0);
			}
			switch (cmd) {
				case 'M':
				case 'S':
					p.moveTo(v[0], v[1]);
					break;
				case 'L':
					p.lineTo(v[0], v[1]);
					break;
				case 'Q':
					p.quadTo(v[0], v[1], v[2], v[3]);
					break;
				case 'B':
					p.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
					break;
				default:
					p.arcTo(v[0], v[1], v[2], v[3] != 0, v[4] != 0, v[5], v[6]);
					break;
			}
			if (cmd == 'M' || cmd == 'S') {
				cmd = 'L';
			}
		}
		return p;
	}

	static class Adapter extends TypeAdapter<ExtendedGeneralPath> {
		@Override
		public void write(JsonWriter out, ExtendedGeneralPath p) throws IOException {
			if (p == null) {
				out.nullValue();
			} else {
				out.value(p.toString());
			}
		}

		@Override
		public ExtendedGeneralPath read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return parse(in.nextString());
		}
	}
}
