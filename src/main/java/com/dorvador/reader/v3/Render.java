/*
 * Turns one document, fetched from an OFDResource by id and version, into cached JSON and image
 * files under a per-version folder, and streams them back. Each public getter picks a target file
 * and gives FileAccessNIO.open an Action that builds it with a do* method on first request. Those
 * methods read the document through core(), which fetches the data file once through readyData()
 * and asks the shared CoreFactory for a Core. Positions are scaled by page width. Search results
 * go straight to the caller's stream, and lists over 1000 lines are parked in a JCS cache for
 * paged reads. close() gives the Core back to the factory.
 */
package com.dorvador.reader.v3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.dorvador.ofd.collection.FIFOHashMap;
import com.dorvador.ofd.gmt.ses.SES_ESPictrueInfo;
import com.dorvador.ofd.gmt.ses.SES_ESPropertyInfo;
import com.dorvador.ofd.gmt.ses.SES_SealInfo;
import com.dorvador.ofd.gmt.ses.SES_Signature;
import com.dorvador.ofd.gmt.ses.SESeal;
import com.dorvador.ofd.gmt.ses.TBS_Sign;
import com.dorvador.ofd.gmt.ses.util.SESHelper;
import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.OFDocument.OFDPage;
import com.dorvador.ofd.render.awt.Color;
import com.dorvador.ofd.render.model.OFDAction;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDFont;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDOutline;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.OFDSignature;
import com.dorvador.ofd.render.model.OFDSignature.Stamp;
import com.dorvador.ofd.render.model.OFDTextLine;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;
import com.dorvador.ofd.render.util.Annotations;
import com.dorvador.ofd.render.util.Operator;
import com.dorvador.ofd.render.util.RenderHelper;
import com.dorvador.ofd.render.util.Searcher;
import com.dorvador.ofd.util.Hex;
import com.dorvador.ofd.util.SimpleCryptor;
import com.dorvador.reader.resource.NotRegisteredResource;
import com.dorvador.reader.resource.OFDMarkable;
import com.dorvador.reader.resource.OFDMarkable.ComplexMark;
import com.dorvador.reader.resource.OFDMarkable.Mark;
import com.dorvador.reader.resource.OFDMarkable.Type;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.resource.OFDResource.Info;
import com.dorvador.reader.resource.OFDResource.Result;
import com.dorvador.reader.resource.SimpleOFDResource;
import com.dorvador.reader.v3.CoreFactory.Core;
import com.dorvador.reader.v3.FileAccessNIO.Action;

import ralleza.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Render implements Closeable {
	
	private static Logger log = LoggerFactory.getLogger(Render.class);
	
	/**
	 * Subtype put on every watermark annotation in addMark; doPageAnnot drops type-5 annotations
	 * with this subtype, so marks never reach the annotation JSON.
	 */
	private static final String DEMO_MARK = "RuntimeMark";
	
	/**
	 * Bit of searchFlag that turns on case-sensitive matching; both search methods ignore every
	 * other bit.
	 */
	static final int SEARCH_CASE = 1;
	
	/**
	 * Names of cached results inside the version folder; per-page results live in these subfolders
	 * as <page>.json.
	 */
	private static final String JSON = ".json";
	private static final String TEXT_DIR = "text";
	private static final String LINK_DIR = "link";
	private static final String SEAL_DIR = "seal";
	private static final String ANNOT_DIR = "annot";
	private static final String INFO = "info" + JSON;
	private static final String OUTLINE = "outline" + JSON;
	private static final String SEAL = "seal" + JSON;
	
	/**
	 * Suffix of an empty flag file created beside a rendered image when the not-registered mark is
	 * drawn into it.
	 */
	static final String MARKED = ".m";

	/**
	 * Opaque black as an ARGB int; writeText leaves out "color" only for this exact value, so
	 * translucent black is still written.
	 */
	private static final int BLACK = new Color(0, 0, 0, 255).getRGB();
	private static final int MARGIN = 20;
	private static final int ALPHA = 100;
	/**
	 * Font sizes and glyph offsets are value * 1000 / page width. Text rectangles divide by width
	 * / 1000, so all text numbers come out in thousandths of page width.
	 */
	private static final int RATIO = 1000;
	/**
	 * Passed as the wait argument to FileAccessNIO, doubled for images and the all-annotation
	 * file. It is also the number of search lines per page in the cached search results.
	 */
	private static final int PERIOD = 1000;

	/**
	 * Codes returned by type(File); readyData rejects TYPE_NULL.
	 */
	private static final int TYPE_NULL = 0;
	private static final int TYPE_OFD = 1;
	private static final int TYPE_EPUB = 2;
	
	/**
	 * Per thread because DecimalFormat is not thread-safe. The format gives at most three
	 * decimals, rounded half-up, with no trailing zeros, and a dot as decimal separator whatever
	 * the default locale, as the result is written raw as a JSON number.
	 */
	private static ThreadLocal<DecimalFormat> formater = new ThreadLocal<DecimalFormat>() {
		@Override
		protected DecimalFormat initialValue() {
			DecimalFormat format = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
			format.setRoundingMode(RoundingMode.HALF_UP);
			return format;
		}
	};
	
	/**
	 * Static JCS region shared by every Render; large search results are kept here under a random
	 * uid until the paged search(out, uid, index, user) reads them.
	 */
	private static CacheAccess<String, List<OFDTextLine>> searches = JCS.getInstance("Search");
	
	private static CoreFactory factory = CoreFactory.instance();
	
	/**
	 * Static memo of hash() results shared by all instances, so the digest of an id is worked out
	 * once while the entry stays.
	 */
	private static Map<String, String> idRefName = new FIFOHashMap(500);
	
	protected OFDResource producer;
	/**
	 * 0 or below means "latest": the four-argument constructor then asks the producer for the real
	 * version.
	 */
	protected long version;
	protected String id;
	protected String name;
	
	/**
	 * Folder name of base; also the key, with version, that close() gives to factory.destroy.
	 */
	protected String hash;
	private int type;
	
	/**
	 * Produced lazily by core() and dropped by close(); every document read goes through it.
	 */
	private CoreFactory.Core core;

	private File base;
	/**
	 * Version folder under base; every cached file of this render lives inside it.
	 */
	protected File dir;
	/**
	 * The data file; once set, core() uses it instead of calling readyData().
	 */
	protected File source;
	
	private FileAccessNIO access;
	/**
	 * Set only by the root constructor; nulls are serialized, so every key info(boolean, String)
	 * puts in its map shows up in the JSON.
	 */
	private Gson gson;
	
	/**
	 * For EmptyRender.SINGLE: touches no producer, file or folder, and leaves every field unset.
	 */
	protected Render() {
	}
	
	public Render(OFDResource producer, String id) throws IOException {
		this(producer, id, -1L);
	}
	
	public Render(OFDResource producer, String id, long version) throws IOException {
		this(producer, id, version, null);
	}
	
	/**
	 * A non-null source is the data file itself, so readyData() is never called for it.
	 */
	public Render(OFDResource producer, String id, long version, File source) throws IOException {
		// The producer is asked for info only when version is 0 or below. Otherwise name stays
		// null and doInfo falls back to it only through the document title.
		this.producer = producer;
		this.id = id;
		this.version = version;
		this.source = source;
		
		if(this.version <= 0) {
			Info info = this.producer.info(this.id);
			if(info == null || info == Info.NOT_FOUND) {
				throw new FileNotFoundException("Not found info from " + this.producer.getClass().getSimpleName() + " of " + this.id);
			}
			this.version = info.version();
			this.name = info.name();
		}
		
		// The base folder comes from Util.baseDir, and its last name becomes hash, so folder and
		// factory key always agree.
		this.base = Util.baseDir(id);
		this.hash = this.base.getName();
		this.dir = Util.mkdir(new File(this.base, String.valueOf(this.version)));
		
		if(log.isDebugEnabled()) {
			log.debug("Render version={} at {} of {}", this.version, hash, id);
		}
		
		// Skipped when even the looked-up version is 0 or below.
		if(this.version > 0) {
			Util.clearOld(this.base, this.version);
		}
		// Built after dir exists, since FileAccessNIO is given that folder.
		this.access = new FileAccessNIO(this.producer, this.dir, this.id, this.version);
	}
	
	/**
	 * Always asks the producer for info and takes version and name from it. The folder is
	 * root/<MD5 of id>/<version>, so every version of one id shares a base.
	 */
	public Render(OFDResource producer, String id, File root) throws IOException {
		this.producer = producer;
		this.id = id;
			
		OFDResource.Info info = this.producer.info(this.id);
		if (info == null || info == OFDResource.Info.NOT_FOUND) {
				throw new FileNotFoundException("Info of " + this.id);
		}
			
		this.version = info.version();
		this.name = info.name();
		//refer to root, use version to identify different ofd
		File base = new File(root, Render.hash(id));
		this.base = base;
		this.hash = base.getName();
		this.dir = new File(base, String.valueOf(version));
		
		if(!dir.exists()) dir.mkdirs();
		if(log.isDebugEnabled()) 
			log.debug("Render at {} in {} [{}]", dir.getName(), base.getName(), id);
		
		//clear old ofd folder
		FileAccessNIO.clearOld(base);
		this.access = new FileAccessNIO(this.producer, this.dir, this.id, this.version);
		
		this.gson = new GsonBuilder()
				.serializeNulls()
				.create();
	}
	
	/**
	 * Memoized in idRefName. The UTF-8 bytes of id go through MD5 and are hex-encoded. If MD5 or
	 * UTF-8 is unavailable, the error is logged and the raw id is used as the folder name instead.
	 */
	private static String hash(String id) {
		String name = idRefName.get(id);
		if (name != null)
			return name;
					
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] ret = md.digest(id.getBytes("UTF-8"));
			name = Hex.encodeHexString(ret);
			idRefName.put(id, name);
			return name;
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
				
		return id;
	}
	
	/**
	 * Three decimals at most, half-up, trailing zeros dropped: 0.12345 gives "0.123", 0.0005 gives
	 * "0.001", 2.50 gives "2.5" and 1.0 gives "1".
	 */
	private static String format(double v) {
		return formater.get().format(v);
	}
	
	/**
	 * Joins name to parent and throws IOException when the canonical path leaves the parent
	 * folder. For example, page 3 with type "png" stays inside as "3.png", while a type such as
	 * "/../../x" is refused.
	 */
	private static File inside(File parent, String name) throws IOException {
		File file = new File(parent, name);
		String base = parent.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid name " + name);
		}
		return file;
	}
	
	/**
	 * Checks OFD first: a zip holding an OFD.xml entry is OFD. Otherwise a "mimetype" entry whose
	 * content equals "application/epub+zip" makes it EPUB. A non-zip file, a read failure or
	 * neither entry gives TYPE_NULL. The zip is closed on every path.
	 */
	private static int type(File file) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			
			ZipEntry entry = zip.getEntry("OFD.xml");
			if(entry != null) {
				return TYPE_OFD;
			}
			
			entry = zip.getEntry("mimetype");
			if(entry != null) {
				String mime = Util.read(zip.getInputStream(entry));
				if("application/epub+zip".equals(mime)) {
					return TYPE_EPUB;
				}
			}
		} catch (IOException e) {
			return TYPE_NULL;
		} finally {
			IOUtils.closeQuietly(zip);
		}
		return TYPE_NULL;
	}
	
	protected File file(String name) {
		return new File(dir, name);
	}
	
	public void crypt(SimpleCryptor cryptor) {
	}
	
	/**
	 * Synchronized, so threads sharing a Render wait for one fetch. A missing file raises
	 * FileNotFoundException, while an empty or unrecognised file raises IOException. As a side
	 * effect it records the data type.
	 */
	protected synchronized File readyData() throws IOException, TimeoutException {
		File data = access.selectData(5000L);
		if(data == null) {
			throw new FileNotFoundException("Not found data of " + id + " at version " + version);
		}
		if(data.length() == 0) {
			throw new IOException("Invalid data of " + id + " at version " + version);
		}
		this.type = type(data);
		if(this.type == TYPE_NULL) {
			throw new IOException("Can not render data of " + id + " at version " + version);
		}
		return data;
	}
	
	/**
	 * Returns null when FileAccessNIO.waitFor gives up. Otherwise the stream closes itself once
	 * read to the end.
	 */
	private InputStream waitAndOpen(File file) throws IOException {
		if(FileAccessNIO.waitFor(id, file, PERIOD))
			return new AutoCloseInputStream(FileUtils.openInputStream(file));
		return null;
	}
	
	/**
	 * Lazy: the first call fetches the data file unless a source was given, then obtains the Core
	 * from the shared factory keyed by folder name and version. Later calls reuse both.
	 */
	private Core core() throws IOException, TimeoutException {
		if(core != null) {
			return core;
		}
		if(source == null) {
			source = readyData();
		}
		if(core == null) {
			core = factory.produce(source, base.getName(), version);
		}
		return core;
	}
	
	private OFDocument document() throws IOException, TimeoutException {
		return core().document();
	}
	
	/**
	 * A timeout while loading the document answers 0 pages instead of failing.
	 */
	public int count() throws IOException {
		try {
			return document().getPageCount();
		} catch (TimeoutException e) {
		}
		return 0;
	}
	
	/**
	 * An out-of-range index and a load timeout both reach callers as IOException.
	 */
	private OFDPage pageAt(int index) throws IOException {
		try {
			return document().getPageAt(index);
		} catch (IndexOutOfBoundsException e) {
			throw new IOException(e);
		} catch (TimeoutException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Gzip applies only when the caller asks and Util.compression is on. writeEmptyArray asks for
	 * none, so a cached "[]" is always plain, even when fuller files of the same kind are
	 * compressed.
	 */
	private OutputStream output(File target, boolean compress) throws IOException {
		OutputStream os = new BufferedOutputStream(FileUtils.openOutputStream(target));
		if(compress && Util.compression) {
			os = new GZIPOutputStream(os);
		}
		return os;
	}
	
	/**
	 * Returns the page's size array, or null on a load timeout. doInfo reads index 0 as width, 1
	 * as height and 2 as an int.
	 */
	private float[] size(int page) throws IOException {
		try {
			return core().sizeAt(page);
		} catch (TimeoutException e) {
			return null;
		}
	}
	
	/**
	 * Falls back to 1.0 when the size is unknown, so the divisions in writeText stay finite.
	 */
	private float width(int page) throws IOException {
		float[] d = size(page);
		return d != null? d[0]: 1.0f;
	}
	
	private JsonWriter writer(File file) throws IOException {
		return new JsonWriter(new OutputStreamWriter(output(file, true), "UTF-8"));
	}
	
	/**
	 * Writes {"name","version","count","area":[[w,h,r],...]}, one area entry per page. The name is
	 * the document Title, or this.name when there is none. "name" is left out entirely when
	 * doc.info() is null. A page with unknown size gives [0,0,0]; a 595.2756 x 841.89 page gives
	 * [595.276,841.89,r]. Numbers go through jsonValue so the formatted text is written raw.
	 */
	private void doInfo(final OFDocument doc, File file) throws IOException {
		log.debug("Produce info ver={} at {}", version, hash);
		JsonWriter writer = null;
		try {
			int count = doc.getPageCount();
			writer = writer(file);
			writer.beginObject();
			Map<String, Object> map = doc.info();
			if (map != null) {
				String n = (String) map.get("Title");
				if (n == null) {
					n = this.name;
				}
				writer.name("name").value(n);
			}
			writer.name("version").value(this.version);
			writer.name("count").value(count);

			writer.name("area");
			writer.beginArray();
			for (int i = 0; i < count; i++) {
				float[] size = size(i);
				float w = 0.0f, h = 0.0f;
				int r = 0;
				if (null != size) {
					w = size[0];
					h = size[1];
					r = (int) size[2];
				}
				writer.beginArray();
				writer.jsonValue(format(w)).jsonValue(format(h)).value(r);
				writer.endArray();
			}
			writer.endArray();
			writer.endObject();
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}
	
	/**
	 * The document is loaded before the file is claimed, so a timeout returns null without leaving
	 * a half-built info file. The Action reuses the loaded document.
	 */
	public InputStream info() throws IOException {
		File file = new File(dir, INFO);
		OFDocument doc; 
		try {
			doc = document();
		} catch (TimeoutException e) {
			log.info("Fetch data timeout...");
			return null;
		}
		return FileAccessNIO.open(file, new Action() {
			@Override
			public void done(File out) throws Exception {
				doInfo(doc, out);
			}
		}, PERIOD);
	}
	
	/**
	 * Plain, uncompressed JSON built with gson. "text" is added only when reg is false, and "name"
	 * is the Title or JSON null.
	 */
	private void doInfo(File file, boolean reg, String text) throws IOException {
		Map<String, Object> data = new HashMap<String, Object>();
		OFDocument doc;
		try {
			doc = document();
		} catch (TimeoutException e) {
			throw new IOException(e);
		}
		data.put("count", doc.getPageCount());
		if (!reg)
			data.put("text", text);

		Map<String, Object> map = doc.info();
		if (map != null)
			data.put("name", map.get("Title"));

		FileUtils.writeStringToFile(file, gson.toJson(data), "UTF-8");
	}
	
	/**
	 * Only a caller that finds the file writable builds it. A failed build deletes the partial
	 * file so a later call retries, and the finally unlock lets waiting callers go on. Every
	 * caller then waits for the file and opens it, or gets null.
	 */
	public InputStream info(boolean reg, String text) throws IOException {
		log.debug("Get info at {} [{}]", dir.getName(), id);
		File file = new File(dir, INFO);
		int state = FileAccessNIO.state(file, true);
		if(state == FileAccessNIO.FILE_STATE_WRITABLE) {
			try {
				doInfo(file, reg, text);
			} catch(IOException e) {
				FileUtils.deleteQuietly(file);
				throw e;
			} finally {
				FileAccessNIO.unlock(file);
			}
		}
		return waitAndOpen(file);
	}
	
	/**
	 * A positive width replaces dpi with RenderHelper.dpi(width, page width), so the image comes
	 * out near that many pixels wide. Failures other than IOException are wrapped in one.
	 */
	private void doImage(File file, int page, int width, float dpi, String type) throws IOException {
		log.debug("Produce image({}, {}, d={}, w={}) ver={} at {}", page, type, dpi, width, version, hash);
		try {
			long start = System.currentTimeMillis();
			OFDPage op = pageAt(page);
			if(width > 0) {
				float w = width(page);
				dpi = RenderHelper.dpi(width, w);
			}
			op.renderTo(file, type, 0f, 0f, -1, -1, dpi);
			log.debug("End cost {}ms", (System.currentTimeMillis() - start));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Images are cached per requested width in w_<width>. The watermark is added to the page
	 * before rendering, so it is drawn into the image. The wait is doubled because rendering takes
	 * longer than the JSON files.
	 */
	public InputStream image(final int page, int width, final String type) throws IOException {
		File gd = Util.mkdir(new File(dir, "w_" + width));
		File file = inside(gd, page + "." + type);
		return FileAccessNIO.open(file, new Action() {
			@Override
			public void done(File out) throws Exception {
				if(producer instanceof OFDMarkable) {
					addMark(out, page, ((OFDMarkable)producer).mark(Type.read, id, Collections.singletonMap("page", page)));
				}
				doImage(out, page, width, 0f, type);
			}
		}, PERIOD * 2L);
	}
	
	/**
	 * Same as the width variant but cached per dpi in d_<dpi>, with the dpi used as given.
	 */
	public InputStream image(final int page, final String type, int dpi) throws IOException {
		File gd = Util.mkdir(new File(dir, "d_" + dpi));
		File file = inside(gd, page + "." + type);
		return FileAccessNIO.open(file, new Action() {
			@Override
			public void done(File out) throws Exception {
				if(producer instanceof OFDMarkable) {
					addMark(out, page, ((OFDMarkable)producer).mark(Type.read, id, Collections.singletonMap("page", page)));
				}
				doImage(out, page, 0, dpi, type);
			}
		}, PERIOD * 2L);
	}
	
	/**
	 * The dpi image; state 1 (printing) is drawn the same as 0 here.
	 */
	public InputStream image(int page, String type, int dpi, int state) throws IOException {
		return image(page, type, dpi);
	}
	
	/**
	 * Does nothing for a null mark or a page the Core already reports as marked. A ComplexMark
	 * contributes each non-null part whose rule admits this page, according to Util.isDraw with
	 * page index and count; a plain mark is tested the same way. Each admitted mark becomes an
	 * annotation tagged DEMO_MARK on the page; a null from Util.newMark skips that mark.
	 */
	private void addMark(File file, int index, Mark mark) throws IOException, TimeoutException {
		if(mark == null || core().isMarked(index)) {
			return;
		}
		
		//#计算水印
		int count = document().getPageCount();
		List<Mark> list = new ArrayList<Mark>();
		if(mark instanceof ComplexMark) {
			Mark[] ms = ((ComplexMark)mark).mixture;
			if(ms != null) {
				for (Mark m : ms) {
					if(m == null || !Util.isDraw(index, count, m.rule)) {
						continue;
					}
					list.add(m);
				}
			}
		}
		else if(Util.isDraw(index, count, mark.rule)) {
			list.add(mark);
		}
		if(list.isEmpty()) {
			return;
		}
		
		OFDPage p = document().getPageAt(index);
		float[] size = size(index);
		
		for (Mark m : list) {
			OFDAnnotation oa = Util.newMark(size, m);
			if(oa == null) {
				continue;
			}
			// Leaves a flag file "<image>.m" beside the output when the not-registered mark is
			// drawn.
			if(m == NotRegisteredResource.MARK) {
				Util.create(new File(file.getAbsolutePath() + MARKED));
			}
			Operator<OFDAnnotation> ooa = p.operator(OFDAnnotation.class);
			oa.setSubtype(DEMO_MARK);
			ooa.add(oa);
		}
	}
	
	/**
	 * Every unit from list(3) is cast to OFDText, and writeText skips nulls. A page without such
	 * units yields a plain "[]".
	 */
	private void doText(File file, int page) throws IOException  {
		log.debug("Produce text({}) ver={} at {}", page, version, hash);
		OFDPage op = pageAt(page);
		List<OFDGraphUnit> list = op.list(3);
		if(list == null || list.isEmpty()) {
			writeEmptyArray(file);
		}
		else {
			JsonWriter writer = writer(file);
			try {
				writer.beginArray();
				float w = width(page);
				for (OFDGraphUnit gu : list) {
					writeText(writer, (OFDText)gu, w);
				}
				writer.endArray();
			} finally {
				IOUtils.closeQuietly(writer);
			}
		}
	}
	
	public InputStream text(final int page) throws IOException {
		File td = Util.mkdir(new File(dir, TEXT_DIR));
		File file = new File(td, page + JSON);
		return FileAccessNIO.open(file, new Action() {
			@Override
			public void done(File out) throws IOException {
				doText(out, page);
			}
		}, PERIOD);
	}
	
	/**
	 * Removes '+', '-', ',' and the lowercase tokens wherever they occur, even inside a word. For
	 * example, "foo-bold,italic" becomes "foobolditalic", then "fooitalic", then "foo".
	 */
	private String processFontName(String name) {
		name = name.replace("+", "").replace("-", "").replace(",", "");
		name = name.replace("regular", "").replace("bold", "");
		name = name.replace("italic", "").replace("oblique", "");
		name = name.replace("mt", "").replace("ps", "").replace("fpef", "");
		return name;
	}
	
	/**
	 * Writes {"font":{...},"rect":[...],"hScale"?,"code":[{"text","offset":[x,y]}]}. With a 12pt
	 * font on a 600-wide page, size is 12 * 1000 / 600 = 20. A glyph at (100, 30) gets the offset
	 * [166.667, 30], because y is lifted by the font size first: (30 - 12) * 1000 / 600. Without a
	 * font, fontSize stays 0 and y is not lifted.
	 */
	private void writeText(JsonWriter writer, OFDText text, float width) throws IOException {
		if(text == null) {
			return;
		}
		writer.beginObject();
		
		float fontSize = 0.0f;
		
		// The font object holds the color too, and is opened even for a unit without a font.
		writer.name("font").beginObject();
		OFDFont font = text.getFont();
		if(font != null) {
			String name = font.getName();
			String family = font.getFamily();
			
			fontSize = font.getSize();
			
			int weight = font.getWeight();
			boolean italic = font.isItalic();
	
			// Names are lowercased before matching because processFontName only removes lowercase
			// tokens. "italic" or "oblique" in the name makes the text italic besides the font's
			// flag. "bold" in the name lifts the default weight 400 to 700.
			if(name != null) {
				name = name.toLowerCase();
				
				if(name.contains("bold") && weight == 400) {
					weight = 700;
				}
				italic = italic || name.contains("italic") || name.contains("oblique");
				name = processFontName(name);
			}
			writer.name("name").value(name);
			if(!Util.isEmpty(family)) {
				writer.name("family").value(processFontName(family.toLowerCase()));
			}
			
			// Weight is written only when it differs from 400, and italic only when true.
			writer.name("size").jsonValue(format((fontSize * RATIO) / width));
			if(weight != 400) {
				writer.name("weight").value(weight);
			}
			if(italic) {
				writer.name("italic").value(true);
			}
		}
		
		Color fontColor = text.getFill();
		if(fontColor != null && fontColor.getRGB() != BLACK) {
			writer.name("color").beginArray();
			// Channel order is alpha, red, green, blue.
			writer.value(fontColor.getAlpha())
				.value(fontColor.getRed())
				.value(fontColor.getGreen())
				.value(fontColor.getBlue());
			writer.endArray();
		}
		writer.endObject();
		
		OFDRect rect = text.getBoundary();
		writer.name("rect");
		// width / 1000 as divisor puts the rectangle in thousandths of page width, matching size
		// and offsets.
		writeRectangle(writer, rect, width * 1D / RATIO);
		// Written only when the scale is off 1 by more than 0.1: 1.05 is left out, 0.8 is written.
		if(Math.abs(text.getHScale() - 1) > 0.1f) {
			writer.name("hScale").jsonValue(format(text.getHScale()));
		}
		writer.name("code").beginArray();
		for (TextCode code : text) {
			writer.beginObject();
			writer.name("text").value(String.valueOf(code.getC()));
			writer.name("offset").beginArray();
			writer.jsonValue(format((code.getX() * RATIO) / width))
				.jsonValue(format(((code.getY() - fontSize) * RATIO) / width));
			writer.endArray().endObject();
		}
		writer.endArray().endObject();
	}
	
	/**
	 * A document without outlines yields a plain "[]"; otherwise an array with one object per
	 * top-level entry, nested through writeOutline.
	 */
	private void doOutline(File file) throws IOException, TimeoutException {
		log.debug("Produce outline ver={} at {}", this.version, hash);
		List<OFDOutline> list = document().operator(OFDOutline.class).list();
		if(list == null || list.isEmpty()) {
			writeEmptyArray(file);
		}
		else {
			JsonWriter writer = writer(file);
			try {
				writer.beginArray();
				for (OFDOutline outline : list) {
					writeOutline(writer, outline);
				}
				writer.endArray();
			} finally {
				IOUtils.closeQuietly(writer);
			}
		}
	}
	
	private void writeEmptyArray(File file) throws IOException {
		OutputStream out = output(file, false);
		try {
			out.write("[]".getBytes("UTF-8"));
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
	
	public InputStream outline() throws IOException {
		File file = new File(dir, OUTLINE);
		return FileAccessNIO.open(file, new Action() {
			@Override
			public void done(File out) throws Exception {
				doOutline(out);
			}
		}, PERIOD);
	}
	
	/**
	 * Divides each of x, y, width and height by the given width. With width 600, the rect
	 * (60,120,300,30) gives [0.1,0.2,0.5,0.05]. A null rect or a width of 0 or below writes an
	 * empty array.
	 */
	private void writeRectangle(JsonWriter writer, OFDRect rect, double width) throws IOException {
		writer.beginArray();
		if(rect != null && width > 0) {
			writer.jsonValue(format(rect.getX() / width))
				.jsonValue(format(rect.getY() / width));
			writer.jsonValue(format(rect.getWidth() / width))
				.jsonValue(format(rect.getHeight() / width));
		}
		writer.endArray();
	}
	
	/**
	 * Uses the page's own width as divisor, so these rectangles are fractions of page width. A
	 * negative page or unknown size leaves the width at 0 and writes [].
	 */
	private void writeRectangle(JsonWriter writer, OFDRect rect, int page) throws IOException  {
		float w = 0.0f;
		if(page >= 0) {
			float[] size = size(page);
			if(size != null) {
				w = size[0];
			}
		}
		writeRectangle(writer, rect, w);
	}
	
	/**
	 * Writes "action" as an array holding one object with type, page and an optional dest. The
	 * target string is written as the page and also parsed for dest's scale. A non-numeric target
	 * parses to -1 and gives an empty dest. A null action or target writes nothing, so the
	 * enclosing object lacks "action".
	 */
	private void writeAction(JsonWriter writer, OFDAction action)  throws IOException  {
		if(action == null) {
			return;
		}
		String target = action.getTarget();
		if(target == null) {
			return;
		}
		
		writer.name("action");
		writer.beginArray();
		writer.beginObject();
		writer.name("type").value(OFDAction.typeValue(action.getType()));
		writer.name("page").value(target);
		OFDRect rect = action.getRegion();
		if(rect != null) {
			writer.name("dest");
			writeRectangle(writer, rect, Util.intValue(target, -1));
		}
		writer.endObject();
		writer.endArray();
	}

	/**
	 * Recursive. A null title becomes "", and "children" appears only when the outline has
	 * children.
	 */
	private void writeOutline(JsonWriter writer, OFDOutline outline) throws IOException {
		writer.beginObject();
		String title = outline.getTitle();
		writer.name("title").value(title == null? "": title);
		writeAction(writer, outline.getAction());
		List<OFDOutline> children = outline.getChildren();
		if(children != null && !children.isEmpty()) {
			writer.name("children");
			writer.beginArray();
			for (OFDOutline child : outline) {
				writeOutline(writer, child);
			}
			writer.endArray();
		}
		writer.endObject();
	}
	
	/**
	 * Tests only the rect's origin against the box from (0,0) to (width,height). On a 600x800
	 * page, a rect at (610,10) is outside while one at (600,800) is inside. A negative page or
	 * unknown size counts as outside.
	 */
	private boolean isOutside(int page, OFDRect rect) throws IOException  {
		if(page >= 0) {
			float[] size = size(page);
			if(size == null) {
				return true;
			}
			float px = 0.0f;
			float py = 0.0f;
			float pw = size[0];
			float ph = size[1];
			
			float rx = rect.getX();
			float ry = rect.getY();
			return rx < px || ry < py || rx > px + pw || ry > py + ph;
		}
		return true;
	}
	
	/**
	 * The page range is inclusive: start 2 with count 3 searches pages 2 to 4, and a negative
	 * count reaches the last page. The output is an array of groups: lines chained by isHasNext
	 * share one inner array. Each rect is divided directly by the page width. With no hits the
	 * caller's stream is only flushed; otherwise the writer closes it. Errors are logged, not
	 * thrown, so output may stop midway.
	 */
	public void search(OutputStream out, String find, int startPage, int count, int searchFlag) {
		if (startPage < 0) startPage = 0;
		try {
			OFDocument od = document();
			if (count < 0) {
				count = od.getPageCount() - startPage;
			}
			List<OFDTextLine> lines = od.search(find, startPage, startPage + count - 1, (searchFlag & SEARCH_CASE) != 0, false, false);
			if(lines == null || lines.isEmpty()) {
				out.write("[]".getBytes("UTF-8"));
				out.flush();
			} else {
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.beginArray();
				for(int i=0; i<lines.size(); i++) {
					OFDTextLine text = lines.get(i);
					writer.beginArray();
					do {
						writer.beginObject();
						int page = text.getPage();
						writer.name("page").value(page);
						writer.name("text").value(text.getText());
						OFDRect rect = text.getRect();
						float w = 0, xs, ys, hs, ws;
						float[] size = size(page);
						if(size != null) w = size[0];
						xs = rect.getX() / w;
						ws = rect.getWidth() / w;
						ys = rect.getY() / w;
						hs = rect.getHeight() / w;
						writer.name("rect"); 
						writer.beginArray();
						writer.jsonValue(format(xs)).jsonValue(format(ys)).jsonValue(format(ws)).jsonValue(format(hs));
						writer.endArray();
						writer.endObject();
						// Consumes the next line into the current group, so the outer loop does
						// not visit it again.
						if(text.isHasNext() && i + 1 < lines.size()) {
							text = lines.get(++i);
						} else {
							break;
						}
					} while(true);
					writer.endArray();
				}
				writer.endArray();
				writer.close();
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * An empty query, or no hits, writes "[]" and closes the stream. Up to 1000 hits are written
	 * directly through writeTextLine. More than that writes only {"size","count","uid"} and caches
	 * the list under uid. For 2500 lines, count is 3 pages. size counts lines before any page or
	 * permission filtering.
	 */
	public void search(OutputStream out, String find, int startPage, int count, int searchFlag, String user) {
		try {
			if(find == null || find.length() == 0) {
				out.write("[]".getBytes("UTF-8"));
				out.close();
				return;
			}
			OFDocument od = document();
			
			if(startPage < 0) {
				startPage = 0;
			}
			if(count < 0) {
				count = count() - startPage;
			}
			List<OFDTextLine> lines = od.search(new Searcher(find
					, Searcher.newConfig().caseSensitive((searchFlag & SEARCH_CASE) != 0)
					, Searcher.newRange().pageStart(startPage).pageEnd(startPage + count - 1)
					));
			if(lines == null || lines.isEmpty()) {
				out.write("[]".getBytes("UTF-8"));
				out.close();
				return;
			}
			int size = lines.size();
			
			if(size > PERIOD) {
				String uuid = UUID.randomUUID().toString();
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.beginObject();
				writer.name("size").value(size);
				writer.name("count").value(size % PERIOD > 0 ? (size / PERIOD) + 1: size / PERIOD);
				writer.name("uid").value(uuid);
				searches.put(uuid, lines);
				writer.endObject();
				writer.close();
			}
			else {
				JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
				writeTextLine(writer, lines, user);
				writer.close();
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A null user may read every page; otherwise the producer decides per page index and user.
	 */
	private boolean canRead(String user, int index) {
		if(user == null) {
			return true;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("index", index);
		map.put("user", user);
		return producer.check(id, map).canRead();
	}
	
	/**
	 * Permission is cached per page in "can", so the producer is asked once per page per call. A
	 * first line outside its page, or on an unreadable page, is skipped. A continuation line
	 * outside its page ends the group and is passed over. Rects are fractions of page width.
	 */
	private void writeTextLine(JsonWriter writer, List<OFDTextLine> lines, String user) throws IOException {
		writer.beginArray();
		
		Map<Integer, Boolean> can = new HashMap<Integer, Boolean>();
		for (int i = 0; i < lines.size(); i ++) {
			OFDTextLine text = lines.get(i);
			if(isOutside(text.getPage(), text.getRect())) {
				continue;
			}
			int page = text.getPage();
			if(!can.containsKey(page)) {
				can.put(page, canRead(user, page));
			}
			if(!can.get(page)) {
				continue;
			}
			writer.beginArray();
			// a hit may span several consecutive lines; write them as one group
			do {
				writer.beginObject();
				page = text.getPage();
				writer.name("page").value(page);
				writer.name("text").value(text.getText());
				writer.name("rect");
				writeRectangle(writer, text.getRect(), page);
				writer.endObject();
				if(text.isHasNext() && i + 1 < lines.size()) {
					i ++;
					text = lines.get(i);
					if(!isOutside(text.getPage(), text.getRect())) {
						continue;
					}
				}
				break;
			}
			while(true);
			writer.endArray();
		}
		
		writer.endArray();
	}
	
	public void search(OutputStream out, String uid, int index, String user) throws IOException {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.beginObject();
		writer.name("index").value(index);
		writer.name("line");
		List<OFDTextLine> lines = searches.get(uid);
		if(lines == null || lines.isEmpty()) {
			writer.beginArray().endArray();
			writer.endObject();
			writer.close();
			return;
		}
		
		int start = index * PERIOD;
		int end = (index + 1) * PERIOD;
		int size = lines.size();
		end = Math.min(end, size);
		if(start >= end) {
			writer.beginArray().endArray();
		}
		else {
			List<OFDTextLine> list = lines.subList(start, end);
			writeTextLine(writer, list, user);
		}
		
		writer.endObject();
		writer.close();
	}
	
	/**
	 * Reads the annotations selected with 1 from Annotations.list and keeps type 1 ones whose
	 * appearance carries an action. Each becomes {"rect","action"}, with the rect falling back to
	 * the appearance's boundary and scaled by this page's width.
	 */
	private void doLink(File file, int page) throws IOException {
		log.debug("Produce link({}) ver={} at {}", page, version, hash);
		OFDPage op = pageAt(page);
		List<OFDAnnotation> ans = Annotations.list(op, 1);
		if(ans == null || ans.isEmpty()) {
			writeEmptyArray(file);
			return;
		}
		JsonWriter writer = writer(file);
		try {
			writer.beginArray();
			OFDAction act;
			for (OFDAnnotation an : ans) {
				if(an.getType() != 1) {
					continue;
				}
				OFDGraphUnit gu = an.getAppearance();
				if(gu == null) {
					continue;
				}
				act = gu.getAction();
				if(act == null) {
					continue;
				}
				OFDRect rect = an.getBoundary();
				if(rect == null) {
					rect = gu.getBoundary();
				}
				writer.beginObject();
				writer.name("rect");
				writeRectangle(writer, rect, page);
				writeAction(writer, act);
				writer.endObject();
			}
			writer.endArray();
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}
	
	public InputStream link(final int page) throws IOException {
		File ld = Util.mkdir(new File(dir, LINK_DIR));
		File file = new File(ld, page + JSON);
		return FileAccessNIO.open(file, new Action() {
			@Override
			public void done(File out) throws IOException {
				doLink(out, page);
			}
		}, PERIOD);
	}
	
	/**
	 * Writes one object per signature with its id. A signature without a value gets nothing more.
	 * Otherwise it gets version, timeInfo and algorithm from the to-sign data, plus the seal from
	 * the signature or, failing that, from the to-sign data. A ParseException is logged, and the
	 * object is still closed with whatever was written and its stamps.
	 */
	private void doSignature(File file) throws IOException, TimeoutException {
		log.debug("Produce signature ver={} at {}", this.version, hash);
		Operator<OFDSignature> operator = document().operator(OFDSignature.class);
		List<OFDSignature> list = operator.list();
		if(list == null || list.isEmpty()) {
			writeEmptyArray(file);
			return;
		}
		
		JsonWriter writer = writer(file);
		try {
			writer.beginArray();
			for (OFDSignature sig : list) {
				writer.beginObject();
				writer.name("id").value(sig.getUid());
				try {

					SES_Signature value = sig.getValue();
					if (value == null) {
						writer.endObject();
						continue;
					}
					TBS_Sign ts = value.getToSign();
					writer.name("version").value(ts.getVersion());
					writer.name("timeInfo").value(SESHelper.fromBuffer(ts.getTimeInfo()));
					writer.name("algorithm").value(ts.getSignatureAlgorithm());

					SESeal seal = sig.getSeal();
					if (seal == null) {
						seal = ts.getEseal();
					}
					if (seal != null) {
						writeSeal(writer, seal);
					}
				} catch (ParseException e) {
					log.error(e.getMessage(), e);
				}
				List<Stamp> stamps = sig.getStamps();
				if (stamps != null && !stamps.isEmpty()) {
				    writer.name("stamp");
				    writer.beginArray();
				    for (Stamp stamp : stamps) {
					writer.beginObject();
					writer.name("page").value(stamp.getPage());
					writer.name("rect");
					// Stamp rectangles are fractions of the width of the page the stamp sits on.
					writeRectangle(writer, stamp.getBoundary(), stamp.getPage());
					writer.endObject();
				    }
				    writer.endArray();
				}
				writer.endObject();
			}
			writer.endArray();
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}
	
	/**
	 * Writes "seal" with vid, type, name, optional dates and an optional picture whose bytes are
	 * Base64 text. Dates use the default time zone. The SimpleDateFormat is made per call because
	 * instances are not thread-safe.
	 */
	private void writeSeal(JsonWriter writer, SESeal seal) throws IOException {
		SES_SealInfo info = seal.getSealInfo();
		writer.name("seal");
		writer.beginObject();
		writer.name("vid").value(info.getHeader().getVid());
		SES_ESPropertyInfo property = info.getProperty();
		writer.name("type").value(property.getType());
		writer.name("name").value(property.getName());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date createDate = property.getCreateDate();
		if(createDate != null) {
			writer.name("createDate").value(format.format(createDate));
		}
		Date validStart = property.getValidStart();
		if(validStart != null) {
			writer.name("validStart").value(format.format(validStart));
		}
		Date validEnd = property.getValidEnd();
		if(validEnd != null) {
			writer.name("validEnd").value(format.format(validEnd));
		}
		
		SES_ESPictrueInfo pic = info.getPicture();
		if(pic != null) {
			writer.name("pictrue");
			writer.beginObject();
			writer.name("type").value(pic.getType());
			writer.name("width").value(pic.getWidth());
			writer.name("height").value(pic.getHeight());
			byte[] data = pic.getData();
			
			writer.name("data").value(Base64.encodeToString(data, false));
			writer.endObject();
		}
		writer.endObject();
	}
	
	public InputStream signature() throws IOException {
		File file = new File(dir, SEAL);
		return FileAccessNIO.open(file, new Action() {
			@Override
			public void done(File out) throws Exception {
				doSignature(out);
			}
		}, PERIOD);
	}
	
	/**
	 * A sid that does not parse as a number is passed as -1; the answer is whatever the signature
	 * operator's verify returns.
	 */
	public String verify(String sid) throws IOException {
		OFDocument doc = null;
		try {
			doc = document();
		} catch (TimeoutException e) {
			throw new IOException(e);
		}
		Operator.Signature os = (Operator.Signature) doc.operator(OFDSignature.class);
		return os.verify(Util.longValue(sid, -1L));
	}
	
	/**
	 * Returns the uncompressed JSON bytes so doAnnot can splice them into the all-pages object,
	 * and also writes them, compressed if enabled, to this page's file. Watermarks are skipped. A
	 * page without annotations gets a plain "[]" and returns null.
	 */
	private byte[] doPageAnnot(final int page, File file) throws IOException {
		OFDPage op = pageAt(page);
		List<OFDAnnotation> ans = Annotations.list(op, -1);
		if(ans == null || ans.isEmpty()) {
			writeEmptyArray(file);
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10 * 1024);
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(baos, "UTF-8"));
		try {
			writer.beginArray();
			for (OFDAnnotation an : ans) {
				if(an.getType() == 5 && DEMO_MARK.equals(an.getSubtype())) {
					continue;
				}
				OFDRect rect = an.getBoundary();
				if(rect == null) {
					OFDGraphUnit gu = an.getAppearance();
					if(gu != null) {
						rect = gu.getBoundary();
					}
				}
				writer.beginObject();
				writer.name("id").value(an.getId());
				writer.name("type").value(OFDAnnotation.typeName(an.getType()));
				writer.name("creator").value(an.getCreator());
				writer.name("subtype").value(an.getSubtype());
				writer.name("date").value(an.getLastModDate());
				if(rect != null) {
					writer.name("boundary");
					writeRectangle(writer, rect, page);
				}
				Map<String, String> map = an.getParameter();
				if(map != null) {
					writer.name("parameter");
					writer.beginObject();
					for (Entry<String, String>  en : map.entrySet()) {
						writer.name(en.getKey()).value(en.getValue());
					}
					writer.endObject();
				}
				writer.endObject();
			}
			writer.endArray();
		} finally {
			IOUtils.closeQuietly(writer);
		}
		
		byte[] data = baos.toByteArray();
		Util.copy(new ByteArrayInputStream(data), output(file, true));
		return data;
	}
	
	/**
	 * For page -1 it builds an object keyed by page index holding only pages with annotations,
	 * such as {"0":[...],"2":[...]}. Along the way each page's own file is written next to it
	 * directly, without going through FileAccessNIO.
	 */
	private void doAnnot(File file, int page) throws IOException {
		log.debug("Produce annotation({}) ver={} at {}", page, version, hash);
		if(page == -1) {
			OutputStream out = output(file, true);
			try {
				out.write('{');
				boolean has = false;
				File dir = file.getParentFile();
				int c = count();
				for (int i = 0; i < c; i ++) {
					byte[] d = doPageAnnot(i, new File(dir, i + JSON));
					if(d != null) {
						if(has) {
							out.write(',');
						}
						out.write('"');
						out.write(String.valueOf(i).getBytes("UTF-8"));
						out.write('"');
						out.write(':');
						out.write(d);
						has = true;
					}
				}
				out.write('}');
			} finally {
				Util.close(out);
			}
		}
		else {
			doPageAnnot(page, file);
		}
	}
	
	/**
	 * Any negative page selects all.json, with a doubled wait because every page is processed.
	 */
	public InputStream annotation(final int page) throws IOException {
		File ad = Util.mkdir(new File(dir, ANNOT_DIR));
		if(page < 0) {
			File file = new File(ad, "all" + JSON);
			return FileAccessNIO.open(file, new Action() {
				@Override
				public void done(File out) throws IOException {
					doAnnot(out, -1);
				}
			}, PERIOD * 2L);
		}
		else {
			File file = new File(ad, page + JSON);
			return FileAccessNIO.open(file, new Action() {
				@Override
				public void done(File out) throws IOException {
					doAnnot(out, page);
				}
			}, PERIOD);
		}
	}
	
	/**
	 * A ".down" file in the version folder is served first. Otherwise the producer's fetch result
	 * is used, and null comes back when neither exists.
	 */
	public InputStream download() throws IOException {
		File marked = new File(dir, ".down");
		if(marked.exists()) {
			return FileUtils.openInputStream(marked);
		}
		Result result = producer.fetch(id, version);
		if(result != null) {
			return result.stream();
		}
		
		return null;
	}

	/**
	 * Marks for html are not described here, so the map is empty.
	 */
	public Map<String, String> watermark(String path) throws IOException {
		return new HashMap<String, String>();
	}
	
	/**
	 * No text is selected by area here: the answer is an empty array.
	 */
	public void area(OutputStream out, int index, float x, float y, float w, float h) throws IOException {
		out.write("[]".getBytes("UTF-8"));
		out.flush();
	}
	
	/**
	 * No custom tags are read here: the answer is an empty array.
	 */
	public InputStream customTag() throws IOException {
		return new ByteArrayInputStream("[]".getBytes("UTF-8"));
	}
	
	/**
	 * No document permissions are read here: the answer is an empty object.
	 */
	public InputStream permission() throws IOException {
		return new ByteArrayInputStream("{}".getBytes("UTF-8"));
	}

	/**
	 * Releases the shared core this render produced.
	 */
	@Override
	public void close() {
		// Keyed by hash and version like core(); the next read through this render produces a new
		// Core.
		if(core != null) {
			factory.destroy(hash, version);
			core = null;
		}
	}
	
	/**
	 * Five threads each open their own render over a SimpleOFDResource, print the available byte
	 * counts of the outline, one text page and one 1000-wide image for random pages 0 to 4, then
	 * close the render.
	 */
	public static void main(String[] args) throws IOException {
		final File dir = new File("D:/out/newout");
		for(int i=0; i<5; i++) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Render render = null;
					Random rand = new Random();
					try {
						render = new Render(new SimpleOFDResource(), "web.ofd", dir);
						System.out.println(Thread.currentThread().getName() + " > " + render.outline().available());
						System.out.println(Thread.currentThread().getName() + " > " + render.text(rand.nextInt(5)).available());
						System.out.println(Thread.currentThread().getName() + " > " +render.image(rand.nextInt(5), 1000, "jpg").available());
					} catch(Exception e) {
						log.error(e.getMessage(), e);
					} finally {
						if(render != null)
							render.close();
					}
				}
			}).start();
		}
	}

}
