/*
 * Manages saved signature drawings and page annotations for OFD documents. Signature records are
 * stored, queried and deleted through the injected OFDPersist under the type key "sig". listSig
 * reads each record's file and passes it through parsePersist, which turns stored path strings
 * into SVG and stroke colours into [alpha, red, green, blue] lists. annot wraps its JSON in an
 * AnnotJob run by Alter.doJob. The job calls next(), then, with the core flagged as modified,
 * deletes, adds and modifies annotations page by page, scales client coordinates to page units,
 * saves the document and writes it back.
 */
package com.dorvador.reader.v3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDGraphUnit;
import com.dorvador.ofd.render.model.OFDLine;
import com.dorvador.ofd.render.model.OFDMatrix;
import com.dorvador.ofd.render.model.OFDRect;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.ofd.render.util.Operator;
import com.dorvador.ofd.render.util.PathUtil;
import com.dorvador.reader.resource.OFDPersist;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.resource.OFDStorage;

import java.awt.Color;
import java.awt.Shape;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签章批注相关的服务逻辑<br>
 * 电子签章的持久化委托给{@link OFDPersist}来处理
 *
 */
public class SCP {
    private static Logger log = LoggerFactory.getLogger(Modifier.class);
    private static final String CREATOR = "SWSCP";
    /**
     * 辅助数据的工具
     */
    private static Gson gson = null;

    static {
        // Expose filtering only affects fields of reflected objects; the List and Map trees parsed
        // and printed in this class are read and written in full.
        GsonBuilder gb = new GsonBuilder();
        gb.excludeFieldsWithoutExposeAnnotation();
        gson = gb.create();
    }

    /**
     * Unchecked cast so that values pulled from parsed JSON maps can be assigned to typed locals;
     * a value of the wrong shape fails later with a ClassCastException where it is used as the
     * expected type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    /**
     * 持久化的电子签章对象
     *
     */
    public static class Sig implements OFDPersist.UserData {
        /**
         * The type string "sig" returned below is the same key that listSig and delSig pass to
         * OFDPersist, so records added through this class are found by those methods.
         */
        private String id;
        private OFDResource.Result data;

        /**
         * 创建一个新的签章
         *
         * @param id 签章id
         * @param data 签章内容的文件
         */
        public Sig(String id, OFDResource.Result data) {
            this.id = id;
            this.data = data;
        }

        @Override
        public String type() {
            return "sig";
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public OFDResource.Result data() {
            return data;
        }

    }

    /**
     * producer and storage are only handed to each AnnotJob; persist serves the signature methods.
     */
    private OFDResource producer;
    private OFDStorage storage;
    private OFDPersist persist;

    /**
     * 创建新的操作句柄
     *
     * @param producer OFDResource
     * @param storage OFDStorage
     * @param persist OFDPersist
     */
    public SCP(OFDResource producer, OFDStorage storage, OFDPersist persist) {
        this.producer = producer;
        this.storage = storage;
        this.persist = persist;
    }

    /**
     * 返回一个JSON串，其中path内容为SVG格式
     *
     * @param data JSON串，其中path内容为EGP格式
     * @return JSON串
     */
    public String parsePersist(String data) {
        // The input must be a JSON array of objects, each with a "data" list whose items carry a
        // "path" list of strings and a "stroke" colour string; a missing key ends in a
        // NullPointerException.
        List<Map<String, Object>> dps =
                gson.fromJson(data, new TypeToken<List<Map<String, Object>>>() {
                }.getType());
        for (Map<String, Object> m : dps) {
            List<Map<String, Object>> items = cast(m.get("data"));
            for (Map<String, Object> p : items) {
                List<String> paths = cast(p.get("path"));
                List<String> np = new ArrayList<String>();
                for (String pa : paths) {
                    // Each stored path is read with PathUtil.toEGP and written back out by
                    // AWT.toSVG; the new list keeps the input order.
                    Shape shape = PathUtil.toEGP(pa);
                    np.add(AWT.toSVG(shape));
                }
                // The item map is changed in place, so the outer list serialises again with only
                // "path" and "stroke" replaced.
                p.put("path", np);
                Color color = Modifier.ColorJD.parse(p.get("stroke").toString());
                List<Integer> argb = new ArrayList<Integer>();
                argb.add(color.getAlpha());
                argb.add(color.getRed());
                argb.add(color.getGreen());
                argb.add(color.getBlue());
                // Alpha comes first: an opaque red stroke becomes [255, 255, 0, 0].
                p.put("stroke", argb);
            }
        }
        return gson.toJson(dps);
    }

    /**
     * 获取某个用户持久化的电子签章的列表<br>
     * 电子签章的path内容为SVG格式
     *
     * @param user 用户
     * @param extra 参数
     * @return Map列表（key，value）
     */
    public List<Map<String, String>> listSig(String user, Map<String, ?> extra) {
        // A null query result gives an immutable empty list; every element must be an
        // OFDPersist.UserData or the cast below throws.
        List<?> ret = persist.query("sig", user, extra);
        if (ret == null) {
            return Collections.emptyList();
        }
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>(ret.size());
        for (Object o : ret) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            OFDPersist.UserData data = (OFDPersist.UserData) o;
            map.put("id", data.id());
            map.put("type", data.type());
            try {
                // If the file cannot be read, the map is still added, holding only "id" and "type"
                // and no "path".
                map.put("path", parsePersist(FileUtils.readFileToString(data.data().file())));
            } catch (IOException e) {
                e.printStackTrace();
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 添加一个持久化的电子签章
     *
     * @param sig 电子签章对象
     * @param user 用户
     * @param extra 参数
     * @return 电子签章的id
     */
    public String addSig(Sig sig, String user, Map<String, ?> extra) {
        // The returned id is whatever the persist layer assigns.
        return persist.add(sig, user, extra);
    }

    /**
     * 删除一个持久化的电子签章
     *
     * @param sid 签章id
     * @param user 用户
     * @param extra 参数
     * @return 返回true表示删除成功
     */
    public boolean delSig(String sid, String user, Map<String, ?> extra) {
        return persist.delete("sig", user, sid, extra);
    }

    /**
     * 对OFD中的指定页面进行批注的增、删、改
     *
     * <pre>
     *  data原始数据类型：
     *   <code>
     *   List -> map
     *       map - key
     *           meta -> [Map]
     *           add -> [List<Map>]
     *           modify -> [List<Map>]
     *           delete -> [List<String>]
     * </code>
     *
     * </pre>
     *
     * @param id OFD文档的id
     * @param version OFD文档的版本号
     * @param data json格式的对页面批注的"增删改"内容，如上所述
     * @param extra 参数
     * @return 处理结果
     */
    public String annot(String id, long version, String data, Map<String, ?> extra) {
        // data and extra are set on the job before Alter.doJob runs it; the returned string comes
        // from Alter.doJob.
        AnnotJob job = new AnnotJob(producer, storage, id, version);
        job.data = data;
        job.extra = extra;
        return Alter.doJob(job);
    }

    /**
     * data and extra come from annot. parameter is built in doCall and merged into every
     * annotation in doAddAnnot, so doCall must fill it before doRet runs.
     */
    private static class AnnotJob extends Alter.Job {
        private String data;
        private Map<String, ?> extra;
        private Map<String, String> parameter;

        AnnotJob(OFDResource producer, OFDStorage storage, String fid, long version) {
            super(producer, storage, fid, version);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Alter.Ret doCall() throws Exception {
            // fid, version and nextVersion are fields inherited from Alter.Job.
            SCP.log.info("Process annotations of [ {} , {} ]", fid, nextVersion);
            List<Map<String, Object>> dps =
                    SCP.gson.fromJson(data, new TypeToken<List<Map<String, Object>>>() {
                    }.getType());
            // Empty data or an empty array is rejected before next() is called.
            if (dps == null || dps.isEmpty()) {
                return new Alter.Ret(Alter.RET_FAILED, "Data parse failed");
            }
            // A non-null Ret from next() ends the job before the document is touched; only a null
            // lets processing go on.
            Alter.Ret ret = next();
            if (ret != null) {
                return ret;
            }
            // With version 3 and nextVersion 4 this holds LastVersion "3" and CurrVersion "4";
            // extra entries are added as strings after them and replace those two keys if they use
            // the same names.
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("LastVersion", String.valueOf(version));
            map.put("CurrVersion", String.valueOf(nextVersion));
            if (extra != null && !extra.isEmpty()) {
                for (Map.Entry<String, ?> entry : extra.entrySet()) {
                    map.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            this.parameter = map;
            // The modify flag is set only around doRet and is cleared in finally even when doRet
            // throws.
            core.setModify(true);
            try {
                ret = doRet(dps, core.document());
            } finally {
                core.setModify(false);
            }
            return ret;
        }

        @SuppressWarnings("unchecked")
        private Alter.Ret doRet(List<Map<String, Object>> list, OFDocument doc) {
            for (Map<String, Object> map : list) {
                Map<String, Object> meta = cast(map.get("meta"));
                Double w = (Double) meta.get("width");
                Double h = (Double) meta.get("height");
                int index = SCP.toInt(meta.get("index"));
                List<Map<String, Object>> add = cast(map.get("add"));
                List<Map<String, Object>> mod = cast(map.get("modify"));
                List<String> del = cast(map.get("delete"));
                double[] size = new double[] {w, h};
                OFDocument.OFDPage op = doc.getPageAt(index);
                Operator<OFDAnnotation> opt = op.operator(OFDAnnotation.class);
                if (del != null) {
                    for (String id : del) {
                        // Deletion matches by id only, so a bare annotation carrying just the id
                        // is passed to the operator.
                        OFDAnnotation oa = new OFDAnnotation();
                        oa.setId(id);
                        opt.delete(oa);
                    }
                }
                // Deletions run before additions and modifications on each page. Like delete, the
                // add and modify lists may be left out.
                doAddAnnot(op, add, size, true);
                doAddAnnot(op, mod, size, false);
            }
            Alter.Ret ret;
            try {
                // The document is saved and written back once, after all pages; any exception from
                // either step is logged and returned as a failed Ret instead of being thrown.
                doc.save();
                ret = writeBack(Collections.emptyMap());
            } catch (Exception e) {
                SCP.log.error(e.getMessage(), e);
                ret = new Alter.Ret(Alter.RET_FAILED, "Save file failed");
            }
            return ret;
        }

        @SuppressWarnings("unchecked")
        private void doAddAnnot(OFDocument.OFDPage page, List<Map<String, Object>> aos, double[] size,
                boolean isNew) {
            // The factors map client units to page units: a page 210 wide drawn on a client 840
            // wide gives sw = 0.25, so a bound x of 400 becomes 100. A client width or height of 0
            // makes the factor infinite.
            float[] ps = page.size();
            double pw = ps[0], ph = ps[1];
            double cw = size[0], ch = size[1];
            double sw = pw / cw, sh = ph / ch;
            Operator<OFDAnnotation> opt = page.operator(OFDAnnotation.class);
            if (aos == null) {
                return;
            }
            for (Map<String, Object> ao : aos) {
                Map<String, ?> param = cast(ao.get("param"));
                // Each annotation starts from its own "param" map; the job parameter is merged
                // over it, so the version keys and extra win on equal keys.
                OFDAnnotation an = SCP.makeInstance(param);
                SCP.merge(an.getParameter(), parameter);
                String name = (String) ao.get("name");
                List<Double> bound = cast(ao.get("bound"));
                List<Double> scale = cast(ao.get("scale"));
                // bound is [x, y, width, height] in client units and needs four entries.
                double x = bound.get(0) * sw, y = bound.get(1) * sh;
                double w = bound.get(2) * sw, h = bound.get(3) * sh;
                an.setType(SCP.toInt(ao.get("type")));
                an.setSubtype((String) ao.get("subtype"));
                an.setBoundary(new OFDRect(x, y, w, h));
                an.setId((String) ao.get("id"));
                // "Shape" uses doShape with a parent scale of 1; "Block" builds one appearance
                // from its "child" entries; any other name leaves the appearance unset.
                if ("Shape".equals(name)) {
                    OFDGraphUnit gu = doShape(ao, sw, sh, 1, 1);
                    if (gu != null) {
                        an.setAppearance(gu);
                    }
                } else if ("Block".equals(name)) {
                    List<Map<String, Object>> child = cast(ao.get("child"));
                    if (child != null) {
                        // The block's own scale is read only when children exist and multiplies
                        // into each child's matrix.
                        double sx = scale.get(0), sy = scale.get(1);
                        OFDPageBlock block = new OFDPageBlock();
                        for (Map<String, Object> o : child) {
                            OFDGraphUnit gu = doShape(o, sw, sh, sx, sy);
                            if (gu != null) {
                                block.add(gu);
                            }
                        }
                        if (block.size() > 0) {
                            an.setAppearance(block);
                        }
                    }
                }
                // An annotation with no appearance (unknown name, no paths, empty block) is
                // skipped, neither added nor modified.
                if (an.getAppearance() != null) {
                    if (isNew) {
                        opt.add(an);
                    } else {
                        opt.modify(an);
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        private OFDGraphUnit doShape(Map<String, Object> ao, double sw, double sh, double psx,
                double psy) {
            // "path" may be a list of strings or one string; any other value yields no shapes and
            // a null result.
            Object pv = ao.get("path");
            List<Shape> shapes = new ArrayList<Shape>();
            if (pv instanceof List) {
                List<String> list = cast(pv);
                for (String v : list) {
                    shapes.add(PathUtil.toEGP(v));
                }
            } else if (pv instanceof String) {
                shapes.add(PathUtil.toEGP((String) pv));
            }
            if (!shapes.isEmpty()) {
                OFDPageBlock block = new OFDPageBlock();
                List<Double> bound = cast(ao.get("bound"));
                List<Double> scale = cast(ao.get("scale"));
                double x = bound.get(0) * sw, y = bound.get(1) * sh;
                double w = bound.get(2) * sw, h = bound.get(3) * sh;
                // Matrix scale = item scale × page factor × parent scale, with no translation:
                // scale 2 with sw 0.25 and parent 1 gives sx 0.5.
                double sx = scale.get(0) * sw * psx, sy = scale.get(1) * sh * psy;
                OFDMatrix mx = OFDMatrix.from(new double[] {sx, 0, 0, sy, 0, 0});
                String stroke = cast(ao.get("stroke"));
                String fill = cast(ao.get("fill"));
                boolean isChild = false;
                // When present, isChild must be a JSON boolean.
                if (ao.get("isChild") != null) {
                    isChild = cast(ao.get("isChild"));
                }
                Color sc = null, fc = null;
                OFDLine line = null;
                // Line style is read only when a stroke colour is given; fill is handled on its
                // own.
                if (stroke != null) {
                    sc = Modifier.ColorJD.parse(stroke);
                    Map<String, Object> lo = cast(ao.get("line"));
                    if (lo != null) {
                        line = new OFDLine();
                        Double lw = (Double) lo.get("width");
                        if (lw != null) {
                            line.setWidth(lw.floatValue());
                        }
                        ArrayList<Double> dash = (ArrayList<Double>) lo.get("dash");
                        if (dash != null) {
                            float[] d = new float[dash.size()];
                            for (int i = 0; i < dash.size(); i++) {
                                d[i] = dash.get(i).floatValue();
                            }
                            line.setDashPattern(d);
                        }
                        String cap = (String) lo.get("cap");
                        // Cap and join names map to 0, 1, 2; unrecognised or missing names leave
                        // the OFDLine defaults.
                        if ("butt".equals(cap)) {
                            line.setCap(0);
                        } else if ("round".equals(cap)) {
                            line.setCap(1);
                        } else if ("square".equals(cap)) {
                            line.setCap(2);
                        }
                        String join = (String) lo.get("join");
                        if ("miter".equals(join)) {
                            line.setJoin(0);
                        } else if ("round".equals(join)) {
                            line.setJoin(1);
                        } else if ("bevel".equals(join)) {
                            line.setJoin(2);
                        }
                    }
                }
                if (fill != null) {
                    fc = Modifier.ColorJD.parse(fill);
                }
                for (Shape shape : shapes) {
                    OFDPath path = new OFDPath();
                    // Child paths are placed at their scaled bound position; others sit at the
                    // origin with the same scaled width and height.
                    if (isChild) {
                        path.setBoundary(new OFDRect(x, y, w, h));
                    } else {
                        path.setBoundary(new OFDRect(0, 0, w, h));
                    }
                    // The same matrix, colour and OFDLine objects are shared by every path built
                    // here.
                    path.setMatrix(mx);
                    path.setPath(shape);
                    path.setFill(fc);
                    path.setStroke(sc);
                    path.setLine(line);
                    block.add(path);
                }
                // A single path is returned by itself rather than wrapped in a block.
                int size = block.size();
                if (size == 0) {
                    return null;
                } else if (size == 1) {
                    return block.getChildren().get(0);
                } else {
                    return block;
                }
            }
            return null;
        }
    }

    private static int toInt(Object o) {
        // -1 is the default handed to Util.intValue, used for a page index or annotation type that
        // cannot be read.
        return Util.intValue(o, -1);
    }

    /**
     * Values are stored through String.valueOf, so a null value becomes the string "null";
     * existing keys are overwritten.
     */
    private static void merge(Map<String, String> source, Map<String, ?> ext) {
        if (source == null || ext == null) {
            return;
        }
        if (!ext.isEmpty()) {
            for (Map.Entry<String, ?> entry : ext.entrySet()) {
                source.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    /**
     * 创建新的批注对象
     *
     * @param ext 扩展参数
     * @return in-memory instance of <code>OFDAnnotation</code>
     */
    private static OFDAnnotation makeInstance(Map<String, ?> ext) {
        OFDAnnotation an = new OFDAnnotation();
        an.setCreator(SCP.CREATOR);
        // The timestamp uses the JVM's default time zone, to the second.
        an.setLastModDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis())));
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        an.setParameter(map);
        // A fresh map is attached before merging, so every annotation has its own parameter map
        // even when ext is null.
        SCP.merge(map, ext);
        return an;
    }
}
