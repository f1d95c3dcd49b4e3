/*
 * Drives JNIRender, and Render once, on packages built with Ofd and on a zip of the sample folder,
 * checking the JSON, images and verify results the render produces. setUp points Util's static
 * cache and temp folders into this test's temporary folder and turns compression off, before any
 * render is created. Each render made through render() is recorded and disposed in tearDown. FILES
 * turns an id into a local file path. The helpers read a stream into a string, JSON or an image,
 * and num walks nested JSON arrays down to a number.
 */
package com.dorvador.reader.impl;

import com.dorvador.reader.Ofd;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.v3.Render;
import com.dorvador.reader.v3.Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The engine as JNIRender calls it, on packages built from XML and on the
 * sample document, reading the JSON and images the render hands to the servlet.
 */
public class JNIRenderTest {

    /**
     * A fresh folder for each test, so the cache, temp files and packages of one test never meet
     * another's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every JNIRender made in a test, so tearDown can dispose each one.
     */
    private final List<JNIRender> renders = new ArrayList<>();

    /** Local files by path, as an embedding application's provider gives them. */
    public static final OFDResource FILES = new OFDResource() {
        @Override
        public Info info(String id) {
            // The id is a file path; name, length and modification time come from the file, and
            // anything that is no regular file is NOT_FOUND.
            File f = new File(id);
            return f.isFile() ? new Info(f.getName(), f.length(), f.lastModified()) : Info.NOT_FOUND;
        }

        @Override
        public Result fetch(String id, long version) {
            // The version is ignored: the file at the path is handed back.
            return new Result(new File(id));
        }

        @Override
        public Permission check(String id, Map<String, ?> args) {
            // Every document is opened with full permission.
            return Permission.ALLOW_ALL;
        }
    };

    @Before
    public void setUp() {
        // These are static fields, so they hold for every render the test creates after this.
        Util.cacheDir = new File(tmp.getRoot(), "cache");
        Util.tempDir = new File(tmp.getRoot(), "temp");
        Util.compression = false;
    }

    @After
    public void tearDown() {
        renders.forEach(JNIRender::dispose);
    }

    private JNIRender render(File file) throws IOException {
        // The id is the absolute path, which FILES resolves back to the same file.
        JNIRender r = new JNIRender(FILES, file.getAbsolutePath(), -1, file);
        renders.add(r);
        return r;
    }

    /** Ofd.twoPages() and a third page holding "Spanning wo" / "rds here" on two lines. */
    private JNIRender doc() throws IOException {
        // The added page is page index 2, with its two text units 10 mm apart vertically.
        return render(Ofd.twoPages()
                .page(Ofd.text(30, 20, 50, "Spanning wo"), Ofd.text(31, 20, 60, "rds here"))
                .write(new File(tmp.getRoot(), "two.ofd")));
    }

    /** The sample document, zipped from the project's sample folder. */
    private JNIRender sample() throws IOException {
        File out = new File(tmp.getRoot(), "sample.ofd");
        Path dir = new File("sample").toPath();
        // Files.walk also yields directories, so only regular files are zipped. Entry names are
        // relative to the sample folder, which lies under the working directory, and use '/'
        // whatever the platform separator.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out)); Stream<Path> all = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(p));
            }
        }
        return render(out);
    }

    private static String read(InputStream in) throws IOException {
        // A null stream fails the test here instead of with a NullPointerException below.
        assertTrue("stream ready", in != null);
        // The caller's stream is closed once it has been read.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonElement json(InputStream in) throws IOException {
        return JsonParser.parseString(read(in));
    }

    private static BufferedImage png(InputStream in) throws IOException {
        try (InputStream i = in) {
            return ImageIO.read(i);
        }
    }

    /**
     * Each index goes one array level down: num(rect, 0) reads rect[0], and with no index the
     * element itself is read.
     */
    private static float num(JsonElement e, int... at) {
        for (int i : at) {
            e = e.getAsJsonArray().get(i);
        }
        return e.getAsFloat();
    }

    /** Item 1: document info, permissions, page count; a file that is no OFD fails clearly. */
    @Test
    public void infoPermissionAndANonOfdFile() throws Exception {
        JNIRender r = sample();
        // The sample document has two pages.
        assertEquals(2, r.count());
        JsonObject info = json(r.info()).getAsJsonObject();
        assertEquals("Sample OFD document", info.get("Title").getAsString());
        assertEquals("OFD reader", info.get("Author").getAsString());
        assertEquals(2, info.get("count").getAsInt());
        assertEquals("[0]", info.get("annot").toString());
        JsonObject perm = json(r.permission()).getAsJsonObject();
        assertEquals("false", perm.get("PrintScreen").getAsString());
        assertEquals("2", perm.get("Print.Copies").getAsString());

        File bad = tmp.newFile("bad.ofd");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        try {
            // The non-OFD file must fail with an IOException naming the problem when count() is
            // called.
            render(bad).count();
            fail("no OFD");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Not an OFD package"));
        }
    }

    /** Item 2: page sizes, glyph positions (DeltaX) and the text lines inside a rectangle. */
    @Test
    public void pageSizesGlyphsAndAreaText() throws Exception {
        JNIRender r = doc();
        JsonArray area = json(r.info()).getAsJsonObject().getAsJsonArray("area");
        // Three pages, each 210 x 297 as Ofd's PhysicalBox sets them.
        assertEquals("[[210,297,0],[210,297,0],[210,297,0]]", area.toString());
        // text units are 1/1000 of the page width: "Hello page" at x 20 mm, one glyph every 3 mm
        JsonObject text = json(r.text(0)).getAsJsonArray().get(0).getAsJsonObject();
        // 20 mm of a 210 mm wide page is 20 * 1000 / 210, about 95.24 units.
        assertEquals(20 * 1000 / 210f, num(text.get("rect"), 0), 0.01);
        JsonArray code = text.getAsJsonArray("code");
        assertEquals(10, code.size());
        assertEquals("p", code.get(6).getAsJsonObject().get("text").getAsString());
        // Glyph 6 of "Hello page" is 'p', six 3 mm advances in: 18 mm, about 85.71 units.
        assertEquals(6 * 3 * 1000 / 210f, num(code.get(6).getAsJsonObject().get("offset"), 0), 0.01);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A rectangle near the text at (20, 20) mm gives its line; the one at (100, 200) is far
        // from any text and gives an empty array.
        r.area(out, 0, 15, 15, 40, 15);
        assertEquals("[\"Hello page\"]", out.toString("UTF-8"));
        out.reset();
        r.area(out, 0, 100, 200, 40, 15);
        assertEquals("[]", out.toString("UTF-8"));
    }

    /** Items 3 and 8: a page at a dpi (mm / 25.4 * dpi pixels) with its path and text drawn; a width in pixels. */
    @Test
    public void pageImages() throws Exception {
        JNIRender r = doc();
        BufferedImage img = png(r.image(0, "png", 96, 0));
        // 210 / 25.4 * 96 is about 793.7, so 794 pixels, and 297 mm gives about 1122.5; the delta
        // of 1 allows either rounding.
        assertEquals(Math.round(210 / 25.4 * 96), img.getWidth(), 1);
        assertEquals(Math.round(297 / 25.4 * 96), img.getHeight(), 1);
        // the red path's apex at (40, 40) mm, the text at (20..50, 20..25) mm, white elsewhere
        assertTrue("red path", find(img, 148, 148, 155, 155, 0xff0000));
        assertTrue("black text", find(img, 75, 75, 190, 95, 0x000000));
        // About (100, 200) mm, where nothing is drawn.
        assertEquals(0xffffff, img.getRGB(378, 756) & 0xffffff);

        // This overload takes a width in pixels instead of a dpi.
        assertEquals(300, png(r.image(1, 300, "png")).getWidth());
    }

    /**
     * Scans the rectangle with both corners inclusive, ignoring the alpha byte, and stops at the
     * first pixel of the colour.
     */
    private static boolean find(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Item 4: outline entries, links and custom tags with their targets (0-based pages). */
    @Test
    public void outlineLinksAndCustomTags() throws Exception {
        JsonObject outline = json(doc().outline()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Second", outline.get("title").getAsString());
        // The outline goes to PageID 2, which comes back as 0-based page "1".
        assertEquals("1", outline.getAsJsonArray("action").get(0).getAsJsonObject().get("page").getAsString());

        JNIRender s = sample();
        JsonArray links = json(s.link(0)).getAsJsonArray();
        assertEquals(1, links.size());
        JsonObject link = links.get(0).getAsJsonObject();
        // Link rectangles are a fraction of the page width: 20 mm gives 20 / 210, about 0.095.
        assertEquals(20 / 210f, num(link.get("rect"), 0), 0.001);
        assertEquals("1", link.getAsJsonArray("action").get(0).getAsJsonObject().get("page").getAsString());
        assertEquals("[]", read(s.link(1)));

        JsonArray tags = json(s.customTag()).getAsJsonArray();
        assertEquals(3, tags.size());
        JsonObject body = tags.get(2).getAsJsonObject();
        assertEquals("Body", body.get("name").getAsString());
        assertEquals(1, body.getAsJsonArray("refer").get(0).getAsJsonObject().get("page").getAsInt());

        // A tag whose refers name no page fails to write and is left out; the file stays whole.
        String ns = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";
        JNIRender lost = render(Ofd.twoPages().document("<ofd:CustomTags>Tags.xml</ofd:CustomTags>")
                .file("Tags.xml", "<ofd:CustomTags " + ns + "><ofd:CustomTag><ofd:FileLoc>Tag.xml</ofd:FileLoc>"
                        + "</ofd:CustomTag></ofd:CustomTags>")
                .file("Tag.xml", "<Document " + ns + "><Lost><ofd:ObjectRef PageRef=\"9\">1</ofd:ObjectRef>"
                        + "<ofd:ObjectRef PageRef=\"9\">2</ofd:ObjectRef></Lost>"
                        + "<Body><ofd:ObjectRef PageRef=\"2\">20</ofd:ObjectRef></Body></Document>")
                .write(new File(tmp.getRoot(), "tags.ofd")));
        tags = json(lost.customTag()).getAsJsonArray();
        assertEquals(1, tags.size());
        assertEquals("Body", tags.get(0).getAsJsonObject().get("name").getAsString());
    }

    /** Item 5: case-sensitive only with bit 1, and a hit over two lines gives one entry per line. */
    @Test
    public void search() throws Exception {
        JNIRender r = doc();
        // With flag 1 the search is case-sensitive, so "world" misses "World"; with flag 0 it is
        // found. Each hit is an array of one piece per line.
        assertEquals("[]", search(r, "world", 1).toString());
        assertEquals(1, search(r, "world", 0).size());
        JsonArray hit = search(r, "World", 1).get(0).getAsJsonArray();
        assertEquals(1, hit.size());
        assertEquals(1, hit.get(0).getAsJsonObject().get("page").getAsInt());

        // "words" spans "Spanning wo" and "rds here" on page 2, so the hit has two pieces, and the
        // second lies lower on the page.
        JsonArray span = search(r, "words", 0).get(0).getAsJsonArray();
        assertEquals(2, span.size());
        assertEquals("wo", span.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("rds", span.get(1).getAsJsonObject().get("text").getAsString());
        assertTrue(num(span.get(1).getAsJsonObject().get("rect"), 1) > num(span.get(0).getAsJsonObject().get("rect"), 1));

        // Over 1000 entries are paged; the hit over two lines is split between the two pages.
        StringBuilder ab = new StringBuilder();
        // 999 "ab" pairs and a trailing "a" make 1999 glyphs, hence 1998 advances of 0.1 mm in
        // DeltaX. The final "a" and the "b" 20 mm below give one more hit split over two lines.
        for (int i = 0; i < 999; i++) {
            ab.append("ab");
        }
        JNIRender many = render(Ofd.doc().page("<ofd:TextObject ID=\"10\" Boundary=\"5 20 205 8\" Font=\"3\" Size=\"5\">"
                + "<ofd:TextCode X=\"0\" Y=\"5\" DeltaX=\"g 1998 0.1\">" + ab + "a</ofd:TextCode></ofd:TextObject>",
                Ofd.text(11, 5, 40, "b")).write(new File(tmp.getRoot(), "many.ofd")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        many.search(out, "ab", 0, -1, 0, null);
        JsonObject paged = JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
        // size counts entries: 999 single-line hits plus the two pieces of the split hit make
        // 1001.
        assertEquals(1001, paged.get("size").getAsInt());
        for (int index = 0; index < 2; index++) {
            out.reset();
            // Each page of results is fetched by the uid of the paged search and the page index.
            many.search(out, paged.get("uid").getAsString(), index, null);
            JsonArray line = JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject().getAsJsonArray("line");
            // Page 0 holds 1000 entries, ending with the "a" piece; page 1 holds only the "b"
            // piece.
            assertEquals(index == 0 ? 1000 : 1, line.size());
            assertEquals(index == 0 ? "a" : "b", line.get(line.size() - 1).getAsJsonArray().get(0).getAsJsonObject().get("text").getAsString());
        }
    }

    private static JsonArray search(JNIRender r, String find, int flag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only for searches whose results come back as a plain array, without paging.
        r.search(out, find, 0, -1, flag, null);
        return JsonParser.parseString(out.toString("UTF-8")).getAsJsonArray();
    }

    /** Items 6 and 7: annotations of a page and of all pages; signatures with stamps, verified. */
    @Test
    public void annotationsAndSignatures() throws Exception {
        JNIRender s = sample();
        // Page 0 of the sample has two annotations; the second is the pencil mark with id 32.
        JsonArray page = json(s.annotation(0)).getAsJsonArray();
        assertEquals(2, page.size());
        JsonObject pencil = page.get(1).getAsJsonObject();
        assertEquals("32", pencil.get("id").getAsString());
        assertEquals("Pencil", pencil.get("subtype").getAsString());
        assertEquals("A pencil mark", pencil.get("remark").getAsString());
        assertEquals("[]", read(s.annotation(1)));
        // With -1 the annotations of all pages come back as an object keyed by page index.
        assertTrue(json(s.annotation(-1)).getAsJsonObject().has("0"));
        // Asking again for the same page gives the same JSON.
        assertEquals(page, json(s.annotation(0)));

        JsonObject sig = json(s.signature()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(1, sig.get("id").getAsInt());
        assertEquals("Sample Seal 1.0 Sample Co", sig.get("info").getAsString());
        assertEquals(0, sig.getAsJsonArray("stamp").get(0).getAsJsonObject().get("page").getAsInt());
        // verify returns a text that starts with the status; an unknown id gives NOT_FOUND.
        assertTrue(s.verify("1").startsWith("OK"));
        assertTrue(s.verify("5").startsWith("NOT_FOUND"));
    }

    /** Render itself, as a library uses it: JSON numbers keep a decimal dot under a German default locale. */
    @Test
    public void renderNumbersUnderACommaLocale() throws Exception {
        File ofd = Ofd.twoPages().write(new File(tmp.getRoot(), "de.ofd"));
        Locale locale = Locale.getDefault();
        ExecutorService fresh = Executors.newSingleThreadExecutor(); // its per-thread format is made under GERMANY
        Locale.setDefault(Locale.GERMANY);
        // Render is closed when the try block ends; the JNIRender made inside it is disposed in
        // tearDown.
        try (Render r = new Render(FILES, ofd.getAbsolutePath(), -1, ofd)) {
            JsonObject text = fresh.submit(() -> json(r.text(0))).get().getAsJsonArray().get(0).getAsJsonObject();
            // A font size of 5 mm is 5 * 1000 / 210, about 23.81. Under the German locale a
            // default formatter would write 23,81, which is not a JSON number.
            assertEquals(5 * 1000 / 210f, text.getAsJsonObject("font").get("size").getAsFloat(), 0.01);
            assertEquals(20 * 1000 / 210f, num(text.get("rect"), 0), 0.01);
            JNIRender j = render(Ofd.twoPages().write(new File(tmp.getRoot(), "de2.ofd")));
            text = fresh.submit(() -> json(j.text(0))).get().getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(5 * 1000 / 210f, text.getAsJsonObject("font").get("size").getAsFloat(), 0.01);
        } finally {
            // The default locale is restored and the executor shut down even when an assertion
            // fails, so later tests run under the usual locale.
            Locale.setDefault(locale);
            fresh.shutdown();
        }
    }
}
