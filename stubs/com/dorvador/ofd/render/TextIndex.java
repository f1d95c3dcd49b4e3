// Stand-in for the missing OFD engine: the text lines of a page, for search and selection.
package com.dorvador.ofd.render;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.OFDTextLine;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;

/**
 * Characters are placed on the page (boundary + code position; top = baseline - size) and
 * grouped into lines by baseline; lines run top to bottom, characters left to right. Line
 * texts are joined without separator, so a hit may go on into the next line.
 */
final class TextIndex {
	private static final class Glyph {
		final char c;
		final Rectangle2D.Float rect;
		final float baseline;
		int line;

		Glyph(char c, Rectangle2D.Float rect, float baseline) {
			this.c = c;
			this.rect = rect;
			this.baseline = baseline;
		}
	}

	private final int page;
	private final List<Glyph> glyphs = new ArrayList<>();

	TextIndex(int page, List<OFDGraphUnit> texts) {
		this.page = page;
		List<Glyph> all = new ArrayList<>();
		for (OFDGraphUnit u : texts) {
			OFDText t = (OFDText) u;
			OFDRect b = t.getBoundary();
			float bx = b == null ? 0 : b.getX(), by = b == null ? 0 : b.getY();
			for (TextCode c : t) {
				float size = c.getH();
				all.add(new Glyph(c.getC(), new Rectangle2D.Float(bx + c.getX(), by + c.getY() - size, Math.max(c.getW(), 0), size), by + c.getY()));
			}
		}
		all.sort(Comparator.comparingDouble(g -> g.baseline));
		int line = -1;
		float base = Float.NaN;
		for (Glyph g : all) {
			if (Float.isNaN(base) || Math.abs(g.baseline - base) > g.rect.height * 0.3f) {
				line++;
				base = g.baseline;
			}
			g.line = line;
		}
		all.sort(Comparator.<Glyph>comparingInt(g -> g.line).thenComparingDouble(g -> g.rect.x));
		glyphs.addAll(all);
	}

	/** Gives each text its row (line on the page) and column (place in that line). */
	static void coords(List<OFDGraphUnit> units) {
		List<OFDText> texts = new ArrayList<>();
		for (OFDGraphUnit u : units) {
			if (u instanceof OFDText && ((OFDText) u).iterator().hasNext()) {
				texts.add((OFDText) u);
			}
		}
		texts.sort(Comparator.comparingDouble(TextIndex::baseline));
		int row = -1, col = 0;
		float base = Float.NaN;
		List<OFDText> line = new ArrayList<>();
		for (int i = 0; i <= texts.size(); i++) {
			OFDText t = i < texts.size() ? texts.get(i) : null;
			float size = t == null ? 0 : t.iterator().next().getH();
			if (t == null || Float.isNaN(base) || Math.abs(baseline(t) - base) > size * 0.3f) {
				line.sort(Comparator.comparingDouble(TextIndex::left));
				col = 0;
				for (OFDText l : line) {
					l.setCoord(row, col++);
				}
				line.clear();
				row++;
				base = t == null ? base : baseline(t);
			}
			if (t != null) {
				line.add(t);
			}
		}
	}

	private static float baseline(OFDText t) {
		OFDRect b = t.getBoundary();
		return (b == null ? 0 : b.getY()) + t.iterator().next().getY();
	}

	private static float left(OFDText t) {
		OFDRect b = t.getBoundary();
		return (b == null ? 0 : b.getX()) + t.iterator().next().getX();
	}

	private static boolean same(char a, char b, boolean caseSensitive) {
		return a == b || !caseSensitive && Character.toLowerCase(Character.toUpperCase(a)) == Character.toLowerCase(Character.toUpperCase(b));
	}

	/** Every hit of text, one entry per line it covers. */
	List<OFDTextLine> search(String text, boolean caseSensitive) {
		List<OFDTextLine> hits = new ArrayList<>();
		int n = glyphs.size(), m = text.length();
		for (int i = 0; i + m <= n; i++) {
			int k = 0;
			while (k < m && same(glyphs.get(i + k).c, text.charAt(k), caseSensitive)) {
				k++;
			}
			if (k == m) {
				hits.addAll(lines(i, i + m));
				i += m - 1;
			}
		}
		return hits;
	}

	/** One entry per line of the glyphs from..to (exclusive), the last with hasNext false. */
	private List<OFDTextLine> lines(int from, int to) {
		List<OFDTextLine> list = new ArrayList<>();
		int start = from;
		for (int i = from + 1; i <= to; i++) {
			if (i == to || glyphs.get(i).line != glyphs.get(start).line) {
				list.add(line(start, i, i < to));
				start = i;
			}
		}
		return list;
	}

	private OFDTextLine line(int from, int to, boolean hasNext) {
		StringBuilder sb = new StringBuilder();
		Rectangle2D r = null;
		for (int i = from; i < to; i++) {
			Glyph g = glyphs.get(i);
			sb.append(g.c);
			if (r == null) {
				r = (Rectangle2D) g.rect.clone();
			} else {
				r.add(g.rect);
			}
		}
		return new OFDTextLine(page, sb.toString(), new OFDRect(r), hasNext);
	}

	/** The glyphs whose centre lies in the rectangle, one entry per line. */
	List<OFDTextLine> select(float x, float y, float w, float h) {
		Rectangle2D.Float area = new Rectangle2D.Float(x, y, w, h);
		List<int[]> runs = new ArrayList<>();
		for (int i = 0; i < glyphs.size(); i++) {
			Glyph g = glyphs.get(i);
			if (area.contains(g.rect.getCenterX(), g.rect.getCenterY())) {
				int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
				if (last != null && last[1] == i && glyphs.get(last[0]).line == g.line) {
					last[1] = i + 1;
				} else {
					runs.add(new int[] {i, i + 1});
				}
			}
		}
		List<OFDTextLine> list = new ArrayList<>();
		for (int i = 0; i < runs.size(); i++) {
			list.add(line(runs.get(i)[0], runs.get(i)[1], i + 1 < runs.size()));
		}
		return list;
	}
}
