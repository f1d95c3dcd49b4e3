/*
 * Starts an embedded Jetty on a free local port with two contexts: the web application under /ofd
 * from src/main/webapp, and /x with three ReaderServlet instances whose private checkPerm and
 * producer fields are set by reflection. start writes the test documents to target/docs under
 * names tagged with a nanoTime value, and stop deletes them and stops only the connector. Tests
 * send GET requests through get and act and check status codes, JSON, PNG sizes, headers and files
 * in Util's cache. Edit tests start jobs on the /x/edit servlet and poll its result action until
 * the job is no longer running.
 */
package com.dorvador.reader.v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvador.reader.Ofd;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.resource.SimpleOFDResource;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sections A and B of the jobs through the real web application (web.xml, Spring, WrappingController,
 * ReaderServlet) on an embedded Jetty; variants that need other settings run extra ReaderServlet
 * instances under /x with their settings fields set.
 */
public class ReaderServletTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The download test compares the served bytes with the file here, so the web application reads
     * its documents from this folder.
     */
    private static final File DOCS = new File("target/docs");
    /**
     * The nanoTime tag keeps this run's names apart from other files in target/docs; stop deletes
     * exactly these names.
     */
    private static final String TAG = "srvtest-" + System.nanoTime();
    private static final String DOC = TAG + ".ofd", EDIT = TAG + "-edit.ofd", PREP = TAG + "-prep.ofd",
            MANY = TAG + "-many.ofd", SAMPLE = TAG + "-sample.ofd", USER = TAG + "-user";

    private static final String NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /**
     * Kept so stop can close just the connector.
     */
    private static ServerConnector connector;
    private static String app, x;

    /** Two pages with a link and a pencil annotation on page 0, permissions and a custom tag. */
    private static Ofd annotated() {
        return Ofd.twoPages()
                .document("<ofd:Permissions><ofd:Edit>false</ofd:Edit><ofd:Print Printable=\"true\" Copies=\"2\"/>"
                        + "</ofd:Permissions><ofd:Annotations>Annots/Annotations.xml</ofd:Annotations>"
                        + "<ofd:CustomTags>Tags/CustomTags.xml</ofd:CustomTags>")
                .file("Annots/Annotations.xml", "<ofd:Annotations " + NS + "><ofd:Page PageID=\"1\">"
                        + "<ofd:FileLoc>Page_0/Annotation.xml</ofd:FileLoc></ofd:Page></ofd:Annotations>")
                .file("Annots/Page_0/Annotation.xml", "<ofd:PageAnnot " + NS + ">"
                        + "<ofd:Annot ID=\"50\" Type=\"Link\"><ofd:Appearance Boundary=\"21 20 42 8\">"
                        + "<ofd:PathObject ID=\"51\" Boundary=\"0 0 42 8\" Stroke=\"false\"><ofd:Actions>"
                        + "<ofd:Action Event=\"CLICK\"><ofd:Goto><ofd:Dest Type=\"XYZ\" PageID=\"2\" Left=\"21\" Top=\"0\"/>"
                        + "</ofd:Goto></ofd:Action></ofd:Actions><ofd:AbbreviatedData>M 0 0 L 42 0 L 42 8 C"
                        + "</ofd:AbbreviatedData></ofd:PathObject></ofd:Appearance></ofd:Annot>"
                        + "<ofd:Annot ID=\"52\" Type=\"Path\" Subtype=\"Pencil\"><ofd:Remark>pencil</ofd:Remark>"
                        + "<ofd:Appearance Boundary=\"100 40 40 20\">" + Ofd.path(53, "0 0 40 20", "M 0 20 L 40 0")
                        + "</ofd:Appearance></ofd:Annot></ofd:PageAnnot>")
                .file("Tags/CustomTags.xml", "<ofd:CustomTags " + NS + "><ofd:CustomTag>"
                        + "<ofd:FileLoc>Tag_0.xml</ofd:FileLoc></ofd:CustomTag></ofd:CustomTags>")
                .file("Tags/Tag_0.xml", "<Doc xmlns=\"urn:t\" " + NS
                        + "><Heading><ofd:ObjectRef PageRef=\"1\">10</ofd:ObjectRef></Heading></Doc>");
    }

    @BeforeClass
    public static void start() throws Exception {
        // DOC serves the read-only tests and EDIT is changed by the edit jobs, so edits never
        // alter what the other tests assert.
        annotated().write(new File(DOCS, DOC));
        annotated().write(new File(DOCS, EDIT));
        Ofd.twoPages().write(new File(DOCS, PREP));
        // 1001 glyphs "a" inside page 0: more than the 1000 hits one search answer holds
        Ofd.doc().page("<ofd:TextObject ID=\"10\" Boundary=\"10 20 190 8\" Font=\"3\" Size=\"2\"><ofd:TextCode X=\"0\" Y=\"5\""
                + " DeltaX=\"g 1000 0.18\">" + new String(new char[1001]).replace('\0', 'a') + "</ofd:TextCode></ofd:TextObject>")
                .write(new File(DOCS, MANY));
        // the signed sample the build zipped next to the test classes
        File built = new File(ReaderServletTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(new File(built.getParentFile(), "docs/sample.ofd").toPath(), new File(DOCS, SAMPLE).toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        WebAppContext web = new WebAppContext();
        web.setResourceBase("src/main/webapp");
        web.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        web.setContextPath("/ofd");
        // The web application loads classes from the test's class loader first, so it shares the
        // Util statics that tests such as clear change.
        web.setParentLoaderPriority(true);
        // A failure while starting the web application is thrown from server.start instead of
        // leaving a broken context.
        web.setThrowUnavailableOnStartupException(true);

        ServletContextHandler other = new ServletContextHandler();
        other.setContextPath("/x");
        // Resource base of /x: the watermark test reads the servlet's temp/watermark.png relative
        // to this folder.
        other.setResourceBase(tmp.getRoot().getPath());
        // /gate checks permissions with the servlet's own provider, /edit skips the check and uses
        // a SimpleOFDResource that can store versions, and /refuse checks permissions against
        // Refusing.
        other.addServlet(holder(true, null), "/gate/*");
        other.addServlet(holder(false, new SimpleOFDResource()), "/edit/*");
        other.addServlet(holder(true, new Refusing()), "/refuse/*");

        Server server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back through getLocalPort after start.
        connector.setPort(0);
        server.addConnector(connector);
        server.setHandler(new ContextHandlerCollection(web, other));
        server.start();
        app = "http://127.0.0.1:" + connector.getLocalPort() + "/ofd/reader/";
        x = "http://127.0.0.1:" + connector.getLocalPort() + "/x/";
    }

    /**
     * Only the connector is stopped: stopping the server destroys the servlets, and their
     * Util.shutdown() ends Util's shared thread pool for every later test in this JVM.
     */
    @AfterClass
    public static void stop() throws Exception {
        connector.stop();
        // "store_" + EDIT and the user entry are removed as well, since the edit and seal tests
        // leave them in the documents folder.
        for (String name : new String[] { DOC, EDIT, PREP, MANY, SAMPLE, "store_" + EDIT, USER }) {
            FileUtils.deleteQuietly(new File(DOCS, name));
        }
    }

    private static ServletHolder holder(boolean checkPerm, OFDResource producer) throws Exception {
        ReaderServlet servlet = new ReaderServlet();
        set(servlet, "checkPerm", checkPerm);
        if (producer != null) {
            set(servlet, "producer", producer);
        }
        ServletHolder holder = new ServletHolder(servlet);
        // A positive init order starts the servlet with the context, so a bad setting fails at
        // startup.
        holder.setInitOrder(1);
        return holder;
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class, so the fields must be declared on
        // ReaderServlet itself.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Reads only, refuses copy and download, and marks pages with an html text mark. */
    public static class Refusing extends SimpleOFDResource {
        @Override
        public Permission check(String id, Map<String, ?> args) {
            return new Permission(true, false, false);
        }

        @Override
        public Mark mark(Type type, String id, Map<String, ?> data) {
            return new TextMark("DRAFT", new Font("Serif", Font.PLAIN, 20), Color.RED, Rule.all, Place.middleCenter);
        }
    }

    private static final class Reply {
        final int code;
        final byte[] body;
        final HttpURLConnection con;

        Reply(int code, byte[] body, HttpURLConnection con) {
            this.code = code;
            this.body = body;
            this.con = con;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            // A non-200 answer fails with the body as the message, which shows the servlet's error
            // text.
            assertEquals(text(), 200, code);
            return JsonParser.parseString(text());
        }

        BufferedImage image() throws IOException {
            assertEquals(text(), 200, code);
            assertEquals("image/png", con.getContentType());
            return ImageIO.read(new ByteArrayInputStream(body));
        }
    }

    private static Reply get(String url, String... header) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Headers come as name, value pairs.
        for (int i = 0; i < header.length; i += 2) {
            con.setRequestProperty(header[i], header[i + 1]);
        }
        int code = con.getResponseCode();
        // Answers of 400 and above carry their body in the error stream, which can be null; that
        // gives an empty body.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        return new Reply(code, in == null ? new byte[0] : IOUtils.toByteArray(in), con);
    }

    /** An action of the program's reader servlet on a document, with more query text. */
    private static Reply act(String action, String file, String query) throws IOException {
        return get(app + action + "?file=" + file + query);
    }

    private static String enc(String v) throws IOException {
        return URLEncoder.encode(v, "UTF-8");
    }

    /**
     * Polls every 50 ms and fails after 20 seconds.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void readerPage() throws Exception {
        // The servlet path without its slash serves the reader page; the quote in x checks that
        // the parameter is escaped inside the embedded JSON.
        Reply r = get(app.substring(0, app.length() - 1) + "?file=" + DOC + "&x=" + enc("a\"b"));
        assertEquals(200, r.code);
        assertTrue(r.con.getContentType().startsWith("text/html"));
        String html = r.text();
        assertFalse(html.contains("<Resources/>"));
        assertTrue(html, html.contains("window.Servlet={name:\"reader/\""));
        assertTrue(html, html.contains("\"file\":\"" + DOC + "\"") && html.contains("\"x\":\"a\\\"b\""));
        assertTrue(html.contains("/ofd/reader/static/script/reader-core-3.0.0.js"));
    }

    @Test
    public void staticFiles() throws Exception {
        String js = app + "static/script/reader-core-3.0.0.js";
        Reply r = get(js);
        assertEquals(200, r.code);
        assertTrue(r.con.getContentType(), r.con.getContentType().contains("javascript"));
        assertTrue(r.text().contains("window.Servlet"));
        // the time is known after the first answer
        String modified = get(js).con.getHeaderField("Last-Modified");
        assertNotNull(modified);
        // Sending back the Last-Modified value answers 304 without a body.
        assertEquals(304, get(js, "If-Modified-Since", modified).code);
        assertEquals(404, get(app + "static/script/none.js").code);
    }

    @Test
    public void infoAndMissingDocument() throws Exception {
        JsonObject info = act("info", DOC, "").json().getAsJsonObject();
        assertEquals(DOC, info.get("name").getAsString());
        assertEquals("Two pages", info.get("Title").getAsString());
        assertEquals(2, info.get("count").getAsInt());
        assertEquals("[[210,297,0],[210,297,0]]", info.get("area").toString());
        // A missing document answers 554 for info and for images.
        assertEquals(554, act("info", "none-" + DOC, "").code);
        assertEquals(554, act("image", "none-" + DOC, "&page=0&width=800").code);
    }

    @Test
    public void imageWidthSnapsToClosest() throws Exception {
        // Widths snap: 800 is answered at 1000, no width at 600 and 5000 at 1200.
        assertEquals(1000, act("image", DOC, "&page=0&width=800").image().getWidth());
        assertEquals(600, act("image", DOC, "&page=1").image().getWidth());
        assertEquals(1200, act("image", DOC, "&page=1&width=5000").image().getWidth());
        BufferedImage thumb = act("thumb", DOC, "&page=0").image();
        // The thumbnail keeps the A4 ratio: 98 x 297 / 210 = 138.6, rounded to 139.
        assertEquals(98, thumb.getWidth());
        assertEquals(139, thumb.getHeight());
    }

    @Test
    public void dpiImages() throws Exception {
        BufferedImage print = act("render", DOC, "&page=0&_d=96").image();
        // At 96 dpi, 210 mm / 25.4 x 96 = 793.7 gives 794, and 297 mm gives 1122.5, then 1123; at
        // 48 dpi 210 mm gives 396.85, then 397.
        assertEquals(794, print.getWidth());
        assertEquals(1123, print.getHeight());
        assertEquals(397, act("image", DOC, "&page=1&_d=48").image().getWidth());
    }

    @Test
    public void text() throws Exception {
        JsonArray units = act("text", DOC, "&page=0").json().getAsJsonArray();
        assertEquals(1, units.size());
        StringBuilder sb = new StringBuilder();
        // The text of a unit is split over its codes, so they are joined before comparing.
        for (JsonElement code : units.get(0).getAsJsonObject().getAsJsonArray("code")) {
            sb.append(code.getAsJsonObject().get("text").getAsString());
        }
        assertEquals("Hello page", sb.toString());
    }

    @Test
    public void outline() throws Exception {
        JsonObject o = act("outline", DOC, "").json().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Second", o.get("title").getAsString());
        JsonObject a = o.getAsJsonArray("action").get(0).getAsJsonObject();
        assertEquals("goto", a.get("type").getAsString());
        // Page "1" is the index of the second page, the outline's target.
        assertEquals("1", a.get("page").getAsString());
    }

    @Test
    public void searchCaseRule() throws Exception {
        // From page 0, _c=2 reaches the hit on page 1 while _c=1 finds nothing; with _e=true only
        // the exactly cased term matches.
        JsonArray hits = act("search", DOC, "&_f=world&page=0&_c=2").json().getAsJsonArray();
        JsonObject hit = hits.get(0).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(1, hit.get("page").getAsInt());
        assertEquals("World", hit.get("text").getAsString());
        assertEquals("[]", act("search", DOC, "&_f=world&page=0&_c=2&_e=true").text());
        assertEquals(1, act("search", DOC, "&_f=World&page=0&_c=-1&_e=true").json().getAsJsonArray().size());
        assertEquals("[]", act("search", DOC, "&_f=World&page=0&_c=1").text());
    }

    @Test
    public void searchPages() throws Exception {
        JsonObject sum = act("search", MANY, "&_f=a&page=0&_c=1").json().getAsJsonObject();
        // 1001 hits over 1000 per answer give a summary: size 1001, two answers, and a uid to
        // fetch each by index.
        assertEquals(1001, sum.get("size").getAsInt());
        assertEquals(2, sum.get("count").getAsInt());
        String uid = sum.get("uid").getAsString();
        JsonObject last = act("search", MANY, "&uid=" + uid + "&index=1").json().getAsJsonObject();
        assertEquals(1, last.get("index").getAsInt());
        assertEquals(1, last.getAsJsonArray("line").size());
        assertEquals(1000, act("search", MANY, "&uid=" + uid + "&index=0").json().getAsJsonObject()
                .getAsJsonArray("line").size());
        // An unknown uid gives an empty line list rather than an error.
        assertEquals("{\"index\":0,\"line\":[]}", act("search", MANY, "&uid=unknown&index=0").text());
    }

    @Test
    public void download() throws Exception {
        Reply r = act("down", DOC, "");
        assertEquals(200, r.code);
        // The file name is sent in the UTF-8 filename* form, and the body is the stored file byte
        // for byte.
        assertEquals("attachment; filename*=UTF-8''" + DOC, r.con.getHeaderField("Content-Disposition"));
        assertArrayEquals(FileUtils.readFileToByteArray(new File(DOCS, DOC)), r.body);
    }

    @Test
    public void permissionGate() throws Exception {
        // Without a user the gate refuses reading; with user=u the same request passes, but a
        // missing document still answers 553.
        Reply r = get(x + "gate/info?file=" + DOC);
        assertEquals(553, r.code);
        assertEquals("553:Refuse Read", r.text());
        assertEquals(2, get(x + "gate/info?file=" + DOC + "&user=u").json().getAsJsonObject().get("count").getAsInt());
        assertEquals(553, get(x + "gate/info?file=none-" + DOC + "&user=u").code);
        // Static files pass the gate without a user.
        assertEquals(200, get(x + "gate/static/script/reader-core-3.0.0.js").code);
        // read only: no download, no text
        r = get(x + "refuse/down?file=" + DOC);
        assertEquals(553, r.code);
        assertEquals("553:Refuse Download", r.text());
        // Text on the refuse servlet answers an empty list rather than an error.
        assertEquals("[]", get(x + "refuse/text?file=" + DOC + "&page=0").text());
    }

    @Test
    public void prepare() throws Exception {
        // prepare answers {} at once; the cache files appear later, so the test waits for the
        // version folder's page image, text and info.
        assertEquals("{}", act("prepare", PREP, "").text());
        File version = new File(Util.baseDir(PREP), String.valueOf(new File(DOCS, PREP).lastModified()));
        await("prepared cache", () -> new File(version, "w_1200/1.png").isFile() && new File(version, "text/1.json").isFile()
                && new File(version, "info.json").isFile());
    }

    @Test
    public void clear() throws Exception {
        // an own cache folder, so that clearing leaves the others' cached documents alone
        File cache = Util.cacheDir;
        File own = tmp.newFolder("cache");
        File old = new File(own, "a/aold"), fresh = new File(own, "a/afresh"), marked = new File(own, "b/bdoc/1/w_600/0.png");
        // Info time 1 makes "aold" expired, while "afresh" holds the current time and must stay.
        FileUtils.write(new File(old, Util.INFO), "1", "UTF-8");
        FileUtils.write(new File(fresh, Util.INFO), String.valueOf(System.currentTimeMillis()), "UTF-8");
        FileUtils.write(new File(own, "b/bdoc/.info"), String.valueOf(System.currentTimeMillis()), "UTF-8");
        FileUtils.write(marked, "png", "UTF-8");
        // The ".m" sibling flags this image for removal by clear.
        FileUtils.write(new File(marked.getPath() + ".m"), "", "UTF-8");
        Util.cacheDir = own;
        try {
            assertEquals("{}", act("clear", DOC, "").text());
            await("expired folder and marked image removed", () -> !old.exists() && !marked.exists()
                    && !new File(marked.getPath() + ".m").exists());
        } finally {
            // The shared cache folder is restored even when the wait fails.
            Util.cacheDir = cache;
        }
        assertTrue(fresh.isDirectory());
    }

    @Test
    public void annotationsAndLinks() throws Exception {
        JsonArray page = act("annotation", DOC, "&page=0").json().getAsJsonArray();
        // Page 0 holds the link first and the pencil second.
        assertEquals(2, page.size());
        JsonObject pencil = page.get(1).getAsJsonObject();
        assertEquals("52", pencil.get("id").getAsString());
        assertEquals("Pencil", pencil.get("subtype").getAsString());
        assertEquals("pencil", pencil.get("remark").getAsString());
        // page=-1 answers an object keyed by page index; only page 0 has annotations.
        JsonObject all = act("annotation", DOC, "&page=-1").json().getAsJsonObject();
        assertEquals(1, all.size());
        assertEquals(2, all.getAsJsonArray("0").size());

        JsonObject link = act("link", DOC, "&page=0").json().getAsJsonArray().get(0).getAsJsonObject();
        JsonObject a = link.getAsJsonArray("action").get(0).getAsJsonObject();
        assertEquals("goto", a.get("type").getAsString());
        assertEquals("1", a.get("page").getAsString());
        // The link's boundary starts at 21 mm on a 210 mm page, so the rectangle's first value is
        // the fraction 0.1.
        assertEquals(0.1, link.getAsJsonArray("rect").get(0).getAsDouble(), 1e-6);
        assertEquals("[]", act("link", DOC, "&page=1").text());
    }

    @Test
    public void signatureAndVerify() throws Exception {
        JsonObject sig = act("signature", SAMPLE, "").json().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("1", sig.get("id").getAsString());
        assertEquals(0, sig.getAsJsonArray("stamp").get(0).getAsJsonObject().get("page").getAsInt());
        // Signature 1 verifies, an unknown id answers NOT_FOUND, and an unsigned document lists
        // none.
        assertTrue(act("verify", SAMPLE, "&sid=1").json().getAsString().startsWith("OK"));
        assertTrue(act("verify", SAMPLE, "&sid=9").json().getAsString().startsWith("NOT_FOUND"));
        assertEquals("[]", act("signature", DOC, "").text());
    }

    @Test
    public void areaTagsPermission() throws Exception {
        assertEquals("[\"Hello page\"]", act("area", DOC, "&page=0&x=10&y=10&w=100&h=20").text());
        // An area of width 0 holds no text.
        assertEquals("[]", act("area", DOC, "&page=0&x=10&y=10&w=0&h=20").text());
        JsonObject tag = act("customTag", DOC, "").json().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Heading", tag.get("name").getAsString());
        assertEquals(1, tag.getAsJsonArray("refer").size());
        JsonObject perm = act("permission", DOC, "").json().getAsJsonObject();
        // Permission values come as strings, with nested ones under joined keys such as
        // Print.Copies.
        assertEquals("false", perm.get("Edit").getAsString());
        assertEquals("2", perm.get("Print.Copies").getAsString());
    }

    @Test
    public void watermark() throws Exception {
        // The web application's provider gives no mark, answered as JSON null.
        assertEquals("null", act("watermark", DOC, "").text());
        JsonObject mark = get(x + "refuse/watermark?file=" + DOC).json().getAsJsonObject();
        assertEquals("all", mark.get("rule").getAsString());
        assertEquals("middleCenter", mark.get("place").getAsString());
        // The mark image is written under the /x context's resource base, and its width matches
        // the width the JSON reports.
        assertEquals("temp/watermark.png", mark.get("path").getAsString());
        BufferedImage image = ImageIO.read(new File(tmp.getRoot(), mark.get("path").getAsString()));
        assertEquals(mark.get("width").getAsInt(), image.getWidth());
    }

    /** Runs an edit action on the edit servlet and waits for its job: the new version. */
    private static long job(String action, String query) throws Exception {
        // An edit action answers a job uid; the job is polled through result until ret leaves 2,
        // then ret must be 1 and msg holds the new version.
        String uid = get(x + "edit/" + action + "?file=" + EDIT + query).json().getAsJsonObject().get("uid").getAsString();
        JsonObject[] ret = new JsonObject[1];
        await(action + " job", () -> {
            try {
                ret[0] = get(x + "edit/result?uid=" + uid).json().getAsJsonObject();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return ret[0].get("ret").getAsInt() != 2;
        });
        assertEquals(ret[0].toString(), 1, ret[0].get("ret").getAsInt());
        return ret[0].get("msg").getAsLong();
    }

    private static String annots(int page) throws IOException {
        return get(x + "edit/annotation?file=" + EDIT + "&page=" + page).text();
    }

    @Test
    public void editJobs() throws Exception {
        // Versions are the file's lastModified times, so each job must give a larger one.
        long v0 = new File(DOCS, EDIT).lastModified();
        long v1 = job("paint", "&data=" + enc("{\"action\":\"path\",\"data\":[{\"i\":0,\"w\":210,\"h\":297,\"s\":[{\"type\":"
                + "\"path\",\"path\":\"M 10 100 L 60 150\",\"stroke\":\"#ff0000\",\"strokeWidth\":2}]}]}"));
        assertTrue(v1 > v0);
        assertTrue(annots(0).contains("\"PolyLine\""));

        // Removing annotation 52 takes the pencil off page 0.
        long v2 = job("delAnnot", "&page=0&aid=52");
        assertTrue(v2 > v1);
        assertFalse(annots(0).contains("\"52\""));

        long v3 = job("modify", "&xat=A&data=" + enc("[{\"i\":1,\"w\":210,\"h\":297,\"o\":[{\"type\":\"Path\",\"left\":50,"
                + "\"top\":50,\"width\":20,\"height\":20,\"strokeWidth\":1,\"stroke\":\"#0000ff\",\"path\":\"M 0 0 L 20 20\","
                + "\"pathOffset\":{\"x\":10,\"y\":10}}]}]"));
        assertTrue(v3 > v2);
        assertTrue(annots(1).contains("\"Pencil\""));

        long v4 = job("annot", "&data=" + enc("[{\"meta\":{\"width\":210,\"height\":297,\"index\":1},\"add\":[{\"name\":"
                + "\"Shape\",\"type\":2,\"subtype\":\"Scp\",\"bound\":[10,10,20,20],\"scale\":[1,1],\"path\":\"M 0 0 L 20 20\","
                + "\"stroke\":\"#ff0000\"}],\"modify\":[]}]"));
        assertTrue(v4 > v3);
        assertTrue(annots(1).contains("\"Scp\""));

        // An unknown uid answers ret 0 with a message instead of an HTTP error.
        assertEquals(JsonParser.parseString("{\"ret\":0,\"msg\":\"Not found any result by tid\"}"),
                get(x + "edit/result?uid=none").json());
    }

    @Test
    public void seals() throws Exception {
        String seal = "[{\"data\":[{\"path\":[\"M 0 0 L 10 10\"],\"stroke\":\"#ff0000\"}]}]";
        // Seals are kept per user: addSig answers the new id, listSig shows it with its path, and
        // after delSig the list is empty.
        String sid = get(x + "edit/addSig?user=" + USER + "&data=" + enc(seal)).json().getAsString();
        JsonObject listed = get(x + "edit/listSig?user=" + USER).json().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(sid, listed.get("id").getAsString());
        assertEquals("sig", listed.get("type").getAsString());
        assertTrue(listed.get("path").getAsString(), listed.get("path").getAsString().contains("[255,255,0,0]"));
        assertEquals("true", get(x + "edit/delSig?user=" + USER + "&sid=" + sid).text());
        assertEquals("[]", get(x + "edit/listSig?user=" + USER).text());
    }

    @Test
    public void editNeedsStorage() throws Exception {
        // The web application's own provider does not store versions, so edit and seal actions
        // answer ret 0 with this message.
        JsonElement notStorage = JsonParser.parseString("{\"ret\":0,\"msg\":\"Resource provider is not implements OFDStorage\"}");
        assertEquals(notStorage, act("paint", DOC, "&data=" + enc("{\"action\":\"sign\"}")).json());
        assertEquals(notStorage, act("listSig", DOC, "&user=" + USER).json());
    }
}
