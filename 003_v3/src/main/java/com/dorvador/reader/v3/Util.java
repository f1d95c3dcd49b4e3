package com.dorvador.reader.v3;

import com.dorvador.ofd.config.Config;
import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.util.ExtendedGeneralPath;
import com.dorvador.ofd.render.util.Operator;
import com.dorvador.reader.resource.OFDMarkable;
import com.dorvador.reader.resource.OFDResource;

import ralleza.util.Hex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util{
	private static Logger log=LoggerFactory.getLogger(Util.class);
	public final static String INFO = ".info";
	
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public final static String CHARSET = "UTF-8";

	public static File cacheDir;

	//超过这段时间的数据将被清除
	static long clearPeriod;
	
	public static boolean compression;
	private final static Random random = new Random(System.currentTimeMillis());

	
	static Config AIO ;
	
	static int versionCount;

	/**
	 * Always closes the stream. A read error gives an empty map. Values are trimmed, and keys keep
	 * the order in which Properties enumerates them.
	 */
	public static Map<String, String> loadConfig(InputStream in) {
		if (in == null)
			return Collections.emptyMap();

		try {
			Properties p = new Properties();
			p.load(new InputStreamReader(in, CHARSET));
			Map<String, String> map = new LinkedHashMap<String, String>();
			Enumeration<?> en = p.propertyNames();
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				String value = p.getProperty(name);
				if (value != null) {
					value = value.trim();
				}
				map.put(name, value);
			}
			return map;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Merges the subset into the given map and returns that same map. Without AIO or either
	 * argument, the map is returned unchanged.
	 */
	public static Map<String, String> mergeConfig(Map<String, String> config, String subsetName) {
		if (AIO == null || config == null || subsetName == null) {
			return config;
		}
		Config subset=AIO.subset(subsetName);
		log.info("Overlay subset {} config...",subsetName);
		subset.mergeTo(config,String.class, Config.UnderLineToPoint);
		return config;
	}

	/**
	 * Both streams are closed on every path.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			if (in instanceof FileInputStream && out instanceof FileOutputStream) {
				FileChannel inChannel = null;
				FileChannel outChannel = null;
				try {
					inChannel = ((FileInputStream) in).getChannel();
					outChannel = ((FileOutputStream) out).getChannel();
					// Copies the whole file from its start, however much of the stream was already
					// read.
					inChannel.transferTo(0, inChannel.size(), outChannel);
				} finally {
					close(inChannel);
					close(outChannel);
				}
			} else {
				IOUtils.copy(in, out);
			}
		} finally {
			close(in);
			close(out);
		}
	}

	public static String read(InputStream in) throws IOException {
		try {
			return IOUtils.toString(in, CHARSET);
		} finally {
			close(in);
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	static boolean isEmpty(String v) {
		return v == null || v.trim().length() == 0;
	}

	public static String value(Object value, String def) {
		if (value == null)
			return def;
		return value.toString();
	}

	public static long longValue(Object value, long def) {
		if (value == null) {
			return def;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return Long.valueOf(value.toString().trim());
		} catch (Exception e) {
			log.error(e.getMessage());
			return def;
		}
	}

	public static int intValue(Object value, int def) {
		if (value == null) {
			return def;
		}
		// Goes through float, so "3.9" gives 3 and large whole numbers lose precision.
		Float f = floatValue(value, def);
		return f.intValue();
	}

	public static float floatValue(Object value, float def) {
		if (value == null) {
			return def;
		}
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		try {
			return Float.valueOf(value.toString().trim());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return def;
		}
	}

	public static boolean booleanValue(Object value, boolean def) {
		if (value == null) {
			return def;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return toBoolean(value.toString().trim());
	}

	/**
	 * Only "on" or "true" in any case gives true; everything else gives false.
	 */
	private static Boolean toBoolean(String text) {
		if (text.equalsIgnoreCase("on")) {
			return true;
		}
		return Boolean.valueOf(text.trim());
	}

	/**
	 * The class needs an accessible no-argument constructor. A failure or a wrong type gives null.
	 */
	static <T> T findAndNew(String clazz, Class<T> inf) {
		try {
			Class<?> c = Class.forName(clazz);
			if (inf.isAssignableFrom(c)) {
				Object o = c.newInstance();
				return inf.cast(o);
			} else {
				log.error("{} is not subclass of {}", clazz, inf);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}
	
	private static CacheAccess<String, String> idRefName = JCS.getInstance("IDRef");
	
	/**
	 * 通过doc ref id 得到存储名称
	 */
	public static String hash(String id) {
		String name = idRefName.get(id);
		if (name != null) {
			return name;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] ret = md.digest(id.getBytes(Util.CHARSET));
			name = new String(Hex.encodeHex(ret, false));
			idRefName.put(id,name);
			return name;
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
		return id;
	}

	public static File mkdir(File dir) {
		if (dir == null || dir.exists()) {
			return dir;
		}
		dir.mkdirs();
		return dir;
	}

	public static File create(File file) throws IOException {
		mkdir(file.getParentFile());
		file.createNewFile();
		return file;
	}

	public static File baseDir(String id) {
		return baseDir(id, false);
	}

	/**
	 * With hashed set, id must already be a hash name. The first character picks a shard
	 * directory: name "3AF0..." maps to cacheDir/3/3AF0...
	 */
	public static File baseDir(String id, boolean hashed) {
		String hash = hashed ? id : hash(id);
		File base = new File(new File(cacheDir, hash.substring(0, 1)), hash);
		return Util.mkdir(base);
	}

	/**
	 * Names that are not numbers become 0 and are logged. The result is sorted ascending, so the
	 * newest version is last. An empty or null listing gives null.
	 */
	public static long[] nameToVersion(File[] files) {
		if (files == null || files.length == 0) {
			return null;
		}
		long[] versions = new long[files.length];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			versions[i] = longValue(name, 0l);
		}
		Arrays.sort(versions);
		return versions;
	}

	/**
	 * Expects a non-empty array sorted ascending. Values outside the range clamp to the ends;
	 * otherwise it returns the smallest element not below v, e.g. {72, 96, 150} with v=100 gives
	 * 150, not 96.
	 */
	static int closest(int[] array, int v) {
		if (v < array[0]) {
			return array[0];
		}
		if (v > array[array.length - 1]) {
			return array[array.length - 1];
		}
		int i = Arrays.binarySearch(array, v);
		if (i >= 0) {
			return array[i];
		}
		return array[Math.abs(i) - 1];
	}

	private static FileFilter directoryFilter=new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};
	/**
	 * 取最新版本
	 */
	public static long lastVersion(File base) {
		long[] vs = Util.nameToVersion(base.listFiles(directoryFilter));
		if (vs == null || vs.length == 0) {
			return -1l;
		}
		return vs[vs.length - 1];
	}

	/**
	 * A versionCount of zero or less turns version clearing off. Runs in the background, so the
	 * directory may change before the task lists it.
	 */
	static void clearOld(final File dir, final long excludeVer) {
		if(versionCount<=0){
			return ;
		}
		executor.submit(new Runnable() {
			public void run() {
				int max = versionCount;
				File[] fs = dir.listFiles(directoryFilter);
				if (fs==null || fs.length<max) {
					return;
				}

				long[] vs = Util.nameToVersion(fs);
				if (vs == null || vs.length == 0) {
					return;
				}
				String name=dir.getName();
				log.debug("Remove old version at {}", name);
				// Deletes the oldest vs.length - max versions. When excludeVer is among them it is
				// skipped and not replaced, so max + 1 versions remain.
				if (vs.length > max) {
					int removeCount = vs.length - max;
					for (int i = 0; i < removeCount; i++) {
						long version=vs[i];
						if(excludeVer!=version){
							log.debug(" > {}", version);
							FileUtils.deleteQuietly(new File(dir, String.valueOf(version)));
						}
					}
				}
			}
		});
	}

	static void clearMarkedImage() {
		executor.submit(new Runnable() {
			public void run() {
				log.debug("Delete all marked image");
				// 删除缓存图片
				DirectoryWalker<String> walker = new DirectoryWalker<String>() {
					private int SIZE = ".m".length();

					// A ".m" file marks the image named by its path without the suffix, e.g.
					// "p1.png.m" deletes "p1.png" and then the marker itself.
					protected void handleFile(File file, int depth, Collection<String> results) throws IOException {
						String name = file.getAbsolutePath();
						// 标识文件
						if (name.endsWith(".m")) {
							name = name.substring(0, name.length() - SIZE);
							FileUtils.deleteQuietly(new File(name));
							FileUtils.deleteQuietly(file);
						}
					}

					void walk() {
						try {
							this.walk(cacheDir, null);
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
					}
				};
				walker.walk();
			}
		});
	}

	static void clearCache() {
		executor.submit(new Runnable() {
			public void run() {
				log.debug("Clear cache...");
				// 清除缓存块数据
				DirectoryWalker<Void> walker = new DirectoryWalker<Void>(directoryFilter, 2) {
					// The walk starts at cacheDir with depth 0, so depth 2 is each cacheDir/<first
					// char>/<hash> directory. Returning false keeps a fresh directory and skips
					// walking into it.
					protected boolean handleDirectory(File directory, int depth, Collection<Void> results) throws IOException {
						if (depth == 2) {
							// 最后一层
							File file = new File(directory, INFO);
							if (file.exists()) {
								String content = FileUtils.readFileToString(file, CHARSET);
								// .info holds a time in milliseconds. Unreadable content counts as
								// now, so such a directory is kept; a missing .info means the
								// directory is deleted.
								long time = longValue(content, System.currentTimeMillis());
								if (System.currentTimeMillis() - time < clearPeriod) {
									return false;
								}
							}
							log.debug("Clear {}", directory.getName());
							FileUtils.deleteQuietly(directory);
						}
						return true;
					}

					void walk() {
						try {
							walk(cacheDir, null);
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
					}
				};
				walker.walk();
			}
		});
	}

	/**
	 * index is zero-based, so "even" marks pages 1, 3, 5 as people count them, and "odd" marks
	 * pages 2, 4, 6.
	 */
	static boolean isDraw(int index, int count, OFDMarkable.Rule rule) {
		boolean draw = false;
		switch (rule) {
		case first:
			draw = index == 0;
			break;
		case last:
			draw = index == count - 1;
			break;
		case even:
			draw = index % 2 == 0;
			break;
		case odd:
			draw = index % 2 != 0;
			break;
		case random:
			draw = random.nextBoolean();
			break;
		case all:
			draw = true;
			break;
		default:
			break;
		}
		return draw;
	}

	private static Color randomColor(int alpha) {
		// Alpha grows by 0 to 9 above the argument, so the argument must stay at or below 246 to
		// fit Color's 0-255 range; 100 gives 100-109.
		return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256), alpha +random.nextInt(10));
	}

	/**
	 * The origin is the top left, with y growing downward. The center placements ignore margin.
	 */
	public static Point2D position(OFDMarkable.Place place, double ow, double oh, double iw, double ih, double margin) {
		double x = 0;
		double y = 0;
		switch (place) {
		case topLeft:{
			y = margin;
			x = margin;
			break;
		}
		case topCenter:{
			x =  (ow - iw) / 2;
			y = margin;
			break;
		}
		case topRight:{
			// For ow=210, iw=50 and margin=1, x is 159.
			x = ow - iw - margin;
			y = margin;
			break;
		}
		case middleLeft:{
			x = margin;
			y = (oh - ih) / 2;
			break;
		}
		case middleCenter:{
			x = (ow - iw) / 2;
			y = (oh - ih) / 2;
			break;
		}
		case middleRight:{
			x = ow - iw - margin;
			y = (oh - ih) / 2;
			break;
		}
		case bottomLeft:{
			x = margin;
			y = oh - ih - margin;
			break;
		}
		case bottomCenter:{
			x = (ow - iw) / 2;
			y = oh - ih - margin;
			break;
		}
		case bottomRight:{
			x = ow - iw - margin;
			y = oh - ih - margin;
			break;
		}
		case random:
			// Random offsets start at 0, not at margin: x lies in [0, ow - iw - 2*margin).
			double ww = ow - iw - margin * 2;
			double hh = oh - ih - margin * 2;
			x = ww * random.nextDouble();
			y = hh * random.nextDouble();
			break;
		default:
			break;
		}
		return new Point2D.Double(x, y);
	}

	private static CacheAccess<Font, ExtendedGeneralPath> fontPathCache = JCS.getInstance("FontPath");
	static OFDAnnotation newMark(float[] size, OFDMarkable.Mark mark) {
		if (mark instanceof OFDMarkable.TextMark) {
			OFDMarkable.TextMark textMark = (OFDMarkable.TextMark) mark;
			Color color = textMark.color;
			if (color == OFDMarkable.randomColor) {
				color = randomColor(100);
			}
			float w = size[0];
			float h = size[1];
			// The font scales with the page width: size 48 on a 210-wide page becomes 10.08.
			Font font = textMark.font.deriveFont(textMark.font.getSize2D()*w/1000f);
			ExtendedGeneralPath glyphPath=fontPathCache.get(font);
			if(glyphPath==null){
				Shape shape = AWT.shape(font,  textMark.text);
				Rectangle2D rect = shape.getBounds2D();
				// Shifting by the bounds' corner puts the glyph path at (0, 0), so its boundary
				// can be placed directly at the computed position.
				PathIterator pathIterator = shape.getPathIterator(AffineTransform.getTranslateInstance(-rect.getX(), -rect.getY()));
				glyphPath = AWT.iterate(pathIterator);
				fontPathCache.put(font, glyphPath);
			}
			
			OFDAnnotation annotation = new OFDAnnotation();
			annotation.setType(5);

			OFDPath path = new OFDPath();
			com.dorvador.ofd.render.awt.geom.Rectangle2D rect = glyphPath.getBounds2D();
			Point2D p = position(mark.place, w, h, rect.getWidth(), rect.getHeight(), 1);
			path.setBoundary(new OFDRect((float)p.getX(), (float)p.getY(), (float)rect.getWidth(), (float)rect.getHeight()));
			path.setStroke(new com.dorvador.ofd.render.awt.Color(color.getRGB(), true));
			path.setPath(glyphPath);
			OFDLine line = new OFDLine();
			line.setJoin(1);
			line.setWidth(0.5f);
			path.setLine(line);
			
			annotation.setAppearance(path);
			return annotation;
		}
		// Only text marks are drawn; any other mark gives null, and the page is left as it is.
		return null;
	}

	public static void addMark(final File ofd, final File out, final OFDMarkable.Mark mark) {
		executor.submit(new Runnable() {
			public void run() {
				try {
					log.debug("Add mark to {}", out.getAbsolutePath());
					// Marks are written to the copy, so the source file is never modified.
					// Failures are only logged.
					FileUtils.copyFile(ofd, out);
					OFDocument doc = OFDocument.open(out);
					int pageCount = doc.getPageCount();
					for (int i = 0; i < pageCount; i++) {
						if (isDraw(i, pageCount, mark.rule)) {
							OFDocument.OFDPage page = doc.getPageAt(i);
							float[] size=page.size();
							OFDAnnotation annotation = newMark(size, mark);
							if (annotation != null) {
								Operator<com.dorvador.ofd.render.model.OFDAnnotation> annotationOperator = page.operator(com.dorvador.ofd.render.model.OFDAnnotation.class);
								annotationOperator.add(annotation);
							}
						}
					}
					doc.save();
					doc.close();
					log.debug("Add mark complete");
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Prepares at most the first 10 pages of each id, once for every dpi.
	 */
	static void ready(final OFDResource producer, String[] ids, final int[] dpi, final String type) {
		for (final String id : ids) {
			executor.submit(new Runnable() {
				public void run() {
					log.debug("Preparing {}", id);
					Render render = null;
					try {
						render = new Render(producer, id, -1);
						close(render.info());
						int count = render.count();
						int c = Math.min(count, 10);
						for (int i = 0; i < c; i++) {
							for (int d : dpi) {
								close(render.image(i, d ,type));
							}
							close(render.text(i));
							close(render.text(i));
						}
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					} finally {
						close(render);
					}
				}
			});
		}
	}

	// 关闭时
	static void shutdown() {
		// Interrupts running tasks and drops queued ones; any later submit is rejected.
		executor.shutdownNow();
	}
}
