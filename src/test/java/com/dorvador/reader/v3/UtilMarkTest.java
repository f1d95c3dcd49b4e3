/*
 * Checks watermarking in two layers. Util.addMark writes a marked copy of a document in the
 * background and leaves the source untouched. Util.isDraw decides which zero-based page indices a
 * Rule covers. Util.position computes where a mark of a given size lands on a page for each Place.
 * The copy test polls the output zip until an annotation entry appears, then reads both files'
 * info through JNIRender to compare which pages carry annotations.
 */
package com.dorvador.reader.v3;

import com.dorvador.reader.Ofd;
import com.dorvador.reader.impl.JNIRender;
import com.dorvador.reader.impl.JNIRenderTest;
import com.dorvador.reader.resource.OFDMarkable.Place;
import com.dorvador.reader.resource.OFDMarkable.Rule;
import com.dorvador.reader.resource.OFDMarkable.TextMark;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Util.addMark writes a marked copy; the page rules and places it rests on. */
public class UtilMarkTest {

    @org.junit.Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the file with the native renderer and parses its info JSON; dispose runs in finally,
     * so the renderer is released even if parsing fails.
     */
    private static JsonObject info(File ofd) throws IOException {
        JNIRender r = new JNIRender(JNIRenderTest.FILES, ofd.getAbsolutePath(), -1, ofd);
        try (InputStream in = r.info()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            r.dispose();
        }
    }

    @Test
    public void oddRuleMarksOnlyTheOddPagesOfTheCopy() throws Exception {
        Util.cacheDir = tmp.newFolder("cache");
        Util.tempDir = tmp.newFolder("temp");
        File ofd = Ofd.doc().page(Ofd.text(1, 20, 20, "one")).page(Ofd.text(2, 20, 20, "two"))
                .page(Ofd.text(3, 20, 20, "three")).page(Ofd.text(4, 20, 20, "four"))
                .write(new File(tmp.getRoot(), "doc.ofd"));
        byte[] before = Files.readAllBytes(ofd.toPath());
        File out = new File(tmp.getRoot(), "marked.ofd");
        // The source is copied to out, never edited in place, which is checked by comparing bytes
        // afterwards.
        Util.addMark(ofd, out, new TextMark("MARK", new Font("Serif", Font.BOLD, 12), Color.RED, Rule.odd,
                Place.middleCenter));

        // addMark works in the background; the saved copy holds the annotation files
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s; a file that is still missing or only partly written
        // counts as not saved.
        while (!saved(out)) {
            if (System.currentTimeMillis() > end) {
                fail("no marked copy");
            }
            Thread.sleep(20);
        }
        JsonObject copy = info(out);
        // Rule.odd picks zero-based indices, so of four pages only indices 1 and 3 carry marks,
        // while the page count stays at 4.
        assertEquals("[1,3]", copy.get("annot").toString());
        assertEquals(4, copy.get("count").getAsInt());
        assertEquals("[]", info(ofd).get("annot").toString());
        assertArrayEquals(before, Files.readAllBytes(ofd.toPath()));
    }

    private static boolean saved(File out) {
        try (ZipFile zip = new ZipFile(out)) {
            // Any zip entry whose name contains "Annot" shows the annotation files have been
            // written.
            return zip.stream().anyMatch(e -> e.getName().contains("Annot"));
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void rulesAndPlaces() {
        // Indices are zero-based: even covers 0 and 2, and odd covers 1 and 3.
        assertEquals("[0]", pages(4, Rule.first));
        assertEquals("[3]", pages(4, Rule.last));
        assertEquals("[0, 2]", pages(4, Rule.even));
        assertEquals("[1, 3]", pages(4, Rule.odd));
        assertEquals("[0, 1, 2, 3]", pages(4, Rule.all));

        // a 50 x 20 mark with margin 1 on a 210 x 297 page offset by (5, 7)
        assertEquals(new Point2D.Double(5, 7), place(Place.topLeft));
        // Free space is page minus mark minus twice the margin, added to the offset. Across it is
        // 210 − 50 − 2 = 158, so the centre x is 5 + 79 = 84. Down it is 297 − 20 − 2 = 275, so
        // the middle y is 7 + 137.5 = 144.5. The right x is 5 + 158 = 163, and the bottom y is 7 +
        // 275 = 282.
        assertEquals(new Point2D.Double(84, 7), place(Place.topCenter));
        assertEquals(new Point2D.Double(84, 144.5), place(Place.middleCenter));
        assertEquals(new Point2D.Double(163, 144.5), place(Place.middleRight));
        assertEquals(new Point2D.Double(5, 282), place(Place.bottomLeft));
        assertEquals(new Point2D.Double(163, 282), place(Place.bottomRight));
        for (int i = 0; i < 20; i++) {
            Point2D p = place(Place.random);
            // Random placements are checked only within offset plus page minus mark, 5 to 165 and
            // 7 to 284, a range two units wider than the fixed places reach.
            assertTrue(p.toString(), p.getX() >= 5 && p.getX() <= 165 && p.getY() >= 7 && p.getY() <= 284);
        }
    }

    private static String pages(int count, Rule rule) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (Util.isDraw(i, count, rule)) {
                list.add(i);
            }
        }
        return list.toString();
    }

    private static Point2D place(Place place) {
        // Arguments in order: place, page width and height 210 × 297, mark width and height 50 ×
        // 20, offset (5, 7), margin 1.
        return Util.position(place, 210, 297, 50, 20, 5, 7, 1);
    }
}
