/*
 * Applies a JSON batch of per-page annotation edits to a document and saves the result as its next
 * version. modify sends only application type "A" to an AnnotJob. The job parses the JSON with a
 * Gson instance that reads only @Expose fields and turns hex strings into colours and SVG strings
 * into paths. It prepares the next version through next(), then for each page deletes the listed
 * ids and turns every item into an OFDAnnotation through a handler chosen by the item's action or
 * type. Handlers convert client coordinates to page millimetres with per-axis ratios. When
 * anything changed, the document is saved and a per-page summary of added, modified and deleted
 * annotations is written back.
 */
package com.dorvador.reader.v3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dorvador.ofd.render.OFDocument;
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
import com.dorvador.ofd.render.util.Operator;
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
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * modify版本接口修改外部实现
 */
public final class Modifier {



    private static Logger log = LoggerFactory.getLogger(Modifier.class);


    /**
     * Set as the creator of every annotation built through I2A.create; annotations fetched or
     * built bare for modification do not get it.
     */
    private static final String CREATOR = "SWO"; //xml创建者


    /**
     * 主入口
     *
     * @param xat      xml应用类型
     * @param data     处理数据
     * @param producer oss文件资源
     * @param storage  存储
     * @param id       文件id
     * @param version  文件当前版本
     * @param extra    额外参数
     * @return 处理结果, 不支持的应用类型返回 null
     */
    public static String modify(String xat, String data, OFDResource producer,
            OFDStorage storage, String id, long version, Map<String, Object> extra) {
        // Only application type "A" is handled; the literal-first equals is null-safe, so a null
        // xat also ends in the null result.
        if ("A".equals(xat)) {
            return annot(data, producer, storage, id, version, extra);
        }
        return null;
    }

////<editor-fold desc="注解">

    private static String annot(String json, OFDResource producer,
            OFDStorage storage, String fid, long version, Map<String, Object> extra) {
        // Wraps all arguments in an AnnotJob and returns whatever string Alter.doJob produces for
        // it.
        return Alter.doJob(new AnnotJob(json, producer, storage, fid, version, extra));
    }


    /**
     * Built once in the static block below and shared by every parse call.
     */
    private static Gson gson;

    static {
        GsonBuilder gb = new GsonBuilder();
        // Only @Expose fields are filled, so Item.parent, which has no annotation, never comes
        // from JSON and is set by ItemIterator instead.
        gb.excludeFieldsWithoutExposeAnnotation();
        // Colours arrive as hex strings and paths as SVG path strings, so both need custom
        // deserializers instead of Gson's reflective mapping.
        gb.registerTypeAdapter(Color.class, new ColorJD());
        gb.registerTypeAdapter(ExtendedGeneralPath.class, new EGPJD());
        gson = gb.create();
    }

    /**
     * Reads a JSON array of pages; Gson returns null for null or empty input, which becomes an
     * empty list so the caller only needs isEmpty, while malformed JSON throws out of this call.
     */
    private static List<Page> parse(String json) {
        List<Page> dps = gson.fromJson(json, new TypeToken<ArrayList<Page>>() {
        }.getType());
        if (dps == null) {
            return Collections.emptyList();
        }
        return dps;
    }

    /**
     * One annotation edit run: holds the raw JSON and the extra map, and doCall drives parsing,
     * version creation, per-page edits and saving.
     */
    private static class AnnotJob extends Alter.Job {

        /**
         * Handler registry keyed by lower-cased name; doPage lower-cases its lookup key as well,
         * so matching ignores case. "Image" reuses the BPath handler, and the revision handlers
         * are keyed by their name() values.
         */
        private static Map<String, I2A> i2as = new HashMap<>();

        static {
            reg("Path", new PathI2A());
            reg("BPath", new BPathI2A());
            reg("Image", new BPathI2A());
            reg("EGroup", new EraseGroupI2A());
            reg("GPath", new GPathI2A());
            reg("RichText", new RichTextI2A());

            reg(new RevAddI2A());
            reg(new RevDelI2A());
            reg(new RevInsertI2A());
            reg(new RevReplaceI2A());
        }

        /**
         * Registers a revision handler under its own name(), e.g. RevAddI2A under "addrevisions".
         */
        static void reg(RevI2A ri2a) {
            reg(ri2a.name(), ri2a);
        }

        /**
         * A later registration under the same name, in any letter case, replaces the earlier
         * handler.
         */
        static void reg(String name, I2A i2a) {
            i2as.put(name.toLowerCase(), i2a);
        }

        private String data;
        /**
         * Only its "user" entry is read, in resultData; it may be null.
         */
        private Map<String, Object> extra;


        private AnnotJob(String data, OFDResource op, OFDStorage os, String id, long v, Map<String, Object> extra) {
            super(op, os, id, v);
            this.data = data;
            this.extra = extra;
        }

        @Override
        protected Alter.Ret doCall() throws Exception {
            // Parsing comes first, so an empty or unparseable payload returns a failure before
            // next() is called.
            log.info("Process annotations of [ {} , {} ]", fid, nextVersion);
            // parse
            List<Page> dps = Modifier.parse(data);
            // An empty list covers null input, empty input and an empty JSON array alike; all are
            // reported as a parse failure with code 0.
            if (dps.isEmpty()) {
                return new Alter.Ret(0, "Data parse failed");
            }
            // make next version
            Alter.Ret ret = next();
            // fail or w/o changes
            if (ret != null) {
                // Any non-null Ret from next() is returned unchanged and no page is touched.
                return ret;
            }
            // make modify
            Alter.Ret r;
            OFDocument doc = core.document();
            // Parameters stamped onto each newly added annotation (not onto modifications); e.g.
            // version 3 with nextVersion 4 gives LastVersion "3" and Version "4", in that
            // insertion order.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("LastVersion", String.valueOf(version));
            map.put("Version", String.valueOf(nextVersion));
            // The modify flag stays on only while pages are edited and saved; the finally block
            // clears it even when doRet throws.
            core.setModify(true);
            try {
                r = doRet(dps, doc, map);
            } finally {
                core.setModify(false);
            }
            return r;
        }

        /**
         * Runs doPage for each parsed page, collects per-page Opt records, and saves plus writes
         * back only if some page reported a change.
         */
        private Alter.Ret doRet(List<Page> dps, OFDocument doc, Map<String, String> param) {
            boolean m = false;
            Map<Integer, Opt<OFDAnnotation>> opts = new LinkedHashMap<>();
            // 每页处理
            for (final Page dp : dps) {
                int index = dp.index;
                try {
                    log.debug("Modify page {}", index);
                    Opt<OFDAnnotation> opt = new Opt<>();
                    // doPage is evaluated before m, so every page is processed even after an
                    // earlier page has already changed something.
                    m = doPage(doc.getPageAt(index), dp, opt, param) || m;
                    // Put after doPage, so a page whose processing throws
                    // IndexOutOfBoundsException gets no entry; a repeated index replaces the
                    // earlier Opt but keeps its first position in the LinkedHashMap.
                    opts.put(index, opt);
                    log.debug("Page {} modify end", index);
                } catch (IndexOutOfBoundsException e) {
                    // A bad page index, or an index error inside doPage, skips only that page;
                    // edits already made on it stay, and the remaining pages still run.
                    log.error(e.getMessage(), e);
                }
            }
            Alter.Ret ret;
            // 有修改后保存返回结果
            if (m) {
                try {
                    doc.save();
                    // The summary built by resultData is handed to writeBack, whose result becomes
                    // the job's return value.
                    ret = writeBack(resultData(opts));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    ret = new Alter.Ret(0, "Save file failed");
                }
            } else {
                ret = new Alter.Ret(0, "Save nothing");
            }
            return ret;
        }

        /**
         * Applies one page's edits in two phases, deletions first and then additions or
         * modifications, recording each success in opt; returns true when any operation succeeded.
         */
        private boolean doPage(OFDocument.OFDPage oPage, Page dPage,
                Opt<OFDAnnotation> opt, Map<String, String> param) {
            // 是否修改
            boolean m = false;
            // 声明注解操作者
            Operator<OFDAnnotation> operator = oPage.operator(OFDAnnotation.class);

            //1. 删除
            List<String> ds = dPage.deleted;
            // A null or empty deletion list skips phase one entirely.
            if (ds != null && !ds.isEmpty()) {
                OFDAnnotation oa;
                for (String id : ds) {
                    oa = new OFDAnnotation();
                    // A bare annotation carrying only the id is what operator.delete receives.
                    oa.setId(id);
                    // Only successful deletions are recorded; Opt.del also ignores an id already
                    // recorded.
                    if (operator.delete(oa)) {
                        opt.del(id);
                        m = true;
                    }
                }
                // Logs every requested id, including those that operator.delete did not remove.
                log.debug("Delete {}", ds);
            }
            // With no child items the page keeps only its deletions and the scale ratios are never
            // computed.
            if (!dPage.isEmpty()) {
                // get ofd size in mm
                float[] size = oPage.size();
                // render with mm
                float[] ratio = {size[0] / dPage.width, size[1] / dPage.height};
                OFDAnnotation oa;
                boolean b;
                // 2.添加后修改
                for (final Item item : dPage) {
                    // action takes precedence over type as the lookup key; when action has no
                    // handler, type is tried below.
                    String type = item.action;
                    if (type == null) {
                        type = item.type;
                    }
                    if (type == null) {
                        log.warn("Item type is NULL, skip it...");
                        continue;
                    }
                    I2A i2a = i2as.get(type.toLowerCase());
                    // try type again
                    if (i2a == null) {
                        // Second lookup by type, used when action was set but unknown; items that
                        // match neither are skipped with a warning.
                        i2a = item.type == null ? null : i2as.get(item.type.toLowerCase());
                        if (i2a == null) {
                            log.warn("Item action {} not found handler, skip it...", type);
                            continue;
                        }
                    }
                    log.debug("Find {} to figure {}", i2a.getClass().getSimpleName(), type);
                    // figure may return null: BPathI2A always does, EraseGroupI2A does when
                    // everything is erased, RichTextI2A does for empty text, and PathI2A does
                    // without a path.
                    oa = i2a.figure(item, ratio);
                    if (oa == null) {
                        // existing item, it may be a bpath modification
                        if (item.id != null) {
                            // An item with an id gets a second chance as a boundary-only change of
                            // an existing annotation on this page.
                            oa = BPathI2A.ModifyBPath(item, oPage, ratio);
                        }
                        if (oa == null) {
                            log.warn("Item figure result is NULL");
                            continue;
                        }
                    }
                    // existing id: modify the annotation
                    String id = oa.getId();
                    // A non-null id means the annotation is treated as existing and modified; a
                    // null id means it is added as new.
                    if (id != null) {
                        b = operator.modify(oa);
                        if (b) {
                            opt.mod(oa);
                            m = true;
                        }
                        log.debug("Modify item {} {}", id, b);
                    } else {
                        if (param != null) {
                            // Annotations reaching this branch were built through I2A.create,
                            // which gives them a parameter map for the version stamps.
                            oa.getParameter().putAll(param);
                        }
                        // new annotation: add it
                        b = operator.add(oa);
                        if (b) {
                            opt.add(oa);
                            m = true;
                        }
                        log.debug("Add item {} {}", oa.getId(), b);
                    }
                }
            }
            return m;
        }

        /**
         * Builds
         * {"json":[{"index":i,"data":{"added":[...],"modified":[...],"deleted":[...]}}],"user":...};
         * each kind with no change on a page stays null, and pages that were processed without
         * changes are still listed.
         */
        private Map<String, Object> resultData(Map<Integer, Opt<OFDAnnotation>> opts) {
            Map<String, Object> pages = new LinkedHashMap<>();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Integer index : opts.keySet()) {
                Opt<OFDAnnotation> opt = opts.get(index);
                Map<String, Object> map = new LinkedHashMap<>();
                List<?> added = null, modify = null, deleted = null;
                map.put("index", index);
                if (opt.added != null) {
                    ArrayList<Map<String, Object>> al = new ArrayList<>();
                    for (OFDAnnotation oa : opt.added) {
                        Map<String, String> boundary = new HashMap<>();
                        // Boundary values are turned into strings with String.valueOf before being
                        // put in the map.
                        boundary.put("x", String.valueOf((oa.getBoundary().getX())));
                        boundary.put("y", String.valueOf((oa.getBoundary().getY())));
                        boundary.put("width", String.valueOf((oa.getBoundary().getWidth())));
                        boundary.put("height", String.valueOf((oa.getBoundary().getHeight())));
                        Map<String, Object> addedmap = new HashMap<>();
                        addedmap.put("id", oa.getId());
                        addedmap.put("boundary", boundary);
                        addedmap.put("remark", oa.getRemark());
                        al.add(addedmap);
                    }
                    added = al;
                }
                // Deleted ids are copied as plain strings; the Opt has already dropped repeats.
                if (opt.deleted != null) {
                    ArrayList<String> dl = new ArrayList<>();
                    for (String id : opt.deleted) {
                        dl.add(id);
                    }
                    deleted = dl;
                }
                if (opt.modified != null) {
                    ArrayList<Map<String, String>> ml = new ArrayList<>();
                    // Modifications report only id and remark, unlike additions, which also report
                    // the boundary.
                    for (OFDAnnotation oa : opt.modified) {
                        Map<String, String> modified = new HashMap<>();
                        modified.put("id", oa.getId());
                        modified.put("remark", oa.getRemark());
                        ml.add(modified);
                    }
                    modify = ml;
                }
                Map<String, List> page = new LinkedHashMap<>();
                page.put("added", added);
                page.put("modified", modify);
                page.put("deleted", deleted);
                map.put("data", page);
                list.add(map);
            }
            pages.put("json", list);
            // Only the "user" entry is copied from extra; when that key is absent the output still
            // holds "user" with a null value.
            if (extra != null) {
                pages.put("user", extra.get("user"));
            }
            return pages;
        }

    }


    // Item to annotation
    private static abstract class I2A {

        /**
         * Builds a new annotation with the fixed creator, the current local time formatted as
         * yyyy-MM-dd HH:mm:ss, and an empty parameter map that later steps fill.
         */
        protected static OFDAnnotation create() {
            OFDAnnotation an = new OFDAnnotation();
            an.setCreator(CREATOR);
            an.setLastModDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
            an.setParameter(new LinkedHashMap<String, String>());
            return an;
        }

        /**
         * Turns an item plus the millimetres-per-unit ratio into an annotation, or null when the
         * item yields nothing to draw.
         */
        abstract OFDAnnotation figure(Item item, float[] ratio);
    }

    /**
     * Freehand path handler: one item becomes a type 2 "Pencil" annotation drawn with a single
     * OFDPath.
     */
    private static class PathI2A extends I2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            // The item's own left/top becomes the annotation position.
            return fill(item, ratio, item.x, item.y);
        }

        /**
         * Moves the path so its offset point, less half the item size, becomes the origin; e.g.
         * pathOffset (50,40) with w 20 and h 10 gives ox 40, oy 35 and a shift of (-40,-35).
         * pathOffset is read without a null check, so an item with a path must also carry it.
         */
        static Shape shape(Item item) {
            ExtendedGeneralPath egp = item.path;
            if (egp == null) {
                return null;
            }
            float ox = item.offset.x - item.w / 2,
                    oy = item.offset.y - item.h / 2;
            return egp.createTransformedShape(AffineTransform.getTranslateInstance(-ox, -oy));
        }

        /**
         * Builds one stroked and filled OFDPath with the given boundary and line width; used by
         * GroupI2A.make for each child shape.
         */
        static OFDPath path(Item item, Shape shape, OFDRect rect, float lw) {
            OFDPath path = new OFDPath();
            path.setPath(shape);
            path.setFill(item.fillColor);
            path.setStroke(item.lineColor);
            OFDLine line = new OFDLine();
            line.setWidth(lw);
            path.setLine(line);
            path.setBoundary(rect);
            return path;
        }

        /**
         * Converts the path to millimetres, measures its bounds and wraps it in a Pencil
         * annotation placed at (ax, ay) converted to millimetres.
         */
        static OFDAnnotation fill(Item item, float[] ratio, float ax, float ay) {
            Shape shape = shape(item);
            if (shape == null) {
                return null;
            }
            float rx = ratio[0],
                    ry = ratio[1],
                    lw = item.lineWidth * rx,  // 线宽转为mm
                    x = ax * rx, // 渲染坐标位置转为mm
                    y = ay * ry;
            // Item scale and page ratio are multiplied, so scaleX 2 with rx 0.25 scales the path
            // by 0.5.
            shape = AffineTransform.getScaleInstance(item.sx * rx, item.sy * ry).createTransformedShape(shape);
            Rectangle2D rect = shape.getBounds2D();
            // With lineWidth 2 and rx 0.25, lw is 0.5 mm, so bounds of 40 by 20 give w 41 and h
            // 21.
            float w = (float) rect.getWidth() + lw * 2, // 宽高包含线宽占用的区域
                    h = (float) rect.getHeight() + lw * 2;

            OFDAnnotation an = I2A.create();
            an.setId(item.id);
            an.setType(2);
            an.setSubtype("Pencil");

            OFDPath path = new OFDPath();
            path.setBoundary(new OFDRect(0, 0, w, h));
            path.setPath(shape);
            path.setFill(item.fillColor);
            path.setStroke(item.lineColor);
            OFDLine line = new OFDLine();
            line.setWidth(lw);
            path.setLine(line);

            // Continuing the example with left 100: the boundary becomes (25.5, y + 0.5, 41.5,
            // 21.5), shifted by lw and widened by lw again beyond w and h.
            an.setBoundary(new OFDRect(x + lw, y + lw, w + lw, h + lw));

            an.setAppearance(path);
            return an;
        }

    }

    /**
     * Base for items whose children are rects, lines or paths combined into one OFDPageBlock;
     * lineWidth() returns -1 here, meaning each child's own stroke width times rx, and subclasses
     * may return a fixed width instead.
     */
    private static abstract class GroupI2A extends I2A {

        protected float lineWidth() {
            return -1;
        }

        /**
         * With an id, returns a bare annotation holding only the id and remark, so a modification
         * changes the remark; without one, make builds the full drawing. A null value is replaced
         * by "" on the item itself before it is used as the remark.
         */
        protected OFDAnnotation modifyOrMake(Item item, float[] ratio) {
            OFDAnnotation an;
            if (item.id != null) {
                an = new OFDAnnotation();
                an.setId(item.id);
            } else {
                an = make(item, ratio);
            }
            if (item.value == null) {
                item.value = "";
            }
            an.setRemark(item.value);
            return an;
        }

        /**
         * Builds a group annotation: the group box scaled by item scale and ratio, one OFDPath per
         * drawable child, all inside one page block.
         */
        protected OFDAnnotation make(Item item, float[] ratio) {
            float rx = ratio[0],
                    ry = ratio[1];
            OFDAnnotation an = I2A.create();
            OFDPageBlock block = new OFDPageBlock();
            // Position uses only the ratio while size also includes item scale; e.g. left 40,
            // width 100, scaleX 2 and rx 0.25 give x 10 and w 50.
            float ox = item.x, oy = item.y, ow = item.w, oh = item.h,
                    sx = item.sx * rx, sy = item.sy * ry,
                    w = ow * sx, h = oh * sy,
                    x = ox * rx, y = oy * ry;

            // 批注组暂不嵌套
            for (Item child : item) {
                // 所有对象的 x/y 按 绝对坐标 处理
                child.x += ow / 2;
                // Child coordinates are changed in place by half the group size, e.g. group width
                // 100 adds 50 to each child's left, so running make twice on the same item shifts
                // the children twice.
                child.y += oh / 2;
                // A negative value from lineWidth() means no fixed width, so the child's own
                // stroke width converted with rx is used.
                float lw = lineWidth();
                if (lw < 0) {
                    lw = child.lineWidth * rx;
                }
                String type = child.type;
                Shape shape = null;
                OFDRect rect = null;
                // Rect and Line use the child's x/y/w/h directly, Line drawn horizontally at the
                // child's top; Path and WPath reuse PathI2A.shape. Other types draw nothing.
                if ("Rect".equalsIgnoreCase(type)) {
                    shape = new Rectangle2D.Float(child.x, child.y, child.w, child.h);
                } else if ("Line".equalsIgnoreCase(type)) {
                    shape = new Line2D.Float(child.x, child.y, child.x + child.w, child.y);
                } else if ("Path".equalsIgnoreCase(type)
                        || "WPath".equalsIgnoreCase(type)) {
                    shape = PathI2A.shape(child);
                    // Path children get their own boundary, scaled and widened by lw on each side;
                    // e.g. child (10,5,20,8) with sx = sy = 0.5 and lw 0.5 gives (4.5, 2, 11, 5).
                    rect = new OFDRect(child.x * sx - lw, child.y * sy - lw,
                            child.w * sx + lw * 2, child.h * sy + lw * 2);
                } else {
                    log.warn("Not found type {}", type);
                }
                // 1. 转图形
                if (shape != null) {
                    shape = AffineTransform.getScaleInstance(sx, sy).createTransformedShape(shape);
                    if (rect == null) {
                        // Rects and lines take the whole group box as their boundary.
                        rect = new OFDRect(0, 0, w, h);
                    }
                    OFDPath path = PathI2A.path(child, shape, rect, lw);
                    block.add(path);
                }
            }
            // Annotation box in millimetres; its size matches the w and h used for child
            // boundaries.
            an.setBoundary(new OFDRect(x, y, w, h));
            an.setAppearance(block);

            return an;
        }

    }

    /**
     * Erase-group handler: leaf paths are collected in tree order with their depth, erase shapes
     * are subtracted from shapes before them, and what remains becomes a type 2 "PolyLine"
     * annotation.
     */
    private static class EraseGroupI2A extends I2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            float rx = ratio[0], ry = ratio[1];
            // Insertion order is the pre-order traversal order, which decides which erasers act on
            // which shapes; keys compare by identity because Item does not override equals.
            Map<Item, Ego> map = new LinkedHashMap<>();

            // 整理调整 x/y
            position(0, item, map);

            // Read after position, which never changes the root, so these are the group's original
            // left, top, width and height.
            float ox = item.x, oy = item.y, ow = item.w, oh = item.h;

            float sx = item.sx * rx, sy = item.sy * ry;

            //translate 0 to move to keep float postion
            List<Ego> list = new ArrayList<>(map.values());
            for (Ego eo : list) {
                // Makes the root's top-left the origin; e.g. root left 100 turns a shape at x 130
                // into 30. This must run before area() is first called, because area() caches its
                // result using the x/y at that moment.
                eo.translate(-ox, -oy);
            }

            int c = list.size();
            // 擦除处理
            for (int i = 0; i < c; i++) {
                Ego eo = list.get(i);
                for (int n = i + 1; n < c; n++) {
                    eo.erase(list.get(n));
                }
            }

            OFDPageBlock block = new OFDPageBlock();
            // 生成路径
            for (Ego eo : list) {
                // Erasers and fully erased shapes give null and add nothing to the block.
                OFDPath path = eo.path(sx, sy);
                if (path == null) {
                    continue;
                }
                block.add(path);
            }
            // Only erasers or fully erased shapes left, so null is returned and doPage falls back
            // to ModifyBPath when the item has an id.
            if (block.size() == 0) {
                log.debug("Nothing remaining...");
                return null;
            }
            // 1. 转图形
            OFDAnnotation an = I2A.create();
            an.setId(item.id);
            an.setType(2);
            an.setSubtype("PolyLine");

            an.setAppearance(block);

            // Position uses only the ratio, size also the group scale, as in GroupI2A.make.
            float x = ox * rx, y = oy * ry, w = ow * sx, h = oh * sy;
            an.setBoundary(new OFDRect(x, y, w, h));

            return an;
        }

        /**
         * Pre-order walk: registers the item itself when it is not an egroup and has a path, then
         * shifts each child by this item's left/top plus half its size and recurses with depth lv
         * + 1. E.g. left 10 and width 40 give ox 30, so a child at left -5 ends at 25.
         */
        private void position(int lv, Item item, Map<Item, Ego> base) {
            if (!"egroup".equalsIgnoreCase(item.type)) {
                // 只处理叶子节点
                if (item.path != null) {
                    base.put(item, new Ego(item, lv));
                }
            }

            // 所有对象的 x/y 按直接父节点坐标推算
            float ox = item.x + item.w / 2, oy = item.y + item.h / 2;

            // Iterating through ItemIterator also sets each child's parent, which Ego.finalScale
            // later follows.
            for (Item child : item) {
                child.x += ox;
                child.y += oy;
                position(lv + 1, child, base);
            }
        }


        // 擦除处理有两个部分需要重新定义:
        // 1. 相对坐标,代表子层所在父层的位置;
        //     处理时利用层级由小到大,在原型空间里按照擦除关系做图形运算
        // 2. 缩放比例,代表子层相对父层的缩放,即图形变形;
        //     同一擦除组的子集与父集保持统一缩放比例,可由顶层到叶子层重赋值
        private static class Ego {

            Item item;
            // 原型图形
            Shape origin;
            // 实算图形
            Area strokedArea;
            // 相对坐标
            float x, y;
            // 原型缩放
            float sx, sy;
            // 实际缩放
            float fx, fy;

            int level;

            /**
             * The stored position is moved by half the stroke width; e.g. left 25 with strokeWidth
             * 4 gives x 27.
             */
            Ego(Item item, int lv) {
                this.item = item;
                this.level = lv;

                x = this.item.x + this.item.lineWidth / 2;
                y = this.item.y + this.item.lineWidth / 2;

                sx = this.item.sx;
                sy = this.item.sy;

                // The untransformed path moved by its pathOffset, as PathI2A.shape does.
                origin = PathI2A.shape(item);

                // 计算最终缩放比例
                finalScale();
            }

            // 叶子层向顶层推算
            void finalScale() {
                // Multiplies scales from the leaf up through each parent; e.g. leaf 2, parent 0.5
                // and root 1 give 1. The root's parent is null because Page's iterator passes
                // none.
                float rx = 1, ry = 1;
                Item c = item;
                while (c != null) {
                    rx *= c.sx;
                    ry *= c.sy;
                    c = c.parent;
                }
                this.fx = rx;
                this.fy = ry;
            }

            /**
             * Built once from the stroke outline of the path (not its fill), then scaled by the
             * cumulative scale and moved to x/y; later calls return the same Area object.
             */
            Area area() {
                if (strokedArea == null) {
                    // 线宽转换
                    Stroke stroke = new BasicStroke(item.lineWidth);
                    // 实算图形
                    strokedArea = new Area(stroke.createStrokedShape(origin)).createTransformedArea(AffineTransform.getScaleInstance(fx, fy))
                            .createTransformedArea(AffineTransform.getTranslateInstance(x, y));
                }
                return strokedArea;
            }

            /**
             * Only items of type "erase", in any letter case, act as erasers.
             */
            boolean isErase() {
                return "erase".equalsIgnoreCase(item.type);
            }

            // 既定位置,坐标重赋值
            void translate(double tx, double ty) {
                x += tx;
                y += ty;
            }

            // 擦除运算, 从自身区域减去同层或更低层级的擦除区域
            void erase(Ego eo) {
                // Applies only an eraser at the same depth or closer to the root; a deeper eraser
                // is ignored.
                if (!eo.isErase() || eo.level > this.level) {
                    return;
                }
                // Subtracts in place from the cached Area, so repeated erasing accumulates and
                // path() sees the result.
                area().subtract(eo.area());
            }

            // 生成OLine 由于需要算累计的 scale 因此尺寸重算
            OFDPath path(float sx, float sy) {
                // Erasers never draw; they act only through erase.
                if (isErase()) {
                    return null;
                }
                Area area = area();
                if (area.isEmpty()) {
                    return null;
                }
                // 渲染尺寸转换
                area = area.createTransformedArea(AffineTransform.getScaleInstance(sx, sy));
                Rectangle2D r2d = area.getBounds2D();
                // Moves the area to the origin so its coordinates are relative to the boundary set
                // from the untranslated bounds.
                area = area.createTransformedArea(AffineTransform.getTranslateInstance(-r2d.getX(), -r2d.getY()));

                OFDRect rect = new OFDRect(r2d);
                OFDPath path = new OFDPath();
                path.setPath(area);
                path.setBoundary(rect);
                // 填充颜色  描边颜色用来填充
                path.setFill(item.lineColor);
                path.setStroke(item.fillColor);
                return path;
            }

        }

    }

    /**
     * Registered for "BPath" and "Image"; figure always returns null, so doPage falls back to
     * ModifyBPath for items with an id and skips those without one.
     */
    private static class BPathI2A extends GroupI2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            return null;
        }

        /**
         * Finds the page annotation whose id equals the item's, the last one listed winning, and
         * sets only its boundary. With no match, a new annotation without an id is returned, which
         * doPage then adds as new.
         */
        static OFDAnnotation ModifyBPath(Item item, OFDocument.OFDPage page, float[] ratio) {
            OFDAnnotation an = new OFDAnnotation();
            List<OFDAnnotation> ans = Annotations.list(page, -1);
            for (OFDAnnotation oan : ans) {
                if (oan.getId().equals(item.id)) {
                    an = oan;
                }
            }
            // Size includes the item scale but position does not; e.g. width 200, scaleX 0.5 and
            // rx 0.25 give w 25.
            float x = item.x * ratio[0],
                    y = item.y * ratio[1],
                    w = item.w * ratio[0] * item.sx,
                    h = item.h * ratio[1] * item.sy;
            an.setBoundary(new OFDRect(x, y, w, h));
            return an;
        }
    }

    /**
     * Group handler that always builds a new drawing, since make does not copy the item id; the
     * result is a type 2 "StrokePen" annotation that doPage adds.
     */
    private static class GPathI2A extends GroupI2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            OFDAnnotation an = make(item, ratio);
            an.setType(2);
            an.setSubtype("StrokePen");
            return an;
        }

    }

    /**
     * Rich text handler: builds a type 4 "FreeText" annotation whose appearance holds one OFDText
     * per run of same-styled characters, plus an optional border.
     */
    private static class RichTextI2A extends I2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            OFDAnnotation an = null;
            String text = item.text;
            // Null or empty text yields null, so doPage either tries ModifyBPath (when the item
            // has an id) or skips the item.
            if (text != null && text.length() > 0) {
                an = I2A.create();
                an.setId(item.id);
                an.setType(4);
                an.setSubtype("FreeText");
                an.setReadonly(false);

                float rx = ratio[0],
                        ry = ratio[1];
                float x = item.x * rx,
                        y = item.y * ry,
                        w = item.w * rx,
                        h = item.h * ry;

                // The styles map supplies per-line heights and per-character fonts and colours for
                // the layout below.
                Alter.DTStyle style = Alter.DTStyle.parse(item.styles);
                fillFreeText(rx, ry, new OFDRect(x, y, w, h), an, text, style, item.bgColor, item.border);
            }
            return an;
        }

        /**
         * Lays out each line from the top of the box, splits it into runs of equal font and
         * colour, records each run as a fragment element, and stores the XML as the "formattext"
         * parameter.
         */
        private void fillFreeText(float sx, float sy, OFDRect irect, OFDAnnotation an, String text, Alter.DTStyle dts, Color bgc, Map<String, ?> border) {
            float iw = irect.getWidth();
            float ih = irect.getHeight();
            OFDRect ibound = new OFDRect(0, 0, iw, ih);
            OFDRect crect = new OFDRect(0, 0, iw, ih);
            Map<String, String> args = an.getParameter();
            args.put("text", text);
            // Written before layout, so both entries are present even when the XML part fails.
            args.put("transparent", "0");
            //<fragmentlist>
            //    <fragment blockIndex="0" content="123" fontSize="16" fontName="宋体" fontColor="#ff0000" fontBold="true" fontItalic="false" fontUnderline="false"/>
            //    <fragment blockIndex="0" content="456" fontSize="16" fontName="黑体" fontColor="#000000" fontBold="false" fontItalic="true" fontUnderline="false"/>
            //    <fragment blockIndex="1" content="xyz" fontSize="16" fontName="楷体" fontColor="#000000" fontBold="false" fontItalic="false" fontUnderline="false"/>
            //</fragmentlist>

            OFDPageBlock block = new OFDPageBlock();
            // If the builder cannot be created, xml and fgs stay null and only the drawn text is
            // produced.
            Document xml = null;
            try {
                xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (ParserConfigurationException e) {
                log.error(e.getMessage(), e);
            }

            Element fgs = null;
            if (xml != null) {
                fgs = xml.createElement("fragmentlist");
                xml.appendChild(fgs);
            }

            // Each \n and each \r splits on its own, so "a\r\nb" gives "a", "" and "b"; the empty
            // middle line still advances ty. Trailing empty lines are dropped by String.split.
            String[] lines = text.split("[\n\r]");

            // Used only for font metrics and disposed after layout.
            Graphics2D g2d = AWT.g2d();

            // Font metrics are scaled by sx/100 and sy/100 to become page units.
            float ty = 0, f100 = 100f,

                    rsx = sx / f100, rsy = sy / f100;

            List<TextCode> codes = new ArrayList<>();
            int len = lines.length;
            for (int i = 0; i < len; i++) {
                String line = lines[i];
                float tx = 0;
                // 行高接手工换行重布局
                ty += dts.height(i) * sy;
                Font lastFont = null;
                Color lastColor = null;
                codes.clear();
                int l = line.length();
                for (int n = 0; n < l; n++) {
                    char c = line.charAt(n);
                    Font font = dts.font(i, n);
                    Color color = dts.color(i, n);

                    boolean same = font.equals(lastFont)
                            && color.equals(lastColor);
                    // A style change flushes the pending run as one OFDText; on the first
                    // character codes is empty, so the null lastFont causes no flush.
                    if (!same && !codes.isEmpty()) {
                        block.add(makeOT(i, rsy, ibound, codes, lastFont, lastColor, xml, fgs));
                        codes.clear();
                    }

                    FontMetrics fm = g2d.getFontMetrics(font);
                    // Each glyph sits at the pen position, raised from the line's y by the font
                    // descent.
                    TextCode code = new TextCode(tx, ty - fm.getDescent()* rsy, c);
                    codes.add(code);
                    // 宽度 按模型-实际渲染系统间按mm换算
                    tx += fm.charWidth(c) * rsx;

                    lastFont = font;
                    lastColor = color;
                }
                // Flushes the last run of the line; an empty line produces no text object.
                if (!codes.isEmpty()) {
                    block.add(makeOT(i, rsy, ibound, codes, lastFont, lastColor, xml, fgs));
                }
            }

            g2d.dispose();

            if (fgs != null) {
                try {
                    StringWriter sw = new StringWriter();
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(fgs), new StreamResult(sw));
                    String ret = sw.toString();
                    // The transformer output can start with an XML declaration, so everything
                    // before <fragmentlist> is dropped; with the tag at position 0 the string is
                    // kept as is.
                    int index = ret.indexOf("<fragmentlist>");
                    if (index > 0) {
                        ret = ret.substring(index);
                    }
                    args.put("formattext", ret);
                } catch (TransformerException e) {
                    log.error(e.getMessage(), e);
                }
            }

            // 添加边框
            // Without a bound the item's own rectangle is the boundary; makeBorder sets the bound's.
            an.setBoundary(irect);
            block.add(makeBorder(sx, sy, border, args, an));
            an.setAppearance(block);
        }

        /**
         * Returns a stroked rectangle for the border, or null when the map is missing or empty,
         * the stroke width is not positive or the style is unknown; in the last two cases the
         * annotation boundary has already been moved to the border rectangle.
         */
        private OFDPath makeBorder(float sx, float sy, Map<String, ?> border,
                Map<String, String> args, OFDAnnotation an) {
            if (border == null || border.isEmpty()) {
                return null;
            }
            // A missing "stw" counts as zero width, which leaves a border rectangle with no drawn
            // frame.
            Number bstw = (Number) border.get("stw");
            // left, width and the stroke width are scaled by sx, top and height by sy. The border
            // map must hold numeric left, top, width and height.
            float bstw_w = bstw != null ? bstw.floatValue() * sx : 0,
                    bl = ((Number) border.get("left")).floatValue() * sx,
                    bt = ((Number) border.get("top")).floatValue() * sy,
                    bw = ((Number) border.get("width")).floatValue() * sx,
                    bh = ((Number) border.get("height")).floatValue() * sy;
            OFDRect brect = new OFDRect(bl, bt, bw, bh);
            an.setBoundary(brect);

            if (bstw_w <= 0) {
                return null;
            }

            String style = (String) border.get("style"),
                    color = (String) border.get("color");

            OFDLine line = new OFDLine();
            if (bstw_w > 0) {
                line.setWidth(bstw_w);
                int sv = 0;
                // Dash lengths grow with the stroke width; e.g. width 2 with "dash" gives {8, 4}.
                // "none", "solid" and "1" all draw a solid frame.
                if ("none".equalsIgnoreCase(style) || "solid".equalsIgnoreCase(style) || "1".equals(style)) {
                    //<framestyle>1</framestyle>
                    sv = 1;
                } else if ("dash".equalsIgnoreCase(style) || "2".equals(style)) {
                    //<framestyle>2</framestyle>
                    line.setDashPattern(new float[]{4 * bstw_w, 2 * bstw_w});
                    sv = 2;
                } else if ("dot".equalsIgnoreCase(style) || "3".equals(style)) {
                    //<framestyle>3</framestyle>
                    line.setDashPattern(new float[]{2 * bstw_w, bstw_w});
                    sv = 3;
                } else if ("dashdot".equalsIgnoreCase(style) || "4".equals(style)) {
                    //<framestyle>4</framestyle>
                    line.setDashPattern(new float[]{5 * bstw_w, bstw_w, 2 * bstw_w, bstw_w});
                    sv = 4;
                } else if ("dashdotdot".equalsIgnoreCase(style) || "5".equals(style)) {
                    //<framestyle>5</framestyle>
                    line.setDashPattern(new float[]{5 * bstw_w, bstw_w, 2 * bstw_w, bstw_w, 2 * bstw_w, bstw_w});
                    sv = 5;
                } else {
                    return null;
                }
                // These parameters are written only for recognised styles; framecolor is added
                // only when the colour string parses.
                args.put("framestyle", String.valueOf(sv));
                args.put("framewidth", String.valueOf(bstw_w));
                Color c = ColorJD.parse(color);
                if (c != null) {
                    args.put("framecolor", ColorJD.toRGB(c));
                }

                OFDPath path = new OFDPath();
                path.setBoundary(brect);
                // Inset by half the stroke so the line stays inside the boundary; e.g. width 50
                // with stroke 2 gives a rectangle at (1, 1) that is 48 wide.
                path.setPath(new Rectangle2D.Double(bstw_w / 2, bstw_w / 2, bw - bstw_w, bh - bstw_w));
                path.setFill(null);
                // The stroke colour is null when the border map has no colour.
                path.setStroke(c);
                path.setLine(line);
                return path;
            }

            return null;
        }

        /**
         * Builds one OFDText for a run, boxed by the whole text area, with the font scaled by rsy;
         * when the fragment list exists it also appends a matching fragment element.
         */
        private OFDText makeOT(int row, float rsy, OFDRect bound,
                               List<TextCode> codes, Font font, Color color,
                               Document xml, Element fgs) {
            OFDText text = new OFDText();
            text.setFill(color);
            text.setBoundary(bound);
            OFDFont of = new OFDFont();
            of.setName(font.getName());
            // The AWT font size times rsy gives the OFD font size used in the page's units.
            of.setSize(font.getSize2D() * rsy);
            // Bold maps to weight 700; a non-bold font leaves the weight unset.
            if (font.isBold()) {
                of.setWeight(700);
            }
            of.setItalic(font.isItalic());
            text.setFont(of);

            for (TextCode code : codes) {
                text.addCode(code);
            }
            if (fgs != null) {
                //<fragment blockIndex="1" content="Modify" fontSize="28" fontName="ShangHaiSongTi" fontColor="#ff0000" fontBold="false" fontItalic="false" fontUnderline="false"/>
                Element fg = xml.createElement("fragment");
                fgs.appendChild(fg);
                fg.setAttribute("content", text.getText());
                //pt
                fg.setAttribute("fontSize", String.valueOf(Math.round(of.getSize() * 72 / 25.4)));
                fg.setAttribute("fontBold", String.valueOf(font.isBold()));
                fg.setAttribute("blockIndex", String.valueOf(row));
                // Underline is always written as false.
                fg.setAttribute("fontUnderline", String.valueOf(false));
                fg.setAttribute("fontItalic", String.valueOf(font.isItalic()));
                fg.setAttribute("fontColor", ColorJD.toRGB(color));
                fg.setAttribute("fontName", font.getName());
            }
            return text;
        }

    }

    /**
     * Revision marks: the group drawing from GroupI2A.make, with the subtype set to name() and a
     * "keyPoint" parameter at the boundary's bottom-right corner.
     */
    private static abstract class RevI2A extends GroupI2A {

        @Override
        protected OFDAnnotation make(Item item, float[] ratio) {
            OFDAnnotation an = super.make(item, ratio);
            an.setSubtype(name());
            OFDRect bound = an.getBoundary();
            // Uses the root locale so the decimal separator is always '.', with at most four
            // decimals.
            DecimalFormat fmt = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
            Map<String, String> args = an.getParameter();
            // Fallback map for an annotation that has no parameter map.
            if (args == null) {
                args = new LinkedHashMap<>();
            }
            // E.g. boundary x 10, width 5.25, y 20, height 3 gives "15.25 23".
            args.put("keyPoint", fmt.format(bound.getX() + bound.getWidth()) + " "
                    + fmt.format(bound.getY() + bound.getHeight()));
            an.setParameter(args);
            return an;
        }

        protected abstract String name();

    }

    /**
     * Added-text revision: modifyOrMake either updates the remark of an existing id or draws a new
     * mark, and the type is then set to 3 either way.
     */
    private static class RevAddI2A extends RevI2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            OFDAnnotation an = modifyOrMake(item, ratio);
            // fixed overlay type
            an.setType(3);
            return an;
        }

        @Override
        protected String name() {
            return "AddRevisions";
        }

    }

    /**
     * Deleted-text revision: always calls make, which leaves the id unset, so doPage always adds a
     * new type 7 annotation.
     */
    private static class RevDelI2A extends RevI2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            OFDAnnotation an = make(item, ratio);
            // fixed overlay type
            an.setType(7);
            return an;
        }

        @Override
        protected String name() {
            return "DelRevisions";
        }

    }

    /**
     * Insertion-line revision: type 2 with a fixed stroke; new marks also get a "Vertices"
     * parameter listing the first drawn child's points in page coordinates.
     */
    private static class RevInsertI2A extends RevI2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            OFDAnnotation an = modifyOrMake(item, ratio);
            // fixed line type
            an.setType(2);
            if (an.getId() == null) {
                // The block comes from make, so its first child is the OFDPath of the first
                // drawable group child; the item needs at least one such child.
                OFDPageBlock block = (OFDPageBlock) an.getAppearance();
                OFDPath path = (OFDPath) block.getChildren().get(0);
                Shape shape = path.getShape();

                OFDRect ab = an.getBoundary();
                OFDRect pb = path.getBoundary();
                Set<Point> set = new LinkedHashSet<>();
                // The path is offset by both the annotation and path boundaries so the vertices
                // are in page coordinates rather than relative to the box.
                PathIterator it = shape.getPathIterator(AffineTransform.getTranslateInstance(
                        ab.getX() + pb.getX(),
                        ab.getY() + pb.getY()));
                // Only the first point of each segment is read. Points go through a LinkedHashSet,
                // so repeated points appear once and the rest keep the path order.
                float[] cs = new float[8];
                while (!it.isDone()) {
                    it.currentSegment(cs);
                    Point p = new Point();
                    p.x = cs[0];
                    p.y = cs[1];
                    set.add(p);
                    it.next();
                }
                StringBuilder v = new StringBuilder();
                DecimalFormat fmt = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
                for (Point p : set) {
                    v.append(fmt.format(p.x)).append(" ").append(fmt.format(p.y)).append(" ");
                }
                // Alternating x and y values separated by spaces, e.g. "1.5 2 3 2".
                an.getParameter().put("Vertices", v.toString().trim());
            }
            return an;
        }

        @Override
        protected String name() {
            return "InsertLine";
        }

        @Override
        protected float lineWidth() {
            // Every child of an insertion line uses 0.5 instead of its own converted stroke width.
            return 0.5f;
        }

    }

    /**
     * Replacement revision: as RevAddI2A, it keeps an existing id with an updated remark or draws
     * a new mark, with the type fixed to 7.
     */
    private static class RevReplaceI2A extends RevI2A {

        @Override
        OFDAnnotation figure(Item item, float[] ratio) {
            OFDAnnotation an = modifyOrMake(item, ratio);
            // fixed replace type
            an.setType(7);
            return an;
        }

        @Override
        protected String name() {
            return "Replace";
        }

    }

    /**
     * Iterates a child list and sets each returned item's parent to the owner, so parent links
     * exist only for items that have been iterated.
     */
    private static class ItemIterator implements Iterator<Item> {

        private Item parent;

        private Iterator<Item> it;

        ItemIterator(Item parent, List<Item> list) {
            this.parent = parent;
            // A null child list iterates as empty, so leaf items need no null checks in loops.
            if (list == null) {
                it = Collections.<Item>emptyList().iterator();
            } else {
                it = list.iterator();
            }
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Item next() {
            Item next = it.next();
            // Overwrites any parent set before; the Page iterator passes null, so top-level items
            // have no parent.
            next.parent = parent;
            return next;
        }

        /**
         * Removal through this iterator does nothing.
         */
        @Override
        public void remove() {

        }
    }


    // JSON模型,一页的修改结构
    private static class Page implements Iterable<Item> {
        //{"i":0, "d":["id1","id2","id3"], "o":[{模型},{模型},{模型}, ...],"w":W,"h":H}
        @Expose
        @SerializedName("i")
        private int index;
        /**
         * Client page width and height; doPage divides the page size in millimetres by these to
         * get the ratios.
         */
        @Expose
        @SerializedName("w")
        private float width;
        @Expose
        @SerializedName("h")
        private float height;

        @Expose
        @SerializedName("d")
        private List<String> deleted;

        @Expose
        @SerializedName("o")
        private List<Item> children;

        @Override
        public Iterator<Item> iterator() {
            return new ItemIterator(null, children);
        }

        /**
         * Checks only the items; a page with deletions but no items is still processed for its
         * deletions.
         */
        boolean isEmpty() {
            return children == null || children.isEmpty();
        }
    }

    // JSON模型
    private static class Item implements Iterable<Item> {
        // id即标注编号,删除标记为"id":"-1"
        @Expose
        @SerializedName("id")
        private String id;

        // type即包图形对象类型
        //1."type":"BPath": base64 的 image;
        //2."type":"erase":  擦除路径集合;
        //3."type":"egroup": similar to erase, but not containing path;
        //4."type":"wpath":  wacom路径+一个小矩形;
        //5."type":"wpaths": wacom路径集合;
        //6."type":"path":   路径;
        //7."type":"rect":   矩形;
        //8."type":"rtext":  文本内容;
        //9."type":"line":   直线;
        @Expose
        @SerializedName("type")
        private String type;

        // 位置信息
        @Expose
        @SerializedName("left")
        private float x;
        @Expose
        @SerializedName("top")
        private float y;
        @Expose
        @SerializedName("width")
        private float w;
        @Expose
        @SerializedName("height")
        private float h;

        // 缩放信息
        @Expose
        @SerializedName("scaleX")
        private float sx = 1;
        /**
         * Gson creates Item through its no-argument constructor, so a missing scaleX or scaleY
         * keeps 1 and a missing visible keeps true.
         */
        @Expose
        @SerializedName("scaleY")
        private float sy = 1;

        // 颜色信息
        @Expose
        @SerializedName("fill")
        private Color fillColor;
        /**
         * In client units; handlers multiply it by the x ratio, or use a fixed width for insertion
         * lines.
         */
        @Expose
        @SerializedName("strokeWidth")
        private float lineWidth;
        @Expose
        @SerializedName("stroke")
        private Color lineColor;

        @Expose
        @SerializedName("backgroundColor")
        private Color bgColor;

        @Expose
        @SerializedName("visible")
        private boolean visible = true;

        /**
         * Nested items; ItemIterator sets their parent as they are iterated.
         */
        @Expose
        @SerializedName("child")
        private List<Item> children;

        //1. SVG format for wacom, pdf, and erase; With erase, M0,0 means switch PEN_DOWN TO ERASE_DOWN;
        //2. may be empty, means the position represents the item center;
        @Expose
        @SerializedName("path")
        private ExtendedGeneralPath path;

        // 钢笔图形偏移信息,据原点偏移位置,右下方为正,左上方为负
        @Expose
        @SerializedName("pathOffset")
        private Point offset;

        // 文本图形内容
        @Expose
        @SerializedName("text")
        private String text;


        // 带边框对象信息
        @Expose
        @SerializedName("bound")
        private Map<String, ?> border;

        // 对象样式
        @Expose
        @SerializedName("styles")
        private Map<String, ?> styles;

        // web端内部操作
        @Expose
        @SerializedName("action")
        private String action;

        // 点击命中
        @Expose
        @SerializedName("hitChar")
        private String hit;

        // 值: reviseA 为插入文本; 其它为原型 type
        @Expose
        @SerializedName("value")
        private String value;

        // root has no parent ( null)
        private Item parent;

        /**
         * Iterating an item is how its children learn their parent.
         */
        @Override
        public Iterator<Item> iterator() {
            return new ItemIterator(this, children);
        }
    }

    /**
     * Used for JSON path offsets and for removing repeated vertices in RevInsertI2A.
     */
    private static class Point {
        @Expose
        @SerializedName("x")
        private float x;
        @Expose
        @SerializedName("y")
        private float y;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Point)) {
                return false;
            }

            Point point = (Point) o;

            // Float.compare treats -0.0 and 0.0 as different and NaN as equal to itself.
            if (Float.compare(point.x, x) != 0) {
                return false;
            }
            return Float.compare(point.y, y) == 0;
        }

        @Override
        public int hashCode() {
            // -0.0 and 0.0 both hash to 0, which fits equals, since points that are not equal may
            // share a hash.
            int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
            result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
            return result;
        }
    }

    // 修改选项,增、删、改
    private static class Opt<T> {
        /**
         * Lists are created on first use, so null means no change of that kind, and resultData
         * depends on this.
         */
        private List<T> added;
        private List<T> modified;
        private List<String> deleted;

        /**
         * Repeated ids are ignored, unlike add and mod, which keep every entry.
         */
        void del(String id) {
            if (deleted == null) {
                deleted = new ArrayList<>();
            }
            if (!deleted.contains(id)) {
                deleted.add(id);
            }
        }

        void add(T t) {
            if (added == null) {
                added = new ArrayList<>();
            }
            added.add(t);
        }

        void mod(T t) {
            if (modified == null) {
                modified = new ArrayList<>();
            }
            modified.add(t);
        }
    }

    // 自定义Gson解析器
    static class ColorJD implements JsonDeserializer<Color> {

        /**
         * Anything that is not a JSON primitive, such as an object or array, is rejected;
         * primitives go through parse.
         */
        @Override
        public Color deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (!(json instanceof JsonPrimitive)) {
                throw new JsonParseException("The color should be a string value");
            }
            return parse(json.getAsString());
        }

        private static int h2i(String v) {
            // Parses base 16; a non-hex pair throws NumberFormatException out of parsing.
            return Integer.parseInt(v, 16);
        }

        /**
         * An optional '#' is followed by RRGGBB or RRGGBBAA. Alpha defaults to FF, so "#ff000080"
         * is red with alpha 128. An empty string gives null; one to five hex digits throw.
         */
        static Color parse(String c) {
            if (c == null || c.isEmpty()) {
                return null;
            }
            if (c.charAt(0) == '#') {
                c = c.substring(1);
            }
            // E.g. "#1a2b3c" gives red 26, green 43, blue 60 and alpha FF.
            String r = c.substring(0, 2),
                    g = c.substring(2, 4),
                    b = c.substring(4, 6),
                    a = "FF";
            if (c.length() > 6) {
                // Everything after the sixth digit is the alpha part; a value above FF makes the
                // Color constructor throw IllegalArgumentException.
                a = c.substring(6);
            }
            return new Color(h2i(r), h2i(g), h2i(b), h2i(a));
        }

        static String toRGB(Color color) {
            // Drops alpha and writes lower-case two-digit hex, e.g. red 255 gives "#ff0000".
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        }

    }

    /**
     * Turns the JSON path string into an ExtendedGeneralPath through SVGPath.parse; non-string
     * values are rejected.
     */
    private static class EGPJD implements JsonDeserializer<ExtendedGeneralPath> {

        @Override
        public ExtendedGeneralPath deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (!(json instanceof JsonPrimitive)) {
                throw new JsonParseException("The path should be a string value");
            }
            return SVGPath.parse(json.getAsString(), 1);
        }

    }










////</editor-fold>

}
