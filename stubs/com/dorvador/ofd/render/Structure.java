// Stand-in for the missing OFD engine: outlines, custom tags and signatures of a document.
package com.dorvador.ofd.render;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDOutline;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.OFDRefer;
import com.dorvador.ofd.render.model.OFDSemantic;
import com.dorvador.ofd.render.model.OFDSignature;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;

final class Structure {
	private Structure() {
	}

	/* ------------------------------ outlines ------------------------------ */

	static List<OFDOutline> outlines(OFDocument doc) {
		return outlines(doc, Xml.child(doc.docXml.getDocumentElement(), "Outlines"));
	}

	private static List<OFDOutline> outlines(OFDocument doc, Element parent) {
		List<OFDOutline> list = new ArrayList<>();
		for (Element e : Xml.children(parent, "OutlineElem")) {
			list.add(new OFDOutline(Xml.attr(e, "Title"), ContentReader.action(doc, Xml.child(e, "Actions")), outlines(doc, e)));
		}
		return list;
	}

	/* ------------------------------ custom tags ------------------------------ */

	/** One tree per CustomTag file: its root element with the elements below it. */
	static List<OFDSemantic> semantics(OFDocument doc) {
		List<OFDSemantic> list = new ArrayList<>();
		String loc = Xml.text(doc.docXml.getDocumentElement(), "CustomTags");
		if (loc == null || loc.isEmpty()) {
			return list;
		}
		try {
			String tags = OFDocument.resolve(doc.docRoot, loc);
			for (Element t : Xml.children(doc.xml(tags).getDocumentElement(), "CustomTag")) {
				String file = Xml.text(t, "FileLoc");
				if (file != null) {
					list.add(semantic(doc, doc.xml(OFDocument.resolve(tags, file)).getDocumentElement()));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the custom tags: " + e.getMessage(), e);
		}
		return list;
	}

	private static OFDSemantic semantic(OFDocument doc, Element e) {
		List<OFDRefer> refers = new ArrayList<>();
		List<OFDSemantic> children = new ArrayList<>();
		for (Element c : Xml.children(e, null)) {
			if ("ObjectRef".equals(Xml.local(c))) {
				String id = c.getTextContent().trim();
				Integer page = doc.pageIndexById.get(Xml.attr(c, "PageRef"));
				refers.add(new OFDRefer(id, page == null ? -1 : page, page == null ? null : boundary(doc.getPageAt(page).units(), id)));
			} else {
				children.add(semantic(doc, c));
			}
		}
		return new OFDSemantic(Xml.local(e), refers.isEmpty() ? null : refers, children);
	}

	private static OFDRect boundary(List<OFDGraphUnit> units, String id) {
		for (OFDGraphUnit u : units) {
			if (id.equals(u.getId()) && u.getBoundary() != null) {
				return u.getBoundary();
			}
			if (u instanceof OFDPageBlock) {
				OFDRect r = boundary(((OFDPageBlock) u).getChildren(), id);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/* ------------------------------ signatures ------------------------------ */

	/** Reads Signature.xml at path: provider, method, time, references, stamps, seal, value. */
	static OFDSignature signature(OFDocument doc, long uid, String path) throws Exception {
		Document d = doc.xml(path);
		Element info = Xml.child(d.getDocumentElement(), "SignedInfo");
		Element provider = Xml.child(info, "Provider");
		StringBuilder who = new StringBuilder();
		for (String a : new String[] {"ProviderName", "Version", "Company"}) {
			String v = provider == null ? null : Xml.attr(provider, a);
			if (v != null && !v.isEmpty()) {
				who.append(who.length() > 0 ? " " : "").append(v);
			}
		}
		Element refs = Xml.child(info, "References");
		Map<String, String> references = new LinkedHashMap<>();
		for (Element r : Xml.children(refs, "Reference")) {
			String ref = Xml.attr(r, "FileRef");
			if (ref != null) {
				references.put(OFDocument.resolve(path, ref), Xml.text(r, "CheckValue"));
			}
		}
		List<OFDSignature.Stamp> stamps = new ArrayList<>();
		for (Element s : Xml.children(info, "StampAnnot")) {
			Integer page = doc.pageIndexById.get(Xml.attr(s, "PageRef"));
			OFDRect r = ContentReader.rect(Xml.attr(s, "Boundary"));
			if (page != null && r != null) {
				stamps.add(new OFDSignature.Stamp(page, r));
			}
		}
		String seal = Xml.text(Xml.child(info, "Seal"), "BaseLoc");
		String value = Xml.text(d.getDocumentElement(), "SignedValue");
		return new OFDSignature(uid, who.toString(), Xml.text(info, "SignatureMethod"), Xml.text(info, "SignatureDateTime"),
				refs == null ? null : Xml.attr(refs, "CheckMethod"), references, stamps,
				value == null ? null : doc.entries.get(OFDocument.resolve(path, value)),
				seal == null ? null : doc.entries.get(OFDocument.resolve(path, seal)));
	}

	private static MessageDigest digest(String method) {
		String m = method == null ? "" : method.trim();
		Map<String, String> oids = new LinkedHashMap<>();
		oids.put("1.3.14.3.2.26", "SHA-1");
		oids.put(OFDocument.SHA256_OID, "SHA-256");
		oids.put("2.16.840.1.101.3.4.2.3", "SHA-512");
		oids.put("1.2.840.113549.2.5", "MD5");
		if (oids.containsKey(m)) {
			m = oids.get(m);
		}
		try {
			return MessageDigest.getInstance(m);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * "OK: n files unchanged" when every Reference's recorded digest matches the package file;
	 * otherwise "NO_REFERENCES", "UNSUPPORTED: method", "MISSING: file" or "MISMATCH: file".
	 */
	static String verify(OFDocument doc, OFDSignature s) {
		Map<String, String> refs = s.getReferences();
		if (refs == null || refs.isEmpty()) {
			return "NO_REFERENCES: signature " + s.getUid() + " records no signed files";
		}
		MessageDigest md = digest(s.getCheckMethod());
		if (md == null) {
			return "UNSUPPORTED: check method " + s.getCheckMethod();
		}
		for (Map.Entry<String, String> r : refs.entrySet()) {
			byte[] data = doc.entries.get(r.getKey());
			if (data == null) {
				return "MISSING: /" + r.getKey();
			}
			String value = Base64.getEncoder().encodeToString(md.digest(data));
			if (r.getValue() == null || !value.equals(r.getValue().replaceAll("\\s", ""))) {
				return "MISMATCH: /" + r.getKey();
			}
		}
		return "OK: " + refs.size() + " signed files unchanged";
	}
}
