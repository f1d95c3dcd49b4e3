// Stand-in for the missing OFD engine: an opened OFD package. The zip is read with java.util.zip
// and its XML with the JDK DOM; changes stay in memory until save() rewrites the package file.
package com.dorvador.ofd.render;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.dorvador.ofd.gmt.ses.SES_ESPictrueInfo;
import com.dorvador.ofd.gmt.ses.SES_ESPropertyInfo;
import com.dorvador.ofd.gmt.ses.SES_Header;
import com.dorvador.ofd.gmt.ses.SES_SealInfo;
import com.dorvador.ofd.gmt.ses.SES_Signature;
import com.dorvador.ofd.gmt.ses.SESeal;
import com.dorvador.ofd.gmt.ses.TBS_Sign;
import com.dorvador.ofd.gmt.ses.util.SESHelper;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDOutline;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.OFDSemantic;
import com.dorvador.ofd.render.model.OFDSignature;
import com.dorvador.ofd.render.model.OFDTextLine;
import com.dorvador.ofd.render.util.Operator;
import com.dorvador.ofd.render.util.Searcher;
import com.dorvador.ofd.render.util.Security;

public class OFDocument implements Closeable {
	/** The digest this stand-in records for signed files: SHA-256. */
	static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";

	private final File file;
	/** Package entries by path without leading "/", in their order. */
	final Map<String, byte[]> entries;
	private final Document ofdXml;
	final String docRoot;
	final Document docXml;
	private final List<OFDPage> pages = new ArrayList<>();
	final Map<String, Integer> pageIndexById = new HashMap<>();
	final Resources resources;
	private int maxUnitId;
	private boolean annotsLoaded, annotsChanged;
	private List<OFDSignature> signatures;
	private final List<NewSignature> newSignatures = new ArrayList<>();
	private boolean closed;

	private OFDocument(File file, Map<String, byte[]> entries) throws Exception {
		this.file = file;
		this.entries = entries;
		ofdXml = Xml.parse(entries.get("OFD.xml"));
		Element body = Xml.child(ofdXml.getDocumentElement(), "DocBody");
		String root = Xml.text(body, "DocRoot");
		if (root == null) {
			throw new RenderException("OFD.xml names no DocRoot");
		}
		docRoot = resolve("OFD.xml", root);
		byte[] doc = entries.get(docRoot);
		if (doc == null) {
			throw new RenderException("The package has no " + docRoot);
		}
		docXml = Xml.parse(doc);
		Element common = Xml.child(docXml.getDocumentElement(), "CommonData");
		maxUnitId = (int) Xml.number(Xml.text(common, "MaxUnitID"), 0);
		resources = new Resources(this, common);
		for (Element p : Xml.children(Xml.child(docXml.getDocumentElement(), "Pages"), "Page")) {
			String loc = Xml.attr(p, "BaseLoc");
			OFDPage page = new OFDPage(pages.size(), Xml.attr(p, "ID"), loc == null ? null : resolve(docRoot, loc));
			pageIndexById.put(page.id, page.index);
			pages.add(page);
		}
	}

	/** Opens an OFD package; extra is not used. */
	public static OFDocument open(File ofd, String... extra) throws RenderException {
		if (ofd == null || !ofd.isFile()) {
			throw new RenderException("No such file: " + ofd);
		}
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipFile zip = new ZipFile(ofd)) {
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				if (!e.isDirectory()) {
					try (InputStream in = zip.getInputStream(e)) {
						entries.put(normalize(e.getName()), in.readAllBytes());
					}
				}
			}
		} catch (IOException e) {
			throw new RenderException("Not an OFD package (not a zip file): " + ofd.getName(), e);
		}
		if (!entries.containsKey("OFD.xml")) {
			throw new RenderException("Not an OFD package (no OFD.xml): " + ofd.getName());
		}
		try {
			return new OFDocument(ofd, entries);
		} catch (RenderException e) {
			throw e;
		} catch (Exception e) {
			throw new RenderException("Cannot read the OFD package " + ofd.getName() + ": " + e.getMessage(), e);
		}
	}

	/* ------------------------------ paths ------------------------------ */

	static String normalize(String path) {
		List<String> parts = new ArrayList<>();
		for (String s : path.replace('\\', '/').split("/")) {
			if (s.isEmpty() || ".".equals(s)) {
				continue;
			}
			if ("..".equals(s)) {
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(s);
			}
		}
		return String.join("/", parts);
	}

	static String dir(String path) {
		int i = path.lastIndexOf('/');
		return i < 0 ? "" : path.substring(0, i + 1);
	}

	/** A location written in file base: absolute from the package root when it starts with "/". */
	static String resolve(String base, String loc) {
		loc = loc.trim();
		return normalize(loc.startsWith("/") ? loc : dir(base) + loc);
	}

	/** The location of target as written in a file at base (relative when target lies below). */
	static String relative(String base, String target) {
		String d = dir(base);
		return target.startsWith(d) ? target.substring(d.length()) : "/" + target;
	}

	Document xml(String path) throws Exception {
		byte[] b = entries.get(path);
		if (b == null) {
			throw new IOException("The package has no " + path);
		}
		return Xml.parse(b);
	}

	int nextId() {
		return ++maxUnitId;
	}

	void seenId(String id) {
		int v = (int) Xml.number(id, 0);
		if (v > maxUnitId) {
			maxUnitId = v;
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("The document is closed");
		}
	}

	/* ------------------------------ document ------------------------------ */

	public int getPageCount() {
		return pages.size();
	}

	/** The page at a 0-based index; IndexOutOfBoundsException for a bad one. */
	public OFDPage getPageAt(int index) {
		checkOpen();
		return pages.get(index);
	}

	/** DocInfo of OFD.xml: Title, Author, ... as text; Keywords as a list. */
	public Map<String, Object> info() {
		Map<String, Object> map = new LinkedHashMap<>();
		Element info = Xml.path(ofdXml.getDocumentElement(), "DocBody", "DocInfo");
		for (Element e : Xml.children(info, null)) {
			String name = Xml.local(e);
			if ("Keywords".equals(name)) {
				List<String> words = new ArrayList<>();
				for (Element k : Xml.children(e, "Keyword")) {
					words.add(k.getTextContent().trim());
				}
				map.put(name, words);
			} else if (Xml.children(e, null).isEmpty()) {
				map.put(name, e.getTextContent().trim());
			}
		}
		return map;
	}

	/** The 0-based indices of the pages that carry annotations. */
	public int[] annotations() {
		loadAnnotations();
		List<Integer> list = new ArrayList<>();
		for (OFDPage p : pages) {
			if (!p.annots.isEmpty()) {
				list.add(p.index);
			}
		}
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i);
		}
		return a;
	}

	/**
	 * The document's Permissions: each child by name with its text ("Edit" → "true"), and each
	 * attribute of a child as "Child.Attribute" ("Print.Copies" → "2").
	 */
	public Map<String, Object> permission() {
		Map<String, Object> map = new LinkedHashMap<>();
		Element perm = Xml.child(docXml.getDocumentElement(), "Permissions");
		for (Element e : Xml.children(perm, null)) {
			String name = Xml.local(e);
			String text = e.getTextContent().trim();
			if (!text.isEmpty()) {
				map.put(name, text);
			}
			for (int i = 0; i < e.getAttributes().getLength(); i++) {
				org.w3c.dom.Node a = e.getAttributes().item(i);
				if (!a.getNodeName().startsWith("xmlns")) {
					map.put(name + "." + a.getNodeName(), a.getNodeValue());
				}
			}
		}
		return map;
	}

	/** Outlines (OFDOutline), custom tags (OFDSemantic) or signatures (OFDSignature). */
	@SuppressWarnings("unchecked")
	public <T> Operator<T> operator(Class<T> type) {
		checkOpen();
		if (type == OFDOutline.class) {
			return (Operator<T>) new ReadOnly<>(Structure.outlines(this));
		}
		if (type == OFDSemantic.class) {
			return (Operator<T>) new ReadOnly<>(Structure.semantics(this));
		}
		if (type == OFDSignature.class) {
			return (Operator<T>) new SignatureOperator();
		}
		throw new IllegalArgumentException("No operator for " + type.getName());
	}

	/** Hits of the search in its page range; one entry per line of a hit. */
	public List<OFDTextLine> search(Searcher s) {
		return search(s.getText(), s.getRange().getStart(), s.getRange().getEnd(), s.getOption().isCaseSensitive(), false, false);
	}

	/**
	 * Hits of text from page fromPage to toPage (0-based, both included; -1 for the last page).
	 * The last two flags are not used by this stand-in.
	 */
	public List<OFDTextLine> search(String text, int fromPage, int toPage, boolean caseSensitive, boolean b5, boolean b6) {
		checkOpen();
		List<OFDTextLine> hits = new ArrayList<>();
		if (text == null || text.isEmpty() || pages.isEmpty()) {
			return hits;
		}
		int from = Math.max(0, fromPage);
		int to = toPage < 0 || toPage >= pages.size() ? pages.size() - 1 : toPage;
		for (int i = from; i <= to; i++) {
			hits.addAll(pages.get(i).textIndex().search(text, caseSensitive));
		}
		return hits;
	}

	/** Writes every change (annotations, signatures) back into the package file. */
	public void save() throws RenderException {
		checkOpen();
		try {
			// Files are rewritten only when they changed, so unchanged files keep their bytes.
			Element common = Xml.child(docXml.getDocumentElement(), "CommonData");
			boolean docChanged = false;
			if (annotsChanged) {
				AnnotWriter.write(this, pages);
				annotsChanged = false;
				docChanged = true;
			}
			Element max = Xml.child(common, "MaxUnitID");
			if (max == null || !String.valueOf(maxUnitId).equals(max.getTextContent().trim())) {
				if (max == null) {
					max = Xml.add(common, "MaxUnitID");
					common.insertBefore(max, common.getFirstChild());
				}
				max.setTextContent(String.valueOf(maxUnitId));
				docChanged = true;
			}
			docChanged |= resources.flush();
			if (docChanged) {
				entries.put(docRoot, Xml.bytes(docXml));
			}
			// The signed files are digested as saved, so signatures come after everything else.
			if (!newSignatures.isEmpty()) {
				writeSignatures();
				entries.put("OFD.xml", Xml.bytes(ofdXml));
			}
			File tmp = File.createTempFile("save", ".ofd", file.getAbsoluteFile().getParentFile());
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
				for (Map.Entry<String, byte[]> e : entries.entrySet()) {
					zip.putNextEntry(new ZipEntry(e.getKey()));
					zip.write(e.getValue());
					zip.closeEntry();
				}
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			signatures = null;
		} catch (RenderException e) {
			throw e;
		} catch (Exception e) {
			throw new RenderException("Cannot save " + file.getName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		closed = true;
	}

	/* ------------------------------ annotations ------------------------------ */

	private synchronized void loadAnnotations() {
		if (annotsLoaded) {
			return;
		}
		annotsLoaded = true;
		String loc = Xml.text(docXml.getDocumentElement(), "Annotations");
		if (loc == null || loc.isEmpty()) {
			return;
		}
		String list = resolve(docRoot, loc);
		try {
			for (Element p : Xml.children(xml(list).getDocumentElement(), "Page")) {
				Integer index = pageIndexById.get(Xml.attr(p, "PageID"));
				String fileLoc = Xml.text(p, "FileLoc");
				if (index == null || fileLoc == null) {
					continue;
				}
				OFDPage page = pages.get(index);
				page.annotFile = resolve(list, fileLoc);
				Document d = xml(page.annotFile);
				for (Element a : Xml.children(d.getDocumentElement(), "Annot")) {
					page.annots.add(ContentReader.annotation(this, page.annotFile, a));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the annotations: " + e.getMessage(), e);
		}
	}

	private class AnnotOperator implements Operator<OFDAnnotation> {
		private final OFDPage page;

		AnnotOperator(OFDPage page) {
			this.page = page;
		}

		@Override
		public List<OFDAnnotation> list() {
			loadAnnotations();
			return page.annots;
		}

		private OFDAnnotation find(String id) {
			for (OFDAnnotation a : list()) {
				if (id != null && id.equals(a.getId())) {
					return a;
				}
			}
			return null;
		}

		@Override
		public boolean add(OFDAnnotation an) {
			if (an == null) {
				return false;
			}
			if (an.getId() == null || an.getId().isEmpty()) {
				an.setId(String.valueOf(nextId()));
			} else if (find(an.getId()) != null) {
				return false;
			} else {
				seenId(an.getId());
			}
			list().add(an);
			annotsChanged = true;
			return true;
		}

		@Override
		public boolean modify(OFDAnnotation an) {
			OFDAnnotation old = an == null ? null : find(an.getId());
			if (old == null) {
				return false;
			}
			if (old != an) {
				old.update(an);
			}
			annotsChanged = true;
			return true;
		}

		@Override
		public boolean delete(OFDAnnotation an) {
			OFDAnnotation old = an == null ? null : find(an.getId());
			if (old == null) {
				return false;
			}
			list().remove(old);
			annotsChanged = true;
			return true;
		}
	}

	/* ------------------------------ signatures ------------------------------ */

	private static final class NewSignature {
		long uid;
		Security.OES oes;
		List<OFDSignature.Stamp> stamps;
		Date date;
		byte[] sealData;
		OFDSignature signature;
	}

	String signaturesPath() {
		String loc = Xml.text(Xml.child(ofdXml.getDocumentElement(), "DocBody"), "Signatures");
		return loc == null || loc.isEmpty() ? null : resolve("OFD.xml", loc);
	}

	synchronized List<OFDSignature> signatures() {
		if (signatures == null) {
			List<OFDSignature> list = new ArrayList<>();
			String path = signaturesPath();
			if (path != null && entries.containsKey(path)) {
				try {
					for (Element s : Xml.children(xml(path).getDocumentElement(), "Signature")) {
						String loc = Xml.attr(s, "BaseLoc");
						if (loc != null) {
							list.add(Structure.signature(this, (long) Xml.number(Xml.attr(s, "ID"), -1), resolve(path, loc)));
						}
					}
				} catch (Exception e) {
					throw new IllegalStateException("Cannot read the signatures: " + e.getMessage(), e);
				}
			}
			signatures = list;
		}
		List<OFDSignature> all = new ArrayList<>(signatures);
		for (NewSignature n : newSignatures) {
			all.add(n.signature);
		}
		return all;
	}

	/** See Security.signature. */
	public boolean addSignature(Security.OES oes, float width, float height, Security.Place[] places) {
		checkOpen();
		List<OFDSignature.Stamp> stamps = new ArrayList<>();
		for (Security.Place p : places == null ? new Security.Place[0] : places) {
			if (p != null && p.getPage() >= 0 && p.getPage() < pages.size()) {
				stamps.add(new OFDSignature.Stamp(p.getPage(), new OFDRect(p.getX(), p.getY(), width, height)));
			}
		}
		if (stamps.isEmpty()) {
			return false;
		}
		long max = 0;
		for (OFDSignature s : signatures()) {
			max = Math.max(max, s.getUid());
		}
		NewSignature n = new NewSignature();
		n.uid = max + 1;
		n.oes = oes;
		n.stamps = stamps;
		n.date = new Date();
		n.sealData = SESHelper.encodeSeal(seal(oes, width, height, n.date));
		try {
			n.signature = signed(n, references());
		} catch (Exception e) {
			return false;
		}
		newSignatures.add(n);
		return true;
	}

	private static SESeal seal(Security.OES oes, float width, float height, Date date) {
		String name = oes == null || oes.getName() == null || oes.getName().isEmpty() ? "Seal" : oes.getName();
		String vid = oes == null || oes.getCompany() == null ? "" : oes.getCompany();
		byte[] png = Painter.stampImage(name, width, height);
		Date end = new Date(date.getTime() + 365L * 24 * 3600 * 1000);
		return new SESeal(new SES_SealInfo(new SES_Header("ES", 4, vid), String.valueOf(date.getTime()),
				new SES_ESPropertyInfo(1, name, date, date, end), new SES_ESPictrueInfo("PNG", png, Math.round(width), Math.round(height))));
	}

	/** Digests (base64 SHA-256) of the files a new signature covers: all but OFD.xml and the signatures. */
	private Map<String, String> references() throws Exception {
		String signs = signaturesPath();
		String signDir = signs == null ? dir(docRoot) + "Signs/" : dir(signs);
		Map<String, String> refs = new LinkedHashMap<>();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			if (!"OFD.xml".equals(e.getKey()) && !e.getKey().startsWith(signDir)) {
				refs.put(e.getKey(), Base64.getEncoder().encodeToString(md.digest(e.getValue())));
			}
		}
		return refs;
	}

	private OFDSignature signed(NewSignature n, Map<String, String> refs) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (String v : refs.values()) {
			md.update(v.getBytes("US-ASCII"));
		}
		TBS_Sign tbs = new TBS_Sign(4, SESHelper.parseSeal(n.sealData), SESHelper.toBuffer(n.date), md.digest(),
				signaturesPath() == null ? "" : signaturesPath(), SHA256_OID);
		// No real signature: the signature bits are the SHA-256 of the signed data's digest.
		byte[] value = SESHelper.encode(new SES_Signature(tbs, MessageDigest.getInstance("SHA-256").digest(tbs.getDataHash())));
		String info = n.oes == null ? "" : (n.oes.getName() + " " + n.oes.getVersion() + " " + n.oes.getCompany()).trim();
		return new OFDSignature(n.uid, info, SHA256_OID, new String(SESHelper.toBuffer(n.date), "US-ASCII"), SHA256_OID, refs, n.stamps, value, n.sealData);
	}

	private void writeSignatures() throws Exception {
		String path = signaturesPath();
		Document list;
		if (path == null) {
			path = dir(docRoot) + "Signs/Signatures.xml";
			Element body = Xml.child(ofdXml.getDocumentElement(), "DocBody");
			Element loc = Xml.add(body, "Signatures", path);
			Element after = Xml.child(body, "DocRoot");
			body.insertBefore(loc, after == null ? null : after.getNextSibling());
		}
		list = entries.containsKey(path) ? xml(path) : Xml.newDocument("Signatures");
		Element root = list.getDocumentElement();
		long max = 0;
		for (OFDSignature s : signatures()) {
			max = Math.max(max, s.getUid());
		}
		Element maxId = Xml.child(root, "MaxSignId");
		if (maxId == null) {
			maxId = Xml.add(root, "MaxSignId");
			root.insertBefore(maxId, root.getFirstChild());
		}
		maxId.setTextContent(String.valueOf(max));
		Map<String, String> refs = references();
		for (NewSignature n : newSignatures) {
			n.signature = signed(n, refs);
			String dirName = dir(path) + "Sign_" + n.uid + "/";
			String sigPath = dirName + "Signature.xml";
			Document d = Xml.newDocument("Signature");
			Element info = Xml.add(d.getDocumentElement(), "SignedInfo");
			Element provider = Xml.add(info, "Provider");
			provider.setAttribute("ProviderName", n.oes == null || n.oes.getName() == null ? "" : n.oes.getName());
			if (n.oes != null && n.oes.getVersion() != null && !n.oes.getVersion().isEmpty()) {
				provider.setAttribute("Version", n.oes.getVersion());
			}
			if (n.oes != null && n.oes.getCompany() != null && !n.oes.getCompany().isEmpty()) {
				provider.setAttribute("Company", n.oes.getCompany());
			}
			Xml.add(info, "SignatureMethod", n.signature.getMethod());
			Xml.add(info, "SignatureDateTime", n.signature.getDateTime());
			Element refsEl = Xml.add(info, "References");
			refsEl.setAttribute("CheckMethod", SHA256_OID);
			for (Map.Entry<String, String> r : refs.entrySet()) {
				Element ref = Xml.add(refsEl, "Reference");
				ref.setAttribute("FileRef", "/" + r.getKey());
				Xml.add(ref, "CheckValue", r.getValue());
			}
			int stampId = 0;
			for (OFDSignature.Stamp s : n.stamps) {
				Element st = Xml.add(info, "StampAnnot");
				st.setAttribute("ID", String.valueOf(++stampId));
				st.setAttribute("PageRef", pages.get(s.getPage()).id);
				st.setAttribute("Boundary", ContentReader.rectText(s.getBoundary()));
			}
			Xml.add(Xml.add(info, "Seal"), "BaseLoc", "Seal.esl");
			Xml.add(d.getDocumentElement(), "SignedValue", "SignedValue.dat");
			entries.put(sigPath, Xml.bytes(d));
			entries.put(dirName + "Seal.esl", n.sealData);
			entries.put(dirName + "SignedValue.dat", n.signature.getSignedValue());
			Element s = Xml.add(root, "Signature");
			s.setAttribute("ID", String.valueOf(n.uid));
			s.setAttribute("Type", "Seal");
			s.setAttribute("BaseLoc", relative(path, sigPath));
		}
		entries.put(path, Xml.bytes(list));
		newSignatures.clear();
	}

	private class SignatureOperator extends ReadOnly<OFDSignature> implements Operator.Signature {
		SignatureOperator() {
			super(signatures());
		}

		@Override
		public String verify(long sid) {
			for (OFDSignature s : signatures()) {
				if (s.getUid() == sid) {
					return Structure.verify(OFDocument.this, s);
				}
			}
			return "NOT_FOUND: no signature " + sid;
		}
	}

	/** An operator over a fixed list that refuses changes. */
	static class ReadOnly<T> implements Operator<T> {
		private final List<T> list;

		ReadOnly(List<T> list) {
			this.list = list;
		}

		@Override
		public List<T> list() {
			return list;
		}

		@Override
		public boolean add(T t) {
			return false;
		}

		@Override
		public boolean modify(T t) {
			return false;
		}

		@Override
		public boolean delete(T t) {
			return false;
		}
	}

	/* ------------------------------ pages ------------------------------ */

	/** One page of the document. */
	public class OFDPage {
		final int index;
		final String id;
		final String content;
		String annotFile;
		final List<OFDAnnotation> annots = new ArrayList<>();
		private Element area;
		private List<OFDGraphUnit> units;
		private TextIndex textIndex;

		OFDPage(int index, String id, String content) {
			this.index = index;
			this.id = id;
			this.content = content;
		}

		private synchronized void load() {
			if (units != null) {
				return;
			}
			try {
				Element root = xml(content).getDocumentElement();
				area = Xml.child(root, "Area");
				units = ContentReader.page(OFDocument.this, content, root);
				TextIndex.coords(list(3));
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read page " + index + ": " + e.getMessage(), e);
			}
		}

		/** All graphic units of the page content, blocks included, in drawing order. */
		List<OFDGraphUnit> units() {
			load();
			return units;
		}

		synchronized TextIndex textIndex() {
			if (textIndex == null) {
				textIndex = new TextIndex(index, list(3));
			}
			return textIndex;
		}

		/** [width mm, height mm, rotation] from the page's PhysicalBox, else the document's. */
		public float[] size() {
			load();
			Element box = Xml.child(area, "PhysicalBox");
			if (box == null) {
				box = Xml.path(docXml.getDocumentElement(), "CommonData", "PageArea", "PhysicalBox");
			}
			float[] b = Xml.numbers(box == null ? null : box.getTextContent());
			float w = b.length >= 4 ? b[2] : 210f, h = b.length >= 4 ? b[3] : 297f;
			return new float[] {w, h, 0f};
		}

		/**
		 * Renders the page area x, y, w, h (mm; w or h not above 0 for the whole page) with its
		 * annotations and stamps into an image file of format png, jpg or gif at dpi.
		 */
		public void renderTo(File out, String format, float x, float y, float w, float h, float dpi) throws RenderException {
			checkOpen();
			Painter.render(this, out, format, x, y, w, h, dpi);
		}

		/** The page's units of a type (1 image, 2 path, 3 text, 7 block), blocks searched too. */
		public List<OFDGraphUnit> list(int type) {
			List<OFDGraphUnit> list = new ArrayList<>();
			collect(units(), type, list);
			return list;
		}

		private void collect(List<OFDGraphUnit> from, int type, List<OFDGraphUnit> to) {
			for (OFDGraphUnit u : from) {
				if (u.getType() == type) {
					to.add(u);
				}
				if (u instanceof com.dorvador.ofd.render.model.gu.OFDPageBlock) {
					collect(((com.dorvador.ofd.render.model.gu.OFDPageBlock) u).getChildren(), type, to);
				}
			}
		}

		/** The parts of the text lines that lie inside the rectangle (mm), one entry per line. */
		public List<OFDTextLine> select(float x, float y, float w, float h) {
			return textIndex().select(x, y, w, h);
		}

		/** The page's annotations (OFDAnnotation). */
		@SuppressWarnings("unchecked")
		public <T> Operator<T> operator(Class<T> type) {
			checkOpen();
			if (type != OFDAnnotation.class) {
				throw new IllegalArgumentException("No page operator for " + type.getName());
			}
			return (Operator<T>) new AnnotOperator(this);
		}

		/** Annotations as the renderer sees them. */
		List<OFDAnnotation> annotationList() {
			loadAnnotations();
			return annots;
		}

		Map<OFDSignature.Stamp, OFDSignature> stampOwners() {
			Map<OFDSignature.Stamp, OFDSignature> map = new LinkedHashMap<>();
			for (OFDSignature s : signatures()) {
				for (OFDSignature.Stamp st : s.getStamps()) {
					if (st.getPage() == index) {
						map.put(st, s);
					}
				}
			}
			return map;
		}
	}
}
