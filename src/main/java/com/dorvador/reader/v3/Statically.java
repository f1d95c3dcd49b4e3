/*
 * Builds a static, file-based copy of the web reader. document renders one OFD file into cache
 * files: info and outline JSON, then per-page text and annotation JSON, page images at each dpi
 * and an optional thumbnail. resource copies the front-end HTML, scripts, styles and images from
 * the classpath into Util.cacheDir, filling template variables. Both read the public static
 * settings, so those must be set before calling them.
 */
package com.dorvador.reader.v3;

import com.dorvador.ofd.render.OFDocument;
import com.dorvador.reader.impl.JNIRender;
import com.dorvador.reader.resource.OFDResource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渲染的页面数主要由dpi和缩略图（thumb）大小两个参数来控制。
 * {@link #dpis}对应目录d_${dpi}，{@link #thumbWidth}对应目录w_${width}。
 * 通过以上方法建立的缓存，WEB端预览能通过变换dpi或缩略图实现渐进式加载。
 * 缓存文件扩展名{@link #imageType}可以为png/jpg/gif等格式
 * 缓存的目的地为{@link Util#cacheDir}
 * OFD版本号{@link #version}可以根据需要变化
 * 可以使用jsMin = true选用最小化的javascript
 *
 * <pre>
 * Util.cacheDir = new File("/home/demo/www/root");
 * Statically.dpis = new float[] {96, 144, 192, 288};
 * Statically.imageType = "jpg";
 *
 * // 执行下述两个方法完成操作
 * Statically.document(ticket, ofd);
 * Statically.resource();
 * </pre>
 *
 */
public class Statically implements Const {
    private static Logger log = LoggerFactory.getLogger(Statically.class);
    /**
     * OFD的版本号
     */
    public static long version = 0;
    /**
     * WEB端显示的标题
     */
    public static String title = "示例阅读器";
    /**
     * DPI数组，每个DPI对应的输出图片目录为d_xx
     */
    public static float[] dpis = {96, 120, 144, 168, 192, 240, 288};
    /**
     * 渲染文件图片的图像类型
     */
    public static String imageType = "png";
    /**
     * 缩略图的宽度，对应的指定输出缩略图的文件目录为w_xx
     */
    public static int thumbWidth = 98;
    /**
     * 是否使用最小化的js文件
     */
    public static boolean jsMin = false;
    public static String jsVer = "3.2.0";

    public static String appVersion = "";

    static {
        // appVersion comes from the "app.version" key of the classpath file version.properties,
        // loaded once when the class is first used.
        Map<String, String> info =
                Util.loadConfig(Statically.class.getResourceAsStream("/META-INF/version.properties"));
        Statically.appVersion = info.get("app.version");
        // These flags are set on Util, so they apply to all later rendering in the process.
        Util.compression = false;
        Util.drawAnnotation = true;
    }

    /**
     * 替换资源中的模板变量
     *
     * @param url URL
     * @return 处理后的数据
     * @throws IOException URL的读入错误
     */
    private static String replace(URL url) throws IOException {
        // Values are fixed for a local static page: static root ".", no servlet prefix, dpi 96.
        // dpiRange prints floats, so {96, 144} becomes "[96.0, 144.0]".
        return Util.read(url.openStream()).replace("${static}", ".").replace("${script}", "script")
                .replace("${servlet}", "").replace("${appName}", Statically.title)
                .replace("${appVersion}", Statically.appVersion).replace("${dpi}", String.valueOf(96))
                .replace("${dpiRange}", Arrays.toString(Statically.dpis))
                .replace("${storage}", String.valueOf(false)).replace("${painter}", String.valueOf(false))
                .replace("${toolBar}", String.valueOf(true)).replace("${flipType}", "hard")
                .replace("${navigator}", "").replace("${request.local}", String.valueOf(true))
                .replace("${request.version}", String.valueOf(version))
                .replace("${thumb.width}", String.valueOf(thumbWidth));
    }

    /**
     * 缓存前端logo, js/css 等资源文件
     *
     * @throws IOException URL的读入错误
     */
    public static void resource() throws IOException {
        // "reader.html"，定义url到文件的映射，为了一些资源重命名的需要 ，如：key为reader-1.0.0.html，value为reader.html
        Map<String, String> names = new LinkedHashMap<String, String>();
        // Keys are classpath names under /META-INF/resources; a non-empty value renames the output
        // file within the same directory, while null keeps the name.
        names.put("reader-" + jsVer + ".html", "reader.html");
        names.put("image/ofd-n.png", null);
        names.put("image/loading.gif", null);

        names.put("image/images/dropdownCaret.png", null);
        names.put("image/images/alertOFDlogo.png", null);
        names.put("image/images/bg-text.png", null);
        names.put("image/images/alertBgHead.png", null);
        names.put("image/images/closeBtn.png", null);
        names.put("image/images/alertOFDlogo.png", null);
        names.put("image/images/bg-text.png", null);

        names.put("image/right.png", null);
        names.put("image/down.png", null);
        names.put("image/treeclose.png", null);
        names.put("image/treeopen.png", null);

        names.put("style/css/ofd-" + jsVer + ".css", null);
        names.put("style/css/more-" + jsVer + ".css", null);
        names.put("style/css/print.css", null);
        names.put("style/css/master.css", null);
        names.put("style/css/richtext.css", null);
        names.put("style/css/dialog.css", null);
        names.put("style/css/768px.css", null);
        names.put("style/css/1139px.css", null);
        names.put("style/reader-core-" + jsVer + ".css", null);

        names.put("zTree_v3/img/zTreeStandard.png", null);
        names.put("zTree_v3/zTreeStyle.css", null);
        names.put("zTree_v3/jquery.ztree.core.min.js", null);
        names.put("script/jquery-1.12.4.min.js", null);
        names.put("script/jquery.scrollTo-2.1.2.min.js", null);
        names.put("script/turn-4.1.0.min.js", null);

        // 需要替换模板变量的脚本
        List<String> scripts = new ArrayList<String>();
        for (String part : new String[] {"base", "core", "h5", "ops", "ui"}) {
            // With part "core" and jsMin true, the name is "script/reader-core-" + jsVer +
            // ".min.js"; these names are also kept in scripts so their template variables get
            // replaced.
            String name = "script/reader-" + part + "-" + jsVer + (jsMin ? ".min" : "") + ".js";
            scripts.add(name);
            names.put(name, null);
        }
        // 预览页面使用的ui配置脚本
        String uiCfg = "script/ui-config-cdn-" + jsVer + ".js";
        names.put(uiCfg, null);

        for (String name : names.keySet()) {
            String path = "/META-INF/resources/" + name;
            URL url = Statically.class.getResource(path);
            if (url == null) {
                // A resource missing from the classpath is logged and skipped, so the copy goes on
                // without it.
                log.warn("{} is not found", name);
                continue;
            }
            File tar = new File(Util.cacheDir, name);
            String val = names.get(name);
            if (val != null && val.length() > 0) {
                tar = new File(tar.getParentFile(), val);
            }
            // The HTML page gets the full replacement plus ${min}. Its placeholder script tag is
            // swapped for the title and a window.Servlet whose uiConfig points at the ui config
            // script.
            if (name.contains(".html")) {
                String buf = "<title>" + title + "</title>" + "<script type='text/javascript'>"
                        + "window.Servlet = { uiConfig : './" + uiCfg + "'};var param = null;</script>";
                String ret = replace(url).replace("${min}", jsMin ? ".min" : "")
                        .replace("<script>/*placeholder*/</script>", buf);
                FileUtils.writeStringToFile(tar, ret, "UTF-8");
            } else if (scripts.contains(name)) {
                String ret = replace(url);
                FileUtils.writeStringToFile(tar, ret, "UTF-8");
            } else {
                // Images, styles and other files are copied byte for byte with no template
                // processing.
                FileUtils.copyURLToFile(url, tar);
            }
        }
    }

    /**
     * 渲染OFD文档并输出缓存文件
     *
     * @param ticket 票据
     * @param ofd OFD文件
     * @throws IOException 渲染OFD文档过程出错
     */
    public static void document(String ticket, File ofd) throws IOException {
        JNIRender render = null;
        try {
            // The file's absolute path is used as the document id, which FileResource reads back
            // as a file path.
            render = new JNIRender(new FileResource(), ofd.getAbsolutePath(), version, ofd);
            OFDocument document = render.document();
            render.doInfo(document, render.file("info.json"));
            render.doOutline(render.file("outline.json"));
            int count = document.getPageCount();
            for (int i = 0; i < count; i++) {
                render.doText(new File(Util.mkdir(render.file("text")), i + ".json"), i);
                render.doAnnotation(new File(Util.mkdir(render.file("annot")), i + ".json"), i);
                for (float dpi : dpis) {
                    // The directory name truncates the dpi to an int, so 96.5 would write to d_96;
                    // width 0 means the size follows from the dpi.
                    render.doImage(new File(Util.mkdir(render.file("d_" + ((int) dpi))), i + "."
                            + imageType), i, 0, dpi, imageType);
                }
                // A thumbWidth of 0 or less skips thumbnails; they pass the width and a dpi of 0.
                if (thumbWidth > 0) {
                    render.doImage(new File(Util.mkdir(render.file("w_" + thumbWidth)), i + "."
                            + imageType), i, thumbWidth, 0, imageType);
                }
            }
        } catch (Exception e) {
            // Any failure is wrapped in an IOException; the finally block disposes the renderer
            // either way.
            throw new IOException(e);
        } finally {
            if (render != null) {
                render.dispose();
            }
        }
    }

    /**
     * 仅用于本地文件
     *
     */
    private static class FileResource implements OFDResource {

        /**
         * The id is treated as a local file path; the reported version is the static
         * Statically.version.
         */
        @Override
        public Info info(String id) {
            File file = new File(id);
            return new Info(file.getName(), file.length(), Statically.version);
        }

        @Override
        public Result fetch(String id, long version) throws IOException {
            // The requested version is ignored; the file at the id path is returned.
            return new Result(new File(id));
        }

        @Override
        public Permission check(String id, Map<String, ?> args) {
            // Every request is allowed.
            return Permission.ALLOW_ALL;
        }

    }
}
