/*
 * Renders pages through Util.render with providers built on ProvTestService, whose static maps
 * give each document file and its mark, and samples pixel colours to see where marks were drawn.
 * The class-level temporary folder replaces Util's cache and temp folders for the whole class;
 * setUp calls Util.init after that and tearDown restores the old folders. doc registers a document
 * of blank pages and its mark under a prefixed id, and image renders one page to PNG and decodes
 * it. The tests cover the rule and place of ComplexMark parts, a translucent text mark, and
 * NotRegisteredResource with Util.clearMarkedImage.
 */
package com.dorvador.reader.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorvador.reader.Ofd;
import com.dorvador.reader.resource.NotRegisteredResource;
import com.dorvador.reader.resource.OFDMarkable.ComplexMark;
import com.dorvador.reader.resource.OFDMarkable.ImageMark;
import com.dorvador.reader.resource.OFDMarkable.Mark;
import com.dorvador.reader.resource.OFDMarkable.Place;
import com.dorvador.reader.resource.OFDMarkable.Rule;
import com.dorvador.reader.resource.OFDMarkable.Target;
import com.dorvador.reader.resource.OFDMarkable.TextMark;
import com.dorvador.reader.resource.OFDMarkable.Type;
import com.dorvador.reader.resource.OFDResource;
import com.dorvador.reader.resource.OFDResourceProxy;
import com.dorvador.reader.resource.ProvTestService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Provider marks drawn into page images rendered by Util.render. */
public class ProviderMarksTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Mask keeping only the RGB bits, so alpha never affects the comparisons.
     */
    private static final int WHITE = 0xffffff;
    /**
     * Util's static folders before this class, put back in tearDown for tests that run later in
     * the JVM.
     */
    private static File oldCache, oldTemp;

    @BeforeClass
    public static void setUp() throws IOException {
        oldCache = Util.cacheDir;
        oldTemp = Util.tempDir;
        Util.cacheDir = tmp.newFolder("cache");
        Util.tempDir = tmp.newFolder("temp");
        // Called only after both folders point into the class's temporary folder.
        Util.init();
    }

    @AfterClass
    public static void tearDown() {
        Util.cacheDir = oldCache;
        Util.tempDir = oldTemp;
    }

    /** A document of blank pages served by the test service, with the mark the service gives for it. */
    private static String doc(String name, int pages, Mark mark) throws IOException {
        Ofd ofd = Ofd.doc();
        for (int i = 0; i < pages; i++) {
            ofd.page();
        }
        String id = ProvTestService.PREFIX + name;
        // The file stored here also names the cache version folder through its lastModified time,
        // as the third test relies on.
        ProvTestService.FILES.put(id, ofd.write(new File(tmp.getRoot(), name + ".ofd")));
        if (mark != null) {
            ProvTestService.MARKS.put(id, mark);
        }
        return id;
    }

    private static BufferedImage image(OFDResource provider, String id, int page, int width) throws IOException {
        // The render is closed in the finally block even when the image cannot be read.
        Render render = Util.render(provider, id, -1);
        try (InputStream in = render.image(page, width, "png")) {
            return ImageIO.read(in);
        } finally {
            render.close();
        }
    }

    /** A 30 mm square of one colour. */
    private static ImageMark square(Color c, Rule rule, Place place, Target target) {
        // A 4 x 4 image is enough, since the mark's size comes from the 30, 30 arguments.
        BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 4, 4);
        g.dispose();
        return new ImageMark(bi, 30, 30, 1f, rule, place, 0, target);
    }

    /** Each part of a ComplexMark is drawn on the pages its rule selects, at its place; html marks are not. */
    @Test
    public void marksDrawnByRuleAndPlace() throws Exception {
        Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.YELLOW };
        String id = doc("rules", 3, new ComplexMark(square(colors[0], Rule.first, Place.topLeft, Target.image),
                square(colors[1], Rule.last, Place.topRight, Target.image),
                square(colors[2], Rule.even, Place.bottomLeft, Target.image),
                new ComplexMark(square(colors[3], Rule.odd, Place.bottomRight, Target.image)),
                square(colors[4], Rule.all, Place.middleCenter, Target.image),
                square(colors[5], Rule.all, Place.topCenter, Target.html)));
        OFDResource provider = new OFDResourceProxy();
        // Rows are pages 0 to 2 and columns the six marks in colour order: even and odd go by the
        // zero-based index, so page 0 gets first, even and all, page 1 odd and all, page 2 last,
        // even and all; the html mark is never drawn.
        int[][] drawn = { { 1, 0, 1, 0, 1, 0 }, { 0, 0, 0, 1, 1, 0 }, { 0, 1, 1, 0, 1, 0 } };
        for (int page = 0; page < 3; page++) {
            BufferedImage im = image(provider, id, page, 600);
            int w = im.getWidth(), h = im.getHeight();
            // Sample points 10 pixels in from each corner, the centre and the top centre, one for
            // each mark's place.
            int[][] at = { { 10, 10 }, { w - 10, 10 }, { 10, h - 10 }, { w - 10, h - 10 }, { w / 2, h / 2 }, { w / 2, 10 } };
            for (int k = 0; k < at.length; k++) {
                // A mark not drawn must leave the sample point white.
                int expected = drawn[page][k] == 1 ? colors[k].getRGB() & WHITE : WHITE;
                assertEquals("page " + page + " mark " + k, expected, im.getRGB(at[k][0], at[k][1]) & WHITE);
            }
        }
    }

    /** Smallest green value among the red pixels, -1 when there are none. */
    private static int minGreen(BufferedImage im) {
        int min = -1;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                Color c = new Color(im.getRGB(x, y));
                // Red above 240 with green below 240 picks tinted pixels but not white ones; a
                // darker blend of red has less green.
                if (c.getRed() > 240 && c.getGreen() < 240 && (min == -1 || c.getGreen() < min)) {
                    min = c.getGreen();
                }
            }
        }
        return min;
    }

    /** A plain mark by its rule, added once per page and version: a second width shows it no darker. */
    @Test
    public void textMarkDrawnOncePerPageAndVersion() throws Exception {
        String id = doc("text", 2, new TextMark("W", new Font("Serif", Font.BOLD, 60), new Color(255, 0, 0, 128),
                Rule.odd, Place.middleCenter, 0, Target.image));
        OFDResource provider = new OFDResourceProxy();
        // Page index 0 is skipped by Rule.odd, so no red pixel is found.
        assertEquals(-1, minGreen(image(provider, id, 0, 600)));
        int once = minGreen(image(provider, id, 1, 600));
        // Red at alpha 128 over white leaves green near 255 x (1 - 128/255) = 127; a second blend
        // would bring it to about 63, outside the range.
        assertTrue("translucent red " + once, once > 100 && once < 160);
        // The 800-wide render must match the first value within 8.
        assertEquals(once, minGreen(image(provider, id, 1, 800)), 8);
    }

    /** MARK joins the provider's mark, its images get the .m file, and clearMarkedImage removes them. */
    @Test
    public void notRegisteredMarkFlagsImagesForClearMarkedImage() throws Exception {
        // When the inner provider gives no mark for the id, the wrapper answers with its own MARK
        // constant.
        assertSame(NotRegisteredResource.MARK, new NotRegisteredResource(new OFDResourceProxy()).mark(Type.read,
                "provtest-none", null));
        String id = doc("unregistered", 2, square(Color.RED, Rule.first, Place.topLeft, Target.image));
        String plain = doc("plain", 1, null);
        NotRegisteredResource provider = new NotRegisteredResource(new OFDResourceProxy());
        // The Rule.first square is drawn on page 0 only.
        assertEquals(Color.RED.getRGB() & WHITE, image(provider, id, 0, 600).getRGB(10, 10) & WHITE);
        assertEquals(WHITE, image(provider, id, 1, 600).getRGB(10, 10) & WHITE);
        // A document rendered through the plain proxy, the control that must keep its cached
        // image.
        image(new OFDResourceProxy(), plain, 0, 600);

        // The cache path is the document's base folder, a version folder named by the file's
        // lastModified time, then w_600 and the page's PNG.
        File dir = new File(Util.baseDir(id), String.valueOf(ProvTestService.FILES.get(id).lastModified()));
        File[] images = { new File(dir, "w_600/0.png"), new File(dir, "w_600/1.png") };
        File kept = new File(Util.baseDir(plain), ProvTestService.FILES.get(plain).lastModified() + "/w_600/0.png");
        for (File f : images) {
            // Each image rendered through NotRegisteredResource has a ".m" sibling.
            assertTrue(new File(f.getPath() + ".m").exists());
        }
        assertTrue(kept.exists());
        assertFalse(new File(kept.getPath() + ".m").exists());

        Util.clearMarkedImage();
        long end = System.currentTimeMillis() + 5000;
        // Removal is asynchronous, so the test polls for up to 5 seconds.
        while ((images[0].exists() || images[1].exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (File f : images) {
            assertFalse(f.exists());
            assertFalse(new File(f.getPath() + ".m").exists());
        }
        // The control image has no ".m" file and survives the clearing.
        assertTrue(kept.exists());
    }
}
