/*
 * Runs the static export end to end: one OFD document is written under Util.cacheDir, followed by
 * the shared reader page. Statically keeps its settings in static fields, so the test points
 * cacheDir and tempDir at temporary folders and swaps dpis for two values. The old dpis is
 * restored in finally so later tests see the default. The output folder is the document's base
 * directory plus Statically.version. It holds info, outline, and per-page text, annotation and
 * image files, with one image folder per dpi plus a thumbnail folder.
 */
package com.dorvador.reader.v3;

import com.dorvador.reader.Ofd;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The static export an embedding application runs, into Util.cacheDir. */
public class StaticallyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportsTheDocumentAndTheReaderPage() throws Exception {
        Util.cacheDir = tmp.newFolder("www");
        Util.tempDir = tmp.newFolder("temp");
        float[] dpis = Statically.dpis;
        // Each value here yields a d_<dpi> image folder and appears in the reader page's dpi list.
        Statically.dpis = new float[] {48, 96};
        try {
            File ofd = Ofd.twoPages().write(new File(tmp.getRoot(), "doc.ofd"));
            // The export reads the document and writes all its files before returning, since they
            // are read straight after.
            Statically.document("ticket", ofd);
            Statically.resource();

            File dir = new File(Util.baseDir(ofd.getAbsolutePath()), String.valueOf(Statically.version));
            JsonObject info = JsonParser.parseString(read(new File(dir, "info.json"))).getAsJsonObject();
            assertEquals("Two pages", info.get("Title").getAsString());
            assertEquals(2, info.get("count").getAsInt());
            assertTrue(read(new File(dir, "outline.json")).contains("\"Second\""));
            for (int i = 0; i < 2; i++) {
                assertTrue(read(new File(dir, "text/" + i + ".json")).startsWith("[{"));
                assertEquals("[]", read(new File(dir, "annot/" + i + ".json")));
                // Page widths follow from 210 mm at the given dpi: 210 / 25.4 × 48 ≈ 396.9,
                // rounded to 397, and at 96 it is about 793.7, giving 794. The delta of 1 absorbs
                // rounding.
                assertEquals(397, ImageIO.read(new File(dir, "d_48/" + i + ".png")).getWidth(), 1);
                assertEquals(794, ImageIO.read(new File(dir, "d_96/" + i + ".png")).getWidth(), 1);
                // Thumbnails are sized by Statically.thumbWidth, not by a dpi.
                assertEquals(Statically.thumbWidth, ImageIO.read(new File(dir, "w_98/" + i + ".png")).getWidth());
            }

            String page = read(new File(Util.cacheDir, "reader.html"));
            assertTrue(page.contains("<title>" + Statically.title + "</title>"));
            assertTrue(page.contains("[48.0, 96.0]"));
            // No template placeholder may survive in the generated page.
            assertFalse(page.contains("${"));
            assertFalse(page.contains("/*placeholder*/"));

            // An empty file is not a valid OFD, so the export must fail with IOException.
            File bad = tmp.newFile("bad.ofd");
            try {
                Statically.document("ticket", bad);
                fail("empty file");
            } catch (IOException expected) {
            }
        } finally {
            Statically.dpis = dpis;
        }
    }
}
