/*
 * Tests Alter's asynchronous edits on documents held by SimpleOFDResource through EditFixture.
 * paint and delAnnot each start a job and return a uid; the fixture's await gives the job's Ret,
 * and awaitOK gives the new version once the job has succeeded. Assertions then read the
 * annotations of one version and page and check shapes, parameters and sizes converted at 0.25 mm
 * a pixel. resultFailures covers each failure message and the in-progress state, using
 * SimpleOFDResource subclasses whose next blocks or whose save throws.
 */
package com.dorvador.reader.v3;

import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.OFDSignature;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;
import com.dorvador.reader.resource.SimpleOFDResource;

import java.awt.Shape;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Alter.paint, Alter.delAnnot and Alter.result with SimpleOFDResource. */
public class AlterTest {

    /**
     * A fresh folder for each test, so every fixture document starts from a clean state.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void paintPathTextRevisionAndSign() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "paint.ofd");
        long v0 = f.version();
        // pages shown 840 x 1188 pixels: 0.25 mm a pixel
        String data = "[{\"action\":\"path\",\"extra\":{\"user\":\"u1\"},\"data\":[{\"i\":0,\"w\":840,\"h\":1188,\"s\":["
                + "{\"type\":\"path\",\"stroke\":\"rgba(255, 0, 0, 1)\",\"strokeWidth\":4,\"path\":\"M 100 100 L 300 300\"},"
                + "{\"type\":\"crate\",\"erase\":true,\"path\":\"10 190 190\"}]}]},"
                + "{\"action\":\"annot\",\"data\":[{\"i\":0,\"w\":840,\"h\":1188,\"s\":["
                + "{\"type\":\"textbox\",\"left\":400,\"top\":400,\"width\":200,\"height\":100,\"text\":\"Hi\\nyou\","
                + "\"stroke\":\"#ffff00\",\"styles\":{\"0\":{\"0\":{\"fontSize\":\"16\",\"fontWeight\":\"bold\",\"fill\":\"#ff0000\"}}},"
                + "\"customBorder\":{\"width\":\"2\",\"style\":\"dash\",\"color\":\"#0000ff\"}}]}]},"
                + "{\"action\":\"revision\",\"data\":[{\"i\":1,\"w\":840,\"h\":1188,\"r\":["
                + "{\"type\":\"add\",\"textarea\":\"added\",\"area\":[[100,100,200,20]]},"
                + "{\"type\":\"del\",\"area\":[[100,200,100,20],[100,220,50,20]]}]}]},"
                + "{\"action\":\"sign\"}]";
        // One job applies all four actions to version v0 and yields a single new version v1; the
        // same resource acts as both source and storage.
        long v1 = f.awaitOK(Alter.paint(f.res, f.res, f.id, v0, data), v0);

        List<OFDAnnotation> p0 = f.annots(v1, 0);
        OFDAnnotation line = EditFixture.find(p0, "PolyLine");
        assertNotNull(line);
        assertEquals(2, line.getType());
        // The parameters record the document id, the version edited, the version produced and the
        // user from the action's extra.
        assertEquals(f.id, line.getParameter().get("ID"));
        assertEquals(String.valueOf(v0), line.getParameter().get("LastVersion"));
        assertEquals(String.valueOf(v1), line.getParameter().get("Version"));
        assertEquals("u1", line.getParameter().get("user"));
        // 100..300 px stroked 4 wide: 24.5..75.5 mm; the circle erases the middle (200, 200)
        assertEquals(24.5, line.getBoundary().getX(), 0.1);
        // The appearance is a page block whose first child is the stroked path.
        Shape stroke = ((OFDPath) ((OFDPageBlock) line.getAppearance()).getChildren().get(0)).getShape();
        // A point on the line away from the erased circle stays inside the stroke; a point near
        // the middle has been cut out.
        assertTrue(stroke.contains(12.85, 12.85));
        assertFalse(stroke.contains(25.35, 25.35));
        OFDAnnotation text = EditFixture.find(p0, "FreeText");
        assertNotNull(text);
        assertEquals("Hi\nyou", text.getParameter().get("text"));
        // The "dash" border style becomes framestyle "2", and the textbox stroke colour becomes
        // fillcolor.
        assertEquals("2", text.getParameter().get("framestyle"));
        assertEquals("#0000ff", text.getParameter().get("framecolor"));
        assertEquals("#ffff00", text.getParameter().get("fillcolor"));
        // left 400 px times 0.25 mm gives x = 100 mm.
        assertEquals(100, text.getBoundary().getX(), 0.01);

        List<OFDAnnotation> p1 = f.annots(v1, 1);
        OFDAnnotation add = EditFixture.find(p1, "AddRevisions");
        assertEquals("added", add.getRemark());
        // Area [100,100,200,20] px is 25, 25, 50, 5 mm; its right-bottom corner is 25 + 50 = 75
        // and 25 + 5 = 30.
        assertEquals("75.0 30.0", add.getParameter().get("keyPoint"));
        OFDAnnotation del = EditFixture.find(p1, "DelRevisions");
        assertEquals(7, del.getType());
        // With two areas the key point is the right-bottom corner of the last one: [100,220,50,20]
        // px gives 25 + 12.5 = 37.5 and 55 + 5 = 60 mm.
        assertEquals("37.5 60.0", del.getParameter().get("keyPoint"));
        // with revisions, _data holds them re-serialised with the new annotation ids
        assertEquals("u1", f.res.data.get("user"));
        assertTrue((String) f.res.data.get("_data"), ((String) f.res.data.get("_data")).contains("\"id\":\"" + add.getId() + "\""));
        // the sign action adds a signature
        assertEquals(1, OFDocument.open(f.res.fetch(f.id, v1).file()).operator(OFDSignature.class).list().size());
    }

    /**
     * Builds a textbox with only text and a blue border of the given style; text is inserted
     * without escaping, so it must not hold quotes.
     */
    private static String textbox(String text, String style) {
        return "{\"type\":\"textbox\",\"left\":400,\"top\":400,\"width\":200,\"height\":100,\"text\":\"" + text + "\","
                + "\"customBorder\":{\"width\":\"2\",\"style\":\"" + style + "\",\"color\":\"#0000ff\"}}";
    }

    @Test
    public void paintSolidAndCapitalBordersAndOtherRevisionType() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "paint2.ofd");
        long v0 = f.version();
        String data = "[{\"action\":\"annot\",\"data\":[{\"i\":0,\"w\":840,\"h\":1188,\"s\":["
                + textbox("a", "solid") + "," + textbox("b", "Dot") + "]}]},"
                + "{\"action\":\"revision\",\"data\":[{\"i\":1,\"w\":840,\"h\":1188,\"r\":["
                + "{\"type\":\"move\",\"area\":[[100,100,50,20]]},"
                + "{\"type\":\"add\",\"textarea\":\"kept\",\"area\":[[100,200,100,20]]}]}]}]";
        long v1 = f.awaitOK(Alter.paint(f.res, f.res, f.id, v0, data), v0);

        Map<String, String> frames = new HashMap<>();
        for (OFDAnnotation a : f.annots(v1, 0)) {
            if ("FreeText".equals(a.getSubtype())) {
                frames.put(a.getParameter().get("text"), a.getParameter().get("framestyle"));
            }
        }
        // "solid" maps to "1" and "Dot" to "3", so a capitalised style name still matches.
        assertEquals("1", frames.get("a"));
        assertEquals("3", frames.get("b"));
        // the revision of another type adds nothing, the add revision is kept
        List<OFDAnnotation> p1 = f.annots(v1, 1);
        // The "move" revision adds no annotation, so page 1 holds only the add revision.
        assertEquals(1, p1.size());
        assertEquals("kept", EditFixture.find(p1, "AddRevisions").getRemark());
    }

    @Test
    public void deleteAnnotation() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "del.ofd");
        long v0 = f.version();
        // Annotation "50" on page 0 is deleted in v1, while v0 still holds it: an edit writes a
        // new version and leaves the old one.
        long v1 = f.awaitOK(Alter.delAnnot(f.res, f.res, f.id, v0, 0, "50", null), v0);
        assertTrue(f.annots(v1, 0).isEmpty());
        assertEquals(1, f.annots(v0, 0).size());

        // Deleting the same annotation again from v1 fails, since it is gone.
        Alter.Ret ret = EditFixture.await(Alter.delAnnot(f.res, f.res, f.id, v1, 0, "50", null));
        assertEquals(Alter.RET_FAILED, ret.code);
        assertEquals("Delete annotation failed", ret.message);
        // Page 5 is out of range for the two-page document.
        ret = EditFixture.await(Alter.delAnnot(f.res, f.res, f.id, v1, 5, "50", null));
        assertEquals("Page index is invalid", ret.message);
        // Failed jobs store no new version.
        assertEquals(v1, f.version());
    }

    @Test
    public void resultFailures() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "ret.ofd");
        long v0 = f.version();
        // An unknown uid gives the shared Ret.NOT_FOUND constant.
        assertEquals(Alter.Ret.NOT_FOUND, Alter.result("no-such-uid"));

        // Invalid JSON still starts a job; the parse error shows up only in its result.
        String uid = Alter.paint(f.res, f.res, f.id, v0, "{not json");
        assertEquals("Data parse failed", EditFixture.await(uid).message);
        assertEquals("File data is not readable",
                EditFixture.await(Alter.paint(f.res, f.res, "missing.ofd", v0, "{\"action\":\"sign\"}")).message);
        // a storage that holds the job until released, then hands out a version that is not larger
        final CountDownLatch go = new CountDownLatch(1);
        // next waits on the latch, so the job can be seen running, and then returns the current
        // version, which is not larger.
        SimpleOFDResource same = new SimpleOFDResource(tmp.getRoot().getPath()) {
            @Override
            public long next(String id, long current) {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return current;
            }
        };
        uid = Alter.paint(same, same, f.id, v0, "{\"action\":\"sign\"}");
        // Still blocked in next, the job reports RET_DOING.
        assertEquals(Alter.RET_DOING, Alter.result(uid).code);
        go.countDown();
        Alter.Ret ret = EditFixture.await(uid);
        assertEquals(Alter.RET_FAILED, ret.code);
        assertTrue(ret.message, ret.message.startsWith("Next version"));
        // The refused version leaves the document's version unchanged.
        assertEquals(v0, f.version());

        // save always throws, which the job reports as a store failure.
        SimpleOFDResource broken = new SimpleOFDResource(tmp.getRoot().getPath()) {
            @Override
            public boolean save(String id, long version, InputStream ofd, Map<String, ?> data) throws IOException {
                throw new IOException("disk full");
            }
        };
        assertEquals("Store file failed", EditFixture.await(Alter.paint(broken, broken, f.id, v0, "{\"action\":\"sign\"}")).message);
    }
}
