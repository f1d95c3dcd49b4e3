/*
 * Serves an OFD document to a reader client as rendered page images, JSON files and streams, built
 * on a core that is created lazily and shared by every output method. Most public outputs hand
 * FileAccessNIO a target file under this render's folders, together with an action whose do-method
 * writes that file, and they return the stream FileAccessNIO gives back. Coordinates in the JSON
 * are scaled against the page width taken from the core's page sizes, most often as thousandths of
 * it. Numbers go through a per-thread three-decimal format. Watermarks from a markable producer
 * are added to a page as annotations before it is rendered, and the annotation listings leave them
 * out again. Text search results above 1000 lines are kept in a shared cache under a random id and
 * are then served page by page.
 */
package com.dorvador.reader.impl;

import com.google.gson.stream.JsonWriter;
import com.dorvador.ofd.gmt.ses.SES_ESPictrueInfo;
import com.dorvador.ofd.gmt.ses.SES_ESPropertyInfo;
import com.dorvador.ofd.gmt.ses.SES_SealInfo;
import com.dorvador.ofd.gmt.ses.SES_Signature;
import com.dorvador.ofd.gmt.ses.SESeal;
import com.dorvador.ofd.gmt.ses.TBS_Sign;
import com.dorvador.ofd.gmt.ses.util.SESHelper;
import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.model.OFDAction;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDFont;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDMatrix;
import com.dorvador.ofd.render.model.OFDOutline;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.OFDRefer;
import com.dorvador.ofd.render.model.OFDSemantic;
import com.dorvador.ofd.render.model.OFDSignature;
import com.dorvador.ofd.render.model.OFDTextLine;
import com.dorvador.ofd.render.model.gu.OFDImage;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;
import com.dorvador.ofd.render.util.Annotations;
import com.dorvador.ofd.render.util.Operator;
import com.dorvador.ofd.render.util.RenderHelper;
import com.dorvador.ofd.render.util.Searcher;
import com.dorvador.reader.resource.NotRegisteredResource;
import com.dorvador.reader.resource.OFDMarkable;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.v3.AWT;
import com.dorvador.reader.v3.CoreFactory;
import com.dorvador.reader.v3.FileAccessNIO;
import com.dorvador.reader.v3.Render;
import com.dorvador.reader.v3.Util;

import ralleza.util.Base64;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ofd渲染引擎接口.
 *
 */
public class JNIRender extends Render {

    /** The Constant log. */
    private static Logger log = LoggerFactory.getLogger(JNIRender.class);

    /** The Constant DEMO_MARK. */
    private static final String DEMO_MARK = "RuntimeMark";

    /** The Constant MARKED. */
    public static final String MARKED = ".m";

    /** The Constant BLACK. */
    private static final int BLACK = new Color(0, 0, 0, 255).getRGB();

    /** The formatter. */
    private static ThreadLocal<DecimalFormat> formatter = new ThreadLocal<DecimalFormat>() {
        // Each thread's first get() calls this once, and later format() calls on that thread reuse
        // the same instance.
        @Override
        protected DecimalFormat initialValue() {
            // DecimalFormat is not thread-safe, so each thread keeps its own instance. "0.###"
            // with HALF_UP gives 12.3456 → "12.346" and 2.0 → "2". The result is written raw via
            // jsonValue, so it must stay a plain number with a dot whatever the default locale.
            DecimalFormat format = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
            format.setRoundingMode(RoundingMode.HALF_UP);
            return format;
        }
    };

    /** The searches. */
    private static final CacheAccess<String, List<OFDTextLine>> searches = JCS.getInstance("Search");

    /** The factory. */
    private static final CoreFactory factory = CoreFactory.instance();

    /** The core. */
    private CoreFactory.Core core;

    /** The support. */
    private final boolean markSupport = this.producer instanceof OFDMarkable;

    /**
     * Instantiates a new JNI ofd render.
     *
     * @param producer
     *            the source
     * @param id
     *            the id
     * @throws IOException
     */
    public JNIRender(OFDResource producer, String id) throws IOException {
        // Delegates with version -1, which reaches the four-argument constructor with a null
        // source file.
        this(producer, id, -1L);
    }

    /**
     * Instantiates a new JNI ofd render.
     *
     * @param producer
     *            the source
     * @param id
     *            the id
     * @param version
     *            the version
     * @throws IOException
     */
    public JNIRender(OFDResource producer, String id, long version) throws IOException {
        // Passes a null source, so core() obtains the file through readyData() on first use.
        this(producer, id, version, null);
    }

    /**
     * Instantiates a new JNI ofd render.
     *
     * @param producer
     *            the source
     * @param id
     *            the id
     * @param version
     *            the version
     * @param source
     *            the file
     * @throws IOException
     */
    public JNIRender(OFDResource producer, String id, long version, File source) throws IOException {
        // The markSupport field is evaluated only after this call returns, so it sees whatever
        // producer Render holds by then.
        super(producer, id, version, source);
    }

    /**
     * Format.
     *
     * @param v
     *            the v
     * @return the string
     */
    private static String format(double v) {
        // For example, 0.12345 gives "0.123" and 1000.0 gives "1000", using the formatter of the
        // calling thread.
        return formatter.get().format(v);
    }

    /**
     * Type.
     *
     * @param file
     *            the file
     * @return the int
     */
    private static int type(File file) {
        // Classifies a zip file by its entries. It returns 1 when an OFD.xml entry exists, 2 when
        // a mimetype entry reads application/epub+zip, and 0 otherwise, including when the file
        // cannot be opened as a zip.
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            ZipEntry entry = zip.getEntry("OFD.xml");
            // OFD.xml is checked first, so an archive holding both entries is reported as 1.
            if (entry != null) {
                return 1; // ofd
            }

            entry = zip.getEntry("mimetype");
            if (entry != null) {
                // The text that Util.read returns must equal the literal exactly; anything else
                // falls through to 0.
                String mime = Util.read(zip.getInputStream(entry));
                if ("application/epub+zip".equals(mime)) {
                    return 2; // epub
                }
            }

            return 0;
        }
        catch (IOException e) {
            return 0;
        }
        finally {
            // Closing runs in finally for every return path, and a failure to close is only logged
            // without changing the result.
            if (zip != null) {
                try {
                    zip.close();
                }
                catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Core.
     *
     * @return the core
     * @throws IOException
     * @throws TimeoutException
     */
    private CoreFactory.Core core() throws IOException, TimeoutException {
        // The cached core is returned as it is. dispose() clears it, so the next call builds a new
        // one.
        if (core != null) {
            return core;
        }

        // Without a source file, readyData() supplies one, and it is kept in source for later
        // calls.
        if (source == null) {
            source = readyData();
        }

        if (core == null) {
            // The core is requested from the shared factory with this render's source, hash and
            // version.
            core = factory.produce(source, hash, version);
        }
        return core;
    }

    /**
     * Document.
     *
     * @return the OFD document
     * @throws IOException
     * @throws TimeoutException
     */
    public OFDocument document() throws IOException, TimeoutException {
        // The first call builds the core through core(), which may throw TimeoutException; each
        // caller converts or swallows that in its own way.
        return core().document();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorvador.reader.v3.Render#count()
     */
    @Override
    public int count() throws IOException {
        try {
            // A timeout while building the core is reported as zero pages instead of an exception,
            // so loops bounded by count() then do nothing.
            return document().getPageCount();
        }
        catch (TimeoutException e) {
            return 0;
        }
    }

    /**
     * Page.
     *
     * @param index
     *            the index
     * @return the OFD document. OFD page
     * @throws IOException
     */
    private OFDocument.OFDPage pageAt(int index) throws IOException {
        try {
            return document().getPageAt(index);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            // Failures other than IOException, including the TimeoutException from document(), are
            // wrapped so that callers deal with one checked type.
            throw new IOException(e);
        }
    }

    /**
     * Output.
     *
     * @param target
     *            the target
     * @param gzip
     *            the gzip
     * @return the output stream
     * @throws IOException
     */
    private OutputStream output(File target, boolean gzip) throws IOException {
        // FileUtils.openOutputStream creates missing parent folders. The buffered stream is
        // wrapped by gzip, not replaced.
        OutputStream os = new BufferedOutputStream(FileUtils.openOutputStream(target));

        // 使用gzip压缩
        if (gzip && Util.compression) {
            os = new GZIPOutputStream(os);
        }

        return os;
    }

    /**
     * Size.
     *
     * @param page
     *            the page
     * @return the the size
     */
    private float[] size(int page) throws IOException {
        try {
            // The array holds the page width at [0] and the height at [1]; doInfo also reads a
            // third value at [2].
            return core().sizeAt(page);
        }
        catch (TimeoutException e) {
            // A timeout gives null, and each caller has its own fallback: width() uses 1, doInfo
            // uses zeros, and isOutside treats the rect as outside.
            return null;
        }
    }

    /**
     * Width.
     *
     * @param page
     *            the page
     * @return the page width
     */
    private float width(int page) throws IOException {
        float[] d = size(page);
        // The fallback of 1 keeps the divisions by width in writeText and doAnnotation finite,
        // though coordinates are then scaled against 1 instead of the real width.
        return d != null ? d[0] : 1.0f;
    }

    /**
     * Writer.
     *
     * @param file
     *            the file
     * @return the json writer
     * @throws IOException
     */
    private JsonWriter writer(File file) throws IOException {
        // Every JSON file from this helper is UTF-8 and is gzip-compressed whenever
        // Util.compression is on.
        return new JsonWriter(new OutputStreamWriter(output(file, true), "UTF-8"));
    }

    /**
     * Do info.
     *
     * @param doc
     *            the doc
     * @param file
     *            the file
     * @throws IOException
     */
    public void doInfo(OFDocument doc, File file) throws IOException {
        log.debug("Produce info ver={} at {}", version, hash);

        JsonWriter writer = null;
        try {
            // The page count is read before the writer opens, so a failure there leaves no file
            // half written by this method.
            int count = doc.getPageCount();
            writer = writer(file);

            writer.beginObject();

            // info() may return null, in which case an empty map stands in and every lookup below
            // yields null.
            Map<String, Object> map = doc.info();
            if (map == null)
                map = Collections.emptyMap();

            // name is always written, and Title falls back to it when the info map has no Title
            // entry.
            String dn = name;
            writer.name("name").value(dn);

            String title = null;
            // After the empty-map fallback above, map is never null here, so this test always
            // passes.
            if (map != null) {
                title = (String) map.get("Title");
                if (title != null)
                    dn = title;
            }
            writer.name("Title").value(dn);

            writer.name("version").value(version);
            writer.name("count").value(count);

            // Missing keys are written as JSON null, since JsonWriter.value(null) writes a null
            // value. These casts expect String values. Keywords alone is left out when absent and
            // is converted with toString.
            writer.name("Author").value((String) map.get("Author"));
            writer.name("DocID").value((String) map.get("DocID"));
            writer.name("Subject").value((String) map.get("Subject"));
            writer.name("Abstract").value((String) map.get("Abstract"));
            if (map.get("Keywords")!=null){
                writer.name("Keywords").value(map.get("Keywords").toString());
            }
            writer.name("Cover").value((String) map.get("Cover"));
            writer.name("CreationDate").value((String) map.get("CreationDate"));
            writer.name("ModDate").value((String) map.get("ModDate"));
            writer.name("Creator").value((String) map.get("Creator"));
            writer.name("CreatorVersion").value((String) map.get("CreatorVersion"));

            // area holds one triple per page, width, height and the third size value, e.g. [210,
            // 297, 0]. A page whose size is unavailable gets [0, 0, 0].
            writer.name("area");
            writer.beginArray();
            for (int i = 0; i < count; i++) {
                float[] size = size(i);
                float w = 0, h = 0;
                int r = 0;
                if (size != null) {
                    w = size[0];
                    h = size[1];
                    r = (int) size[2];
                }

                writer.beginArray();
                // Width and height go through format(), so 210.0 is written as 210 and 297.12345
                // as 297.123.
                writer.jsonValue(format(w)).jsonValue(format(h)).value(r);
                writer.endArray();
            }
            writer.endArray();

            // Arrays.toString yields text such as [1, 4], which is valid JSON and is written raw.
            // When the document returns null, the annot key is left out.
            int[] annots = doc.annotations();
            if (annots != null) {
                writer.name("annot").jsonValue(Arrays.toString(annots));
            }

            writer.endObject();
        }
        finally {
            // closeQuietly also closes the gzip and file streams beneath the writer, accepts a
            // null writer when writer() failed, and hides a failure to close.
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * 输出文档相关的信息.
     *
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream info() throws IOException {
        // The document is fetched here, outside the action, so a timeout returns null to the
        // caller rather than failing inside FileAccessNIO.
        final File file = file("info.json");
        final OFDocument doc;
        try {
            doc = document();
        }
        catch (TimeoutException e) {
            log.info("Fetch data timeout...");
            return null;
        }

        // The action writes into the file it is handed, using the document captured above.
        return FileAccessNIO.open(file, new FileAccessNIO.Action() {
            @Override
            public void done(File out) throws Exception {
                doInfo(doc, out);
            }
        }, 1000);
    }

    /**
     * Produce image.
     *
     * @param file
     *            the file
     * @param page
     *            the page
     * @param width
     *            the width
     * @param dpi
     *            the dpi
     * @param format
     *            the format
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void doImage(File file, int page, int width, float dpi, String format) throws IOException {
        log.debug("Produce image({}, {}, d={}, w={}) ver={} at {}", page, format, dpi, width, version, hash);
        try {
            long start = System.currentTimeMillis();
            OFDocument.OFDPage op = pageAt(page);
            // A positive width overrides the dpi argument, and RenderHelper.dpi derives the
            // resolution from the requested pixel width and the page width.
            if (width > 0) {
                float w = width(page);
                dpi = RenderHelper.dpi(width, w);
            }
            op.renderTo(file, format, 0, 0, -1, -1, dpi);
            log.debug("End cost {}ms", (System.currentTimeMillis() - start));
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other failure from rendering is wrapped so that the method only throws
            // IOException.
            throw new IOException(e);
        }
    }

    /**
     * Image.
     *
     * @param page
     *            the page
     * @param width
     *            the width
     * @param format
     *            the format
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream image(final int page, final int width, final String format) throws IOException {
        // Images for one requested pixel width share a folder. For example, width 800, page 3 and
        // png give w_800/3.png under dir.
        File sizeDir = Util.mkdir(new File(dir, "w_" + width)); // 输出的图片在磁盘上的存储路径
        // 输出的图片文件名
        final File file = new File(sizeDir, page + "." + format);

        return FileAccessNIO.open(file, new FileAccessNIO.Action() {
            @Override
            public void done(File out) throws Exception {
                // 添加水印对应的信息
                tryAddMark(out, page, false);
                // The mark is added before rendering, so the watermark annotations are already on
                // the page when doImage draws it. dpi 0 is passed because width decides it.
                doImage(out, page, width, 0, format);
            }
        }, 2000);
    }

    private void tryAddMark(File out, int page, boolean isPrint) throws IOException, TimeoutException {
        // 添加水印对应的信息
        if (markSupport) {
            // The producer gets the page index, the page count and the print flag to choose a
            // mark. count() here also makes sure the core exists, which addMark relies on when it
            // reads the core field directly.
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("index", page);
            data.put("count", count());
            data.put("isPrint", isPrint);
            // Marks are always requested as Type.read, even for print output; isPrint only travels
            // in the data map.
            addMark(out, page, ((OFDMarkable) producer).mark(OFDMarkable.Type.read, id, data));
        }
    }

    /**
     * 输出OFD对应的图片.
     *
     * @param page
     *            the page
     * @param format
     *            the format
     * @param dpi
     *            the dpi
     * @param state
     *            the state, 1 for printing
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream image(final int page, final String format, final int dpi,final int state) throws IOException {
        // Unlike the width variant, this folder is resolved through file(). For example, dpi 150
        // gives d_150, with page 0 in jpg as 0.jpg inside it.
        File dpiDir = Util.mkdir(file("d_" + dpi)); // 输出的图片在磁盘上的存储路径
        // 输出的图片文件名
        final File file = new File(dpiDir, page + "." + format);
        return FileAccessNIO.open(file, new FileAccessNIO.Action() {
            @Override
            public void done(File out) throws Exception {
                // 添加水印对应的信息
                tryAddMark(out, page, state == 1);
                // A width of 0 keeps the given dpi. state 1 was already passed to tryAddMark as
                // the print flag.
                doImage(out, page, 0, dpi, format);
            }
        }, 2000);
    }

    /**
     * Collects the marks to draw, flattening nested complex marks.
     *
     * @param list
     * @param mark
     * @param index
     * @param count
     */
    private void recursionMark(List<OFDMarkable.Mark> list, OFDMarkable.Mark mark, int index, int count) {
        // Nested complex marks are walked depth first, so the list keeps the order of the mixture
        // arrays: [A, [B, C], D] gives A, B, C, D when all pass. Only leaf marks are tested
        // against their rule, never the complex mark itself.
        if (mark instanceof OFDMarkable.ComplexMark) {
            OFDMarkable.Mark[] mixture = ((OFDMarkable.ComplexMark) mark).mixture;
            // A null mixture contributes nothing, and null entries inside it are skipped.
            if (mixture != null) {
                for (OFDMarkable.Mark m : mixture) {
                    if (m instanceof OFDMarkable.ComplexMark) {
                        recursionMark(list, m, index, count);
                    } else if (m != null && Util.isDraw(index, count, m.rule)) {
                        list.add(m);
                    }
                }
            }
        } else {
            //根据规则过滤水印
            if (mark != null && Util.isDraw(index, count, mark.rule))
                list.add(mark);
        }
    }

    /**
     * Adds the mark.
     *
     * @param file
     *            the file
     * @param index
     *            the index
     * @param mark
     *            the mark
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws TimeoutException
     */
    private void addMark(File file, int index, OFDMarkable.Mark mark) throws IOException, TimeoutException {
        //没有水印 直接返回
        if (mark == null)
            return;

        //如果对应页面已经标记 量直接返回
        if (core.getMarked(index))
            return;

        //标记成功
        core.setMarked(index);

        // setMarked runs before any filtering, so it is called even when no mark survives the
        // rules below.
        final int count = document().getPageCount();
        List<OFDMarkable.Mark> list = new ArrayList<>();

        //过滤水印
        if (mark instanceof OFDMarkable.ComplexMark) {
            recursionMark(list, mark, index, count);
        } else {
            // A plain mark is drawn only when Util.isDraw accepts its rule for this page index and
            // the page count.
            if (Util.isDraw(index, count, mark.rule))
                list.add(mark);
        }

        //不需要画水印 直接返回
        if (list.isEmpty())
            return;

        // 添加水印
        OFDocument.OFDPage page = document().getPageAt(index);
        //页面大小
        float[] size = size(index);
        // size may be null after a timeout and is passed to Util.newMark as it is.
        for (OFDMarkable.Mark m : list) {
            // 添加水印功能
            if (m.target == OFDMarkable.Target.image) {
                // A mark that Util.newMark cannot turn into an annotation is skipped before any
                // marker file is created.
                OFDAnnotation oa = Util.newMark(size, m);
                if (oa == null)
                    continue;

                //未注册水印时创建标记文件
                if (m == NotRegisteredResource.MARK)
                    Util.create(new File(file.getAbsolutePath() + MARKED));

                // The marker file beside the output is created only for the not-registered mark.
                // This subtype, together with type 5, is how doPageAnnot and doAnnotation
                // recognise injected watermarks and drop them from their listings.
                oa.setSubtype(DEMO_MARK);
                page.operator(OFDAnnotation.class).add(oa);
            }
        }
    }

    /**
     * Do text.
     *
     * @param file
     *            the file
     * @param page
     *            the page
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void doText(File file, int page) throws IOException {
        log.debug("Produce text({}) ver={} at {}", page, version, hash);

        OFDocument.OFDPage op = pageAt(page);
        // Only graph units of type 3 are listed, and the loop casts each to OFDText, as
        // writeGraphUnit does for type 3.
        List<OFDGraphUnit> list = op.list(3);
        if (list == null || list.isEmpty()) {
            // A page without text gets an empty-array file, and the method returns before any
            // writer is opened.
            writeEmptyArray(file);
            return;
        }

        JsonWriter writer = writer(file);
        try {

            writer.beginArray();
            // The page width is read once and passed to every writeText call, so all sizes and
            // offsets on the page share one scale.
            float w = width(page);
            for (OFDGraphUnit gu : list)
                writeText(writer, (OFDText) gu, w);

            writer.endArray();
        }
        finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Text.
     *
     * @param page
     *            the page
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream text(final int page) throws IOException {
        // Text files go into a text folder resolved through file(), one per page, e.g.
        // text/5.json.
        File textDir = Util.mkdir(file("text"));
        final File file = new File(textDir, page + ".json");

        return FileAccessNIO.open(file, new FileAccessNIO.Action() {

            @Override
            public void done(File out) throws IOException {
                doText(out, page);
            }
        }, 1000);
    }

    /**
     * Process font name.
     *
     * @param name
     *            the name
     * @return the string
     */
    private String processFontName(String name) {
        // Strips separators and style words by plain substring removal, so it expects lower-case
        // input. For example, "timesnewromanps-bolditalicmt" loses "-", "bold", "italic", "mt" and
        // "ps" in that order and becomes "timesnewroman".
        name = name.replace("+", "").replace("-", "").replace(",", "");
        name = name.replace("regular", "").replace("bold", "");
        name = name.replace("italic", "").replace("oblique", "");
        // Removal applies anywhere in the name, not just at the end, so "xmty" becomes "xy".
        name = name.replace("mt", "").replace("ps", "").replace("fpef", "");
        return name;
    }

    /**
     * Write color.
     *
     * @param writer
     *            the writer
     * @param c
     *            the c
     * @throws IOException
     */
    private void writeColor(JsonWriter writer, Color c) throws IOException {
        // Channels are written alpha first, so opaque red gives [255, 255, 0, 0]; a null color
        // gives [].
        writer.beginArray();
        if (c != null)
            writer.value(c.getAlpha()).value(c.getRed()).value(c.getGreen()).value(c.getBlue());
        writer.endArray();
    }

    /**
     * Write text.
     *
     * @param writer
     *            the writer
     * @param gu
     *            the gu
     * @param width
     *            the width
     * @throws IOException
     */
    private void writeText(JsonWriter writer, OFDText gu, float width) throws IOException {
        // A null text writes nothing at all, not even an empty object.
        if (gu == null)
            return;

        writer.beginObject();
        OFDFont font = gu.getFont();
        // fontSize stays 0 when the text has no font, so the vertical offsets below are then not
        // shifted.
        float fontSize = 0;
        writer.name("font").beginObject();
        if (font != null) {
            String name = font.getName();
            String family = font.getFamily();
            fontSize = font.getSize();
            int weight = font.getWeight();
            boolean italic = font.isItalic();

            if (name != null) {
                // The name is lower-cased first so that the substring tests and processFontName
                // see one case.
                name = name.toLowerCase();
                // A name containing bold with the normal weight 400 is reported as 700, e.g.
                // "xyz-bold" at 400 gives weight 700 and name "xyz".
                if (name.contains("bold") && weight == 400) {
                    weight = 700;
                }

                // "italic" or "oblique" in the name makes the text italic besides font.isItalic().
                italic = italic || name.contains("italic") || name.contains("oblique");
                name = processFontName(name);
            }

            // name is written as null when the font has none.
            writer.name("name").value(name);
            if (!Util.isEmpty(family)) {
                writer.name("family").value(processFontName(family.toLowerCase()));
            }

            // Font size is expressed in thousandths of the page width, e.g. size 10.5 on a page
            // 210 wide gives 10.5 * 1000 / 210 = 50.
            writer.name("size").jsonValue(format(fontSize * 1000 / width));

            // 400 counts as the default, so weight is written only when it differs, and italic and
            // embed only when true.
            if (weight != 400) {
                writer.name("weight").value(weight);
            }

            if (italic) {
                writer.name("italic").value(true);
            }

            if (font.isEmbed()) {
                writer.name("embed").value(true);
            }
        }

        Color fontColor = gu.getFill();
        // BLACK is the getRGB value of opaque black, so only that exact color is left out, and
        // black with any other alpha still gets an entry. The color goes inside the font object,
        // which closes only after it.
        if (fontColor != null && fontColor.getRGB() != BLACK) {
            writer.name("color");
            writeColor(writer, fontColor);
        }

        writer.endObject(); // font

        OFDRect rect = gu.getBoundary();
        writer.name("rect");
        // The rectangle is divided by width / 1000, the same per-mille scale as the font size, so
        // x 21 on a page 210 wide gives 100.
        writeRectangle(writer, rect, width * 1.0 / 1000);

        // The horizontal scale is written only when it differs from 1 by more than 0.1, so 1.05 is
        // left out and 0.8 is written.
        if (Math.abs(gu.getHScale() - 1) > 0.1f) {
            writer.name("hScale").jsonValue(format(gu.getHScale()));
        }

        writer.name("coord").beginArray().value(gu.getRow()).value(gu.getColumn()).endArray();

        writer.name("code").beginArray();
        // The OFDText is iterated as its TextCode items, giving one entry per code in iteration
        // order.
        for (TextCode code : gu) {
            writer.beginObject();
            writer.name("text").value(String.valueOf(code.getC()));
            writer.name("size").beginArray().jsonValue(format(code.getW() * 1000 / width)).jsonValue(format(code.getH() * 1000 / width)).endArray();
            // The vertical offset is taken relative to the font size before scaling. For example,
            // y 12 with font size 10 on a page 200 wide gives (12 - 10) * 1000 / 200 = 10, while
            // the horizontal offset is plain per-mille.
            writer.name("offset").beginArray().jsonValue(format(code.getX() * 1000 / width)).jsonValue(format(((code.getY() - fontSize) * 1000) / width)).endArray();

            writer.endObject();
        }
        writer.endArray();

        writer.endObject();
    }

    /**
     * Do outline.
     *
     * @param file
     *            the file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws TimeoutException
     */
    public void doOutline(File file) throws IOException, TimeoutException {
        log.debug("Produce outline ver={} at {}", version, hash);
        // The outline tree comes from the document's outline operator, and a timeout escapes as
        // TimeoutException to the action in outline().
        List<OFDOutline> list = document().operator(OFDOutline.class).list();
        if (list == null || list.isEmpty()) {
            writeEmptyArray(file);
            return;
        }

        JsonWriter writer = writer(file);
        try {
            writer.beginArray();
            // Each top-level entry is written by writeOutline, which recurses into its children.
            for (OFDOutline outline : list)
                writeOutline(writer, outline);

            writer.endArray();
        }
        finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Write an empty array.
     *
     * @param file
     *            the file
     * @throws IOException
     */
    private void writeEmptyArray(File file) throws IOException {
        // The output is opened without gzip, so the file holds the two plain bytes "[]" whatever
        // Util.compression says, unlike files written through writer().
        OutputStream out = output(file, false);
        try {
            out.write("[]".getBytes("UTF-8"));
        }
        finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * 返回OF文档对应的大纲信息.
     *
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream outline() throws IOException {
        // The outline file is resolved through file() and filled by doOutline.
        final File file = file("outline.json");

        return FileAccessNIO.open(file, new FileAccessNIO.Action() {

            @Override
            public void done(File out) throws Exception {
                doOutline(out);
            }
        }, 1000);
    }

    /**
     * Watermark.
     *
     * @param path
     *            the path
     * @return the map
     * @throws IOException
     */
    @Override
    public Map<String, String> watermark(String path) throws IOException {
        // Without markable support, an empty map is returned. A missing or non-html mark later
        // gives null, so callers can tell the two cases apart.
        Map<String, String> map = new HashMap<>();

        if (!markSupport)
            return map;

        // Only an index entry, set to an empty string, goes to the producer here, unlike the
        // per-page data built in tryAddMark.
        OFDMarkable.Mark mark = ((OFDMarkable) producer).mark(OFDMarkable.Type.read, id, Collections.singletonMap("index", ""));
        if (mark != null && mark.target == OFDMarkable.Target.html) {
            map.put("rule", mark.rule.toString());
            map.put("place", mark.place.toString());
            map.put("angle", String.valueOf(mark.angle));
            // markType is "image" in both branches, because text marks are also drawn into an
            // image below.
            map.put("markType", "image");
            if (mark instanceof OFDMarkable.TextMark) {
                OFDMarkable.TextMark mt = (OFDMarkable.TextMark) mark;

                Color color = mt.color;

                // The random color is recognised by identity and replaced with black at alpha 100
                // for the image.
                if (mt.color == OFDMarkable.randomColor)
                    color = new Color(0, 0, 0, 100);

                // Opacity is the alpha as a fraction, e.g. 100 / 255 gives 0.392, which is written
                // as "0.39".
                float alpha = (float) color.getAlpha() / 255;

                // The text is drawn in its color, including alpha, while the opacity is also
                // reported on its own.
                BufferedImage image = createImage(mt.text, mt.font, color);

                map.put("path", saveImage(image, path));

                map.put("opacity", new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(alpha));
                map.put("width", String.valueOf(image.getWidth()));
                map.put("height", String.valueOf(image.getHeight()));
            } else if (mark instanceof OFDMarkable.ImageMark) {
                OFDMarkable.ImageMark mi = (OFDMarkable.ImageMark) mark;
                // Image marks are saved as given and report their own alpha, width and height
                // fields rather than the image's pixel size.
                map.put("path", saveImage(mi.image, path));
                map.put("opacity", String.valueOf(mi.alpha));
                map.put("width", String.valueOf(mi.width));
                map.put("height", String.valueOf(mi.height));
            }

            return map;
        }

        return null;
    }

    /**
     * Save image.
     *
     * @param image
     *            the image
     * @param path
     *            the path
     * @return the string
     */
    private String saveImage(BufferedImage image, String path) throws IOException {
        // The folder comes from the caller's path and goes through Util.mkdir. The file name is
        // fixed, so each call replaces the previous watermark.png there.
        File dir = Util.mkdir(new File(path));

        String imageName = "watermark.png";
        try {
            ImageIO.write(image, "png", new File(dir, imageName));
            // The returned path is always under temp/, whatever folder was given. On a write
            // failure the error is logged and an empty string is returned.
            return "temp/" + imageName;
        }
        catch (IOException e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Creates the image.
     *
     * @param text
     *            the text
     * @param font
     *            the font
     * @param color
     *            the color
     * @return the buffered image
     */
    private BufferedImage createImage(String text, Font font, Color color) {
        // Bounds are measured with an identity transform and without antialiasing or fractional
        // metrics.
        Rectangle2D bounds = font.getStringBounds(text, new FontRenderContext(AffineTransform.getScaleInstance(1, 1), false, false));

        // Width is rounded and height floored, so bounds of 120.6 by 18.9 give a 121 by 18 image.
        // Text with empty bounds gives a zero size, which BufferedImage rejects with
        // IllegalArgumentException.
        int width = (int) Math.round(bounds.getWidth());

        int height = (int) Math.floor(bounds.getHeight());

        // This opaque image only supplies a graphics configuration; it is replaced right after by
        // a translucent compatible image of the same size.
        BufferedImage buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = buffImg.createGraphics();

        GraphicsConfiguration gc = g2d.getDeviceConfiguration();

        buffImg = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);

        // The first graphics is disposed before its image is dropped, and drawing goes to a fresh
        // graphics of the translucent image.
        g2d.dispose();

        g2d = buffImg.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g2d.setColor(color);

        g2d.setFont(font);

        float fontSize = font.getSize();
        // The text starts at x 0 with its baseline at the font's point size, e.g. y 36 for a
        // 36-point font.
        g2d.drawString(text, 0, fontSize);

        g2d.dispose();

        return buffImg;
    }

    /**
     * Write rectangle.
     *
     * @param writer
     *            the writer
     * @param rect
     *            the rect
     * @throws IOException
     */
    private void writeRectangle(JsonWriter writer, OFDRect rect, double base) throws IOException {
        // Writes [x, y, width, height] divided by base, so base 0.21 turns x 21 into 100. A null
        // rect or a base of 0 or less gives an empty array.
        writer.beginArray();
        if (rect != null && base > 0) {
            writer.jsonValue(format(rect.getX() / base)).jsonValue(format(rect.getY() / base));
            writer.jsonValue(format(rect.getWidth() / base)).jsonValue(format(rect.getHeight() / base));
        }
        writer.endArray();
    }

    /**
     * Write rectangle.
     *
     * @param writer
     *            the writer
     * @param rect
     *            the rect
     * @param page
     *            the page
     * @throws IOException
     */
    private void writeRectangle(JsonWriter writer, OFDRect rect, int page) throws IOException {
        // This overload divides by the full page width rather than by width / 1000, so the values
        // are fractions of the width, e.g. x 21 on a page 210 wide gives 0.1.
        float w = 0f;
        // A negative page or a missing size leaves w at 0, which makes the double overload write
        // an empty array.
        if (page >= 0) {
            float[] size = size(page);
            if (size != null)
                w = size[0];
        }
        writeRectangle(writer, rect, w);
    }

    /**
     * Write action.
     *
     * @param writer
     *            the writer
     * @param action
     *            the action
     * @throws IOException
     */
    private void writeAction(JsonWriter writer, OFDAction action) throws IOException {
        // An action without a target writes nothing, not even the action key.
        if (action == null)
            return;

        String target = action.getTarget();
        if (target == null)
            return;

        // The action is written as a one-element array holding a single object.
        writer.name("action");
        writer.beginArray();
        writer.beginObject();
        writer.name("type").value(OFDAction.typeValue(action.getType()));
        // page carries the raw target string, which need not be a number.
        writer.name("page").value(target);

        OFDRect rect = action.getRegion();
        if (rect != null) {
            writer.name("dest");
            // dest is scaled against the page named by the target. A target that is not an integer
            // becomes -1 and yields an empty dest array.
            writeRectangle(writer, rect, Util.intValue(target, -1));
        }

        writer.endObject();
        writer.endArray();
    }

    /**
     * Write refer.
     *
     * @param writer
     *            the writer
     * @param refer
     *            the refer
     * @param rect
     *            the rect
     * @throws IOException
     */
    private void writeRefer(JsonWriter writer, OFDRefer refer, OFDRect rect) throws IOException {
        if (refer == null)
            return;

        writer.beginObject();
        writer.name("id").value(refer.getID());
        writer.name("page").value(refer.getPage());

        OFDRect target = refer.getTarget();
        // A merged rectangle from writeSemantic takes precedence over the refer's own target.
        if (rect != null)
            target = rect;

        if (target != null) {
            writer.name("rect");
            // The rectangle is resolved against the page the refer points to.
            writeRectangle(writer, target, refer.getPage());
        }
        writer.endObject();
    }

    /**
     * Write outline.
     *
     * @param writer
     *            the writer
     * @param outline
     *            the outline
     */
    private void writeOutline(JsonWriter writer, OFDOutline outline) throws IOException {
        writer.beginObject();
        String title = outline.getTitle();
        // A missing title is written as an empty string, so every entry has one.
        writer.name("title").value(title == null ? "" : title);

        // 写Action
        OFDAction act = outline.getAction();
        writeAction(writer, act);

        // 写子目录
        List<OFDOutline> children = outline.getChildren();

        // children is written only for a non-empty list, and the loop walks the outline itself as
        // an Iterable of its children.
        if (children != null && !children.isEmpty()) {
            writer.name("children");
            writer.beginArray();

            for (OFDOutline child : outline)
                writeOutline(writer, child);

            writer.endArray();
        }

        writer.endObject();
    }

    /**
     * Write semantic.
     *
     * @param writer
     *            the writer
     * @param semantic
     *            the semantic
     * @throws IOException
     */
    private void writeSemantic(JsonWriter writer, OFDSemantic semantic) throws IOException {
        writer.beginObject();
        String title = semantic.getName();
        // A missing name is written as an empty string.
        writer.name("name").value(title == null ? "" : title);

        List<OFDRefer> refers = semantic.getRefers();
        // A null refer list leaves out the refer key, and a single refer is written as it stands.
        if (refers != null) {
            writer.name("refer");

            writer.beginArray();

            int size = refers.size();
            if (size == 1) {
                writeRefer(writer, refers.get(0), null);
            }
            else {
                // Refers are merged into one rectangle per run on the same line. A run goes on
                // while the next target's y stays within 0.2 of the run's start, and start and end
                // track its first and last targets.
                OFDRect start = refers.get(0).getTarget(); // 开始的坐标
                OFDRect end = null; // 结束的坐标
                // Example: targets A(x 0, y 10, w 5), B(5, 10, 5), C(10, 10, 5) and D(0, 20, 5). B
                // and C only move end; at C the jump to y 20 writes (0, 10, 15) with C's id, and
                // the last pass writes D alone with width 5.
                for (int i = 0; i < size; i++) {
                    int index = i + 1; // 当前目标
                    // The index is clamped, so the final pass compares the last target with itself
                    // and ends only through the last-refer test.
                    if (index > (size - 1))
                        index = (size - 1);

                    // 当前的目标
                    OFDRefer refer = refers.get(i);
                    OFDRect refTarget = refer.getTarget();
                    // 下一个目标
                    OFDRect nextTarget = refers.get(index).getTarget();
                    float y1 = start.getY();
                    float y2 = nextTarget.getY();
                    // A run ends when the next target leaves the line or when this is the last
                    // refer, which always flushes what is left.
                    if ((Math.abs(y2 - y1) > 0.2) || refers.get(size - 1) == refer) {
                        //求点
                        float x = refTarget.getX();
                        float y = refTarget.getY();
                        float h = refTarget.getHeight();
                        if (start != null) {
                            x = start.getX();
                            y = start.getY();
                            h = start.getHeight();
                        }

                        float w;
                        // A run of one target keeps that target's width. Otherwise the width spans
                        // from the start's left edge to the end's right edge.
                        if (end == null) {
                            w = refTarget.getWidth();
                        } else {
                            // On the last refer, end moves to it, so a run reaching the end of the
                            // list includes its final target.
                            if (refers.get(size - 1) == refer)
                                end = refTarget;

                            w = end.getX() - start.getX() + end.getWidth();
                        }
                        OFDRect nrect = new OFDRect(x, y, w, h);
                        // The merged rectangle is written with the id and page of the refer where
                        // the run ends.
                        writeRefer(writer, refer, nrect);

                        // 再次开始新的坐标
                        start = nextTarget;
                        end = null;
                    } else {
                        end = nextTarget;
                    }
                }
            }

            writer.endArray();
        }

        List<OFDSemantic> children = semantic.getChildren();
        if (children != null && !children.isEmpty()) {
            writer.name("children");
            writer.beginArray();

            // Children are walked through the semantic's own iterator, each as a nested object.
            for (OFDSemantic child : semantic)
                writeSemantic(writer, child);

            writer.endArray();
        }

        writer.endObject();
    }

    /**
     * Checks if is outside.
     *
     * @param page
     *            the page
     * @param rect
     *            the rect
     * @return true, if is outside
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private boolean isOutside(int page, OFDRect rect) throws IOException {
        // Only the rectangle's origin is tested against the page box from 0 to its width and
        // height. Its size is ignored, so a rect that starts inside and runs past the edge counts
        // as inside.
        if (page >= 0) {
            float[] size = size(page);
            if (size != null) {
                float px = 0, py = 0;
                float pw = size[0];
                float ph = size[1];
                float rx = rect.getX(), ry = rect.getY();

                return rx < px || ry < py || rx > (px + pw) || ry > (py + ph);
            }
        }

        // An unknown page or an unavailable size counts as outside, so such lines are dropped from
        // search results.
        return true;
    }

    /**
     * Search.
     * <p>
     * 结果超过1000条时缓存并分页
     *
     * @param out
     *            the out
     * @param find
     *            the find
     * @param startPage
     *            the start page
     * @param count
     *            the count
     * @param searchFlag
     *            the flag
     * @param user
     *            the user
     */
    @Override
    public void search(OutputStream out, String find, int startPage, int count, int searchFlag, String user) {
        try {
            // An empty query answers with an empty array and closes the stream without touching
            // the document.
            if (find == null || find.length() == 0) {
                out.write("[]".getBytes("UTF-8"));
                out.close();
                return;
            }

            OFDocument od = document();
            // A negative start is clamped to 0, and a negative count means every page from the
            // start, so 10 pages with start 3 and count -1 search pages 3 to 9.
            if (startPage < 0) {
                startPage = 0;
            }
            if (count < 0) {
                count = count() - startPage;
            }
            // Bit 0 of searchFlag turns on case sensitivity. The page range end is inclusive,
            // hence the minus one.
            List<OFDTextLine> lines = od.search(new Searcher(find, Searcher.newConfig().caseSensitive((searchFlag & 1) != 0), Searcher.newRange().pageStart(startPage).pageEnd((startPage + count) - 1)));
            if (lines == null || lines.isEmpty()) {
                out.write("[]".getBytes("UTF-8"));
                out.close();
                return;
            }

            //分页处理
            int size = lines.size();
            // Above 1000 lines only a summary is returned: the total, the number of 1000-line
            // pages rounded up (2500 gives 3), and a uid under which the full list is cached for
            // the paged search method.
            if (size > 1000) {
                // A random UUID gives each large search its own cache entry.
                String uuid = UUID.randomUUID().toString();
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.beginObject();
                writer.name("size").value(size);
                writer.name("count").value(size % 1000 > 0 ? size / 1000 + 1 : size / 1000);
                writer.name("uid").value(uuid);
                // The list goes into the static Search cache region, so any instance of this class
                // can serve the pages for this uid.
                searches.put(uuid, lines);
                writer.endObject();
                // Closing the JsonWriter also closes the caller's stream, as in the other branch.
                writer.close();
            } else {
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                writeTextLine(writer, lines, user);
                writer.close();
            }

        } catch (Exception e) {
            // Failures, including timeouts and write errors, are only logged, and the caller gets
            // no exception.
            log.error(e.getMessage(), e);
        }
    }

    private boolean canRead(String user, int index) {
        // A null user skips the check and may read every page.
        if (user == null)
            return true;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("index", index);
        map.put("user", user);
        // Otherwise the producer decides per page from the index and the user name.
        return producer.check(id, map).canRead();
    }

    private void writeTextLine(JsonWriter writer, List<OFDTextLine> lines, String user) throws IOException {
        // The output is an array of groups. Each group is an array of {page, text, rect} objects
        // for lines joined by isHasNext.
        writer.beginArray();
        int page;
        // The read permission of each page is asked at most once per call and kept in this map.
        Map<Integer, Boolean> can = new HashMap<Integer, Boolean>();
        for (int i = 0; i < lines.size(); i++) {
            OFDTextLine text = lines.get(i);
            //搜索的范围超出了页面大小
            if (isOutside(text.getPage(), text.getRect())) {
                continue;
            }

            page = text.getPage();
            if (!can.containsKey(page)) {
                can.put(page, canRead(user, page));
            }

            // Pages the user may not read are skipped quietly and do not fail the search.
            if (!can.get(page)) {
                continue;
            }

            writer.beginArray();
            while (true) {
                writer.beginObject();
                page = text.getPage();
                writer.name("page").value(page);
                writer.name("text").value(text.getText());
                writer.name("rect");
                // rect is scaled by the page overload, so its coordinates are fractions of that
                // page's width.
                writeRectangle(writer, text.getRect(), page);
                writer.endObject();
                // A group continues only while the current line reports a next one and another
                // line exists in the list.
                if (text.isHasNext() && i + 1 < lines.size()) {
                    // Advancing i here also consumes the continuation line for the outer loop. A
                    // continuation that lies outside its page is therefore dropped and ends the
                    // group rather than starting a new one. A continuation past the end of a paged
                    // chunk starts the next chunk.
                    text = lines.get(++i);
                    if (!isOutside(text.getPage(), text.getRect()))
                        continue;
                }
                writer.endArray();
                break;
            }
        }
        writer.endArray();
    }

    /**
     * Search.
     *
     * @param out
     *            the out
     * @param uid
     *            the uid
     * @param index
     *            the index
     * @param user
     *            the user
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public void search(OutputStream out, String uid, int index, String user) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));

        writer.beginObject();
        // The requested page index is echoed back beside the lines.
        writer.name("index").value(index);
        writer.name("line");

        // A uid not found in the cache gives an empty line array, not an error.
        List<OFDTextLine> lines = searches.get(uid);
        if (lines == null || lines.isEmpty()) {
            writer.beginArray().endArray();
        } else {
            // Page index covers lines from index * 1000 up to (index + 1) * 1000 exclusive,
            // clipped to the list size. Index 2 of 2500 lines gives 2000 to 2500, and a page past
            // the end is empty.
            int start = index * 1000;
            int end = (index + 1) * 1000;
            int size = lines.size();
            end = Math.min(end, size);
            if (start >= end) {
                writer.beginArray().endArray();
            } else {
                // subList is a view of the cached list, and writeTextLine applies the same
                // filtering and grouping to it as the unpaged search.
                List<OFDTextLine> list = lines.subList(start, end);
                writeTextLine(writer, list, user);
            }

        }

        writer.endObject();
        // Closing the writer closes the caller's stream as well.
        writer.close();
    }

    /**
     * Link.
     *
     * @param page
     *            the page
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Deprecated
    public InputStream link(final int page) throws IOException {
        // Link files sit in a link folder directly under dir, one per page.
        File linkDir = Util.mkdir(new File(dir, "link")); // 目标文件夹
        // 输出的文件名
        final File file = new File(linkDir, page + ".json");

        return FileAccessNIO.open(file, new FileAccessNIO.Action() {

            @Override
            public void done(File out) throws IOException {
                doLink(out, page);
            }
        }, 1000);
    }

    /**
     * Do link.
     *
     * @param file
     *            the file
     * @param page
     *            the page
     * @throws IOException
     */
    private void doLink(File file, int page) throws IOException {
        log.debug("Produce link({}) ver={} at {}", page, version, hash);

        OFDocument.OFDPage op = pageAt(page);
        // Annotations.list is called with 1, and the loop still keeps only type 1, so anything
        // else it returns is skipped.
        List<OFDAnnotation> ans = Annotations.list(op, 1);

        if (ans == null || ans.isEmpty()) {
            writeEmptyArray(file);
            return;
        }

        JsonWriter writer = writer(file);
        try {
            writer.beginArray();
            for (OFDAnnotation an : ans) {
                if (an.getType() != 1)
                    continue;

                // An annotation without an appearance, or whose appearance has no action, is
                // skipped.
                OFDGraphUnit gu = an.getAppearance();
                if (gu == null)
                    continue;

                OFDAction act = gu.getAction();
                if (act == null)
                    continue;

                // The boundary falls back to the appearance's bound when the annotation has none.
                OFDRect rect = an.getBoundary();
                if (rect == null)
                    rect = gu.getBoundary();

                writer.beginObject();
                writer.name("rect");

                // The page overload scales this rectangle as a fraction of the page width.
                writeRectangle(writer, rect, page);

                writeAction(writer, act);
                writer.endObject();
            }
            writer.endArray();
        }
        finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Do signature.
     *
     * @param file
     *            the file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws TimeoutException
     */
    private void doSignature(File file) throws IOException, TimeoutException {
        log.debug("Produce signature ver={} at {}", version, hash);

        Operator<OFDSignature> operator = document().operator(OFDSignature.class);

        List<OFDSignature> list = operator.list();
        if (list == null || list.isEmpty()) {
            writeEmptyArray(file);
            return;
        }

        JsonWriter writer = writer(file);
        try {
            writer.beginArray();
            for (OFDSignature sig : list) {
                writer.beginObject();
                // Each signature opens an object with its uid before its value is read.
                writer.name("id").value(sig.getUid());
                try {
                    SES_Signature value = sig.getValue();
                    // A signature with no value is closed with only its id, and its stamps are
                    // skipped too.
                    if (value == null) {
                        writer.endObject();
                        continue;
                    }
                    TBS_Sign toSign = value.getToSign();
                    writer.name("version").value(toSign.getVersion());
                    // A ParseException anywhere in this block is logged. Fields written before it
                    // stay in the object, and the stamps are still written.
                    writer.name("timeInfo").value(SESHelper.fromBuffer(toSign.getTimeInfo()));
                    writer.name("algorithm").value(toSign.getSignatureAlgorithm());
                    writer.name("info").value(sig.getInfo());
                } catch (ParseException e) {
                    log.error(e.getMessage(), e);
                }

                List<OFDSignature.Stamp> stamps = sig.getStamps();
                if (stamps != null && !stamps.isEmpty()) {
                    writer.name("stamp");
                    writer.beginArray();
                    for (OFDSignature.Stamp stamp : stamps) {
                        writer.beginObject();
                        // Each stamp writes its page and a rect resolved against that page.
                        writer.name("page").value(stamp.getPage());
                        writer.name("rect");
                        writeRectangle(writer, stamp.getBoundary(), stamp.getPage());
                        writer.endObject();
                    }
                    writer.endArray();
                }

                writer.endObject();
            }
            writer.endArray();
        }
        finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Write seal.
     *
     * @param writer
     *            the writer
     * @param seal
     *            the seal
     * @throws IOException
     */
    private void writeSeal(JsonWriter writer, SESeal seal) throws IOException {
        // Writes a name and object pair, so the caller must already have an object open.
        SES_SealInfo info = seal.getSealInfo();

        writer.name("seal"); // seal start
        writer.beginObject();

        // 头部
        writer.name("vid").value(info.getHeader().getVid());

        // 基本属性
        SES_ESPropertyInfo property = info.getProperty();
        writer.name("type").value(property.getType());
        writer.name("name").value(property.getName());
        // Dates use the JVM default time zone, with a new SimpleDateFormat on each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date createDate = property.getCreateDate();
        if (createDate != null)
            writer.name("createDate").value(format.format(createDate));

        Date validStart = property.getValidStart();
        if (validStart != null)
            writer.name("validStart").value(format.format(validStart));

        Date validEnd = property.getValidEnd();
        if (validEnd != null)
            writer.name("validEnd").value(format.format(validEnd));

        // 电子印章图片
        SES_ESPictrueInfo pic = info.getPicture();
        if (pic != null) {
            writer.name("pictrue");
            writer.beginObject();

            writer.name("type").value(pic.getType());
            writer.name("width").value(pic.getWidth());
            writer.name("height").value(pic.getHeight());

            byte[] data = pic.getData();
            // The raw picture bytes are embedded in the JSON as Base64 text.
            writer.name("data").value(Base64.encodeToString(data, false));

            writer.endObject();
        }

        writer.endObject(); // seal end
    }

    /**
     * Signature.
     *
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream signature() throws IOException {
        // The seal file sits directly under dir and is not resolved through file().
        File file = new File(dir, "seal.json");

        return FileAccessNIO.open(file, new FileAccessNIO.Action() {

            @Override
            public void done(File out) throws Exception {
                doSignature(out);
            }
        }, 1000);
    }

    /**
     * Verify.
     *
     * @param sid
     *            the sid
     * @return the string
     */
    @Override
    public String verify(String sid) throws IOException {
        OFDocument doc = null;
        try {
            doc = document();
        } catch (TimeoutException e) {
            throw new IOException(e);
        }
        // The signature operator is cast to Operator.Signature to reach verify.
        Operator.Signature sigOperator = (Operator.Signature) doc.operator(OFDSignature.class);
        // sid is parsed as a long, with -1 when it is not a number, and the operator's answer is
        // returned as it is.
        return sigOperator.verify(Util.longValue(sid, -1));
    }

    /**
     * Do annot.
     *
     * @param page
     *            the page
     * @param file
     *            the file
     * @throws IOException
     */
    private byte[] doPageAnnot(int page, File file) throws IOException {
        OFDocument.OFDPage op = pageAt(page);
        List<OFDAnnotation> ans = Annotations.list(op, -1);
        // With no annotations, an empty-array file is written and null is returned, which tells
        // doAnnot to leave the page out of the combined object.
        if (ans == null || ans.isEmpty()) {
            writeEmptyArray(file);
            return null;
        }

        // The JSON is built in memory first, so the same bytes can go both to the page file and
        // back to doAnnot.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10 * 1024);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(baos, "UTF-8"));
        try {
            writer.beginArray();
            for (OFDAnnotation an : ans) {
                if (an.getType() == 5 && DEMO_MARK.equals(an.getSubtype()))
                    continue;

                // A missing boundary falls back to the appearance's bound. When both are absent,
                // the boundary key is left out.
                OFDRect rect = an.getBoundary();
                if (rect == null) {
                    OFDGraphUnit gu = an.getAppearance();
                    if (gu != null)
                        rect = gu.getBoundary();
                }

                writer.beginObject();
                writer.name("id").value(an.getId());
                writer.name("type").value(OFDAnnotation.typeName(an.getType())); //类型
                writer.name("creator").value(an.getCreator()); //制作者
                writer.name("subtype").value(an.getSubtype());//子类型
                writer.name("date").value(an.getLastModDate()); //修改时间
                if (rect != null) {
                    writer.name("boundary");
                    // This boundary goes through the page overload and is a fraction of the page
                    // width.
                    writeRectangle(writer, rect, page);
                }

                // Parameters are copied as string pairs in the map's iteration order.
                Map<String, String> map = an.getParameter();
                if (map != null) {
                    writer.name("parameter");
                    writer.beginObject();
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        writer.name(entry.getKey()).value(entry.getValue());
                    }
                    writer.endObject();
                }

                writer.endObject();
            }
            writer.endArray();
        }
        finally {
            IOUtils.closeQuietly(writer);
        }

        // The returned bytes are the uncompressed JSON, while the page file goes through output()
        // with gzip when Util.compression allows. A page whose annotations were all skipped still
        // returns "[]" rather than null.
        byte[] data = baos.toByteArray();
        Util.copy(new ByteArrayInputStream(data), output(file, true));
        return data;
    }

    /**
     * Do annot.
     *
     * @param file
     *            the file
     * @param page
     *            the page
     * @throws IOException
     */
    private void doAnnot(File file, int page) throws IOException {
        log.debug("Produce annotation({}) ver={} at {}", page, version, hash);

        // Page -1 builds one object keyed by page number, such as {"0":[...],"3":[...]}, and
        // writes each page's own file on the way.
        if (page == -1) {
            OutputStream out = output(file, true);
            try {
                out.write('{');

                boolean has = false;
                File dir = file.getParentFile();
                // count() returns 0 on a timeout, which yields {}.
                int c = count();
                for (int i = 0; i < c; i++) {
                    // Per-page files are named by index in the same folder as the combined file.
                    byte[] pageData = doPageAnnot(i, new File(dir, i + ".json"));
                    if (pageData != null) {
                        // The comma goes before every entry except the first one written, so
                        // skipped pages leave no empty slots.
                        if (has) {
                            out.write(',');
                        }

                        out.write('"');
                        out.write(String.valueOf(i).getBytes("UTF-8"));
                        out.write('"');
                        out.write(':');
                        out.write(pageData);
                        has = true;
                    }
                }
                out.write('}');
            }
            finally {
                Util.close(out);
            }
        }
        else {
            // Any other page value writes only that page's file, in doPageAnnot's format.
            doPageAnnot(page, file);
        }
    }

    /**
     * Write graph unit common.
     *
     * @param writer
     *            the writer
     * @param gu
     *            the gu
     * @param base
     *            the base
     * @throws IOException
     */
    private void writeGUCommon(JsonWriter writer, OFDGraphUnit gu, float base) throws IOException {
        // Opens the unit's object and leaves it open. Each caller in writeGraphUnit adds its own
        // fields and then closes it.
        writer.beginObject();
        writer.name("id").value(gu.getId());
        writer.name("type").value(gu.getType());

        OFDMatrix matrix = gu.getMatrix();
        if (matrix != null) {
            writer.name("ctm").beginArray();
            // The six matrix values a to f are formatted but not scaled, unlike bound and line
            // width, which are divided by base.
            writer.jsonValue(format(matrix.getA())).jsonValue(format(matrix.getB())).jsonValue(format(matrix.getC()));
            writer.jsonValue(format(matrix.getD())).jsonValue(format(matrix.getE())).jsonValue(format(matrix.getF()));
            writer.endArray();
        }

        writer.name("bound");
        writeRectangle(writer, gu.getBoundary(), base);

        OFDLine line = gu.getLine();
        if (line != null) {
            writer.name("line");

            writer.beginObject();
            // Line width is divided by base, so 0.5 on a page 210 wide, with base 0.21, gives
            // 2.381.
            writer.name("width").jsonValue(format(line.getWidth() / base));

            // Cap and join codes 0 to 2 map to named styles; any other code writes no key.
            switch (line.getCap()) {
                case 0:
                    writer.name("cap").value("butt");
                    break;
                case 1:
                    writer.name("cap").value("round");
                    break;
                case 2:
                    writer.name("cap").value("square");
                    break;
            }

            switch (line.getJoin()) {
                case 0:
                    writer.name("join").value("miter");
                    break;
                case 1:
                    writer.name("join").value("round");
                    break;
                case 2:
                    writer.name("join").value("bevel");
                    break;
            }

            // Miter limit, dash offset and the dash pattern are written as raw numbers without
            // scaling.
            writer.name("limit").value(line.getMiterLimit());
            writer.name("offset").value(line.getDashOffset());

            float[] pattern = line.getDashPattern();
            if (pattern != null) {
                writer.name("pattern").beginArray();
                for (float v : pattern)
                    writer.value(v);
                writer.endArray();
            }

            writer.endObject();
        }

        // 写Action
        writeAction(writer, gu.getAction());
    }

    /**
     * Write graph unit.
     *
     * @param writer
     *            the writer
     * @param gu
     *            the gu
     * @param base
     *            the base
     * @param width
     *            the width
     * @throws IOException
     */
    private void writeGraphUnit(JsonWriter writer, OFDGraphUnit gu, float base, float width) throws IOException {
        if (gu == null)
            return;

        int type = gu.getType();
        // Type 1 is an image, 2 a path, 3 text and 7 a block of units. Every case except 7 writes
        // exactly one object.
        switch (type) {
            case 1:
                OFDImage oi = (OFDImage) gu;

                writeGUCommon(writer, gu, base);
                writer.name("image");
                writer.beginObject();
                writer.name("format").value(oi.getFormat());
                // The image bytes are embedded whole as Base64.
                writer.name("data").value(Base64.encodeToString(oi.getImage(), false));
                writer.endObject();

                writer.endObject();
                break;
            case 2:
                OFDPath op = (OFDPath) gu;

                writeGUCommon(writer, gu, base);

                if (op.getStroke() != null) {
                    writer.name("stroke");
                    writeColor(writer, op.getStroke());
                }

                if (op.getFill() != null) {
                    writer.name("fill");
                    writeColor(writer, op.getFill());
                }

                // The shape becomes an SVG path string through AWT.toSVG and is not scaled by
                // base.
                writer.name("path").value(AWT.toSVG(op.getShape()));
                writer.endObject();
                break;
            case 3:
                OFDText ot = (OFDText) gu;

                writeGUCommon(writer, gu, base);

                if (ot.getStroke() != null) {
                    writer.name("stroke");
                    writeColor(writer, ot.getStroke());
                }

                writer.name("text");
                // The text's details go under a nested text key through writeText, scaled by the
                // page width rather than by base.
                writeText(writer, ot, width);

                writer.endObject();
                break;
            case 7:
                OFDPageBlock block = (OFDPageBlock) gu;
                // A page block writes no object of its own. Its units are flattened into the
                // surrounding array, recursing into nested blocks.
                for (OFDGraphUnit og : block) {
                    writeGraphUnit(writer, og, base, width);
                }
                break;
            default:
                // Other types get only the common fields.
                writeGUCommon(writer, gu, base);
                writer.endObject();
                break;
        }
    }

    /**
     * Do annotation.
     *
     * @param file
     *            the file
     * @param page
     *            the page
     * @throws IOException
     */
    public void doAnnotation(File file, int page) throws IOException {
        log.debug("Produce annotation({}) ver={} at {}", page, version, hash);

        OFDocument.OFDPage op = pageAt(page);
        List<OFDAnnotation> ans = Annotations.list(op, -1);
        if (ans == null || ans.isEmpty()) {
            writeEmptyArray(file);
            return;
        }

        JsonWriter writer = writer(file);
        try {
            writer.beginArray();

            for (OFDAnnotation an : ans) {
                // The watermarks that addMark injected are left out, as in doPageAnnot.
                if (an.getType() == 5 && DEMO_MARK.equals(an.getSubtype()))
                    continue;

                writer.beginObject();
                // name is the trimmed type name and type the numeric code, so both forms are
                // written.
                writer.name("name").value(OFDAnnotation.typeName(an.getType()).trim()); //类型
                writer.name("type").value(an.getType()); //类型
                writer.name("id").value(an.getId());
                //制作者
                if (an.getCreator() != null)
                    writer.name("creator").value(an.getCreator());

                writer.name("subtype").value(an.getSubtype());//子类型

                if (an.getLastModDate()!=null)
                    writer.name("date").value(an.getLastModDate()); //修改时间

                //只读
                if (!an.isReadonly())
                    writer.name("readonly").value(an.isReadonly());

                if (an.getRemark()!=null)
                    writer.name("remark").value(an.getRemark());

                // basic carries the raw page width, and base is a thousandth of it, e.g. 0.21 for
                // 210.
                float width = width(page);
                float base = width / 1000;
                writer.name("basic").jsonValue(format(width));

                // 扩展字段
                Map<String, String> map = an.getParameter();
                if (map != null) {
                    writer.name("parameter");
                    writer.beginObject();
                    for (Map.Entry<String, String> en : map.entrySet()) {
                        String key = en.getKey();
                        String val = en.getValue();
                        // keyPoint holds x and y separated by whitespace and becomes a per-mille
                        // pair, so "50 100" on a page 200 wide gives [250, 500]. A token that is
                        // not a number becomes 0.
                        if ("keyPoint".equals(key)) {
                            String[] array = val.split("\\s+");
                            float x = Util.floatValue(array[0], 0);
                            float y = Util.floatValue(array[1], 0);

                            writer.name(key).beginArray();
                            writer.jsonValue(format(x / base));
                            writer.jsonValue(format(y / base));
                            writer.endArray();
                        } else {
                            // Every other parameter is copied as its string value.
                            writer.name(key).value(val);
                        }
                    }
                    writer.endObject();
                }

                OFDGraphUnit gu = an.getAppearance();
                OFDRect rect = an.getBoundary();
                if (rect == null && gu != null) {
                    rect = gu.getBoundary();
                }

                writer.name("boundary");
                // A null boundary writes an empty array here, instead of leaving the key out as
                // doPageAnnot does.
                writeRectangle(writer, rect, base);
                writer.name("appearance");
                writer.beginArray();
                // appearance is always an array. A null appearance leaves it empty, and a page
                // block can add several entries.
                writeGraphUnit(writer, gu, base, width);
                writer.endArray();
                writer.endObject();
            }

            writer.endArray();
        }
        finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Annot.
     *
     * @param page
     *            the page
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream annotation(final int page) throws IOException {
        // Page -1 writes a file of each page beside its own, in another format than doAnnotation's,
        // so it has a folder of its own.
        final File annotDir = Util.mkdir(new File(dir, page < 0 ? "annot/all" : "annot"));
        final File file = new File(annotDir, page + ".json");
        return FileAccessNIO.open(file, new FileAccessNIO.Action() {
            @Override
            public void done(File out) throws IOException {
                // Page -1 lists the annotations of every page.
                if (page < 0) {
                    doAnnot(out, -1);
                } else {
                    doAnnotation(out, page);
                }
            }
        }, 1000);
    }

    /**
     * Area.
     *
     * @param out
     *            the out
     * @param index
     *            the index
     * @param x
     *            the x
     * @param y
     *            the y
     * @param w
     *            the width
     * @param h
     *            the height
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public void area(OutputStream out, int index, float x, float y, float w, float h) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        try {
            writer.beginArray();
            // A zero or negative width or height returns an empty array without loading the page.
            if (w > 0 && h > 0) {
                OFDocument.OFDPage page = pageAt(index);
                // The coordinates reach the page selection unchanged, without the width scaling
                // used elsewhere, and only each line's text is written.
                List<OFDTextLine> list = page.select(x, y, w, h);
                if (list != null) {
                    for (OFDTextLine line : list) {
                        writer.value(line.getText());
                    }
                }
            }
            writer.endArray();
        }
        finally {
            Util.close(writer);
        }
    }

    /**
     * Do custom tag.
     *
     * @param out
     *            the out
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void doCustomTag(File out) throws IOException {
        log.debug("Produce customTag ver={} at {}", version, hash);

        try {
            // A timeout while loading the document is rethrown as IOException below.
            List<OFDSemantic> list = document().operator(OFDSemantic.class).list();
            if (list.isEmpty()) {
                writeEmptyArray(out);
                return;
            }

            // 最上层的是结构
            list = list.get(0).getChildren();
            // Only the root's children are written, each as one element of the array.
            JsonWriter writer = writer(out);
            try {
                writer.beginArray();
                for (OFDSemantic semantic : list) {
                    try {
                        // A semantic that fails to serialize is logged and skipped, so one bad
                        // entry does not abort the whole file. Each is written to its own buffer
                        // first, so a failure leaves no open object in the file.
                        StringWriter one = new StringWriter();
                        writeSemantic(new JsonWriter(one), semantic);
                        // jsonValue inserts the buffered object text as it is, so the outer writer
                        // stays balanced.
                        writer.jsonValue(one.toString());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                writer.endArray();
            }
            finally {
                IOUtils.closeQuietly(writer);
            }
        } catch (TimeoutException e) {
            // The TimeoutException is wrapped, so the action only throws IOException.
            throw new IOException(e);
        }
    }

    /**
     * Custom tag.
     *
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream customTag() throws IOException {
        // The tag file is all.json in a tag folder under dir.
        File tagDir = Util.mkdir(new File(dir, "tag"));
        final File file = new File(tagDir, "all.json");

        return FileAccessNIO.open(file, new FileAccessNIO.Action() {
            @Override
            public void done(File out) throws IOException {
                doCustomTag(out);
            }
        }, 2000);
    }

    /**
     * Do permission.
     *
     * @param file
     *            the file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void doPermission(File file) throws IOException {
        log.debug("Produce Permission ver={} at {}", version, hash);

        JsonWriter writer = null;
        try {
            writer = writer(file);
            writer.beginObject();
            // Every permission value is written as a string through toString, so true becomes
            // "true".
            Map<String, Object> map = document().permission();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                writer.name(entry.getKey()).value(entry.getValue().toString());
            }
            writer.endObject();
        } catch (TimeoutException e) {
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Permission.
     *
     * @return the input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public InputStream permission() throws IOException {
        // The permission file is resolved through file() and filled by doPermission.
        File file = file("perm.json");

        return FileAccessNIO.open(file, new FileAccessNIO.Action() {

            @Override
            public void done(File out) throws Exception {
                doPermission(out);
            }
        }, 1000);
    }

    /**
     * Closing keeps the core; dispose() is what releases it.
     */
    @Override
    public void close() {
    }

    public void dispose(){
        // The core is destroyed in the shared factory by hash and version, and the field is
        // cleared so the next core() call produces a new one.
        CoreFactory.instance().destroy(hash, version);
        core = null;
    }
}
