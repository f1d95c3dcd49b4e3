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
import com.dorvador.ofd.render.awt.geom.Ellipse2D;
import com.dorvador.ofd.render.model.OFDAnnotation;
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
import java.awt.geom.GeneralPath;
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

public class Alter {

    private static Logger log = LoggerFactory.getLogger(Alter.class);

    /** 字号缩放比例 */
    public static final int FONT_SIZE_RATIO = 100;

    /**
     * Task status codes stored per task id. Only RET_DOING counts as unfinished.
     */
    static final int RET_FAILED = 0;
    static final int RET_OK     = 1;
    static final int RET_DOING  = 2;

    private static final String CREATOR = "DorvadorWebReader";

    private static CacheAccess<String, Ret> toil = JCS.getInstance("Toil");

    /**
     * At most 100 jobs run at once. Further submissions wait in the pool's queue.
     */
    private static ExecutorService es = Executors.newFixedThreadPool(100);

    private static Gson gson = new Gson();

    /**
     * 获取任务结果
     * @param uid 任务ID
     * @return 任务执行状态、数据等
     */
    static Ret result(String uid) {
        // An id with no entry gets NOT_FOUND, which carries the failed code.
        Ret ret = toil.get(uid);
        if (ret == null) {
            ret = Ret.NOT_FOUND;
        }
        return ret;
    }

    private static Data parse(JsonObject o) {
        Data d = new Data();
        // "action" is required. A missing key throws.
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
                // Each extra value must be a JSON primitive. Objects, arrays and JSON null throw
                // here.
                String val = e.getAsString();
                if (d.extra == null) {
                    d.extra = new LinkedHashMap<>();
                }
                d.extra.put(key, val);
            }
        }
        // Only these two actions carry a "data" page array, and for them it is required.
        if ("annot".equals(act) || "path".equals(act)) {
            JsonArray pgs = o.getAsJsonArray("data");
            d.pages = new ArrayList<>(pgs.size());
            for (JsonElement pg : pgs) {
                DPage pp = DPage.parse(pg);
                d.pages.add(pp);
            }
        }
        return d;
    }

    /**
     * Returns null for empty input. Otherwise it returns a list that may be empty: a single object
     * or an array of objects is accepted, and non-object entries are skipped.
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
                JsonObject jo = root.getAsJsonObject();
                Data d = parse(jo);
                if (d != null) {
                    list.add(d);
                }
            }
        } catch (JsonParseException e) {
            // Malformed JSON is logged and the items collected so far are returned.
            log.error(e.getMessage(), e);
        }

        return list;
    }

    private static String doJob(Job job) {
        String uuid = UUID.randomUUID().toString();
        // DOING is stored before the job is queued, so a poll right after this returns sees a
        // running task instead of NOT_FOUND. The job later overwrites this entry under the same
        // id.
        toil.put(uuid, new Ret(RET_DOING, uuid));
        job.setTaskID(uuid);
        es.submit(job);
        return uuid;
    }

    static String paint(OFDResource producer, OFDStorage os, String id, long version, String data) throws IOException {
        return doJob(new PaintJob(producer, os, id, version, data));
    }

    static String delAnnot(OFDResource producer, OFDStorage os, String id, long version, int page, String aid, Map<String, ?> data) throws IOException {
        return doJob(new DAJob(producer, os, id, version, page, aid, data));
    }

    private static Shape ds2as(DObject shape) {
        GeneralPath gp = AWT.transfer(shape.egp);
        // A stroked line becomes its filled outline, so the later Area subtraction and the plain
        // fill both work on the visible ink. With width 0 the path itself is filled. Join and cap
        // default to round, and the miter limit is 10.
        if (shape.lineWidth > 0) {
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
            Stroke stroke = new BasicStroke(shape.lineWidth, cap, join, 10);
            return stroke.createStrokedShape(gp);
        }
        return gp;
    }

    private static void dump(Shape shape, String out) {
        // CYAN: 0x00FFFF, RED: 0xFF0000
        BufferedImage bi = new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.CYAN);
        g.fill(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));

        g.setColor(Color.RED);
        g.fill(shape);
        g.dispose();

        try {
            ImageIO.write(bi, "png", new File(Util.mkdir(new File(Util.cacheDir, "alter")), out));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static OFDAnnotation newAnnot(Map<String, String> param, Map<String, String> extra) {
        OFDAnnotation an = new OFDAnnotation();
        an.setCreator(CREATOR);
        an.setLastModDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));

        Map<String, String> args = new LinkedHashMap<>();
        if (param != null) {
            args.putAll(param);
        }
        // Added after param, so an extra key overrides a parameter of the same name.
        if (extra != null) {
            args.putAll(extra);
        }
        an.setParameter(args);
        return an;
    }

    private static boolean addFreeText(OFDocument document, DPage dp, DObject dob, Map<String, String> param, Map<String, String> extra) {
        OFDocument.OFDPage page = document.getPageAt(dp.index);

        // 适配缩放
        float[] size = page.size();
        float mw = size[0];
        float mh = size[1];
        // Client pixels are mapped to page units per axis. For example, a page 210 wide shown 1050
        // px wide gives sx 0.2, so a box at x 100 lands at 20.
        float sx = mw / dp.width;
        float sy = mh / dp.height;
        float bx = dob.x * sx;
        float by = dob.y * sy;
        float bw = dob.w * sx;
        float bh = dob.h * sy;
        OFDAnnotation an = newAnnot(param, extra);
        an.setType(4);
        an.setSubtype("FreeText");
        an.setReadonly(false);
        String text = dob.text;
        Map<String, String> args = an.getParameter();
        args.put("text", text);
        args.put("transparent", "0");

        // ================ 注意，起始坐标原点为字符左下角
        OFDPageBlock block = new OFDPageBlock();
        com.dorvador.ofd.render.awt.Color bgc = dob.color;
        if (bgc != null) {
            // OFD 插入背景
            // * 注意：此背景由填充矩形构成，要求路径坐标值为相对坐标
            OFDPath path = new OFDPath();
            path.setBoundary(new OFDRect(0, 0, bw, bh));
            path.setPath(new ExtendedGeneralPath(new com.dorvador.ofd.render.awt.geom.Rectangle2D.Double(0, 0, bw, bh)));

            path.setFill(bgc);
            path.setStroke(null);

            block.add(path);
            // The colour is written as lower-case "#rrggbb" with alpha dropped. For example, (255,
            // 0, 16) becomes "#ff0010".
            args.put("fillcolor", String.format("#%02x%02x%02x", bgc.getRed(), bgc.getGreen(), bgc.getBlue()));
        }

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

        // Text must not be null here. String.split drops trailing empty strings, so trailing
        // newlines add no rows.
        String[] lines = text.split("\n");
        DTStyle dts = dob.textStyle;
        // The 1x1 image exists only to supply a Graphics2D for FontMetrics. Nothing is drawn on
        // it.
        BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        float ty = 0;
        List<TextCode> codes = new ArrayList<>();
        for (int row = 0, len = lines.length; row < len; row++) {
            String line = lines[row];
            float tx = 0;
            float maxH = 0;
            codes.clear();

            for (int col = 0, l = line.length(); col < l; col++) {
                char c = line.charAt(col);

                Font af = dts.font(row, col);
                FontMetrics fm = g2d.getFontMetrics(af);

                com.dorvador.ofd.render.awt.Color ac = dts.color(row, col);
                OFDText ot = new OFDText();
                ot.setFill(ac);
                ot.setBoundary(new OFDRect(0, 0, bw, bh));
                com.dorvador.ofd.render.model.OFDFont of = new com.dorvador.ofd.render.model.OFDFont();
                of.setName(af.getName());
                // Fonts are built at FONT_SIZE_RATIO times their real size, so every metric is
                // divided by the ratio again. For example, fontSize 16 becomes a 1600-point AWT
                // font, and with sy 0.2 this gives 1600 * 0.2 / 100 = 3.2 page units.
                of.setSize(af.getSize2D() * sy / FONT_SIZE_RATIO);
                if (af.isBold()) {
                    of.setWeight(700);
                }
                of.setItalic(af.isItalic());
                ot.setFont(of);
                // Y first holds only the scaled descent. The loop below turns it into a baseline
                // offset from the top once the row height is known.
                TextCode code = new TextCode(tx, fm.getDescent() * sy / FONT_SIZE_RATIO, c);
                ot.addCode(code);
                codes.add(code);

                block.add(ot);

                maxH = Math.max(maxH, of.getSize());
                // charWidth returns an int at the enlarged size, so dividing after scaling keeps
                // sub-unit advances. The advance uses sx and the font size uses sy, so a
                // non-uniform page scale stretches the text.
                tx += fm.charWidth(c) * sx / FONT_SIZE_RATIO;

                if (fl != null) {
                    Element fragment = xml.createElement("fragment");
                    fl.appendChild(fragment);

                    fragment.setAttribute("content", String.valueOf(c));
                    // Converts the OFD font size from millimetres to points and rounds. For
                    // example, 5.64 * 72 / 25.4 is about 15.99, which becomes 16.
                    fragment.setAttribute("fontSize", String.valueOf(Math.round(of.getSize() * 72 / 25.4)));
                    fragment.setAttribute("fontBold", String.valueOf(af.isBold()));
                    fragment.setAttribute("blockIndex", String.valueOf(row));
                    fragment.setAttribute("fontUnderline", String.valueOf(false));
                    fragment.setAttribute("fontItalic", String.valueOf(af.isItalic()));
                    fragment.setAttribute("fontColor", String.format("#%02x%02x%02x", ac.getRed(), ac.getGreen(), ac.getBlue()));
                    fragment.setAttribute("fontName", String.valueOf(af.getName()));
                }
            }

            // A row with no characters still advances by the size of its column-0 font. This keeps
            // blank lines between paragraphs.
            if (maxH <= 0) {
                Font af = dts.font(row, 0);
                maxH = af.getSize2D() * sy / FONT_SIZE_RATIO;
            }
            ty += maxH;

            // 反转计算坐标
            for (TextCode tc : codes) {
                // Flips each code from "descent above the bottom" into "baseline below the box
                // top". For example, rows of height 5 and descent 1 give y = 4 on row 0 and y = 9
                // on row 1.
                tc.setY(ty - tc.getY());
            }
        }
        g2d.dispose();

        if (fl != null) {
            try {
                StringWriter sw = new StringWriter();
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                tf.transform(new DOMSource(fl), new StreamResult(sw));
                String ret = sw.toString();
                // Cuts off anything before the root element, such as the XML declaration. When the
                // root is already first, index is 0 and the string is kept as is.
                int index = ret.indexOf("<fragmentlist>");
                if (index > 0) {
                    ret = ret.substring(index);
                }
                args.put("formattext", ret);
            } catch (TransformerException e) {
                log.error(e.getMessage(), e);
            }
        }

        Map<String, String> border = dob.border;
        if (border != null) {
            boolean visible = true;
            OFDLine line = new OFDLine();

            String width = border.get("width");
            String style = border.get("style");
            String color = border.get("color");

            // Width must be present and numeric. Float.valueOf throws on null or text, and a width
            // of zero or less hides the border.
            float w = Float.valueOf(width) * sx;
            if (w > 0) {
                line.setWidth(w);
            } else {
                visible = false;
            }

            // The value MAY be Solid, Dash, Dot, DashDot or DashDotDot.
            int sv = 1;
            // Only these four styles draw a border, so "solid" or any other value leaves visible
            // false. The framestyle codes 2 to 5 follow the order in the note above. Dash lengths
            // are scaled by sx like the width.
            if ("dash".equals(style)) {
                line.setDashPattern(new float[]{5f * sx, 1f * sx});
                sv = 2;
            } else if ("dot".equals(style)) {
                line.setDashPattern(new float[]{2f * sx, 1f * sx});
                sv = 3;
            } else if ("dashdot".equals(style)) {
                line.setDashPattern(new float[]{5f * sx, 1f * sx, 2f * sx, 1f * sx});
                sv = 4;
            } else if ("dashdotdot".equals(style)) {
                line.setDashPattern(new float[]{5f * sx, 1f * sx, 2f * sx, 1f * sx, 2f * sx, 1f * sx});
                sv = 5;
            } else {
                visible = false;
            }

            if (visible) {
                args.put("framestyle", String.valueOf(sv));
                args.put("framewidth", String.valueOf(w));
                com.dorvador.ofd.render.awt.Color c = DObject.toColor(color);
                if (c != null) {
                    args.put("framecolor", String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
                }

                OFDPath path = new OFDPath();
                path.setBoundary(new OFDRect(0, 0, bw, bh));
                // The frame is inset by half the stroke width so the whole stroke stays inside bw
                // by bh. For example, w = 2 gives a rectangle at (1, 1) of size bw-2 by bh-2.
                path.setPath(new ExtendedGeneralPath(new com.dorvador.ofd.render.awt.geom.Rectangle2D.Double(w / 2, w / 2, bw - w, bh - w)));

                path.setFill(null);
                path.setStroke(c);
                path.setLine(line);

                block.add(path);
            }
        }

        an.setBoundary(new OFDRect(bx, by, bw, bh));
        an.setAppearance(block);
        return page.operator(OFDAnnotation.class).add(an);
    }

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
            Area[] es = new Area[list.size()];
            Shape[] gs = new Shape[list.size()];
            Rectangle2D bound = null;
            for (int i = 0; i < len; i++) {
                DObject shape = list.get(i);

                if (shape.isText()) {
                    // The call comes before "|| b" so every text object is added even after an
                    // earlier success. Swapping the operands would skip the rest.
                    b = addFreeText(document, dp, shape, param, data.extra) || b;
                    continue;
                }

                Shape as = ds2as(shape);
                Rectangle2D rect = as.getBounds2D();
                // Shapes with zero width or height are left out of both arrays. They do not widen
                // the bound and never act as erasers.
                if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
                    continue;
                }
                // es and gs share the index of list, so the second pass can tell which erasers
                // come after each stroke.
                if (shape.erase) {
                    es[i] = new Area(as);
                    hasErase = true;
                } else {
                    gs[i] = as;
                    // Only drawn shapes widen the bound. The annotation box is the union of stroke
                    // outlines before erasing, so it may end up larger than what remains.
                    if (bound == null) {
                        bound = rect;
                    } else {
                        bound = bound.createUnion(rect);
                    }
                }
            }
            // A page with only text, erasers or empty shapes adds no PolyLine annotation.
            if (bound == null) {
                continue;
            }

            OFDocument.OFDPage page = document.getPageAt(dp.index);

            // 适配缩放
            float[] size = page.size();
            float mw = size[0];
            float mh = size[1];
            float sx = mw / dp.width;
            float sy = mh / dp.height;

            double bx = bound.getX() * sx;
            double by = bound.getY() * sy;

            OFDAnnotation an = newAnnot(param, data.extra);
            an.setType(2);
            an.setSubtype("PolyLine");

            // ================ 注意，起始坐标原点为图片左下角
            OFDPageBlock block = new OFDPageBlock();
            for (int i = 0; i < len; i++) {
                Shape as = gs[i];
                if (as == null) {
                    continue;
                }
                DObject shape = list.get(i);
                if (shape.erase) {      // 擦除形状本身不绘制
                    continue;
                }

                GeneralPath gp;
                if (hasErase) {
                    // 减去其后绘制的擦除区域
                    Area area = new Area(as);
                    // An eraser cuts only strokes drawn before it, those with a lower index.
                    // Strokes drawn later over the same spot stay whole.
                    for (int e = i + 1; e < len; e++) {
                        Area erase = es[e];
                        if (erase == null) {
                            continue;
                        }

                        area.subtract(erase);
                    }
                    if (area.isEmpty()) {
                        log.debug("After erase, shape is emtpy");
                        continue;
                    }
                    gp = new GeneralPath(area);
                } else {
                    gp = new GeneralPath(as);
                }

                // 相对坐标计算
                Rectangle2D rect = gp.getBounds2D();
                // 相对坐标偏移到起点
                double x = rect.getX();
                double y = rect.getY();
                // Each path is moved to its own origin and then scaled, so its coordinates start
                // at (0,0) in page units.
                gp.transform(AffineTransform.getTranslateInstance(-x, -y));
                // 图片坐标缩放成 OFD 坐标
                gp.transform(AffineTransform.getScaleInstance(sx, sy));
                rect = gp.getBounds2D();
                double w = rect.getWidth();
                double h = rect.getHeight();

                ExtendedGeneralPath egp = AWT.transfer(gp);

                // ==================================================== 描述该条线路的元素，坐标已经转换为相对于 POLYLINE 批注的坐标
                OFDPath path = new OFDPath();
                // The boundary is the shape's scaled offset inside the annotation box. For
                // example, bound x 100, shape x 150 and sx 0.2 give bx 20 and a path x of 30 - 20
                // = 10.
                path.setBoundary(new OFDRect((float) (x * sx - bx), (float) (y * sy - by), (float) w, (float) h));
                path.setPath(egp);

                path.setFill(shape.color);
                block.add(path);
            }

            // If erasing removed every stroke, no empty annotation is added.
            if (block.getChildren().isEmpty()) {
                log.debug("All unit empty");
                continue;
            }

            an.setBoundary(new OFDRect((float) bx, (float) by, (float) bound.getWidth() * sx, (float) bound.getHeight() * sy));
            an.setAppearance(block);
            // As above, the add runs before "|| b" so every page is processed.
            b = page.operator(OFDAnnotation.class).add(an) || b;
        }

        return b;
    }

    static boolean addSign(OFDocument document) {
        Security.OES oes = new Security.OES("", "", "");
        return Security.signature(document, oes, 42, 42, new Security.Place[]{new Security.Place(0, 0, 0)});
    }

    private static abstract class Job implements Callable<Void> {
        protected           String  tid;
        protected           String  fid;
        protected      OFDResource  producer;
        protected      OFDStorage   storage;
        protected           long    version, nextVersion;
        protected           File    nextDir;
        protected           File    nextData;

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
         * Returns null on success and a failed Ret otherwise. On success nextVersion, nextDir,
         * nextData and core are set.
         */
        protected Ret next() {
            File root = Util.baseDir(fid);
            File dir = new File(root, String.valueOf(version));

            FileAccessNIO access = new FileAccessNIO(producer, dir, fid, version);
            File data = null;
            try {
                data = access.selectData(5000);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            if (data == null) {
                return new Ret(Alter.RET_FAILED, "File data is not readable");
            }

            // 获取下一个版本号
            nextVersion = storage.next(fid, version);
            // The storage must hand out a strictly larger version. Otherwise the copy would
            // overwrite the current version's directory.
            if (nextVersion <= version) {
                return new Ret(Alter.RET_FAILED, String.format("Next version %d is less than current version %d", nextVersion, version));
            }

            nextDir = Util.mkdir(new File(root, String.valueOf(nextVersion)));
            nextData = new File(nextDir, ".data");
            try {
                // The job edits a copy in the new version's directory, so the current version's
                // data is never changed.
                FileUtils.copyFile(data, nextData);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return new Ret(Alter.RET_FAILED, "Copy file failed");
            }

            try {
                core = CoreFactory.instance().produce(nextData, root.getName(), nextVersion);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return new Ret(Alter.RET_FAILED, "Open file failed");
            }

            return null;
        }

        protected Ret writeBack(Map<String, ?> data) {
            InputStream in = null;
            try {
                // 在目录中生成文件 .mate
                Util.create(new File(nextDir, ".mate"));
                in = FileUtils.openInputStream(nextData);
                // 通知业务方保存文件流
                storage.save(fid, nextVersion, in, data);
                // On success the message carries the new version number.
                return new Ret(Alter.RET_OK, String.valueOf(nextVersion));
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return new Ret(Alter.RET_FAILED, "Store file failed");
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        @Override
        public Void call() throws Exception {
            Ret ret;
            // Any exception becomes a FAILED result. Without this, the id would stay at DOING
            // forever.
            try {
                ret = doCall();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                ret = new Ret(Alter.RET_FAILED, "Other failed: " + e.getMessage());
            }

            if (ret.isOK()) {
            }

            toil.put(tid, ret);
            return null;
        }

        protected abstract Ret doCall() throws Exception;
    }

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
                // The modify flag brackets only the edit and save. The finally block clears it on
                // every exit, including a failed delete or save.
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

                return writeBack(data);
            } catch (IndexOutOfBoundsException e) {
                // getPageAt signals a bad page number with IndexOutOfBoundsException rather than
                // null.
                return new Ret(RET_FAILED, "Page index is invalid");
            }
        }
    }

    private static class PaintJob extends Job {
        private String data;

        private PaintJob(OFDResource producer, OFDStorage os, String id, long version, String data) {
            super(producer, os, id, version);
            this.data = data;
        }

        @Override
        protected Ret doCall() throws Exception {
            // Data is parsed before next(), so malformed input fails without taking a new version.
            List<Data> ds = parse(data);
            if (ds == null || ds.isEmpty()) {
                return new Ret(RET_FAILED, "Data parse failed");
            }

            Ret ret = next();
            if (ret != null) {
                return ret;
            }

            Map<String, String> ext = new LinkedHashMap<>();

            OFDocument doc = core.document();

            // These parameters are copied into every annotation this job adds, alongside each
            // item's extra.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("ID", fid);
            map.put("LastVersion", String.valueOf(version));
            map.put("Version", String.valueOf(nextVersion));

            core.setModify(true);
            try {
                boolean modified = false;
                for (Data d : ds) {
                    if (d.extra != null) {
                        // Extras of all items are merged in order, so a later item wins on a
                        // shared key. The merged map goes to the storage call.
                        ext.putAll(d.extra);
                    }

                    if ("annot".equals(d.action) || "path".equals(d.action)) {
                        modified = addAnnot(doc, d, map) || modified;
                    } else if ("sign".equals(d.action)) {
                        modified = addSign(doc) || modified;
                    }
                }

                // The document is saved only when something changed. writeBack still runs, so an
                // unchanged copy is stored under the new version.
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

            return writeBack(ext);
        }
    }

    public static class Data {
        private String action;
        private Map<String, String> extra;
        private List<DPage> pages;
    }

    private static class DPage {
        @SerializedName("i")
        int     index;
        @SerializedName("w")
        float   width;
        @SerializedName("h")
        float   height;

        List<DObject> shapes;

        static DPage parse(JsonElement je) {
            DPage pp = gson.fromJson(je, DPage.class);

            pp.shapes = new ArrayList<>();

            // The "s" array is required. Entries with no parsed path that are not text are dropped
            // here.
            JsonArray ja = je.getAsJsonObject().getAsJsonArray("s");
            for (JsonElement e : ja) {
                DObject shape = DObject.parse(e);
                if (shape.egp == null && !shape.isText()) {
                    continue;
                }

                pp.shapes.add(shape);
            }

            return pp;
        }
    }

    private static class DObject {
        // 解析要素
        @SerializedName("type")     String          type;
        @SerializedName("left")     float           x;
        @SerializedName("top")      float           y;
        @SerializedName("width")    float           w;
        @SerializedName("height")   float           h;

        @SerializedName("stroke")           String  strokeColor;
        @SerializedName("strokeWidth")      float   lineWidth;
        @SerializedName("strokeLineJoin")   String  lineJoin;
        @SerializedName("strokeLineCap")    String  lineCap;
        @SerializedName("path")             String  path;
        @SerializedName("erase")            boolean erase;

        @SerializedName("fill")             String  fillColor;

        com.dorvador.ofd.render.awt.Color  color;
        ExtendedGeneralPath  egp;

        @SerializedName("text")     String          text;

        @SerializedName("customBorder") Map<String, String> border;
        @SerializedName("styles")   Map<String, ?>  styles;
        DTStyle         textStyle;

        private static int hex2int(String v) {
            return Integer.parseInt(v, 16);
        }

        boolean isText() {
            // Any type containing "text" counts as text, and type must not be null.
            return type.contains("text");
        }

        private static com.dorvador.ofd.render.awt.Color toColor(String c) {
            if (Util.isEmpty(c)) {
                return null;
            }

            // rgb() colours are fully opaque. The rgba() alpha is a 0 to 1 fraction scaled to 0 to
            // 255, so 0.5 gives 128, and values above 1 are clamped to 255.
            if (c.startsWith("rgb")) { // rgb/rgba
                int i = c.indexOf("(");
                int j = c.indexOf(")");
                String v = c.substring(i + 1, j);
                String[] array = v.split(",");
                String r = array[0].trim();
                String g = array[1].trim();
                String b = array[2].trim();
                String a = "1";
                if (c.startsWith("rgba")) {
                    // 透明度为 0~1 的小数
                    a = array[3].trim();
                }
                return new com.dorvador.ofd.render.awt.Color(Integer.valueOf(r), Integer.valueOf(g), Integer.valueOf(b), Math.min(0xFF, Math.round(Float.valueOf(a) * 0xFF)));
            }
            if (c.startsWith("#")) {
                c = c.substring(1);
            }

            // The hex form needs at least six digits, as in RRGGBB or RRGGBBAA, and the alpha
            // defaults to FF. A short form such as "fff" throws.
            String r = c.substring(0, 2);
            String g = c.substring(2, 4);
            String b = c.substring(4, 6);
            String a = "FF";
            if (c.length() > 6) {
                a = c.substring(6);
            }
            return new com.dorvador.ofd.render.awt.Color(hex2int(r), hex2int(g), hex2int(b), hex2int(a));
        }

        static DObject parse(JsonElement je) {
            DObject shape = gson.fromJson(je, DObject.class);

            if (shape.isText()) {
                shape.textStyle = DTStyle.parse(shape.styles);
            } else if (!Util.isEmpty(shape.path)) {
                // 擦除圆：以 ; 分隔，每项为 "r x y"
                if (shape.erase && "crate".equals(shape.type)) {
                    ExtendedGeneralPath gp = new ExtendedGeneralPath(GeneralPath.WIND_NON_ZERO);
                    String[] circles = shape.path.split(";");
                    for (String circle : circles) {
                        String[] rxy = circle.split(" ");
                        float r = Util.floatValue(rxy[0], 0f);
                        float x = Util.floatValue(rxy[1], 0f);
                        float y = Util.floatValue(rxy[2], 0f);
                        // Each entry is "r x y", and x and y are used as the top-left of the
                        // circle's bounding square. For example, "5 10 20" covers x 10 to 20 and y
                        // 20 to 30. An entry with fewer than three parts throws.
                        Ellipse2D.Float e = new Ellipse2D.Float(x, y, r * 2, r * 2);
                        gp.append(e, false);
                    }
                    shape.egp = gp;
                } else {
                    shape.egp = SVGPath.parse(shape.path, GeneralPath.WIND_NON_ZERO);
                }
            }

            // gpath shapes take the fill colour. All others, including text, take the stroke
            // colour.
            if ("gpath".equals(shape.type)) {
                shape.color = toColor(shape.fillColor);
            } else {
                shape.color = toColor(shape.strokeColor);
            }
            return shape;
        }
    }

    private static class DTStyle {
        private Map<Integer, Map<Integer, Map<String, String>>> styles;

        static DTStyle parse(Map<String, ?> style) {
            DTStyle ts = new DTStyle();
            if (style == null) {
                return ts;
            }
            ts.styles = new LinkedHashMap<>();

            for (Map.Entry<String, ?> entry : style.entrySet()) {
                // Row and column keys must be integer strings, or Integer.valueOf throws.
                int row = Integer.valueOf(entry.getKey());
                Map<Integer, Map<String, String>> map = new LinkedHashMap<>();
                ts.styles.put(row, map);

                Map<?, ?> val = (Map<?, ?>) entry.getValue();
                for (Map.Entry<?, ?> me : val.entrySet()) {
                    int col = Integer.valueOf(me.getKey().toString());
                    Map<?, ?> v = (Map<?, ?>) me.getValue();
                    LinkedHashMap<String, String> lhm = new LinkedHashMap<>(v.size());
                    for (Object o1 : v.keySet()) {
                        // Gson reads untyped JSON numbers as doubles, so a size of 16 arrives here
                        // as "16.0". Float.valueOf still accepts that.
                        lhm.put(o1.toString(), v.get(o1).toString());
                    }
                    map.put(col, lhm);
                }
            }
            return ts;
        }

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

                        Map<Integer, Map<String, String>> map = new LinkedHashMap<>();
                        ts.styles.put(row, map);

                        JsonElement je = entry.getValue();
                        if (je.isJsonObject()) {
                            for (Map.Entry<String, JsonElement> me : je.getAsJsonObject().entrySet()) {
                                int col = Integer.valueOf(me.getKey());
                                Map<String, String> val = gson.fromJson(me.getValue(), new TypeToken<Map<String, String>>() {}.getType());
                                map.put(col, val);
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                log.error(e.getMessage(), e);
            }

            return ts;
        }

        Map<String, String> style(int row, int column) {
            if (styles == null) {
                // Missing rows or columns give an empty map, so font() and color() fall back to
                // their defaults.
                return Collections.emptyMap();
            }

            Map<Integer, Map<String, String>> col = styles.get(row);
            if (col == null) {
                return Collections.emptyMap();
            }

            Map<String, String> m = col.get(column);
            if (m == null) {
                return Collections.emptyMap();
            }
            return m;
        }

        Font font(int row, int column) {
            Map<String, String> map = style(row, column);

            String ff = map.get("fontFamily");
            String fs = map.get("fontSize");
            String fw = map.get("fontWeight");
            String ft = map.get("fontStyle");

            // With no family given, SimSun is used.
            if (ff == null) {
                ff = "SimSun";
            }

            // The size is multiplied by FONT_SIZE_RATIO because FontMetrics widths and descents
            // are whole numbers. Measuring at 100x keeps two extra digits before the division at
            // use. Without fontSize the size is 40.
            Font af = new Font(ff, Font.PLAIN, 40 * FONT_SIZE_RATIO);
            if (fs != null) {
                af = af.deriveFont(Float.valueOf(fs) * FONT_SIZE_RATIO);
            }
            if ("bold".equals(fw)) {
                // Bold and italic are OR-ed into the current style, so both can apply.
                af = af.deriveFont(af.getStyle() | Font.BOLD);
            }
            if ("italic".equals(ft)) {
                af = af.deriveFont(af.getStyle() | Font.ITALIC);
            }

            return af;
        }

        com.dorvador.ofd.render.awt.Color color(int row, int column) {
            Map<String, String> map = style(row, column);
            String c = map.get("fill");
            com.dorvador.ofd.render.awt.Color r = DObject.toColor(c);
            // Text with no valid fill is black.
            return r == null ? new com.dorvador.ofd.render.awt.Color(0, 0, 0) : r;
        }
    }

    static class Ret {
        private static final String KEY_RET = "ret";
        private static final String KEY_MSG = "msg";

        static final Ret NOT_STORAGE = new Ret(RET_FAILED, "Resource provider is not implements OFDStorage");
        static final Ret EMPTY = new Ret(RET_FAILED, "Data is empty");

        static final Ret NOT_FOUND = new Ret(RET_FAILED, "Not found any result by tid");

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
         * msg is left out when the message is null.
         */
        void fill(Map<String, Object> map) {
            map.put(KEY_RET, code);
            if (message != null) {
                map.put(KEY_MSG, message);
            }
        }
    }
}
