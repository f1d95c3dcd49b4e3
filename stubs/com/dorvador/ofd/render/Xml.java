// Stand-in for the missing OFD engine: DOM helpers for the package's XML (namespace ofd:).
package com.dorvador.ofd.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
	static final String NS = "http://www.ofdspec.org/2016";

	private Xml() {
	}

	static Document parse(byte[] data) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	static Document newDocument(String rootName) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().newDocument();
		Element root = d.createElementNS(NS, "ofd:" + rootName);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ofd", NS);
		d.appendChild(root);
		return d;
	}

	static byte[] bytes(Document d) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(d), new StreamResult(out));
		return out.toByteArray();
	}

	/** Child elements with that local name (any name when null). */
	static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		if (e == null) {
			return list;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(local(n)))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Element child(Element e, String name) {
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The element at a path of child names, or null. */
	static Element path(Element e, String... names) {
		for (String n : names) {
			e = child(e, n);
		}
		return e;
	}

	/** Trimmed text of the child, or null. */
	static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent().trim();
	}

	static String local(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst("^.*:", "");
	}

	/** The attribute, or null when absent. */
	static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static boolean bool(Element e, String name, boolean dflt) {
		String v = attr(e, name);
		return v == null ? dflt : "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
	}

	static float number(String v, float dflt) {
		if (v == null) {
			return dflt;
		}
		try {
			return Float.parseFloat(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static float[] numbers(String v) {
		if (v == null || v.trim().isEmpty()) {
			return new float[0];
		}
		String[] p = v.trim().split("[\\s,]+");
		float[] f = new float[p.length];
		for (int i = 0; i < p.length; i++) {
			f[i] = number(p[i], 0);
		}
		return f;
	}

	static Element add(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElementNS(NS, "ofd:" + name);
		parent.appendChild(e);
		return e;
	}

	static Element add(Element parent, String name, String text) {
		Element e = add(parent, name);
		e.setTextContent(text);
		return e;
	}

	static String num(double v) {
		String s = String.format(java.util.Locale.ROOT, "%.3f", v);
		s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
		return "-0".equals(s) ? "0" : s;
	}
}
