/*
 * Applies edits sent by a web client to an OFD document in the background and stores the result as
 * a new version. The edits are drawn shapes, free text, revision marks, a signature and annotation
 * deletions. paint and delAnnot each wrap a Job; doJob records a "doing" Ret under a random UUID
 * in the Toil cache and submits the job to a shared thread pool, and result(uid) lets callers poll
 * that entry. Each Job copies the current version's data file into a new version directory, opens
 * the copy through CoreFactory, edits and saves it, hands it to OFDStorage and replaces the cache
 * entry with the final Ret. JSON payloads become Data, DPage, DObject, DRevision and DTStyle
 * objects. Client canvas coordinates are scaled to page units by the ratio of page size to the
 * page's w/h.
 */
package com.dorvador.reader.v3;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.RenderException;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDFont;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.model.gu.OFDText;
import com.dorvador.ofd.render.model.gu.TextCode;
import com.dorvador.ofd.render.util.Annotations;
import com.dorvador.ofd.render.util.ExtendedGeneralPath;
import com.dorvador.ofd.render.util.Security;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.resource.OFDStorage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 向文档中添加注释、修订和签章
 */
public class Alter {

    private static Logger log = LoggerFactory.getLogger(Alter.class);

    /**
     * AWT fonts are built at 100 times the client font size (0x64 is 100), and metrics are divided
     * back by this ratio. For example, a client fontSize of 16 becomes a 1600-point Font, and its
     * measurements are divided by 100 again in fillFreeText.
     */
    static final int FONT_SIZE_RATIO = 0x64;

    /**
     * Task status codes kept in Ret.code. Ret.isFinish treats every code except RET_DOING as
     * finished, so a failed task also counts as done.
     */
    static final int RET_FAILED = 0x0;
    static final int RET_OK = 0x1;
    static final int RET_DOING = 0x2;
    /**
     * Written as the creator of every annotation that newAnnot builds.
     */
    static final String CREATOR = "DorvadorWebReader";

    /**
     * Task id to Ret map shared by all threads. doJob writes the RET_DOING entry, Job.call
     * overwrites it with the outcome, and result reads it.
     */
    private static CacheAccess<String, Ret> toil = JCS.getInstance("Toil");

    /**
     * Pool of 100 threads (0x64) shared by every paint and delete job, so at most 100 jobs run at
     * once and later ones wait in its queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(0x64);

    /**
     * Shared by the DPage, DObject, DRevision and DTStyle parsers and by PaintJob when it
     * re-serializes revision data.
     */
    private static Gson gson = new Gson();

    /**
     * Maps an unknown task id, or one no longer in the cache, to the shared NOT_FOUND failure
     * instead of null. Callers therefore always get a Ret back.
     */
    static Ret result(String uid) {
        Ret ret = toil.get(uid);
        if (ret == null) {
            ret = Ret.NOT_FOUND;
        }
        return ret;
    }

    /**
     * Reads one action object. "action" is copied as given; "extra" entries are read with
     * getAsString into an insertion-ordered map. Pages are parsed only for the annot, path and
     * revision actions, so a sign action keeps pages null.
     */
    private static Data parse(JsonObject o) {
        Data d = new Data();
        String act = o.get("action").getAsString();
        d.action = act;

        JsonElement ee = o.get("extra");
        if (ee != null) {
            JsonObject ex = ee.getAsJsonObject();
            for (Map.Entry<String, JsonElement> me : ex.entrySet()) {
                String key = me.getKey();
                JsonElement e = me.getValue();
                if (e == null) {
                    continue;
                }

                String val = e.getAsString();

                // Created lazily, so extra stays null when the payload has no "extra" object or
                // that object is empty.
                if (d.extra == null) {
                    d.extra = new LinkedHashMap<>();
                }

                d.extra.put(key, val);
            }
        }

        if ("annot".equals(act) || "path".equals(act) || "revision".equals(act)) {
            JsonArray pgs = o.getAsJsonArray("data");
            d.pages = new ArrayList<>(pgs.size());

            for (JsonElement pg : pgs) {
                d.pages.add(DPage.parse(pg));
            }
        }
        return d;
    }

    /**
     * Accepts either a single action object or an array of them; array elements that are not
     * objects are skipped. Returns null for empty input. If parsing fails, the error is logged and
     * the list built so far is returned, which may be empty or partial. PaintJob treats both null
     * and an empty list as a parse failure.
     */
    public static List<Data> parse(String data) {
        if (Util.isEmpty(data)) {
            return null;
        }

        List<Data> list = new ArrayList<>();

        JsonParser jp = new JsonParser();
        try {
            JsonElement root = jp.parse(data);
            if (root.isJsonArray()) {
                JsonArray ja = root.getAsJsonArray();

                for (JsonElement je : ja) {
                    if (je.isJsonObject()) {
                        Data d = parse(je.getAsJsonObject());
                        if (d != null) {
                            list.add(d);
                        }
                    }
                }
            } else if (root.isJsonObject()) {
                Data d = parse(root.getAsJsonObject());
                if (d != null) {
                    list.add(d);
                }
            }
        } catch (JsonParseException e) {
            log.error(e.getMessage(), e);
        }

        return list;

    }

    /**
     * The RET_DOING entry is stored before the job is submitted, so a poll made right after this
     * returns sees "doing" rather than NOT_FOUND. The task id is set before submit so that call()
     * writes its outcome under the same key.
     */
    static String doJob(Job job) {
        String uuid = UUID.randomUUID().toString();

        toil.put(uuid, new Ret(RET_DOING, uuid));

        job.setTaskID(uuid);
        executor.submit(job);

        return uuid;
    }

    /**
     * Returns the task id at once; the work is done by PaintJob on the pool, and the outcome is
     * read back through result.
     */
    static String paint(OFDResource producer, OFDStorage os, String id, long version, String data) throws IOException {
        return doJob(new PaintJob(producer, os, id, version, data));
    }

    /**
     * Returns the task id at once; DAJob deletes annotation aid on the zero-based page index and
     * stores data as the new version's metadata.
     */
    static String delAnnot(OFDResource producer, OFDStorage os, String id, long version, int page, String aid, Map<String, ?> data) throws IOException {
        return doJob(new DAJob(producer, os, id, version, page, aid, data));
    }

    /**
     * A stroked shape is turned into the filled outline of its stroke. This lets the fill and Area
     * erase steps in addAnnot treat strokes and fills alike. Join and cap default to round for
     * unknown or null values, and the miter limit is 10. A width of zero or less returns the raw
     * path, which is then filled.
     */
    private static Shape toShape(DObject shape) {
        ExtendedGeneralPath gp = shape.egp;

        if (shape.lineWidth > 0.0f) {
            int join = BasicStroke.JOIN_ROUND;
            if ("miter".equalsIgnoreCase(shape.lineJoin)) {
                join = BasicStroke.JOIN_MITER;
            } else if ("bevel".equalsIgnoreCase(shape.lineJoin)) {
                join = BasicStroke.JOIN_BEVEL;
            }

            int cap = BasicStroke.CAP_ROUND;
            if ("butt".equalsIgnoreCase(shape.lineCap)) {
                cap = BasicStroke.CAP_BUTT;
            } else if ("square".equalsIgnoreCase(shape.lineCap)) {
                cap = BasicStroke.CAP_SQUARE;
            }

            Stroke stroke = new BasicStroke(shape.lineWidth, cap, join, 10.0f);
            return stroke.createStrokedShape(gp);
        }
        return gp;
    }

    /**
     * Debug helper that paints the shape in red on a 2000 by 2000 cyan image and writes it as a
     * PNG under the "alter" cache directory. Write errors are only printed.
     */
    private static void dump(final Shape shape, String out) {
        BufferedImage bi = new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = bi.createGraphics();

        g.setColor(Color.CYAN);

        g.fill(new Rectangle2D.Float(0.0f, 0.0f, bi.getWidth(), bi.getHeight()));

        g.setColor(Color.RED);

        g.fill(shape);
        g.dispose();

        try {
            ImageIO.write(bi, "png", new File(Util.mkdir(new File(Util.cacheDir, "alter")), out));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Timestamps the annotation with the local time in the given pattern. Its parameter map is a
     * fresh copy of param overlaid with extra, so extra wins on duplicate keys.
     */
    private static OFDAnnotation newAnnot(Map<String, String> param, Map<String, String> extra) {
        OFDAnnotation an = new OFDAnnotation();

        an.setCreator(CREATOR);

        an.setLastModDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));

        Map<String, String> args = new LinkedHashMap<>();
        if (param != null) {
            args.putAll(param);
        }
        if (extra != null) {
            args.putAll(extra);
        }
        an.setParameter(args);

        return an;
    }

    /**
     * Scales the client box into page units. For example, a page 210 wide shown on an 840-wide
     * canvas gives sx = 0.25, so a left of 400 becomes 100. With no ID a new FreeText annotation
     * is added; otherwise the annotation with that ID is modified in place. Returns whatever the
     * page operator reports.
     */
    private static boolean addFreeText(OFDocument document, DPage dp, DObject dob, Map<String, String> param, Map<String, String> extra) {

        OFDocument.OFDPage page = document.getPageAt(dp.index);

        float[] size = page.size();

        final float mw = size[0];
        final float mh = size[1];

        final float sx = mw / dp.width;
        final float sy = mh / dp.height;

        float bx = dob.x * sx;
        float by = dob.y * sy;

        float bw = dob.w * sx;
        float bh = dob.h * sy;

        OFDAnnotation an = newAnnot(param, extra);
        an.setType(4);
        an.setSubtype("FreeText");
        an.setReadonly(false);

        OFDRect rect = new OFDRect(bx, by, bw, bh);

        fillFreeText(sx, sy, rect, an, dob.text, dob.textStyle, dob.color, dob.border);

        if ("".equals(dob.ID) || null == dob.ID) {
            return page.operator(OFDAnnotation.class).add(an);
        } else {
            an.setId(dob.ID);
            return page.operator(OFDAnnotation.class).modify(an);
        }
    }

    /**
     * Builds the appearance in coordinates local to rect, so its origin is always 0,0. It also
     * fills the annotation parameters text, transparent, fillcolor, formattext, framestyle,
     * framewidth and framecolor, which describe the same text in editable form. It writes into
     * an.getParameter(), so the annotation must already carry a parameter map, as newAnnot
     * provides.
     */
    static void fillFreeText(float sx, float sy, OFDRect rect, OFDAnnotation an, String text, DTStyle dts, Color bgc, Map<String, String> border) {
        float bw = rect.getWidth();
        float bh = rect.getHeight();

        OFDRect bound = new OFDRect(0.0f, 0.0f, bw, bh);

        Map<String, String> args = an.getParameter();
        args.put("text", text);
        args.put("transparent", "0");

        OFDPageBlock block = new OFDPageBlock();

        // A null background adds no fill path and no fillcolor parameter.
        if (bgc != null) {
            OFDPath path = new OFDPath();
            path.setBoundary(bound);
            path.setPath(new Rectangle2D.Double(0, 0, bw, bh));
            path.setFill(bgc);
            path.setStroke(null);

            block.add(path);

            // The colour is written as lowercase #rrggbb; alpha is dropped.
            args.put("fillcolor", String.format("#%02x%02x%02x", bgc.getRed(), bgc.getGreen(), bgc.getBlue()));
        }


        // If a DOM builder cannot be created, the formattext parameter is skipped, but the visible
        // appearance is still built.
        Document xml = null;
        try {
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            log.error(e.getMessage(), e);
        }

        Element fl = null;
        if (xml != null) {
            fl = xml.createElement("fragmentlist");
            xml.appendChild(fl);
        }

        // String.split drops trailing empty strings, so trailing newlines add no rows. Empty text
        // still yields one empty row, which takes its height from the row's first style.
        String[] lines = text.split("\n");

        // The 1 by 1 image exists only to obtain a Graphics2D for FontMetrics; nothing is drawn on
        // it.
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();

        float ty = 0.0f;

        List<TextCode> codes = new ArrayList<>();

        // Each character becomes its own OFDText with one TextCode, so every character can have
        // its own font and colour. x advances per character, and y is fixed once the row's height
        // is known.
        for (int row = 0, len = lines.length; row < len; row++) {
            String line = lines[row];
            float tx = 0.0f;
            float maxH = 0.0f;

            codes.clear();

            for (int col = 0, l = line.length(); col < l; col++) {
                char c = line.charAt(col);

                Font af = dts.font(row, col);
                Color ac = dts.color(row, col);

                FontMetrics fm = g2d.getFontMetrics(af);

                OFDText ot = new OFDText();
                ot.setFill(ac);
                ot.setBoundary(bound);

                OFDFont of = new OFDFont();
                of.setName(af.getName());
                // Example: a client fontSize of 16 gives a 1600-point AWT font, and with sy = 0.25
                // the OFD size is 1600 × 0.25 / 100 = 4.
                of.setSize(af.getSize2D() * sy / FONT_SIZE_RATIO);

                if (af.isBold()) {
                    of.setWeight(700);
                }

                of.setItalic(af.isItalic());

                ot.setFont(of);

                // The y value here temporarily holds the scaled descent; the loop after the row
                // turns it into the baseline position.
                TextCode code = new TextCode(tx, fm.getDescent() * sy / FONT_SIZE_RATIO, c);

                ot.addCode(code);
                codes.add(code);

                block.add(ot);

                // Row height is the largest OFD font size on the row, not the font's full ascent
                // plus descent.
                maxH = Math.max(maxH, of.getSize());

                // The horizontal advance is scaled by sx while the font size is scaled by sy, so
                // unequal ratios stretch spacing relative to glyph size.
                tx += fm.charWidth(c) * sx / FONT_SIZE_RATIO;

                if (fl != null) {
                    Element fragment = xml.createElement("fragment");
                    fl.appendChild(fragment);

                    fragment.setAttribute("content", String.valueOf(c));
                    // Converts the OFD size as millimetres to points and rounds it. For example, a
                    // size of 4 gives 4 × 72 / 25.4 ≈ 11.34, which is written as 11.
                    fragment.setAttribute("fontSize", String.valueOf(Math.round(of.getSize() * 72 / 25.4)));
                    fragment.setAttribute("fontBold", String.valueOf(af.isBold()));
                    fragment.setAttribute("blockIndex", String.valueOf(row));
                    fragment.setAttribute("fontUnderline", String.valueOf(false));
                    fragment.setAttribute("fontItalic", String.valueOf(af.isItalic()));
                    fragment.setAttribute("fontColor", String.format("#%02x%02x%02x", ac.getRed(), ac.getGreen(), ac.getBlue()));
                    fragment.setAttribute("fontName", String.valueOf(af.getName()));
                }
            }

            // An empty row has no characters, so its height comes from the style at column 0 (or
            // the default font) to keep blank lines spaced.
            if (maxH <= 0) {
                Font af = dts.font(row, 0);
                maxH = af.getSize2D() * sy / FONT_SIZE_RATIO;
            }

            // ty is the bottom of the current row, measured from the top of the box.
            ty += maxH;

            // Places each baseline its descent above the row bottom. For example, ty = 4 and a
            // descent of 0.8 give y = 3.2.
            for (TextCode code : codes) {
                code.setY(ty - code.getY());
            }
        }

        g2d.dispose();

        // The transformer writes an XML declaration before the element, and cutting at
        // "<fragmentlist>" removes it. A list with no fragments serializes as "<fragmentlist/>",
        // which the search does not find, so that output is stored whole.
        if (fl != null) {
            try {
                StringWriter sw = new StringWriter();

                Transformer tf = TransformerFactory.newInstance().newTransformer();
                tf.transform(new DOMSource(fl), new StreamResult(sw));

                String ret = sw.toString();

                int index = ret.indexOf("<fragmentlist>");
                if (index > 0) {
                    ret = ret.substring(index);
                }
                args.put("formattext", ret);
            } catch (TransformerException e) {
                log.error(e.getMessage(), e);
            }
        }

        // The border map must hold a numeric width, because Float.valueOf throws on a missing or
        // non-numeric value. The width is in client units and is scaled by sx like the box.
        if (border != null) {
            boolean visible = true;

            OFDLine line = new OFDLine();

            String width = border.get("width");
            String style = border.get("style");
            String color = border.get("color");

            float w = Float.valueOf(width) * sx;

            // A width of zero or less hides the frame but still leaves line unused.
            if (w > 0.0f) {
                line.setWidth(w);
            } else {
                visible = false;
            }

            int sv = 0;

            // framestyle codes are none or solid=1, dash=2, dot=3, dashdot=4, dashdotdot=5, in
            // any case. Dash lengths are given in client pixels and scaled by sx like the width.
            // Any other style hides the frame.
            if ("none".equalsIgnoreCase(style) || "solid".equalsIgnoreCase(style)) {
                sv = 1;
            } else if ("dash".equalsIgnoreCase(style)) {
                line.setDashPattern(new float[]{5.0f * sx, 1.0f * sx});
                sv = 2;
            } else if ("dot".equalsIgnoreCase(style)) {
                line.setDashPattern(new float[]{2.0f * sx, 1.0f * sx});
                sv = 3;
            } else if ("dashdot".equalsIgnoreCase(style)) {
                line.setDashPattern(new float[]{5.0f * sx, 1.0f * sx, 2.0f * sx, 1.0f * sx});
                sv = 4;
            } else if ("dashdotdot".equalsIgnoreCase(style)) {
                line.setDashPattern(new float[]{5.0f * sx, 1.0f * sx, 2.0f * sx, 1.0f * sx, 2.0f * sx, 1.0f * sx});
                sv = 5;
            } else {
                visible = false;
            }

            // Only a visible frame adds the frame parameters and path; framewidth is written in
            // page units.
            if (visible) {
                args.put("framestyle", String.valueOf(sv));

                args.put("framewidth", String.valueOf(w));
                // An unreadable or missing colour leaves the path with no stroke colour and no
                // framecolor parameter.
                Color c = DObject.toColor(color);

                if (c != null) {
                    args.put("framecolor", String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
                }

                OFDPath path = new OFDPath();
                path.setBoundary(bound);
                // The rectangle is inset by half the line width so a stroke centred on the path
                // stays inside the box. For example, bw = 50 and w = 2 give a rectangle at 1,1 of
                // size 48 by 48.
                path.setPath(new ExtendedGeneralPath(new Rectangle2D.Double(w / 2.0f, w / 2.0f, bw - w, bh - w)));
                path.setFill(null);
                path.setStroke(c);
                path.setLine(line);
                block.add(path);
            }
        }

        an.setBoundary(rect);
        an.setAppearance(block);
    }

    /**
     * Each text shape becomes its own FreeText annotation. The remaining shapes on a page are
     * merged into one PolyLine annotation, with erasers cut out of the shapes drawn before them.
     * Pages with no shapes are skipped. Returns true if any add or modify reported success.
     */
    public static boolean addAnnot(OFDocument document, Data data, Map<String, String> param) throws IndexOutOfBoundsException {
        List<DPage> dps = data.pages;
        if (dps == null || dps.isEmpty()) {
            return false;
        }

        boolean b = false;

        for (DPage dp : dps) {

            List<DObject> list = dp.shapes;

            if (list == null || list.isEmpty()) {
                continue;
            }

            int len = list.size();
            boolean hasErase = false;

            // Both arrays are indexed like list, so draw order is kept and each eraser can be
            // matched only against earlier shapes.
            Area[] erases = new Area[list.size()];
            Shape[] filled = new Shape[list.size()];

            Rectangle2D bound = null;
            for (int i = 0; i < len; i++) {
                DObject shape = list.get(i);

                if (shape.isText()) {
                    b = addFreeText(document, dp, shape, param, data.extra) || b;
                } else {
                    Shape as = toShape(shape);
                    Rectangle2D rect = as.getBounds2D();

                    // Shapes with zero width or height, such as an unstroked straight line, are
                    // dropped. They are neither filled nor used to erase.
                    if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
                        continue;
                    }

                    if (shape.erase) {
                        erases[i] = new Area(as);
                        hasErase = true;
                    } else {
                        filled[i] = as;

                        // Only filled shapes widen the bound; erasers never enlarge the annotation
                        // box.
                        if (bound == null) {
                            bound = rect;
                        } else {
                            bound = bound.createUnion(rect);
                        }
                    }
                }
            }

            // A page holding only text, erasers or empty shapes gets no PolyLine annotation.
            if (bound == null) {
                continue;
            }

            OFDocument.OFDPage page = document.getPageAt(dp.index);

            float[] size = page.size();

            final float mw = size[0];
            final float mh = size[1];

            final float sx = mw / dp.width;
            final float sy = mh / dp.height;

            // Page-space origin of the annotation; each path boundary is stored relative to it.
            final double bx = bound.getX() * sx;
            final double by = bound.getY() * sy;

            OFDAnnotation an = newAnnot(param, data.extra);
            an.setType(2);
            an.setSubtype("PolyLine");


            Shape as;
            DObject shape;

            OFDPageBlock block = new OFDPageBlock();

            for (int i = 0; i < len; i++) {
                as = filled[i];
                if (as == null) {
                    continue;
                }

                shape = list.get(i);

                if (shape.erase) {
                    continue;
                }

                GeneralPath gp;
                if (hasErase) {

                    // only erasers drawn after this shape apply to it
                    Area area = new Area(as);

                    for (int e = i + 1; e < len; e++) {
                        Area erase = erases[e];

                        if (erase == null) {
                            continue;
                        }

                        area.subtract(erase);
                    }

                    // A shape erased completely is left out of the appearance.
                    if (area.isEmpty()) {
                        log.debug("After erase, shape is emtpy");
                        continue;
                    }

                    gp = new GeneralPath(area);
                } else {
                    gp = new GeneralPath(as);
                }

                Rectangle2D rect = gp.getBounds2D();

                // Each path is moved to its own origin and then scaled, and its offset is kept in
                // the boundary instead. For example, a bound x of 100, a shape x of 120 and sx =
                // 0.25 give bx = 25 and a boundary x of 30 − 25 = 5.
                double x = rect.getX();
                double y = rect.getY();

                gp.transform(AffineTransform.getTranslateInstance(-x, -y));
                gp.transform(AffineTransform.getScaleInstance(sx, sy));

                rect = gp.getBounds2D();

                double w = rect.getWidth();
                double h = rect.getHeight();

                OFDPath path = new OFDPath();
                path.setBoundary(new OFDRect((float) (x * sx - bx), (float) (y * sy - by), (float) w, (float) h));
                path.setPath(gp);
                path.setFill(shape.color);

                block.add(path);
            }

            // If erasing removed every shape, no annotation is added for this page.
            if (block.getChildren().isEmpty()) {
                log.debug("All unit empty");
                continue;
            }

            // The box is the union of the unerased shape bounds scaled to page units, so erasing
            // never shrinks it.
            an.setBoundary(new OFDRect((float) bx, (float) by, (float) bound.getWidth() * sx, (float) bound.getHeight() * sy));
            an.setAppearance(block);

            b = page.operator(OFDAnnotation.class).add(an) || b;
        }

        return b;
    }

    /**
     * Applies a signature through Security.signature with empty OES fields, fixed size values and
     * a single Place, and returns that call's result.
     */
    static boolean addSign(OFDocument document) {
        Security.OES oes = new Security.OES("", "", "");
        return Security.signature(document, oes, 42.0f, 42.0f, new Security.Place[]{new Security.Place(0, 0.0f, 0.0f)});
    }

    /**
     * First deletes the annotations listed under "d" on each page, then adds one annotation per
     * revision. Returns the pages with their revisions reduced to those that produced an
     * annotation, each now holding that annotation's id. When the page list is null or empty, the
     * same reference is returned, which PaintJob checks by identity.
     */
    public static List<DPage> addRevision(OFDocument document, Data data, Map<String, String> param) {
        List<DPage> dps = data.pages;
        List<DPage> ndps = new ArrayList<>();

        if (dps == null || dps.isEmpty()) {
            return dps;
        }

        boolean b = false;

        for (DPage dp : dps) {

            List<String> del = dp.deleted;
            // The page is fetched even when it has only deletions, so an invalid index fails here
            // before any revision is read.
            OFDocument.OFDPage page = document.getPageAt(dp.index);

            if (del != null) {
                for (String id : del) {
                    b = Annotations.delete(page, id) || b;
                }
            }

            List<DRevision> list = dp.revisions;
            List<DRevision> nlist = new ArrayList<>();


            // A page with deletions but no revisions is still returned so its data is kept.
            if (list == null || list.isEmpty()) {
                ndps.add(dp);
                continue;
            }

            float[] size = page.size();

            final float mw = size[0];
            final float mh = size[1];

            final float sx = mw / dp.width;
            final float sy = mh / dp.height;

            for (DRevision revision : list) {
                List<List<Float>> area = revision.area;

                Rectangle2D r2d = null;
                List<Rectangle2D> rs = new ArrayList<>();

                // Each area entry is [x, y, w, h] in client units and needs at least four numbers,
                // since get(0) to get(3) are read.
                for (List<Float> rect : area) {
                    float x = rect.get(0);
                    float y = rect.get(1);
                    float w = rect.get(2);
                    float h = rect.get(3);

                    Rectangle2D r = new Rectangle2D.Float(x * sx, y * sy, w * sx, h * sy);

                    if (r2d == null) {
                        r2d = r;
                    } else {
                        r2d = r2d.createUnion(r);
                    }
                    rs.add(r);
                }

                // A revision with no rectangles adds no annotation and is left out of the returned
                // list.
                if (rs.isEmpty()) {
                    continue;
                }

                OFDAnnotation an = newAnnot(param, data.extra);
                an.setReadonly(false);

                Map<String, String> args = an.getParameter();

                // last ends as the final rectangle of the revision. Its bottom-right corner
                // becomes the keyPoint parameter in page units.
                Rectangle2D last = null;
                OFDPageBlock block = new OFDPageBlock();

                String type = revision.type;
                if ("add".equals(type)) {
                    an.setType(3);
                    an.setSubtype("AddRevisions");
                    an.setRemark(revision.textarea);

                    // Added text is shown as yellow filled rectangles, each placed relative to the
                    // union's top-left corner.
                    for (Rectangle2D r : rs) {
                        OFDPath path = new OFDPath();
                        path.setBoundary(new OFDRect((float) (r.getX() - r2d.getX()), (float) (r.getY() - r2d.getY()), (float) r.getWidth(), (float) r.getHeight()));
                        path.setPath(new ExtendedGeneralPath(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight())));
                        path.setFill(new Color(255, 237, 0));

                        block.add(path);

                        last = r;
                    }
                } else if ("del".equals(type)) {
                    an.setType(7);
                    an.setSubtype("DelRevisions");
                    for (Rectangle2D r : rs) {
                        OFDPath path = new OFDPath();

                        float w = (float) r.getWidth();
                        float h = (float) r.getHeight();

                        // Strike lines for deleted text use this fixed width, and y centres the
                        // line in each rectangle. For example, h = 4 gives y = 2 + 0.31355 =
                        // 2.31355.
                        float lw = 0.6271f;

                        float y = h / 2.0f + lw / 2.0f;

                        path.setBoundary(new OFDRect((float) (r.getX() - r2d.getX()), (float) (r.getY() - r2d.getY()), w, h));
                        path.setPath(new ExtendedGeneralPath(new Line2D.Double(0, y, w, y)));

                        OFDLine line = new OFDLine();
                        line.setWidth(lw);

                        path.setLine(line);
                        path.setStroke(new Color(249, 66, 68));

                        block.add(path);

                        last = r;
                    }
                } else {
                    // Any other type adds no annotation either, like a revision with no rectangles.
                    continue;
                }

                args.put("keyPoint", last.getMaxX() + " " + last.getMaxY());

                an.setBoundary(new OFDRect((float) r2d.getX(), (float) r2d.getY(), (float) r2d.getWidth(), (float) r2d.getHeight()));
                an.setAppearance(block);

                b = page.operator(OFDAnnotation.class).add(an) || b;

                // The id is read from the annotation after the add, so the client can refer to
                // this revision later.
                revision.id = an.getId();
                nlist.add(revision);
            }
            // If no revision produced an annotation, the page keeps its original revision list.
            if (!nlist.isEmpty()) {
                dp.revisions = nlist;
            }
            ndps.add(dp);
        }
        return ndps;
    }

    /**
     * Base of the background tasks. doJob sets tid and submits the job, and call runs doCall.
     * doCall must call next() first, which fills the version, directory, file and core fields, and
     * then finish with writeBack. Any exception becomes a RET_FAILED result, so the cache entry
     * never stays in RET_DOING after call returns.
     */
    abstract static class Job implements Callable<Void> {

        protected String tid;

        protected String fid;
        protected OFDResource producer;
        protected OFDStorage storage;
        protected long version;

        /**
         * These are set only by next(), and writeBack depends on them.
         */
        protected long nextVersion;
        protected File nextDir;
        protected File nextData;

        protected CoreFactory.Core core;

        protected Job(OFDResource producer, OFDStorage storage, String fid, long version) {
            this.fid = fid;
            this.producer = producer;
            this.storage = storage;
            this.version = version;
        }

        void setTaskID(String tid) {
            this.tid = tid;
        }

        /**
         * Returns null on success, otherwise a failure Ret to pass back at once. It reads the data
         * file of the current version and asks storage for a newer version number, rejecting one
         * that is not greater. It then copies the data into "<nextVersion>/.data" and opens the
         * copy, so every edit lands on the copy and the current version's file stays as it was.
         */
        protected Ret next() {

            File root = Util.baseDir(fid);
            File dir = new File(root, String.valueOf(version));

            FileAccessNIO access = new FileAccessNIO(producer, dir, fid, version);

            File data = null;
            try {
                data = access.selectData(0x1388);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            if (data == null) {
                return new Ret(RET_FAILED, "File data is not readable");
            }

            nextVersion = storage.next(fid, version);
            if (nextVersion <= version) {
                return new Ret(RET_FAILED, String.format("Next version %d is less than current version %d", nextVersion, version));
            }

            nextDir = Util.mkdir(new File(root, String.valueOf(nextVersion)));

            nextData = new File(nextDir, ".data");
            try {
                FileUtils.copyFile(data, nextData);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return new Ret(RET_FAILED, "Copy file failed");
            }

            try {
                core = CoreFactory.instance().produce(nextData, root.getName(), nextVersion);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return new Ret(RET_FAILED, "Open file failed");
            }

            return null;
        }

        /**
         * Creates a ".mate" file in the new version directory and streams the edited copy to
         * storage with data as metadata. On success the message is the new version number, for
         * example "8". The stream is closed in every case.
         */
        protected Ret writeBack(Map<String, ?> data) {
            InputStream in = null;
            try {
                Util.create(new File(nextDir, ".mate"));

                in = FileUtils.openInputStream(nextData);

                storage.save(fid, nextVersion, in, data);

                return new Ret(RET_OK, String.valueOf(nextVersion));
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return new Ret(RET_FAILED, "Store file failed");
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        @Override
        public Void call() throws Exception {
            Ret ret;
            try {
                ret = doCall();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                ret = new Ret(RET_FAILED, "Other failed: " + e.getMessage());
            }

            if (ret.isOK()) {

            }

            // Replaces the RET_DOING entry that doJob stored.
            toil.put(tid, ret);

            return null;
        }

        protected abstract Ret doCall() throws Exception;
    }

    /**
     * Deletes one annotation from a page and saves the result as a new version.
     */
    private static class DAJob extends Job {

        private int page;
        private String aid;
        private Map<String, ?> data;

        private DAJob(OFDResource producer, OFDStorage os, String id, long version, int page, String aid, Map<String, ?> data) {
            super(producer, os, id, version);
            this.page = page;
            this.aid = aid;
            this.data = data;
        }

        @Override
        protected Ret doCall() throws Exception {
            Ret ret = next();
            if (ret != null) {
                return ret;
            }

            OFDocument doc = core.document();

            try {
                OFDocument.OFDPage op = doc.getPageAt(page);
                if (op == null) {
                    return new Ret(RET_FAILED, "Page is null");
                }

                // The modify flag is set only while the document is edited and saved; the finally
                // block clears it on every exit, including the failure returns.
                core.setModify(true);

                try {
                    boolean b = Annotations.delete(op, aid);

                    if (!b) {
                        return new Ret(RET_FAILED, "Delete annotation failed");
                    }

                    try {
                        doc.save();
                    } catch (RenderException e) {
                        log.error(e.getMessage(), e);
                        return new Ret(RET_FAILED, "Save file failed");
                    }
                } finally {
                    core.setModify(false);
                }

                // Storage is written only after the delete and save both succeed.
                return writeBack(data);
            } catch (IndexOutOfBoundsException e) {
                return new Ret(RET_FAILED, "Page index is invalid");
            }
        }
    }

    /**
     * Applies a list of parsed actions to a new version and stores the payload as "_data"
     * metadata.
     */
    private static class PaintJob extends Job {
        private String data;

        private PaintJob(OFDResource producer, OFDStorage os, String id, long version, String data) {
            super(producer, os, id, version);
            this.data = data;
        }

        @Override
        protected Ret doCall() throws Exception {
            // The payload is parsed before next(), so malformed data fails before a new version
            // number is requested or any file is copied.
            List<Data> ds = Alter.parse(data);
            List<Data> nds = new ArrayList<>();

            if (ds == null || ds.isEmpty()) {
                return new Ret(RET_FAILED, "Data parse failed");
            }

            Ret ret = next();
            if (ret != null) {
                return ret;
            }

            Map<String, String> ext = new LinkedHashMap<>();

            OFDocument doc = core.document();

            // Passed as annotation parameters, so each new annotation records the document id and
            // the version it was made from and for.
            Map<String, String> map = new LinkedHashMap<>();

            map.put("ID", fid);
            map.put("LastVersion", String.valueOf(version));
            map.put("Version", String.valueOf(nextVersion));

            core.setModify(true);

            try {
                boolean modified = false;

                // Actions run in order, and extras are merged, with later keys overwriting earlier
                // ones. Actions other than annot, path, sign and revision are ignored.
                for (Data d : ds) {
                    if (d.extra != null) {
                        ext.putAll(d.extra);
                    }

                    if ("annot".equals(d.action) || "path".equals(d.action)) {
                        modified = Alter.addAnnot(doc, d, map) || modified;
                    } else if ("sign".equals(d.action)) {
                        modified = Alter.addSign(doc) || modified;
                    } else if ("revision".equals(d.action)) {
                        List<DPage> dPages = Alter.addRevision(doc, d, map);
                        if (d.pages != dPages) {
                            d.pages = dPages;
                        }

                        nds.add(d);

                        // A revision action always counts as a change, even when it added or
                        // deleted nothing, so the document is saved.
                        modified = true;
                    }
                }

                // The document is saved only when something changed, but writeBack still stores a
                // new version either way.
                if (modified) {
                    try {
                        doc.save();
                    } catch (RenderException e) {
                        log.error(e.getMessage(), e);
                        return new Ret(RET_FAILED, "Save file failed");
                    }
                }
            } finally {
                core.setModify(false);
            }

            // Without revision actions, "_data" is the raw payload. Otherwise it holds only the
            // revision entries, re-serialized with the annotation ids they received, so other
            // actions in the same payload are left out of it.
            if (nds.isEmpty()) {
                ext.put("_data", data);
            } else {
                ext.put("_data", Alter.gson.toJson(nds));
            }

            return writeBack(ext);
        }
    }

    /*
               =================================
                       M O D E L D A T A
               =================================
     */

    /**
     * 操作数据
     *
     * @see DPage
     */
    public static class Data {
        /**
         * One of "annot", "path", "sign" or "revision", as matched in PaintJob.
         */
        private String action;

        /**
         * Merged into each annotation's parameters and into the stored metadata.
         */
        private Map<String, String> extra;

        /**
         * Filled only for annot, path and revision actions.
         */
        private List<DPage> pages;
    }

    /**
     * One page of an action. w and h are the client canvas size of the page; dividing the page's
     * real size by them gives the scale factors.
     */
    private static class DPage {
        @SerializedName("i")
        int index;

        @SerializedName("w")
        float width;

        @SerializedName("h")
        float height;

        @SerializedName("d")
        List<String> deleted;

        List<DObject> shapes;

        List<DRevision> revisions;

        /**
         * Gson fills the index, size and deletions; the "s" shapes and "r" revisions are then read
         * separately so each can be post-processed. A shape with neither a parsed path nor text is
         * dropped, so pages never carry unusable shapes.
         */
        static DPage parse(JsonElement je) {
            DPage pp = gson.fromJson(je, DPage.class);

            JsonObject jo = je.getAsJsonObject();


            JsonArray ja = jo.getAsJsonArray("s");
            if (ja != null) {
                pp.shapes = new ArrayList<>();

                for (JsonElement e : ja) {
                    DObject shape = DObject.parse(e);

                    if (shape.egp != null || shape.isText()) {
                        pp.shapes.add(shape);
                    }
                }
            }

            ja = jo.getAsJsonArray("r");
            if (ja != null) {
                pp.revisions = new ArrayList<>();

                for (JsonElement e : ja) {
                    pp.revisions.add(DRevision.parse(e));
                }
            }
            return pp;
        }

    }

    static class DObject {
        @SerializedName("type")
        String type;

        @SerializedName("left")
        float x;

        @SerializedName("top")
        float y;

        @SerializedName("width")
        float w;

        @SerializedName("height")
        float h;

        @SerializedName("stroke")
        String strokeColor;

        @SerializedName("strokeWidth")
        float lineWidth;

        @SerializedName("strokeLineJoin")
        String lineJoin;

        @SerializedName("strokeLineCap")
        String lineCap;

        @SerializedName("path")
        String path;

        @SerializedName("erase")
        boolean erase;

        @SerializedName("fill")
        String fillColor;

        @SerializedName("ID")
        String ID;

        // Set by parse from stroke or fill; transient, since Gson cannot reflect into java.awt.Color.
        transient Color color;

        /**
         * Built by parse from path; it stays null when there is no path or the shape is text.
         */
        ExtendedGeneralPath egp;

        @SerializedName("text")
        String text;

        @SerializedName("customBorder")
        Map<String, String> border;

        @SerializedName("styles")
        Map<String, ?> styles;

        /**
         * Set by parse only for text shapes, from styles.
         */
        DTStyle textStyle;

        private static int hex2int(String v) {
            return Integer.parseInt(v, 0x10);
        }

        /**
         * Uses a substring match, so a type such as "textbox" counts as text. A missing type
         * throws.
         */
        boolean isText() {
            return type.contains("text");
        }

        /**
         * Two forms are accepted. One is rgb(r,g,b) or rgba(r,g,b,a) with alpha as a fraction, so
         * rgba(255,0,0,0.5) gets alpha round(127.5) = 128. The other is hex RRGGBB or RRGGBBAA
         * with an optional '#'. Empty input gives null; shorter hex strings throw.
         */
        private static Color toColor(String c) {
            if (Util.isEmpty(c)) {
                return null;
            }
            if (c.startsWith("rgb")) {
                int i = c.indexOf("(");
                int j = c.indexOf(")");

                String v = c.substring(i + 1, j);
                String[] array = v.split(",");

                String r = array[0].trim();
                String g = array[1].trim();
                String b = array[2].trim();

                String a = "255";

                if (c.startsWith("rgba")) {
                    a = array[3].trim();
                }

                return new Color(Integer.valueOf(r), Integer.valueOf(g), Integer.valueOf(b), Math.min(255, Math.round(Float.valueOf(a) * 255)));
            }

            if (c.startsWith("#")) {
                c = c.substring(1);
            }

            String r = c.substring(0, 2);
            String g = c.substring(2, 4);
            String b = c.substring(4, 6);
            String a = "FF";

            if (c.length() > 6) {
                a = c.substring(6);
            }

            return new Color(hex2int(r), hex2int(g), hex2int(b), hex2int(a));
        }

        /**
         * Text shapes get their styles parsed. Other shapes with a non-empty path get a geometry:
         * circles for a "crate" eraser, SVG path data otherwise. The colour comes from fill for
         * "gpath" shapes and from stroke for all others.
         */
        static DObject parse(JsonElement je) {
            DObject shape = gson.fromJson(je, DObject.class);

            if (shape.isText()) {
                shape.textStyle = DTStyle.parse(shape.styles);
            } else {
                if (!Util.isEmpty(shape.path)) {
                    if (shape.erase && "crate".equals(shape.type)) {
                        // path holds circles as "r x y" separated by ';'
                        ExtendedGeneralPath gp = new ExtendedGeneralPath(PathIterator.WIND_NON_ZERO);

                        String[] circles = shape.path.split(";");
                        for (String circle : circles) {
                            String[] rxy = circle.split(" ");

                            float r = Util.floatValue(rxy[0], 0.0f);
                            float x = Util.floatValue(rxy[1], 0.0f);
                            float y = Util.floatValue(rxy[2], 0.0f);

                            // The parsed x and y are used as the top-left corner of the circle's
                            // bounding box, not its centre.
                            Ellipse2D.Float e = new Ellipse2D.Float(x, y, r * 2, r * 2);

                            // Circles are appended unconnected, so each one stays a separate
                            // closed subpath.
                            gp.append(e, false);
                        }
                        shape.egp = gp;
                    } else {
                        shape.egp = SVGPath.parse(shape.path, PathIterator.WIND_NON_ZERO);
                    }
                }
            }

            if ("gpath".equals(shape.type)) {
                shape.color = toColor(shape.fillColor);
            } else {
                shape.color = toColor(shape.strokeColor);
            }
            return shape;
        }

    }

    /**
     * Per-character text styles keyed as row, then column, then CSS-like property name, each
     * stored as a string.
     */
    static class DTStyle {
        private Map<Integer, Map<Integer, Map<String, String>>> styles;

        /**
         * Reads the map Gson built from "styles". Row and column keys must be integer strings.
         * Values are stored with toString, so a Gson number 16 arrives as "16.0", which
         * Float.valueOf still reads.
         */
        static DTStyle parse(Map<String, ?> style) {
            DTStyle ts = new DTStyle();
            if (style == null) {
                return ts;
            }
            ts.styles = new LinkedHashMap<>();

            for (Map.Entry<String, ?> entry : style.entrySet()) {
                int row = Integer.valueOf(entry.getKey());

                Map<Integer, Map<String, String>> m = new LinkedHashMap<>();
                ts.styles.put(row, m);

                Map<?, ?> val = (Map<?, ?>) entry.getValue();
                for (Map.Entry<?, ?> me : val.entrySet()) {
                    int col = Integer.valueOf(me.getKey().toString());

                    Map<?, ?> v = (Map<?, ?>) me.getValue();

                    LinkedHashMap<String, String> lhm = new LinkedHashMap<>(v.size());
                    for (Object o : v.keySet()) {
                        lhm.put(o.toString(), v.get(o).toString());
                    }
                    m.put(col, lhm);
                }
            }

            return ts;
        }

        /**
         * Same structure read from a JSON string. A parse error is logged and the rows read so far
         * are kept.
         */
        static DTStyle parse(String style) {
            DTStyle ts = new DTStyle();
            if (style == null) {
                return ts;
            }
            ts.styles = new LinkedHashMap<>();

            JsonParser jp = new JsonParser();
            try {
                JsonElement root = jp.parse(style);

                if (root.isJsonObject()) {

                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                        int row = Integer.valueOf(entry.getKey());

                        Map<Integer, Map<String, String>> m = new LinkedHashMap<>();
                        ts.styles.put(row, m);

                        JsonElement je = entry.getValue();
                        if (je.isJsonObject()) {
                            for (Map.Entry<String, JsonElement> me : je.getAsJsonObject().entrySet()) {
                                int col = Integer.valueOf(me.getKey());

                                Map<String, String> val = gson.fromJson(me.getValue(), new TypeToken<Map<String, String>>() {
                                }.getType());

                                m.put(col, val);
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                log.error(e.getMessage(), e);
            }

            return ts;
        }

        /**
         * Always returns a map, empty when the row or column has no style, so callers can read
         * keys without null checks.
         */
        Map<String, String> style(int row, int column) {
            if (styles == null) {
                return Collections.emptyMap();
            }

            Map<Integer, Map<String, String>> columns = styles.get(row);
            if (columns == null) {
                return Collections.emptyMap();
            }

            Map<String, String> m = columns.get(column);
            if (m == null) {
                return Collections.emptyMap();
            }

            return m;
        }


        /**
         * Defaults to SimSun at 3600 points (0xe10), which is 36 after the ratio. A fontSize is
         * multiplied by the ratio, and bold or italic is applied only for the exact lowercase
         * values "bold" and "italic".
         */
        Font font(int row, int column) {
            Map<String, String> map = style(row, column);

            String ff = map.get("fontFamily");
            String fs = map.get("fontSize");
            String fw = map.get("fontWeight");
            String ft = map.get("fontStyle");

            if (ff == null) {
                ff = "SimSun";
            }

            Font font = new Font(ff, Font.PLAIN, 0xe10);

            if (fs != null) {
                font = font.deriveFont(Float.valueOf(fs) * FONT_SIZE_RATIO);
            }

            if ("bold".equals(fw)) {
                font = font.deriveFont(font.getStyle() | Font.BOLD);
            }

            if ("italic".equals(ft)) {
                font = font.deriveFont(font.getStyle() | Font.ITALIC);
            }

            return font;
        }

        /**
         * Reads the "fill" property and falls back to opaque black when it is missing or empty.
         */
        Color color(int row, int column) {
            Map<String, String> map = style(row, column);
            String c = map.get("fill");

            Color r = DObject.toColor(c);
            if (r == null) {
                r = new Color(0, 0, 0);
            }

            return r;
        }

        /**
         * Reads a row-level "height" stored under column -1, returning 0 when there is none.
         */
        float height(int row) {
            Map<String, String> map = style(row, -1);
            if (map == null || map.isEmpty()) {
                return 0.0f;
            }
            String v = map.get("height");
            if (v == null) {
                return 0.0f;
            }

            return Float.valueOf(v);
        }
    }

    /**
     * One revision. type "add" or "del" selects the mark, area lists [x, y, w, h] rectangles, and
     * id is filled with the annotation id once it is added.
     */
    private static class DRevision {
        @SerializedName("type")
        String type;

        @SerializedName("textarea")
        String textarea;

        @SerializedName("area")
        List<List<Float>> area;

        @SerializedName("id")
        String id;

        static DRevision parse(JsonElement je) {
            return gson.fromJson(je, DRevision.class);
        }
    }


    /**
     * Task outcome kept in the Toil cache. code is one of the RET_ constants; message is an error
     * text, or the new version number on success.
     */
    static class Ret {
        private static final String KEY_RET = "ret";
        private static final String KEY_MSG = "msg";

        final static Ret NOT_STORAGE = new Ret(RET_FAILED, "Resource provider is not implements OFDStorage");
        final static Ret EMPTY = new Ret(RET_FAILED, "Data is empty");
        final static Ret NOT_FOUND = new Ret(RET_FAILED, "Not found any result by tid");

        public final int code;
        public final String message;

        Ret(int code, String message) {
            this.code = code;
            this.message = message;
        }

        boolean isFinish() {
            return code != RET_DOING;
        }

        boolean isOK() {
            return code == RET_OK;
        }

        /**
         * Writes the code under "ret" and the message under "msg", leaving "msg" out when it is
         * null.
         */
        void fill(Map<String, Object> map) {
            map.put(KEY_RET, code);
            if (message != null) {
                map.put(KEY_MSG, message);
            }
        }
    }

}
