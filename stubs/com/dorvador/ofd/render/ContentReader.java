// Stand-in for the missing OFD engine: reads page content and annotations into the model.
package com.dorvador.ofd.render;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.dorvador.ofd.render.awt.Color;
import com.dorvador.ofd.render.model.OFDAction;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDFont;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDMatrix;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.gu.OFDImage;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;
import com.dorvador.ofd.render.util.ExtendedGeneralPath;

final class ContentReader {
	private ContentReader() {
	}

	/** The units of a page's Content/Layer elements. */
	static List<OFDGraphUnit> page(OFDocument doc, String path, Element page) {
		List<OFDGraphUnit> list = new ArrayList<>();
		for (Element layer : Xml.children(Xml.child(page, "Content"), "Layer")) {
			list.addAll(units(doc, layer));
		}
		return list;
	}

	static List<OFDGraphUnit> units(OFDocument doc, Element parent) {
		List<OFDGraphUnit> list = new ArrayList<>();
		for (Element e : Xml.children(parent, null)) {
			OFDGraphUnit u;
			switch (Xml.local(e)) {
				case "TextObject":
					u = text(doc, e);
					break;
				case "PathObject":
					u = path(e);
					break;
				case "ImageObject":
					u = image(doc, e);
					break;
				case "PageBlock":
					OFDPageBlock block = new OFDPageBlock();
					for (OFDGraphUnit c : units(doc, e)) {
						block.add(c);
					}
					u = block;
					break;
				default:
					continue;
			}
			u.setId(Xml.attr(e, "ID"));
			if (!(u instanceof OFDPageBlock)) {
				u.setBoundary(rect(Xml.attr(e, "Boundary")));
			}
			float[] ctm = Xml.numbers(Xml.attr(e, "CTM"));
			if (ctm.length == 6) {
				u.setMatrix(OFDMatrix.from(new double[] {ctm[0], ctm[1], ctm[2], ctm[3], ctm[4], ctm[5]}));
			}
			u.setAction(action(doc, Xml.child(e, "Actions")));
			list.add(u);
		}
		return list;
	}

	static OFDRect rect(String v) {
		float[] b = Xml.numbers(v);
		return b.length < 4 ? null : new OFDRect(b[0], b[1], b[2], b[3]);
	}

	static String rectText(OFDRect r) {
		return Xml.num(r.getX()) + " " + Xml.num(r.getY()) + " " + Xml.num(r.getWidth()) + " " + Xml.num(r.getHeight());
	}

	/** A colour of Value "r g b" (0-255 or #hex; one value is grey, four are CMYK) and Alpha. */
	static Color color(Element c) {
		if (c == null) {
			return null;
		}
		String[] t = c.hasAttribute("Value") ? c.getAttribute("Value").trim().split("\\s+") : new String[] {"0", "0", "0"};
		int[] v = new int[t.length];
		for (int i = 0; i < t.length; i++) {
			String s = t[i];
			v[i] = s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : Math.round(Xml.number(s, 0));
		}
		int a = Math.max(0, Math.min(255, Math.round(Xml.number(Xml.attr(c, "Alpha"), 255))));
		int r, g, b;
		if (v.length >= 4) {
			r = 255 * (255 - v[0]) * (255 - v[3]) / 65025;
			g = 255 * (255 - v[1]) * (255 - v[3]) / 65025;
			b = 255 * (255 - v[2]) * (255 - v[3]) / 65025;
		} else if (v.length >= 3) {
			r = v[0];
			g = v[1];
			b = v[2];
		} else {
			r = g = b = v.length > 0 ? v[0] : 0;
		}
		return new Color(clamp(r), clamp(g), clamp(b), a);
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	private static OFDText text(OFDocument doc, Element e) {
		OFDText t = new OFDText();
		float size = Xml.number(Xml.attr(e, "Size"), 3.5f);
		OFDFont res = doc.resources.fonts.get(Xml.attr(e, "Font"));
		OFDFont font = res == null ? new OFDFont() : res.withSize(size);
		font.setSize(size);
		if (e.hasAttribute("Weight")) {
			font.setWeight(Math.round(Xml.number(Xml.attr(e, "Weight"), 400)));
		}
		if (e.hasAttribute("Italic")) {
			font.setItalic(Xml.bool(e, "Italic", false));
		}
		t.setFont(font);
		t.setHScale(Xml.number(Xml.attr(e, "HScale"), 1f));
		if (Xml.bool(e, "Fill", true)) {
			Color fill = color(Xml.child(e, "FillColor"));
			t.setFill(fill == null ? new Color(0, 0, 0, 255) : fill);
		}
		if (Xml.bool(e, "Stroke", false)) {
			Color stroke = color(Xml.child(e, "StrokeColor"));
			t.setStroke(stroke == null ? new Color(0, 0, 0, 255) : stroke);
		}
		float x = 0, y = 0;
		for (Element tc : Xml.children(e, "TextCode")) {
			x = Xml.number(Xml.attr(tc, "X"), x);
			y = Xml.number(Xml.attr(tc, "Y"), y);
			float[] dx = deltas(Xml.attr(tc, "DeltaX"));
			float[] dy = deltas(Xml.attr(tc, "DeltaY"));
			String s = tc.getTextContent();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				TextCode code = new TextCode(x, y, c);
				float adv = i < dx.length ? dx[i] : Painter.advance(font, c) * t.getHScale();
				code.setW(adv);
				code.setH(size);
				t.addCode(code);
				x += adv;
				if (i < dy.length) {
					y += dy[i];
				}
			}
		}
		return t;
	}

	/** DeltaX/DeltaY values; "g n v" stands for n times v. */
	static float[] deltas(String v) {
		if (v == null || v.trim().isEmpty()) {
			return new float[0];
		}
		String[] p = v.trim().split("\\s+");
		List<Float> list = new ArrayList<>();
		for (int i = 0; i < p.length; i++) {
			if ("g".equals(p[i]) && i + 2 < p.length) {
				int n = Math.round(Xml.number(p[i + 1], 0));
				float d = Xml.number(p[i + 2], 0);
				for (int k = 0; k < n; k++) {
					list.add(d);
				}
				i += 2;
			} else {
				list.add(Xml.number(p[i], 0));
			}
		}
		float[] f = new float[list.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = list.get(i);
		}
		return f;
	}

	private static OFDPath path(Element e) {
		OFDPath p = new OFDPath();
		ExtendedGeneralPath egp = ExtendedGeneralPath.parse(Xml.text(e, "AbbreviatedData"));
		if ("Even-Odd".equalsIgnoreCase(Xml.attr(e, "Rule"))) {
			egp.setWindingRule(PathIterator.WIND_EVEN_ODD);
		}
		p.setPath(egp);
		OFDLine line = new OFDLine();
		line.setWidth(Xml.number(Xml.attr(e, "LineWidth"), 0.353f));
		String cap = Xml.attr(e, "Cap"), join = Xml.attr(e, "Join");
		line.setCap("Round".equalsIgnoreCase(cap) ? 1 : "Square".equalsIgnoreCase(cap) ? 2 : 0);
		line.setJoin("Round".equalsIgnoreCase(join) ? 1 : "Bevel".equalsIgnoreCase(join) ? 2 : 0);
		line.setMiterLimit(Xml.number(Xml.attr(e, "MiterLimit"), 3.528f));
		line.setDashOffset(Xml.number(Xml.attr(e, "DashOffset"), 0));
		float[] dash = Xml.numbers(Xml.attr(e, "DashPattern"));
		line.setDashPattern(dash.length == 0 ? null : dash);
		p.setLine(line);
		if (Xml.bool(e, "Stroke", true)) {
			Color c = color(Xml.child(e, "StrokeColor"));
			p.setStroke(c == null ? new Color(0, 0, 0, 255) : c);
		}
		if (Xml.bool(e, "Fill", false)) {
			Color c = color(Xml.child(e, "FillColor"));
			p.setFill(c == null ? new Color(0, 0, 0, 255) : c);
		}
		return p;
	}

	private static OFDImage image(OFDocument doc, Element e) {
		OFDImage i = new OFDImage();
		String id = Xml.attr(e, "ResourceID");
		i.setResourceId(id);
		i.setImage(doc.resources.mediaData(id));
		i.setFormat(doc.resources.mediaFormat(id));
		return i;
	}

	/** The first action of an Actions element: Goto (Dest or Bookmark) or URI. */
	static OFDAction action(OFDocument doc, Element actions) {
		for (Element a : Xml.children(actions, "Action")) {
			Element go = Xml.child(a, "Goto");
			if (go != null) {
				Element dest = Xml.child(go, "Dest");
				Element mark = Xml.child(go, "Bookmark");
				if (dest == null && mark != null) {
					for (Element b : Xml.children(Xml.child(doc.docXml.getDocumentElement(), "Bookmarks"), "Bookmark")) {
						if (Xml.attr(mark, "Name") != null && Xml.attr(mark, "Name").equals(Xml.attr(b, "Name"))) {
							dest = Xml.child(b, "Dest");
						}
					}
				}
				if (dest != null) {
					Integer page = doc.pageIndexById.get(Xml.attr(dest, "PageID"));
					OFDRect region = null;
					if (dest.hasAttribute("Left") || dest.hasAttribute("Top")) {
						float l = Xml.number(Xml.attr(dest, "Left"), 0), t = Xml.number(Xml.attr(dest, "Top"), 0);
						float r = Xml.number(Xml.attr(dest, "Right"), l), b = Xml.number(Xml.attr(dest, "Bottom"), t);
						region = new OFDRect(l, t, r - l, b - t);
					}
					return new OFDAction(OFDAction.GOTO, page == null ? null : String.valueOf(page), region);
				}
			}
			Element uri = Xml.child(a, "URI");
			if (uri != null) {
				return new OFDAction(OFDAction.URI, Xml.attr(uri, "URI"), null);
			}
		}
		return null;
	}

	/** One Annot element; its Appearance becomes a block whose units are relative to Boundary. */
	static OFDAnnotation annotation(OFDocument doc, String base, Element a) {
		OFDAnnotation an = new OFDAnnotation();
		an.setId(Xml.attr(a, "ID"));
		doc.seenId(an.getId());
		an.setType(OFDAnnotation.typeCode(Xml.attr(a, "Type")));
		an.setSubtype(Xml.attr(a, "Subtype"));
		an.setCreator(Xml.attr(a, "Creator"));
		an.setLastModDate(Xml.attr(a, "LastModDate"));
		an.setReadonly(Xml.bool(a, "ReadOnly", true));
		an.setRemark(Xml.text(a, "Remark"));
		Element params = Xml.child(a, "Parameters");
		if (params != null) {
			Map<String, String> map = new LinkedHashMap<>();
			for (Element p : Xml.children(params, "Parameter")) {
				map.put(Xml.attr(p, "Name"), p.getTextContent());
			}
			an.setParameter(map);
		}
		Element app = Xml.child(a, "Appearance");
		if (app != null) {
			an.setBoundary(rect(Xml.attr(app, "Boundary")));
			OFDPageBlock block = new OFDPageBlock();
			for (OFDGraphUnit u : units(doc, app)) {
				block.add(u);
				doc.seenId(u.getId());
			}
			block.setAction(action(doc, Xml.child(app, "Actions")));
			an.setAppearance(block);
		}
		return an;
	}
}
