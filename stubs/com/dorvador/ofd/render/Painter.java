// Stand-in for the missing OFD engine: draws pages with Java2D.
package com.dorvador.ofd.render;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import com.dorvador.ofd.gmt.ses.SES_ESPictrueInfo;
import com.dorvador.ofd.gmt.ses.SESeal;
import com.dorvador.ofd.render.OFDocument.OFDPage;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDFont;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.OFDSignature;
import com.dorvador.ofd.render.model.gu.OFDImage;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;

final class Painter {
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private Painter() {
	}

	/** The advance of c in mm at the font's size, from the Java2D font metrics. */
	static float advance(OFDFont font, char c) {
		Font f = font.toAwt(100f);
		return (float) f.getStringBounds(String.valueOf(c), FRC).getWidth() * font.getSize() / 100f;
	}

	/** Renders page area x, y, w, h (mm; whole page when w or h is not above 0) at dpi. */
	static void render(OFDPage page, File out, String format, float x, float y, float w, float h, float dpi) throws RenderException {
		String fmt = format == null ? "png" : format.toLowerCase();
		if ("jpeg".equals(fmt)) {
			fmt = "jpg";
		}
		if (!"png".equals(fmt) && !"jpg".equals(fmt) && !"gif".equals(fmt)) {
			throw new RenderException("Unsupported image format: " + format);
		}
		if (dpi <= 0) {
			throw new RenderException("Bad dpi: " + dpi);
		}
		if (w <= 0 || h <= 0) {
			float[] size = page.size();
			x = 0;
			y = 0;
			w = size[0];
			h = size[1];
		}
		double scale = dpi / 25.4;
		int pw = Math.max(1, (int) Math.round(w * scale)), ph = Math.max(1, (int) Math.round(h * scale));
		BufferedImage img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, pw, ph);
			g.scale(scale, scale);
			g.translate(-x, -y);
			for (OFDGraphUnit u : page.units()) {
				draw(g, u, 0, 0);
			}
			for (OFDAnnotation an : page.annotationList()) {
				OFDRect b = an.getBoundary();
				if (an.getAppearance() != null) {
					draw(g, an.getAppearance(), b == null ? 0 : b.getX(), b == null ? 0 : b.getY());
				}
			}
			for (Map.Entry<OFDSignature.Stamp, OFDSignature> e : page.stampOwners().entrySet()) {
				stamp(g, e.getKey().getBoundary(), e.getValue().getSeal());
			}
		} finally {
			g.dispose();
		}
		try {
			if (!ImageIO.write(img, fmt, out)) {
				throw new RenderException("No image writer for " + fmt);
			}
		} catch (IOException e) {
			throw new RenderException("Cannot write " + out + ": " + e.getMessage(), e);
		}
	}

	/** Draws a unit whose boundary is relative to (dx, dy). */
	private static void draw(Graphics2D g, OFDGraphUnit u, double dx, double dy) {
		AffineTransform saved = g.getTransform();
		try {
			OFDRect b = u.getBoundary();
			g.translate(dx + (b == null ? 0 : b.getX()), dy + (b == null ? 0 : b.getY()));
			if (u instanceof OFDPageBlock) {
				for (OFDGraphUnit c : (OFDPageBlock) u) {
					draw(g, c, 0, 0);
				}
				return;
			}
			if (u.getMatrix() != null) {
				g.transform(u.getMatrix().toTransform());
			}
			if (u instanceof OFDPath) {
				path(g, (OFDPath) u);
			} else if (u instanceof OFDText) {
				text(g, (OFDText) u);
			} else if (u instanceof OFDImage) {
				image(g, (OFDImage) u, b, u.getMatrix() != null);
			}
		} finally {
			g.setTransform(saved);
		}
	}

	private static void path(Graphics2D g, OFDPath p) {
		Shape s = p.getShape();
		if (s == null) {
			return;
		}
		if (p.getFill() != null) {
			g.setColor(p.getFill());
			g.fill(s);
		}
		if (p.getStroke() != null) {
			OFDLine l = p.getLine() == null ? new OFDLine() : p.getLine();
			int cap = l.getCap() == 1 ? BasicStroke.CAP_ROUND : l.getCap() == 2 ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
			int join = l.getJoin() == 1 ? BasicStroke.JOIN_ROUND : l.getJoin() == 2 ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER;
			float[] dash = l.getDashPattern();
			boolean dashed = dash != null && dash.length > 0 && sum(dash) > 0;
			g.setStroke(new BasicStroke(Math.max(l.getWidth(), 0.01f), cap, join, Math.max(1f, l.getMiterLimit()), dashed ? dash : null, dashed ? l.getDashOffset() : 0));
			g.setColor(p.getStroke());
			g.draw(s);
		}
	}

	private static float sum(float[] v) {
		float s = 0;
		for (float f : v) {
			s += Math.abs(f);
		}
		return s;
	}

	private static void text(Graphics2D g, OFDText t) {
		OFDFont font = t.getFont() == null ? new OFDFont() : t.getFont();
		for (TextCode c : t) {
			float size = c.getH() > 0 ? c.getH() : font.getSize();
			Font f = font.toAwt(size);
			if (t.getHScale() != 1f) {
				f = f.deriveFont(AffineTransform.getScaleInstance(t.getHScale(), 1));
			}
			GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), String.valueOf(c.getC()));
			Shape s = gv.getOutline(c.getX(), c.getY());
			if (t.getFill() != null) {
				g.setColor(t.getFill());
				g.fill(s);
			}
			if (t.getStroke() != null) {
				g.setColor(t.getStroke());
				g.setStroke(new BasicStroke(size / 30f));
				g.draw(s);
			}
		}
	}

	private static BufferedImage decode(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			return null;
		}
	}

	/** With a CTM the image fills the unit square it maps; without, the boundary. */
	private static void image(Graphics2D g, OFDImage i, OFDRect b, boolean ctm) {
		BufferedImage img = decode(i.getImage());
		if (img == null) {
			return;
		}
		double w = ctm || b == null ? 1 : b.getWidth(), h = ctm || b == null ? 1 : b.getHeight();
		g.drawImage(img, AffineTransform.getScaleInstance(w / img.getWidth(), h / img.getHeight()), null);
	}

	/** A stamp: the seal's picture, or a red ring when there is none. */
	private static void stamp(Graphics2D g, OFDRect r, SESeal seal) {
		SES_ESPictrueInfo pic = seal == null || seal.getSealInfo() == null ? null : seal.getSealInfo().getPicture();
		BufferedImage img = pic == null ? null : decode(pic.getData());
		if (img != null) {
			AffineTransform at = AffineTransform.getTranslateInstance(r.getX(), r.getY());
			at.scale(r.getWidth() / img.getWidth(), r.getHeight() / img.getHeight());
			g.drawImage(img, at, null);
		} else {
			g.setColor(java.awt.Color.RED);
			g.setStroke(new BasicStroke(Math.min(r.getWidth(), r.getHeight()) / 30f));
			g.draw(new Ellipse2D.Float(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		}
	}

	/** A PNG seal picture for a stamp w x h mm: a red ring with the name, 4 pixels a mm. */
	static byte[] stampImage(String name, float w, float h) {
		int pw = Math.max(8, Math.round(w * 4)), ph = Math.max(8, Math.round(h * 4));
		BufferedImage img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new java.awt.Color(220, 0, 0, 200));
			float lw = Math.min(pw, ph) / 20f;
			g.setStroke(new BasicStroke(lw));
			g.draw(new Ellipse2D.Float(lw, lw, pw - 2 * lw, ph - 2 * lw));
			Font f = new Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(Math.min(pw, ph) / 6f);
			g.setFont(f);
			float tw = (float) f.getStringBounds(name, g.getFontRenderContext()).getWidth();
			g.drawString(name, (pw - tw) / 2, ph / 2f + f.getSize2D() / 3);
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
