// Stand-in for the missing OFD engine: the fonts and media of PublicRes and DocumentRes.
package com.dorvador.ofd.render;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.dorvador.ofd.render.model.OFDFont;

final class Resources {
	private final OFDocument doc;
	private final Element common;
	final Map<String, OFDFont> fonts = new HashMap<>();
	/** Media ID → {package path, format}. */
	final Map<String, String[]> media = new HashMap<>();
	private String targetPath, targetBase;
	private Document target;
	private boolean changed;

	Resources(OFDocument doc, Element common) throws Exception {
		this.doc = doc;
		this.common = common;
		for (String kind : new String[] {"DocumentRes", "PublicRes"}) {
			for (Element r : Xml.children(common, kind)) {
				String path = OFDocument.resolve(doc.docRoot, r.getTextContent());
				if (!doc.entries.containsKey(path)) {
					continue;
				}
				Document d = doc.xml(path);
				String base = base(path, d);
				if (target == null) {
					target = d;
					targetPath = path;
					targetBase = base;
				}
				read(d.getDocumentElement(), base);
			}
		}
	}

	private static String base(String path, Document d) {
		String loc = Xml.attr(d.getDocumentElement(), "BaseLoc");
		return loc == null || loc.trim().isEmpty() ? OFDocument.dir(path) : OFDocument.resolve(path, loc) + "/";
	}

	private void read(Element res, String base) {
		for (Element f : Xml.children(Xml.child(res, "Fonts"), "Font")) {
			OFDFont font = new OFDFont();
			font.setName(Xml.attr(f, "FontName"));
			font.setFamily(Xml.attr(f, "FamilyName"));
			font.setWeight(Xml.bool(f, "Bold", false) ? 700 : 400);
			font.setItalic(Xml.bool(f, "Italic", false));
			font.setEmbed(Xml.child(f, "FontFile") != null);
			fonts.put(Xml.attr(f, "ID"), font);
		}
		for (Element m : Xml.children(Xml.child(res, "MultiMedias"), "MultiMedia")) {
			String file = Xml.text(m, "MediaFile");
			if (file == null) {
				continue;
			}
			String path = file.startsWith("/") ? OFDocument.normalize(file) : OFDocument.normalize(base + file);
			String format = Xml.attr(m, "Format");
			if (format == null || format.isEmpty()) {
				format = file.substring(file.lastIndexOf('.') + 1);
			}
			media.put(Xml.attr(m, "ID"), new String[] {path, format.toLowerCase()});
		}
	}

	/** The resource file that takes new fonts and images; made when the document has none. */
	private Element target() throws Exception {
		if (target == null) {
			targetPath = OFDocument.dir(doc.docRoot) + "DocumentRes.xml";
			target = Xml.newDocument("Res");
			target.getDocumentElement().setAttribute("BaseLoc", "Res");
			targetBase = OFDocument.dir(doc.docRoot) + "Res/";
			Element ref = Xml.add(common, "DocumentRes", "DocumentRes.xml");
			Element before = Xml.child(common, "MaxUnitID");
			common.insertBefore(ref, before == null ? null : before.getNextSibling());
		}
		changed = true;
		return target.getDocumentElement();
	}

	private static Element section(Element res, String name) {
		Element s = Xml.child(res, name);
		return s != null ? s : Xml.add(res, name);
	}

	/** The ID of a font resource with that name, added when there is none. */
	String fontId(OFDFont font) throws Exception {
		String name = font == null || font.getName() == null ? "SimSun" : font.getName();
		for (Map.Entry<String, OFDFont> e : fonts.entrySet()) {
			if (name.equals(e.getValue().getName())) {
				return e.getKey();
			}
		}
		String id = String.valueOf(doc.nextId());
		Element f = Xml.add(section(target(), "Fonts"), "Font");
		f.setAttribute("ID", id);
		f.setAttribute("FontName", name);
		if (font != null && font.getFamily() != null) {
			f.setAttribute("FamilyName", font.getFamily());
		}
		if (font != null && font.getWeight() >= 600) {
			f.setAttribute("Bold", "true");
		}
		if (font != null && font.isItalic()) {
			f.setAttribute("Italic", "true");
		}
		OFDFont copy = font == null ? new OFDFont() : font.withSize(0);
		copy.setName(name);
		fonts.put(id, copy);
		return id;
	}

	/** The ID of a new image resource holding the encoded image. */
	String imageId(byte[] data, String format) throws Exception {
		String id = String.valueOf(doc.nextId());
		String fmt = format == null || format.isEmpty() ? "png" : format.toLowerCase();
		Element res = target();
		String file = "Image_" + id + "." + fmt;
		Element m = Xml.add(section(res, "MultiMedias"), "MultiMedia");
		m.setAttribute("ID", id);
		m.setAttribute("Type", "Image");
		m.setAttribute("Format", fmt.toUpperCase());
		Xml.add(m, "MediaFile", file);
		String path = targetBase + file;
		doc.entries.put(path, data);
		media.put(id, new String[] {path, fmt});
		return id;
	}

	byte[] mediaData(String id) {
		String[] m = media.get(id);
		return m == null ? null : doc.entries.get(m[0]);
	}

	String mediaFormat(String id) {
		String[] m = media.get(id);
		return m == null ? null : m[1];
	}

	/** Puts a changed resource file into the package; true when there was one. */
	boolean flush() throws Exception {
		if (!changed) {
			return false;
		}
		doc.entries.put(targetPath, Xml.bytes(target));
		changed = false;
		return true;
	}
}
