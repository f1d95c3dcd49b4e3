// Stand-in for the missing OFD engine: writes the annotations back into the package's XML.
package com.dorvador.ofd.render;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.dorvador.ofd.render.OFDocument.OFDPage;
import com.dorvador.ofd.render.model.OFDAction;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.gu.OFDImage;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;
import com.dorvador.ofd.render.util.ExtendedGeneralPath;

final class AnnotWriter {
	private AnnotWriter() {
	}

	/** Writes Annotations.xml and one annotation file per page that has annotations. */
	static void write(OFDocument doc, List<OFDPage> pages) throws Exception {
		Element root = doc.docXml.getDocumentElement();
		String loc = Xml.text(root, "Annotations");
		if (loc == null || loc.isEmpty()) {
			Element ref = Xml.add(root, "Annotations", "Annots/Annotations.xml");
			Element before = Xml.child(root, "CustomTags");
			if (before == null) {
				before = Xml.child(root, "Extensions");
			}
			root.insertBefore(ref, before);
			loc = "Annots/Annotations.xml";
		}
		String listPath = OFDocument.resolve(doc.docRoot, loc);
		Document list = Xml.newDocument("Annotations");
		for (OFDPage page : pages) {
			if (page.annots.isEmpty()) {
				if (page.annotFile != null) {
					doc.entries.remove(page.annotFile);
					page.annotFile = null;
				}
				continue;
			}
			if (page.annotFile == null) {
				page.annotFile = OFDocument.dir(listPath) + "Page_" + page.index + "/Annotation.xml";
			}
			Element p = Xml.add(list.getDocumentElement(), "Page");
			p.setAttribute("PageID", page.id);
			Xml.add(p, "FileLoc", OFDocument.relative(listPath, page.annotFile));
			Document d = Xml.newDocument("PageAnnot");
			for (OFDAnnotation an : page.annots) {
				annot(doc, d.getDocumentElement(), an);
			}
			doc.entries.put(page.annotFile, Xml.bytes(d));
		}
		doc.entries.put(listPath, Xml.bytes(list));
	}

	private static void annot(OFDocument doc, Element parent, OFDAnnotation an) throws Exception {
		Element a = Xml.add(parent, "Annot");
		a.setAttribute("ID", an.getId());
		a.setAttribute("Type", OFDAnnotation.typeName(an.getType()));
		if (an.getCreator() != null) {
			a.setAttribute("Creator", an.getCreator());
		}
		a.setAttribute("LastModDate", an.getLastModDate() != null ? an.getLastModDate() : new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		if (an.getSubtype() != null) {
			a.setAttribute("Subtype", an.getSubtype());
		}
		if (an.hasReadonly()) {
			a.setAttribute("ReadOnly", String.valueOf(an.isReadonly()));
		}
		if (an.getRemark() != null) {
			Xml.add(a, "Remark", an.getRemark());
		}
		Map<String, String> params = an.getParameter();
		if (params != null && !params.isEmpty()) {
			Element ps = Xml.add(a, "Parameters");
			for (Map.Entry<String, String> e : params.entrySet()) {
				Xml.add(ps, "Parameter", e.getValue() == null ? "" : e.getValue()).setAttribute("Name", e.getKey());
			}
		}
		OFDGraphUnit app = an.getAppearance();
		OFDRect box = an.getBoundary();
		double ox = 0, oy = 0;
		if (box == null && app != null) {
			Rectangle2D r = bounds(app, 0, 0);
			if (r != null) {
				box = new OFDRect(r);
				ox = r.getX();
				oy = r.getY();
			}
		}
		if (box == null) {
			return;
		}
		Element ae = Xml.add(a, "Appearance");
		ae.setAttribute("Boundary", ContentReader.rectText(box));
		if (app instanceof OFDPageBlock && app.getBoundary() == null) {
			for (OFDGraphUnit u : (OFDPageBlock) app) {
				unit(doc, ae, u, ox, oy);
			}
		} else if (app != null) {
			unit(doc, ae, app, ox, oy);
		}
	}

	/** The page-coordinate bounds of a unit placed at (dx, dy). */
	private static Rectangle2D bounds(OFDGraphUnit u, double dx, double dy) {
		OFDRect b = u.getBoundary();
		if (u instanceof OFDPageBlock) {
			Rectangle2D all = null;
			for (OFDGraphUnit c : (OFDPageBlock) u) {
				Rectangle2D r = bounds(c, dx + (b == null ? 0 : b.getX()), dy + (b == null ? 0 : b.getY()));
				if (r != null) {
					if (all == null) {
						all = r;
					} else {
						all.add(r);
					}
				}
			}
			return all;
		}
		return b == null ? null : new Rectangle2D.Double(dx + b.getX(), dy + b.getY(), b.getWidth(), b.getHeight());
	}

	/** Writes a unit whose boundary is taken relative to (ox, oy). */
	private static void unit(OFDocument doc, Element parent, OFDGraphUnit u, double ox, double oy) throws Exception {
		OFDRect b = u.getBoundary();
		if (u.getId() == null || u.getId().isEmpty()) {
			u.setId(String.valueOf(doc.nextId()));
		}
		Element e;
		if (u instanceof OFDPageBlock) {
			e = Xml.add(parent, "PageBlock");
			e.setAttribute("ID", u.getId());
			for (OFDGraphUnit c : (OFDPageBlock) u) {
				unit(doc, e, c, ox - (b == null ? 0 : b.getX()), oy - (b == null ? 0 : b.getY()));
			}
			return;
		}
		if (u instanceof OFDPath) {
			e = path(parent, (OFDPath) u);
		} else if (u instanceof OFDText) {
			e = text(doc, parent, (OFDText) u);
		} else if (u instanceof OFDImage) {
			e = Xml.add(parent, "ImageObject");
			OFDImage i = (OFDImage) u;
			if (i.getResourceId() == null || doc.resources.mediaData(i.getResourceId()) == null) {
				i.setResourceId(doc.resources.imageId(i.getImage(), i.getFormat()));
			}
			e.setAttribute("ResourceID", i.getResourceId());
		} else {
			return;
		}
		e.setAttribute("ID", u.getId());
		if (b == null && u instanceof OFDPath && ((OFDPath) u).getShape() != null) {
			Rectangle2D r = ((OFDPath) u).getShape().getBounds2D();
			b = new OFDRect(0, 0, r.getMaxX(), r.getMaxY());
		}
		if (b != null) {
			e.setAttribute("Boundary", ContentReader.rectText(new OFDRect(b.getX() - ox, b.getY() - oy, b.getWidth(), b.getHeight())));
		}
		if (u.getMatrix() != null) {
			e.setAttribute("CTM", Xml.num(u.getMatrix().getA()) + " " + Xml.num(u.getMatrix().getB()) + " " + Xml.num(u.getMatrix().getC()) + " "
					+ Xml.num(u.getMatrix().getD()) + " " + Xml.num(u.getMatrix().getE()) + " " + Xml.num(u.getMatrix().getF()));
		}
		action(doc, e, u.getAction());
		// Attributes first, then children in schema order: Actions, colours, data.
		Element actions = Xml.child(e, "Actions");
		if (actions != null) {
			e.insertBefore(actions, e.getFirstChild());
		}
	}

	private static void action(OFDocument doc, Element e, OFDAction act) {
		if (act == null || act.getTarget() == null) {
			return;
		}
		Element a = Xml.add(Xml.add(e, "Actions"), "Action");
		a.setAttribute("Event", "CLICK");
		if (act.getType() == OFDAction.URI) {
			Xml.add(a, "URI").setAttribute("URI", act.getTarget());
			return;
		}
		int page = (int) Xml.number(act.getTarget(), -1);
		if (page < 0 || page >= doc.getPageCount()) {
			return;
		}
		Element dest = Xml.add(Xml.add(a, "Goto"), "Dest");
		dest.setAttribute("Type", act.getRegion() != null && act.getRegion().getWidth() > 0 ? "FitR" : "XYZ");
		dest.setAttribute("PageID", doc.getPageAt(page).id);
		OFDRect r = act.getRegion();
		if (r != null) {
			dest.setAttribute("Left", Xml.num(r.getX()));
			dest.setAttribute("Top", Xml.num(r.getY()));
			if (r.getWidth() > 0) {
				dest.setAttribute("Right", Xml.num(r.getX() + r.getWidth()));
				dest.setAttribute("Bottom", Xml.num(r.getY() + r.getHeight()));
			}
		}
	}

	private static void color(Element parent, String name, java.awt.Color c) {
		Element e = Xml.add(parent, name);
		e.setAttribute("Value", c.getRed() + " " + c.getGreen() + " " + c.getBlue());
		if (c.getAlpha() != 255) {
			e.setAttribute("Alpha", String.valueOf(c.getAlpha()));
		}
	}

	private static Element path(Element parent, OFDPath p) {
		Element e = Xml.add(parent, "PathObject");
		OFDLine l = p.getLine();
		if (l != null) {
			e.setAttribute("LineWidth", Xml.num(l.getWidth()));
			e.setAttribute("Cap", l.getCap() == 1 ? "Round" : l.getCap() == 2 ? "Square" : "Butt");
			e.setAttribute("Join", l.getJoin() == 1 ? "Round" : l.getJoin() == 2 ? "Bevel" : "Miter");
			e.setAttribute("MiterLimit", Xml.num(l.getMiterLimit()));
			if (l.getDashPattern() != null && l.getDashPattern().length > 0) {
				StringBuilder sb = new StringBuilder();
				for (float f : l.getDashPattern()) {
					sb.append(sb.length() > 0 ? " " : "").append(Xml.num(f));
				}
				e.setAttribute("DashPattern", sb.toString());
				e.setAttribute("DashOffset", Xml.num(l.getDashOffset()));
			}
		}
		e.setAttribute("Stroke", String.valueOf(p.getStroke() != null));
		e.setAttribute("Fill", String.valueOf(p.getFill() != null));
		Shape s = p.getShape();
		if (s != null && s.getPathIterator(null).getWindingRule() == java.awt.geom.PathIterator.WIND_EVEN_ODD) {
			e.setAttribute("Rule", "Even-Odd");
		}
		if (p.getFill() != null) {
			color(e, "FillColor", p.getFill());
		}
		if (p.getStroke() != null) {
			color(e, "StrokeColor", p.getStroke());
		}
		Xml.add(e, "AbbreviatedData", s == null ? "" : ExtendedGeneralPath.toText(s));
		return e;
	}

	private static Element text(OFDocument doc, Element parent, OFDText t) throws Exception {
		Element e = Xml.add(parent, "TextObject");
		float size = t.getFont() == null ? 3.5f : t.getFont().getSize();
		e.setAttribute("Font", doc.resources.fontId(t.getFont()));
		e.setAttribute("Size", Xml.num(size));
		if (t.getFont() != null && t.getFont().getWeight() != 400) {
			e.setAttribute("Weight", String.valueOf(t.getFont().getWeight()));
		}
		if (t.getFont() != null && t.getFont().isItalic()) {
			e.setAttribute("Italic", "true");
		}
		if (t.getHScale() != 1f) {
			e.setAttribute("HScale", Xml.num(t.getHScale()));
		}
		e.setAttribute("Fill", String.valueOf(t.getFill() != null));
		if (t.getStroke() != null) {
			e.setAttribute("Stroke", "true");
		}
		if (t.getFill() != null) {
			color(e, "FillColor", t.getFill());
		}
		if (t.getStroke() != null) {
			color(e, "StrokeColor", t.getStroke());
		}
		// One TextCode per run of characters on the same baseline.
		List<TextCode> run = new ArrayList<>();
		for (TextCode c : t) {
			if (!run.isEmpty() && run.get(0).getY() != c.getY()) {
				code(e, run);
				run.clear();
			}
			run.add(c);
		}
		code(e, run);
		return e;
	}

	private static void code(Element parent, List<TextCode> run) {
		if (run.isEmpty()) {
			return;
		}
		StringBuilder text = new StringBuilder(), dx = new StringBuilder();
		for (int i = 0; i < run.size(); i++) {
			text.append(run.get(i).getC());
			if (i > 0) {
				dx.append(dx.length() > 0 ? " " : "").append(Xml.num(run.get(i).getX() - run.get(i - 1).getX()));
			}
		}
		Element c = Xml.add(parent, "TextCode", text.toString());
		c.setAttribute("X", Xml.num(run.get(0).getX()));
		c.setAttribute("Y", Xml.num(run.get(0).getY()));
		if (dx.length() > 0) {
			c.setAttribute("DeltaX", dx.toString());
		}
	}
}
