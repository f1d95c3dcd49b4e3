package com.dorvador.reader.v3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.dorvador.ofd.collection.FIFOHashMap;
import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.RenderException;
import com.dorvador.ofd.render.awt.Color;
import com.dorvador.ofd.render.model.OFDAction;
import com.dorvador.ofd.render.model.OFDFont;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDOutline;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.OFDTextLine;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;
import com.dorvador.ofd.render.util.RenderHelper;
import com.dorvador.ofd.util.Hex;
import com.dorvador.ofd.util.SimpleCryptor;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.resource.SimpleOFDResource;

import java.io.BufferedOutputStream;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves cached per-document files under root/<hash of id>/<version>/: info.json, outline.json,
 * text/<page>.json and <width>/<page>.<type>, each built on first request.
 */
public class Render implements Closeable {
	private static Logger log = LoggerFactory.getLogger(Render.class);
	/**
	 * 需要区分大小写的搜索
	 */
	public static final int SEARCH_CASE = 1;
	
	private static final String JSON = ".json";
	private static final String TEXT_DIR = "text";
	private static final String INFO = "info" + JSON;
	private static final String OUTLINE = "outline" + JSON;
	
	private static final int BLACK = new Color(0, 0, 0, 255).getRGB();
	/**
	 * Text output is in thousandths of the page width. A 10.5 font size on a page 210 wide is
	 * written as 10.5 * 1000 / 210 = 50.
	 */
	private static final int RATIO = 1000;
	
	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own. With HALF_UP, 0.125 formats
	 * as "0.13" and 2.0 as "2".
	 */
	private static ThreadLocal<DecimalFormat> formater = new ThreadLocal<DecimalFormat>(){
		@Override
		protected DecimalFormat initialValue(){
			DecimalFormat f = new DecimalFormat("0.##");
			f.setRoundingMode(RoundingMode.HALF_UP);
			return f;
		}
	};
	
	private static Map<String, String> idRefName = new FIFOHashMap(500);
	
	private OFDResource producer;
	private long version;
	private String id;
	private File dir;
	private Gson gson;
	
	private OFDocument core;
	private File source;
	private Map<Integer, float[]> sizes;
	
	public Render(OFDResource producer, String id, File root) throws IOException {
		this.producer = producer;
		this.id = id;
			
		OFDResource.Info info = this.producer.info(this.id);
		if (info == null || info == OFDResource.Info.NOT_FOUND) {
				throw new FileNotFoundException("Info of " + this.id);
		}
			
		this.version = info.version();
		//refer to root, use version to identify different ofd
		File base = new File(root, Render.hash(id));
		// Each document version gets its own folder, so files from an older version are never
		// reused.
		this.dir = new File(base, String.valueOf(version));
		
		if(!dir.exists()) dir.mkdirs();
		if(log.isDebugEnabled()) 
			log.debug("Render at {} in {} [{}]", dir.getName(), base.getName(), id);
		
		//clear old ofd folder
		FileAccess.clearOld(base);
		
		this.gson = new GsonBuilder()
				.serializeNulls()
				.create();
			
		//cache size
		this.sizes = new HashMap<>();
	}
	
	/**
	 * The folder name is the MD5 of the id's UTF-8 bytes as 32 hex characters, cached across
	 * instances. If the digest cannot be made, the raw id is used instead.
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
	 * Formats a number as 0.##
	 */
	private static String format(double v) {
		return formater.get().format(v);
	}
	
	public void crypt(SimpleCryptor cryptor) {
	}

	//store and ready data file
	private synchronized File readyData() throws IOException {
		File data = FileAccess.selectData(producer, id, dir, version, 5000);
		if(data == null)
			throw new FileNotFoundException("Data file of " + id + " at version " + version);
		return data;
	}
	
	private InputStream waitAndOpen(File file) throws IOException {
		if(FileAccess.waitFor(id, file, 1000))
			return new AutoCloseInputStream(FileUtils.openInputStream(file));
		return null;
	}
	
	private OFDocument document() throws IOException {
		if(source == null) 
			source = readyData();
		if(core == null) 
			core = CoreFactory.instance().produce(source);
		return core;
	}
	
	/**
	 * Page sizes are cached per page index, so each page is looked up at most once per instance.
	 */
	private float[] size(int page) throws IndexOutOfBoundsException, IOException {
		float[] d = sizes.get(page);
		if (d != null)
			return d;
		
		d = document().getPageAt(page).size();
		sizes.put(page, d);
		return d;
	}
	
	private void doInfo(File file, boolean reg, String text) throws IOException {
		Map<String, Object> data = new HashMap<String, Object>();
		OFDocument doc = document();
		data.put("count", doc.getPageCount());
		// The text value goes into info only when reg is false.
		if (!reg)
			data.put("text", text);

		Map<String, Object> map = doc.info();
		if (map != null)
			data.put("name", map.get("Title"));

		String ret = gson.toJson(data);
		FileUtils.writeStringToFile(file, ret, "UTF-8");
	}
	
	public InputStream info(boolean reg, String text) throws IOException {
		log.debug("Get info at {} [{}]", dir.getName(), id);
		File file = new File(dir, INFO);
		int state = FileAccess.state(file, true);
		// State 3 is the case where this call builds the file itself. A failed build is deleted so
		// no partial file stays behind, and unlock runs whether or not the build succeeded.
		if(state == 3) {
			try {
				doInfo(file, reg, text);
			} catch(IOException e) {
				FileUtils.deleteQuietly(file);
				throw e;
			} finally {
				FileAccess.unlock(file);
			}
		}
		// Returns null when the file is not ready within 1000 ms.
		return waitAndOpen(file);
	}
	
	private void doImage(File file, int page, int width, String type) throws IOException {
		try {
			OFDocument.OFDPage op = document().getPageAt(page);
			float w = size(page)[0];
			float dpi = RenderHelper.dpi(width, w);
			op.renderTo(file, type, 0f, 0f, -1f, -1f, dpi);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		} catch (RenderException e) {
			throw new IOException(e);
		}
	}
	
	public InputStream image(int page, int width, String type) throws IOException {
		log.debug("Get image({}, {}, {}) at {} [{}]", page, width, type, dir.getName(), id);
		File gd = new File(dir, String.valueOf(width));
		if(!gd.exists()) gd.mkdirs();
		
		File file = new File(gd, page + "." + type);
		// The type becomes part of the file name, so a type carrying path separators or ".." would
		// resolve outside the width folder. Comparing canonical parents rejects any such type
		// before a file is created.
		if(!gd.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
			throw new IOException("Invalid image type: " + type);
		int state = FileAccess.state(file, true);
		if(state == 3) {
			try {
				doImage(file, page, width, type);
			} catch(IOException e) {
				FileUtils.deleteQuietly(file);
				throw e;
			} finally {
				FileAccess.unlock(file);
			}
		}
		return waitAndOpen(file);
	}
	
	private void doText(File file, int page) throws IOException {
		OFDocument.OFDPage op = document().getPageAt(page);
		// 3 selects the text graph units
		List<OFDGraphUnit> list = op.list(3);
		OutputStream out = new BufferedOutputStream(FileUtils.openOutputStream(file));
		// An empty page is written as "[]" without a JsonWriter.
		if(list == null || list.isEmpty()) {
			try {
				out.write("[]".getBytes("UTF-8"));
			} finally {
				IOUtils.closeQuietly(out);
			}
		} else {
			JsonWriter writer = null;
			try {
				writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
				writer.beginArray();
				float[] size = size(page);
				float w = size[0];
				for(OFDGraphUnit gu : list) {
					// The cast relies on list(3) returning text units only.
					writeText(writer, (OFDText) gu, w);
				}
				writer.endArray();
			} finally {
				IOUtils.closeQuietly(writer);
			}
		}
	}
	
	public InputStream text(int page) throws IOException {
		log.debug("Get text({}) at {} [{}]", page, dir.getName(), id);
		File td = new File(dir, TEXT_DIR);
		if(!td.exists()) td.mkdirs();
		File file = new File(td, page + JSON);
		int state = FileAccess.state(file, true);
		if(state == 3) {
			try {
				doText(file, page);
			} catch(IOException e) {
				FileUtils.deleteQuietly(file);
				throw e;
			} finally {
				FileAccess.unlock(file);
			}
		}
		return waitAndOpen(file);
	}
	
	private void writeText(JsonWriter writer, OFDText text, float width) throws IOException {
		if(text == null)
			return;
		
		writer.beginObject();
		OFDFont font = text.getFont();
		float fontSize = 0;
		float ascent = 0;
		if(font != null) {
			String name = font.getName();
			fontSize = font.getSize();
			ascent = font.getAscent() * fontSize;
			int weight = font.getWeight();
			boolean italic = font.isItalic();
			if(name != null) {
				// Name matching is case-insensitive, and the name is written out in lower case.
				name = name.toLowerCase();
				//embedded font name: Em6aaa+FZFangSong-Z02
				if(name.contains("+")) {
					name = name.substring(name.indexOf("+") + 1);
				}
				
				boolean isBold = name.contains("bold");
				// A name containing "bold" raises a normal weight of 400 to 700. Any other
				// explicit weight is kept.
				if(isBold && weight == 400)
					weight = 700;
				
				italic = name.contains("italic") || name.contains("oblique");
				name = name.replace("bold", "").replace("italic", "").replace("oblique", "");
				// Drops a PostScript suffix, so "timesnewromanpsmt" becomes "timesnewroman".
				name = name.replaceAll("ps[_-]*mt", "");
				
			}
			writer.name("font").beginObject();
			writer.name("name").value(name);
			// The size is written only inside the font object, and weight and italic are left out
			// when they are the defaults.
			writer.name("size").jsonValue(format(fontSize * RATIO / width));
			if(weight != 400)
				writer.name("weight").value(weight);
			if(italic)
				writer.name("italic").value(italic);
		}
		
		//color
		Color fontColor = text.getFill();
		// Color is omitted for opaque black and is otherwise written as alpha, red, green, blue.
		if(fontColor != null && fontColor.getRGB() != Render.BLACK) {
			writer.name("color").beginArray();
			writer.value(fontColor.getAlpha())
			.value(fontColor.getRed())
			.value(fontColor.getGreen())
			.value(fontColor.getBlue());
			writer.endArray();
		}
		
		// Closes the font object, so color is written inside it.
		writer.endObject();
		
		//bound rect
		OFDRect rect = text.getBoundary();
		writer.name("rect").beginArray();
		writer.jsonValue(format(rect.getX() * RATIO / width))
		.jsonValue(format(rect.getY() * RATIO / width));
		writer.jsonValue(format(rect.getWidth() * RATIO / width))
		.jsonValue(format(rect.getHeight() * RATIO / width));
		writer.endArray();
		
		//text
		writer.name("code").beginArray();
		for(TextCode code : text) {
			writer.beginObject();
			//unicode string
			writer.name("text").value(code.getValue());
			writer.name("offset").beginArray();
			//code.getY() - height = text.y
			writer.jsonValue(format(code.getX() * RATIO / width)).jsonValue(format((code.getY() - fontSize) * RATIO / width));
			writer.endArray().endObject();
		}
		writer.endArray().endObject();
	}
	
	private void doOutline(File file) throws IOException {
		List<OFDOutline> list = document().operator(OFDOutline.class).list();
		OutputStream out = new BufferedOutputStream(FileUtils.openOutputStream(file));
		if (list == null || list.isEmpty()) {
			try {
				out.write("[]".getBytes("UTF-8"));
			} finally {
				IOUtils.closeQuietly(out);
			}
		} else {
			JsonWriter writer = null;
			try {
				writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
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
	
	public InputStream outline() throws IOException {
		log.debug("Get outline at {} [{}]", dir.getName(), id);
		File file = new File(dir, OUTLINE);
		int state = FileAccess.state(file, true);
		if(state == 3) {
			try {
				doOutline(file);
			} catch(IOException e) {
				FileUtils.deleteQuietly(file);
				throw e;
			} finally {
				FileAccess.unlock(file);
			}
		}
		return waitAndOpen(file);
	}
	
	private void writeOutline(JsonWriter writer, OFDOutline outline) throws IOException {
		writer.beginObject();
		String title = outline.getTitle();
		// A missing title is written as an empty string, never null.
		writer.name("title").value(title == null ? "" : title);

		//action
		OFDAction act = outline.getAction();
		if (act != null) {
			String target = act.getTarget();
			if (target != null) {
				writer.name("action");
				writer.beginArray();
				writer.beginObject();
				writer.name("type").value(OFDAction.typeValue(act.getType()));
				// The target is written raw, so it must already be a valid JSON literal.
				writer.name("page").jsonValue(target);
				OFDRect rect = act.getRegion();
				if (rect != null) {
					writer.name("dest");
					writer.beginArray();

					//get page size
					float w = 0f;
					int index = outline.getPageIndex();
					if (index != -1) {
						float[] size = size(index);
						if (size != null)
							w = size[0];
					}

					if (w > 0f) {
						// Unlike text output, outline and search rects are plain fractions of the
						// page width, not scaled by RATIO. When the width is unknown, dest stays
						// an empty array.
						writer.jsonValue(format(rect.getX() / w)).jsonValue(format(rect.getY() / w));
						writer.jsonValue(format(rect.getWidth() / w)).jsonValue(format(rect.getHeight() / w));
					}
					writer.endArray();
				}
				writer.endObject();
				writer.endArray();
			}
		}

		//children
		List<OFDOutline> children = outline.getChildren();
		if (children != null && !children.isEmpty()) {
			writer.name("children");
			writer.beginArray();
			for (OFDOutline child : outline) {
				writeOutline(writer, child);		
			}
			writer.endArray();
		}
		
		writer.endObject();
	}

	public void search(OutputStream out, String find, int startPage, int count, int searchFlag) {
		if (startPage < 0) startPage = 0;
		try {
			OFDocument od = document();
			if (count < 0) {
				count = od.getPageCount() - startPage;
			}
			// The end page is inclusive. A start of 2 with a count of 3 searches pages 2 to 4, and
			// a negative count runs to the last page.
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
					// An inner array groups consecutive lines whose predecessor reports a next
					// line. The index is advanced here as well as by the for loop, so a line with
					// a next line must be followed by another entry in the list.
					do {
						writer.beginObject();
						int page = text.getPage();
						writer.name("page").value(page);
						writer.name("text").value(text.getText());
						OFDRect rect = text.getRect();
						float w = 0, xs, ys, hs, ws;
						float[] size = size(page);
						if(size != null) w = size[0];
						xs = (float) (rect.getX() / w);
						ws = (float) (rect.getWidth() / w);
						ys = (float) (rect.getY() / w);
						hs = (float) (rect.getHeight() / w);
						writer.name("rect"); 
						writer.beginArray();
						writer.jsonValue(format(xs)).jsonValue(format(ys)).jsonValue(format(ws)).jsonValue(format(hs));
						writer.endArray();
						writer.endObject();
						if(text.isHasNext()) {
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
	
	@Override
	public void close() {
		CoreFactory.instance().destroy(source, core);
	}
	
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
