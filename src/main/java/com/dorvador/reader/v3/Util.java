/*
 * Shared static helpers for the OFD reader module. init picks a Render implementation through
 * ServiceLoader, falling back to JNIRender, and render builds instances through the cached
 * constructor. The rest loads and merges config, converts values, copies streams, maps SHA1-hashed
 * ids to cache folders whose numeric subfolders are versions, cleans the cache, builds watermark
 * annotations, prewarms page caches and downloads files. Cleanup, watermark and prewarm jobs all
 * run on one cached thread pool, which shutdown stops before closing every Closeable registered in
 * shutdowns. Fields such as cacheDir, clearPeriod, versionCount and AIO are read here but never
 * assigned in this class.
 */
package com.dorvador.reader.v3;

import com.google.gson.stream.JsonWriter;
import com.dorvador.ofd.config.Config;
import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.OFDocument.OFDPage;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.gu.OFDImage;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.util.Operator;
import com.dorvador.reader.impl.EmptyRender;
import com.dorvador.reader.impl.JNIRender;
import com.dorvador.reader.resource.OFDMarkable;
import com.dorvador.reader.resource.OFDMarkable.ImageMark;
import com.dorvador.reader.resource.OFDMarkable.Mark;
import com.dorvador.reader.resource.OFDMarkable.Place;
import com.dorvador.reader.resource.OFDMarkable.Rule;
import com.dorvador.reader.resource.OFDMarkable.TextMark;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.v3.ua.Browscap;

import ralleza.util.XMLVisitor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 工具类。
 * <p>init: 方法在模块启动时被调用，完成一些初始化的动作</p>
 * <p>shutdown: 方法在模块关闭时被调用，完成资源的释放</p>
 * 
 */
public final class Util {

  private static Logger log = LoggerFactory.getLogger(Util.class);

  // OFD 阅读器配置常量
  public static final String INFO = ".info";
  /**
   * Used for reading properties, hashing ids, reading cache info files and decoding streams, so
   * all of these agree on UTF-8.
   */
  public static final String CHARSET = "UTF-8";
  /**
   * Seeded with the start time and shared by the random page rule, random colors and random
   * placement, so results differ between runs.
   */
  public static final Random random = new Random(System.currentTimeMillis());
  /**
   * Closed in insertion order by shutdown; being a set, a resource registered twice is closed only
   * once.
   */
  public static final Set<Closeable> shutdowns = new LinkedHashSet<Closeable>();

  /**
   * Root of the per-document cache, laid out as cacheDir/<first char of hash>/<hash>/<version>;
   * both cleanup walkers start here.
   */
  public static File cacheDir;
  public static File tempDir;
  public static File webRoot;
  public static File webInf;

  public static boolean compression;
  public static boolean drawAnnotation;// 是否绘制注释

  // 支持的分辨率
  public static int[] DPIS = { 48, 96, 120, 144, 168, 192, 240, 288};

  // 清理周期
  static long clearPeriod;
  // 配置
  static Config AIO;
  // 原文件保留版本数量
  static int versionCount;

  /**
   * Must run before render, because render uses the constructor that findRenderImpl caches.
   */
  static void init() {
    CoreFactory.instance().destroy(null, -1);
    findRenderImpl();
    Browscap.instance();
  }

  /** 通过 ServiceLoader 查找 Render 实现，找不到时使用 JNIRender */
  private static void findRenderImpl() {
    // Only the class of the first provider is kept; the loaded instance is discarded, and each
    // render call creates a new object through the constructor.
    ServiceLoader<Render> loader = ServiceLoader.load(Render.class);
    Iterator<Render> it = loader.iterator();
    if (it.hasNext()) {
      renderClass = it.next().getClass();
    }
    if (renderClass == null) {
      renderClass = JNIRender.class;
    }
    // The chosen class must declare a (OFDResource, String, long) constructor. If it does not, the
    // error is only logged, renderConstructor stays null, and render then falls into its generic
    // catch and returns EmptyRender.SINGLE.
    try {
      renderConstructor = renderClass.getDeclaredConstructor(OFDResource.class, String.class, long.class);
      // Lets render call the constructor even when it is not public.
      renderConstructor.setAccessible(true);
    } catch (NoSuchMethodException e) {
      log.error(e.getMessage(), e);
    }
    log.info("Use render {}", renderClass);
  }

  /**
   * Written once by findRenderImpl and read by every render call.
   */
  private static Class<? extends Render> renderClass;
  private static Constructor<? extends Render> renderConstructor;

  /** 根据指定的 OFD 文件产生 Render 实例 */
  public static Render render(OFDResource resource, String id, long version) throws IOException {
    // Failures never reach the caller; all of them end in the shared EmptyRender.SINGLE. A missing
    // file is logged by message only, while any other constructor failure is logged with its stack
    // trace.
    try {
      return renderConstructor.newInstance(resource, id, version);
    } catch (InvocationTargetException e) {
      Throwable te = e.getTargetException();
      if (te instanceof FileNotFoundException) {
        log.error(te.getMessage());
      } else {
        log.error(e.getMessage(), e);
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return EmptyRender.SINGLE;
  }

  /** 将文件流加载到 Map 中 */
  public static Map<String, String> loadConfig(InputStream in) {
    // A null stream or a read failure gives an immutable empty map. The stream is always closed by
    // the finally block.
    if (in == null) return Collections.emptyMap();
    try {
      Properties p = new Properties();
      // Read through a UTF-8 reader, so values in the file need no unicode escapes.
      p.load(new InputStreamReader(in, CHARSET));
      Map<String, String> map = new LinkedHashMap<String, String>();
      for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
        String name = (String) en.nextElement();
        String value = p.getProperty(name);
        // Values are trimmed, so a line such as "key = abc " stores "abc".
        if (value != null) value = value.trim();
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
   * 将具有公共容器的配置进行合并，同名的 AIO 的配置被覆盖掉。
   * 例如配置文件中配置的 key-value 如下
   * <pre>
   *   render_impl=xx.yy.Impl
   *   render_master=404493098
   * </pre>
   * 
   * 当前上下文的容器名为 render，那么容器内具有
   * <pre>
   *    render.impl = xx.yy.Impl
   *    render.master = 404493098
   * </pre>
   */
  public static Map<String, String> mergeConfig(Map<String, String> config, String subsetName) {
    // The passed map itself is handed to mergeTo and returned, not a copy. With no AIO, no map or
    // no subset name, the map comes back untouched.
    if (AIO != null && config != null && subsetName != null) {
      Config subset = AIO.subset(subsetName);
      log.info("Overlay subset {} config...", subsetName);
      subset.mergeTo(config, String.class, Config.UnderLineToPoint);
      return config;
    }
    return config;
  }

  /**
   * 流的拷贝。二者都是文件流时使用 Channel 来做 IO 操作。
   * 流被关闭。
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    // Both streams are always closed, even when the copy fails, so callers must not reuse them
    // afterwards.
    try {
      if (in instanceof FileInputStream && out instanceof FileOutputStream) {
        FileChannel ifc = null, ofc = null;
        try {
          ifc = ((FileInputStream) in).getChannel();
          ofc = ((FileOutputStream) out).getChannel();
          // The channels are closed before the streams, and the transfer starts at position 0 of
          // the input channel.
          ifc.transferTo(0, ifc.size(), ofc);
        } finally {
          close(ifc);
          close(ofc);
        }
      } else {
        IOUtils.copy(in, out);
      }
    } finally {
      close(in);
      close(out);
    }
  }

  /** 读取流中的所有内容到字符串对象 */
  public static String read(InputStream in) throws IOException {
    // Reads the whole stream into memory, so it suits small inputs only; the stream is closed
    // afterwards.
    try {
      return IOUtils.toString(in, CHARSET);
    } finally {
      close(in);
    }
  }

  /** 关闭流 */
  public static void close(Closeable c) {
    // A null argument is ignored, and a close failure is only logged in short form, so calling
    // this from a finally block never hides an earlier exception.
    if (c != null) {
      try {
        c.close();
      } catch (Exception e) {
        log.error(simpleErrorMessage(e));
      }
    }
  }

  /**
   * Builds one line for a cause chain, joined by " > ". For example, an IOException "read failed"
   * caused by an EOFException with no message gives "java.io.IOException: read failed >
   * java.io.EOFException". A wrapper whose message is just its cause's toString is reduced to its
   * class name, so the cause text is not printed twice.
   */
  public static String simpleErrorMessage(Throwable e) {
    String m = e.getMessage(), n = e.getClass().getName();
    if (m == null) {
      m = e.toString();// 这样输出的信息可能包含消息、类名
    }
    Throwable cause = e.getCause();
    if (cause != null) {
      if (m.equals(cause.toString())) {
        m = e.getClass().getName();
      } else if (!m.startsWith(n)) {
        m = n + ": " + m;
      }
      m += " > " + simpleErrorMessage(cause);
    } else {
      e.getStackTrace();
    }
    return m;
  }

  /**
   * Whitespace-only strings count as empty.
   */
  public static boolean isEmpty(String v) {
    return v == null || v.trim().length() == 0;
  }

  /** 获取指定对象的 String 形式值，该对象允许为 null */
  public static String value(Object v, String def) {
    if (v == null) return def;
    return v.toString();
  }

  /**
   * Numbers are truncated, so 3.9 gives 3. Strings are trimmed and parsed; a string such as "1.5"
   * fails to parse, logs a warning and returns def.
   */
  public static long longValue(Object v, long def) {
    if (v == null) return def;
    if (v instanceof Number) return ((Number) v).longValue();
    try {
      return Long.valueOf(v.toString().trim());
    } catch (Exception e) {
      log.warn(e.getMessage());
    }
    return def;
  }

  /**
   * Parsing goes through floatValue, then the float is cast, so "2.7" gives 2.
   */
  public static int intValue(Object v, int def) {
    if (v == null) return def;
    return (int) floatValue(v, (float) def);
  }

  public static float floatValue(Object v, float def) {
    if (v == null) return def;
    if (v instanceof Number) return ((Number) v).floatValue();
    try {
      return Float.valueOf(v.toString().trim());
    } catch (Exception e) {
      log.warn(e.getMessage(), e);
    }
    return def;
  }

  /**
   * A Boolean is returned as is. Any other value goes through its trimmed string: "on" or "true"
   * in any case gives true, while "yes" or "1" gives false.
   */
  public static boolean booleanValue(Object v, boolean def) {
    if (v == null) return def;
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    return toBoolean(v.toString().trim());
  }

  private static Boolean toBoolean(String v) {
    if (v.equalsIgnoreCase("on")) {
      return true;
    }
    return Boolean.valueOf(v.trim());
  }

  /**
   * The class needs a public no-argument constructor. Null is returned when the class is missing,
   * is not a subtype of inf, or cannot be created; each case is logged.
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

  /**
   * Caches id to digest, so repeated baseDir lookups for the same document skip the SHA1
   * computation.
   */
  private static CacheAccess<String, String> idRefName = JCS.getInstance("IDRef");

  /**
   * 对给定的 String 计算 SHA1 摘要。
   * 接口保持不抛出异常，有异常时给出错误日志，直接返回传入的参数作为结果。
   * <p>结果缓存在 JCS 的 IDRef 区域中</p>
   */
  public static String hash(String id) {
    // The result is a 40-character lowercase hex SHA1 of the id's UTF-8 bytes. If hashing fails,
    // the id itself is returned and nothing is cached.
    String name = idRefName.get(id);
    if (name != null) {
      return name;
    }
    try {
      name = DigestUtils.sha1Hex(id.getBytes(CHARSET));
      idRefName.put(id, name);
      return name;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return id;
    }
  }

  /**
   * The result of mkdirs is not checked; the same File is returned either way, and null passes
   * through.
   */
  public static File mkdir(File dir) {
    if (dir != null && !dir.exists()) {
      dir.mkdirs();
      return dir;
    }
    return dir;
  }

  /** 创建文件。createNewFile 需要父级文件夹存在 */
  public static File create(File file) throws IOException {
    // If the file already exists, createNewFile leaves it alone and the existing file is returned.
    mkdir(file.getParentFile());
    file.createNewFile();
    return file;
  }

  /** 获取指定 ofd 的存储基路径 */
  public static File baseDir(String id) {
    return baseDir(id, false);
  }

  /** 获取指定 ofd 的存储基路径 */
  public static File baseDir(String id, boolean hashed) {
    // Pass hashed=true only when id is already a hash. A digest such as "a94a8f..." maps to
    // cacheDir/a/a94a8f..., spreading documents over buckets named by the first hex digit; the
    // folder is created if missing.
    String hash = hashed ? id : hash(id);
    File base = new File(new File(cacheDir, hash.substring(0, 1)), hash);
    return mkdir(base);
  }

  /** 转换名称到版本号 */
  public static long[] nameToVersion(File[] fs) {
    // A null or empty array gives null. Names that are not numbers become 0 and sort first, so
    // ["12", "3", "tmp"] gives [0, 3, 12].
    if (fs == null || fs.length == 0) return null;
    long[] vs = new long[fs.length];
    for (int i = 0; i < fs.length; i++) {
      String name = fs[i].getName();
      vs[i] = longValue(name, 0);
    }
    Arrays.sort(vs);// 版本号递增
    return vs;
  }

  /**
   * 查找最接近的 v 对应的 array 中的值。
   */
  public static int closest(int[] array, final int v) {
    // The array must be non-empty and sorted ascending. Values outside the range are clamped to
    // the ends. On a miss, binarySearch returns -(insertion point) - 1, so Math.abs(i) - 1 is the
    // insertion point, the next larger entry: 100 against DPIS gives 120.
    if (v < array[0]) return array[0];
    if (v > array[array.length - 1]) return array[array.length - 1];

    int i = Arrays.binarySearch(array, v);
    if (i >= 0) return array[i];
    return array[Math.abs(i) - 1];
  }

  /**
   * Accepts directories only. Version folders and the cache tree are made of directories, so plain
   * files such as .info are skipped.
   */
  private static FileFilter directoryFilter = new FileFilter() {
    public boolean accept(File file) {
      return file.isDirectory();
    }
  };

  /** 获取文件夹的最后一个更新版本号 */
  public static long lastVersion(File base) {
    // Returns the largest numeric folder name, or -1 when the folder has no subfolders or cannot
    // be listed.
    long[] vs = nameToVersion(base.listFiles(directoryFilter));
    if (vs == null || vs.length == 0) return -1L;
    return vs[vs.length - 1];// 最后一个为最新版本号
  }

  // 线程池，用于做一些辅助工作
  private static ExecutorService es = Executors.newCachedThreadPool();

  /**
   * 异步清理指定文件夹中的旧版本
   * <p>只保留 versionCount 个版本，excludeVer 不被删除</p>
   */
  static void clearOld(final File dir, final long excludeVer) {
    // With versionCount at 0 or less, versions are not managed and nothing is deleted.
    if (versionCount <= 0) return;// 不作版本管理
    es.submit(new Runnable() {
      public void run() {
        // versionCount is read when the task runs, not when it is submitted.
        int max = versionCount;
        File[] fs = dir.listFiles(directoryFilter);
        if (fs == null || fs.length < max) return;
        long[] vs = nameToVersion(fs);
        if (vs == null || vs.length == 0) return;

        String name = dir.getName();
        log.debug("Remove old version at {}", name);
        // The oldest vs.length - max entries are candidates. With max 3, versions 1, 2, 5, 7, 9
        // and excludeVer 2, m is 2: version 1 is deleted and 2 is kept, leaving four folders,
        // because the excluded version still uses a slot.
        if (vs.length > max) {
          int m = vs.length - max;
          for (int i = 0; i < m; i++) {
            long v = vs[i];// 最前面为旧版本
            if (excludeVer != v) {
              log.debug(" > {}", v);
              FileUtils.deleteQuietly(new File(dir, String.valueOf(v)));
            }
          }
        }
      }
    });
  }

  /**
   * 清理带有标记的文件。
   */
  static void clearMarkedImage() {
    // Walks the whole cache tree on the pool. Each file ending in ".m" is a marker: the file with
    // the same path minus ".m" is deleted, and then the marker itself, so "p1.png.m" removes
    // "p1.png".
    es.submit(new Runnable() {
      public void run() {
        log.debug("Delete all marked image");
        new DirectoryWalker<String>() {
          private int SIZE = ".m".length();

          protected void handleFile(File file, int depth, Collection<String> results)
              throws IOException {
            String name = file.getAbsolutePath();
            if (name.endsWith(".m")) {
              name = name.substring(0, name.length() - SIZE);
              FileUtils.deleteQuietly(new File(name));
              FileUtils.deleteQuietly(file);// 删除标记文件
            }
          }

          // Wraps the protected DirectoryWalker.walk so it can be called on the anonymous
          // instance, logging any IOException instead of throwing it.
          void walk() {
            try {
              walk(cacheDir, null);
            } catch (IOException e) {
              log.error(e.getMessage(), e);
            }
          }
        }.walk();
      }
    });
  }

  /** 清理缓存文件夹中过期的文件夹 */
  static void clearCache() {
    // The walker sees directories only, to depth 2: depth 0 is cacheDir, depth 1 the hash buckets,
    // depth 2 the document folders, which are the only ones judged.
    es.submit(new Runnable() {
      public void run() {
        log.debug("Clear cache...");
        new DirectoryWalker<Void>(directoryFilter, 2) {
          @Override
          protected boolean handleDirectory(File directory, int depth, Collection<Void> results)
              throws IOException {
            if (depth == 2) {
              File file = new File(directory, INFO);
              if (file.exists()) {
                // .info holds a millisecond timestamp. Empty or unparsable content falls back to
                // the current time, so that folder counts as fresh and is kept.
                String v = FileUtils.readFileToString(file, CHARSET);
                long time = longValue(v, System.currentTimeMillis());
                if (System.currentTimeMillis() - time < clearPeriod) {
                  return false;
                }
              } else {
                // Without .info, age is taken from .mate in the newest version folder. With no
                // versions the path becomes "-1/.mate", whose lastModified is 0 for a missing
                // file, so the folder counts as expired and is deleted.
                long last = lastVersion(directory);
                file = new File(directory, last + "/" + ".mate");
                if (System.currentTimeMillis() - file.lastModified() < clearPeriod) {
                  return false;
                }
              }
              log.debug("Clear {}", directory.getName());
              FileUtils.deleteQuietly(directory);
            }
            // Returning false skips the folder's contents; true lets the walk go on, limited by
            // the depth of 2.
            return true;
          }

          void walk() {
            try {
              walk(cacheDir, null);
            } catch (IOException e) {
              log.error(e.getMessage(), e);
            }
          }
        }.walk();
      }
    });
  }

  /**
   * index is 0-based, so the even rule marks pages 1, 3, 5 as people count them, and last needs
   * count. The random rule decides each page independently; an unknown rule draws nothing.
   */
  public static boolean isDraw(int index, int count, Rule rule) {
    boolean draw = false;
    switch (rule) {
      case first:
        draw = index == 0;
      break;
      case last:
        draw = (index == count - 1);
      break;
      case even:
        draw = (index % 2) == 0;
      break;
      case odd:
        draw = (index % 2) != 0;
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

  /**
   * Alpha falls between alpha and alpha + 9, so 100 gives 100 to 109.
   */
  private static Color randomColor(int alpha) {
    return new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256), alpha
        + random.nextInt(10));
  }

  /**
   * Returns the top-left corner for a graphic of gw by gh on a pw by ph page, starting from the
   * offsets. The box used for alignment grows by margin on each side: with pw 210, gw 50 and
   * margin 1, w is 52 and topCenter gives x = ox + 79. Unlisted places keep the offset point. The
   * random place ignores margin and gives x in [ox, ox + pw - gw).
   */
  public static Point2D.Double position(Place place, double pw, double ph, double gw, double gh,
      double ox, double oy, double margin) {
    double x = ox, y = oy, w = gw + 2 * margin, h = gh + 2 * margin;
    switch (place) {
      case topCenter:
        x += (pw - w) / 2;
      break;

      case topRight:
        x += pw - w;
      break;

      case middleLeft:
        y += (ph - h) / 2;
      break;

      case middleCenter:
        x += (pw - w) / 2;
        y += (ph - h) / 2;
      break;

      case middleRight:
        x += pw - w;
        y += (ph - h) / 2;
      break;

      case bottomLeft:
        y += ph - h;
      break;

      case bottomCenter:
        x += (pw - w) / 2;
        y += ph - h;
      break;

      case bottomRight:
        x += pw - w;
        y += ph - h;
      break;

      case random:
        double ww = pw - gw, hh = ph - gh;// 随机位置
        x += ww * random.nextDouble();
        y += hh * random.nextDouble();
      break;

      default:
      break;
    }
    return new Point2D.Double(x, y);
  }

  /**
   * Caches zero-based glyph outlines by font hashCode and text, so repeated marks skip building
   * the outline.
   */
  private static CacheAccess<String, Shape> fontPaths = JCS.getInstance("FontPath");

  /**
   * Moves the shape so its bounds start at 0,0; the boundary offset set later then places it
   * alone.
   */
  private static Shape translateToZero(Shape shape) {
    Rectangle2D rect = shape.getBounds2D();
    return AffineTransform.getTranslateInstance(-rect.getX(), -rect.getY())
        .createTransformedShape(shape);
  }

  /**
   * Rotates the image onto a transparent ARGB canvas sized to the rotated bounds. Translating by
   * the negative bounds origin keeps every rotated pixel at non-negative coordinates; a 100 by 50
   * image turned 90 degrees gives a canvas about 50 by 100.
   */
  private static BufferedImage scaleImage(BufferedImage image, int angle) {
    int iw = image.getWidth(), ih = image.getHeight();
    AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(angle));
    Rectangle2D rect = new Rectangle2D.Double(0, 0, iw, ih);
    rect = at.createTransformedShape(rect).getBounds2D();
    BufferedImage bi = new BufferedImage((int) rect.getWidth(), (int) rect.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bi.createGraphics();
    g2d.translate(-rect.getX(), -rect.getY());
    g2d.transform(at);
    g2d.drawImage(image, 0, 0, iw, ih, null);
    g2d.dispose();
    return bi;
  }

  /* ****************** 给定的 OFD 添加水印、水印生成过程 ****************** */

  /** 构造一个注释对象 */
  public static OFDAnnotation newMark(float[] pageSize, Mark mark) throws IOException {
    // pageSize holds width then height. Marks other than TextMark and ImageMark produce no
    // graphic, and null is returned.
    OFDGraphUnit o = null;
    float pw = pageSize[0], ph = pageSize[1];
    if (mark instanceof TextMark) {
      TextMark tm = (TextMark) mark;
      String text = tm.text;
      float lineWidth = 1;// 线宽为 1 mm

      Color color = tm.color;
      // Compared by identity with the sentinel, so each call, and thus each page, gets a new
      // random color.
      if (color == OFDMarkable.randomColor) {
        color = randomColor(100);
      }

      Shape origin = null;
      Font font = tm.font;

      String key = font.hashCode() + "-" + text;
      origin = fontPaths.get(key);
      if (origin == null) {
        origin = translateToZero(AWT.shape(font, tm.text));
        fontPaths.put(key, origin);
      }

      OFDPath path = new OFDPath();
      Rectangle2D oldBound = origin.getBounds2D();
      int angle = tm.angle;
      // Rotates about the centre of the unrotated bounds, then moves back to zero, so the boundary
      // takes the rotated width and height.
      if (angle != 0) {
        AffineTransform at = new AffineTransform();
        at.rotate(Math.toRadians(angle), oldBound.getWidth() / 2, oldBound.getHeight() / 2);
        Shape shape = translateToZero(at.createTransformedShape(origin));
        path.setPath(shape);
        Rectangle2D r2d = shape.getBounds2D();
        // When outlining, the line width is the margin, so the stroke stays inside the page area
        // that position measured.
        Point2D position = position(mark.place, pw, ph, r2d.getWidth(), r2d.getHeight(),
            tm.offsetX, tm.offsetY, tm.outline ? lineWidth : 0);
        path.setBoundary(new OFDRect(position.getX(), position.getY(), r2d.getWidth(), r2d
            .getHeight()));
      } else {
        path.setPath(origin);
        Point2D position = position(mark.place, pw, ph, oldBound.getWidth(), oldBound.getHeight(),
            tm.offsetX, tm.offsetY, tm.outline ? lineWidth : 0);
        path.setBoundary(new OFDRect(position.getX(), position.getY(), oldBound.getWidth(),
            oldBound.getHeight()));
      }
      if (tm.outline) {
        // new Color(rgb, true) keeps the alpha packed in getRGB, including the random alpha.
        path.setStroke(new Color(color.getRGB(), true));
        OFDLine line = new OFDLine();
        line.setJoin(1);// 圆角
        line.setWidth(lineWidth / 2);
        path.setLine(line);
      } else {
        path.setFill(new Color(color.getRGB(), true));
      }
      o = path;
    } else if (mark instanceof ImageMark) {
      ImageMark imageMark = (ImageMark) mark;
      // The boundary uses the mark's own width and height, not the pixel size of the image. When
      // rotated, it uses the bounds of that rectangle turned about the origin.
      BufferedImage image = imageMark.image;
      final String fmt = "png";
      float w = imageMark.width, h = imageMark.height;
      int angle = imageMark.angle;
      OFDImage ot = new OFDImage();
      ot.setFormat(fmt);
      if (angle != 0) {
        image = scaleImage(image, angle);
        Rectangle2D rect = AffineTransform.getRotateInstance(Math.toRadians(angle))
            .createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds2D();
        Point2D position = position(mark.place, pw, ph, rect.getWidth(), rect.getHeight(),
            mark.offsetX, mark.offsetY, 0);
        ot.setBoundary(new OFDRect(position.getX(), position.getY(), rect.getWidth(), rect
            .getHeight()));
      } else {
        Point2D position = position(mark.place, pw, ph, w, h, mark.offsetX, mark.offsetY, 0);
        ot.setBoundary(new OFDRect(position.getX(), position.getY(), w, h));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Written as PNG so that the transparent corners left by rotation survive.
      ImageIO.write(image, fmt, out);
      ot.setImage(out.toByteArray());
      o = ot;
    }

    // The graphic is wrapped as the appearance of a new annotation; for unknown mark types null is
    // returned.
    if (o != null) {
      OFDAnnotation an = new OFDAnnotation();
      an.setCreator("SWR");
      an.setType(5);
      an.setAppearance(o);
      return an;
    }
    return null;
  }

  /** 为指定的 OFD 文件批量添加水印 */
  public static void addMark(final File ofd, final File out, final Mark mark) {
    es.submit(new Runnable() {
      public void run() {
        OFDocument doc = null;
        try {
          log.debug("Add mark to {}", out.getAbsolutePath());
          FileUtils.copyFile(ofd, out);
          doc = OFDocument.open(out, new String[0]);
          int c = doc.getPageCount();
          for (int i = 0; i < c; i++) {
            if (isDraw(i, c, mark.rule)) {
              OFDPage page = doc.getPageAt(i);
              float[] size = page.size();
              OFDAnnotation an = Util.newMark(size, mark);
              if (an != null) {
                Operator<OFDAnnotation> oa = page.operator(OFDAnnotation.class);
                oa.add(an);
              }
            }
          }
          doc.save();
          doc.close();
          log.debug("Add mark complete");
        } catch (Exception e) {
          log.error(e.getMessage(), e);
          // On failure the document is closed quietly without saving.
          IOUtils.closeQuietly(doc);
        }
      }
    });
  }

  /* ****************** 准备绘制返回的对象 ****************** */

  /**
   * 准备数据。
   * <p>异步为每个文档生成基本信息以及前 10 页的图像和文本缓存</p>
   */
  static void ready(final OFDResource producer, final String[] ids, final int[] dpi,
      final String type) {
    // Submits one task per id, each using JNIRender with version -1 directly rather than the class
    // chosen by findRenderImpl. Every returned object is closed at once, since only the caches
    // filled as a side effect are wanted.
    for (final String id : ids) {
      es.submit(new Runnable() {
        public void run() {
          log.debug("Preparing {}", id);
          JNIRender render = null;
          try {
            render = new JNIRender(producer, id, -1);

            close(render.info());// 产生所有基本的缓存
            int count = render.count();
            // 前 10 页
            int c = Math.min(count, 10);
            // Covers at most the first 10 pages, at each requested dpi.
            for (int i = 0; i < c; i++) {
              for (int d : dpi) {
                close(render.image(i, d, type));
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

  /**
   * Writes an element as an object with "name", an optional "attr" object of attribute local names
   * and values, and then either a "child" array in document order or, for an element with no child
   * elements, its text under "value".
   */
  private static void e2j(JsonWriter writer, Element element) throws IOException {
    writer.beginObject();
    writer.name("name").value(element.getLocalName());

    NamedNodeMap attrs = element.getAttributes();
    if (attrs != null) {
      int len = attrs.getLength();
      if (len > 0) {
        writer.name("attr");
        writer.beginObject();
        for (int i = 0; i < len; i++) {
          Node attr = attrs.item(i);
          String name = attr.getLocalName();
          String val = attr.getNodeValue();
          writer.name(name).value(val);
        }
        writer.endObject();
      }
    }

    List<Element> child = XMLVisitor.children(element);
    if (!child.isEmpty()) {
      writer.name("child");
      writer.beginArray();
      for (Element e : child) {
        e2j(writer, e);
      }
      writer.endArray();
    } else {
      String val = element.getTextContent();
      if (val != null) writer.name("value").value(val);
    }
    writer.endObject();
  }

  /**
   * Any parse or write failure reaches the caller wrapped in an IOException.
   */
  private static void xml2JSON(JsonWriter writer, File xml) throws IOException {
    try {
      Document doc = XMLVisitor.parse(xml, true);
      e2j(writer, doc.getDocumentElement());
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /** 提交任务 */
  public static <V> Future<V> submit(Callable<V> callable) {
    // Shares the pool with the background jobs, so shutdown also interrupts these tasks.
    return es.submit(callable);
  }

  /** 提交任务 */
  public static <V> void submit(FutureTask<V> ft) {
    es.submit(ft);
  }

  /** 模块停止 */
  static void shutdown() {
    // shutdownNow interrupts running tasks and drops queued ones before the registered resources
    // are closed in insertion order, with close errors ignored.
    es.shutdownNow();
    for (Closeable shutdown : shutdowns) {
      IOUtils.closeQuietly(shutdown);
    }
  }

  /** 下载文件 */
  public static File doGet(File file, String url, boolean force) throws IOException {
    // An existing file is reused unless force is set. Only a 200 response is written to the file;
    // any other status returns null and leaves the file as it was. The parent folder must already
    // exist.
    if (!force && file.exists()) {
      return file;
    }
    log.debug("Request URL {}", url);
    CloseableHttpClient client = HttpClients.createDefault();
    try {
      CloseableHttpResponse response = client.execute(new HttpGet(url));
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        OutputStream os = null;
        try {
          os = new FileOutputStream(file);
          response.getEntity().writeTo(os);
        } finally {
          IOUtils.closeQuietly(os);
        }
        return file;
      }
      return null;
    } finally {
      IOUtils.closeQuietly(client);
    }
  }

  /**
   * Standalone entry point that runs xml2JSON on a fixed input file and writes the JSON to a fixed
   * output file.
   */
  public static void main(String[] args) {
    try {
      JsonWriter writer = new JsonWriter(new OutputStreamWriter(FileUtils
          .openOutputStream(new File("D:/temporary/x2j.json")), CHARSET));
      xml2JSON(writer, new File("D:/temporary/Content.xml"));
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
