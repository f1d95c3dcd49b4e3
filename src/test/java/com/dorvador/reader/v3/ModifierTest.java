/*
 * Runs Modifier.modify with xat "A" against an EditFixture and checks the annotations of the saved
 * version. Each test builds JSON per page ("i" page index, "w"/"h" shown size, "o" objects to add
 * or change, "d" ids to remove). It passes the fixture's provider as both resource arguments with
 * USER as data, waits on the returned job uid and reopens the stored file to find annotations by
 * subtype. rect and rev build child and group JSON for the handlers.
 */
package com.dorvador.reader.v3;

import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.model.gu.OFDPageBlock;
import com.dorvador.ofd.render.model.gu.OFDPath;

import java.awt.Shape;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Modifier.modify with xat "A" and its registered handlers. */
public class ModifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passed as the job's data; the first test reads its "user" entry back from the provider's
     * write-back map.
     */
    private static final Map<String, Object> USER = Collections.<String, Object>singletonMap("user", "u1");

    /** A child rectangle of a group, relative to the group centre. */
    private static String rect(String color) {
        // A 100 x 20 rectangle centred on its group, the same size as the GPath group that holds
        // it below.
        return "{\"type\":\"Rect\",\"left\":-50,\"top\":-10,\"width\":100,\"height\":20,\"stroke\":\"" + color + "\",\"strokeWidth\":2}";
    }

    /**
     * Each of the four actions used with this group yields an annotation whose subtype is the
     * action name, as the assertions look them up that way.
     */
    private static String rev(String action) {
        return "{\"action\":\"" + action + "\",\"type\":\"group\",\"left\":100,\"top\":800,\"width\":100,\"height\":20,\"value\":\"r\","
                + "\"child\":[{\"type\":\"Line\",\"left\":-50,\"top\":0,\"width\":100,\"stroke\":\"#ff0000\"}]}";
    }

    @Test
    public void addWithEveryHandler() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "mod.ofd");
        // v0 is both the base version passed to modify and the lower bound awaitOK checks the new
        // version against.
        long v0 = f.version();
        // a page shown 840 x 1188: 0.25 mm a unit
        String data = "[{\"i\":0,\"w\":840,\"h\":1188,\"o\":["
                + "{\"type\":\"Path\",\"left\":100,\"top\":100,\"width\":200,\"height\":200,\"stroke\":\"#ff0000\",\"strokeWidth\":4,"
                + "\"path\":\"M 0 0 L 200 200\",\"pathOffset\":{\"x\":100,\"y\":100}},"
                + "{\"type\":\"RichText\",\"left\":400,\"top\":400,\"width\":200,\"height\":60,\"text\":\"Hi\\nyou\","
                + "\"styles\":{\"0\":{\"0\":{\"fontSize\":\"16\",\"fill\":\"#ff0000\"}}},"
                + "\"bound\":{\"stw\":2,\"left\":400,\"top\":400,\"width\":200,\"height\":60,\"style\":\"dot\",\"color\":\"#0000ff\"}},"
                + "{\"type\":\"GPath\",\"left\":100,\"top\":500,\"width\":100,\"height\":20,\"child\":[" + rect("#00ff00") + "]},"
                + "{\"type\":\"EGroup\",\"left\":100,\"top\":600,\"width\":200,\"height\":100,\"child\":["
                + "{\"type\":\"path\",\"left\":-100,\"top\":-50,\"width\":200,\"height\":100,\"strokeWidth\":4,\"stroke\":\"#ff0000\","
                + "\"path\":\"M 0 50 L 200 50\",\"pathOffset\":{\"x\":100,\"y\":50}},"
                + "{\"type\":\"erase\",\"left\":-10,\"top\":-50,\"width\":20,\"height\":100,\"strokeWidth\":10,"
                + "\"path\":\"M 10 0 L 10 100\",\"pathOffset\":{\"x\":10,\"y\":50}}]},"
                + "{\"type\":\"BPath\",\"id\":\"50\",\"left\":40,\"top\":40,\"width\":80,\"height\":80,\"scaleX\":2},"
                + rev("AddRevisions") + "," + rev("DelRevisions") + "," + rev("InsertLine") + "," + rev("Replace") + "]}]";
        // The previous default locale is restored in the finally block so other tests run with
        // their own.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // the numbers written into the document keep their dot
        long v1;
        try {
            // awaitOK requires RET_OK and a message holding a version above v0 that is also the
            // provider's current one.
            v1 = f.awaitOK(Modifier.modify("A", data, f.res, f.res, f.id, v0, USER), v0);
        } finally {
            Locale.setDefault(locale);
        }

        List<OFDAnnotation> p0 = f.annots(v1, 0);
        OFDAnnotation pencil = EditFixture.find(p0, "Pencil");
        assertNotNull(pencil);
        // The pencil records the version it was made from and the version it was saved into.
        assertEquals(String.valueOf(v0), pencil.getParameter().get("LastVersion"));
        assertEquals(String.valueOf(v1), pencil.getParameter().get("Version"));
        OFDAnnotation text = EditFixture.find(p0, "FreeText");
        assertEquals("Hi\nyou", text.getParameter().get("text"));
        // The "dot" bound style gives framestyle "3", and its colour is kept as given.
        assertEquals("3", text.getParameter().get("framestyle"));
        assertEquals("#0000ff", text.getParameter().get("framecolor"));
        // At 0.25 mm a unit, left 400 becomes 400 x 0.25 = 100 mm.
        assertEquals(100, text.getBoundary().getX(), 0.01);
        assertNotNull(EditFixture.find(p0, "StrokePen"));
        // the eraser (x 100..110 of 0..200, 0.25 mm a unit) cuts a gap into the 1 mm wide stroke
        OFDAnnotation erased = EditFixture.find(p0, "PolyLine");
        Shape stroke = ((OFDPath) ((OFDPageBlock) erased.getAppearance()).getChildren().get(0)).getShape();
        // In millimetres the eraser covers 25 to 27.5, so x 10 and 40 stay inside the stroke and
        // 26 falls in the gap; y 0.5 lies within the 1 mm width.
        assertTrue(stroke.contains(10, 0.5) && stroke.contains(40, 0.5));
        assertFalse(stroke.contains(26, 0.5));
        // BPath moves annotation 50: position by the page ratio, size also by scaleX
        OFDAnnotation moved = EditFixture.find(p0, "Sketch");
        // Left 40 x 0.25 gives x 10 mm; width 80 x 0.25 x scaleX 2 gives 40 mm.
        assertEquals(10, moved.getBoundary().getX(), 0.01);
        assertEquals(40, moved.getBoundary().getWidth(), 0.01);
        assertEquals(3, EditFixture.find(p0, "AddRevisions").getType());
        assertEquals(7, EditFixture.find(p0, "DelRevisions").getType());
        assertEquals(7, EditFixture.find(p0, "Replace").getType());
        OFDAnnotation insert = EditFixture.find(p0, "InsertLine");
        assertEquals("50 205", insert.getParameter().get("keyPoint"));
        assertEquals("25 202.5 50 202.5", insert.getParameter().get("Vertices"));

        // the write-back map lists the added ids per page, and the user
        assertEquals("u1", f.res.data.get("user"));
        // The "json" entry's text names the new pencil's id, showing the added ids reach the
        // write-back map.
        assertTrue(f.res.data.get("json").toString().contains("id=" + pencil.getId()));
    }

    @Test
    public void addTextWithoutBoundSolidBorderLinePointsAndEmptyColour() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "mod3.ofd");
        long v0 = f.version();
        String data = "[{\"i\":0,\"w\":840,\"h\":1188,\"o\":["
                + "{\"type\":\"RichText\",\"left\":400,\"top\":400,\"width\":200,\"height\":60,\"text\":\"Hi\"},"
                + "{\"type\":\"RichText\",\"left\":400,\"top\":100,\"width\":200,\"height\":60,\"text\":\"Framed\","
                + "\"bound\":{\"stw\":2,\"left\":400,\"top\":100,\"width\":200,\"height\":60,\"style\":\"Solid\",\"color\":\"\"}},"
                + "{\"action\":\"InsertLine\",\"type\":\"group\",\"left\":100,\"top\":400,\"width\":200,\"height\":20,\"value\":\"r\","
                + "\"child\":[{\"type\":\"Path\",\"left\":-100,\"top\":-10,\"width\":200,\"height\":20,\"stroke\":\"#ff0000\","
                + "\"path\":\"M 0 0 L 50 20 L 100 0 L 150 20 L 200 0\",\"pathOffset\":{\"x\":100,\"y\":10}}]},"
                + "{\"type\":\"Path\",\"left\":100,\"top\":100,\"width\":200,\"height\":200,\"stroke\":\"#ff0000\",\"fill\":\"\","
                + "\"strokeWidth\":4,\"path\":\"M 0 0 L 200 200\",\"pathOffset\":{\"x\":100,\"y\":100}}]}]";
        long v1 = f.awaitOK(Modifier.modify("A", data, f.res, f.res, f.id, v0, USER), v0);

        List<OFDAnnotation> p0 = f.annots(v1, 0);
        assertNotNull(EditFixture.find(p0, "Pencil"));
        OFDAnnotation plain = null, framed = null;
        // The two FreeText annotations are told apart by their text.
        for (OFDAnnotation a : p0) {
            if ("FreeText".equals(a.getSubtype())) {
                if ("Hi".equals(a.getParameter().get("text"))) {
                    plain = a;
                } else {
                    framed = a;
                }
            }
        }
        assertNotNull(plain);
        // without a bound the item's rectangle places the text and no frame is drawn
        assertEquals(100, plain.getBoundary().getY(), 0.01);
        assertNull(plain.getParameter().get("framestyle"));
        // A "Solid" bound gives framestyle "1", and the empty colour does not stop the job.
        assertEquals("1", framed.getParameter().get("framestyle"));
        // Five vertex pairs, one for each point of the zig-zag path, alternating between two y
        // values.
        assertEquals("24.5 99.5 37 104.5 49.5 99.5 62 104.5 74.5 99.5",
                EditFixture.find(p0, "InsertLine").getParameter().get("Vertices"));
    }

    @Test
    public void modifyEraseAndFailures() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "mod2.ofd");
        long v0 = f.version();
        // No job is started for xat "B"; modify returns null instead of a uid.
        assertNull(Modifier.modify("B", "[]", f.res, f.res, f.id, v0, USER));

        // The revision added here is addressed by its id in the next edit.
        long v1 = f.awaitOK(Modifier.modify("A", "[{\"i\":0,\"w\":840,\"h\":1188,\"o\":[" + rev("AddRevisions") + "]}]",
                f.res, f.res, f.id, v0, USER), v0);
        String rid = EditFixture.find(f.annots(v1, 0), "AddRevisions").getId();
        // a new remark by id, and annotation 50 erased
        long v2 = f.awaitOK(Modifier.modify("A", "[{\"i\":0,\"w\":840,\"h\":1188,\"d\":[\"50\"],\"o\":["
                + "{\"action\":\"AddRevisions\",\"id\":\"" + rid + "\",\"value\":\"changed\"}]}]", f.res, f.res, f.id, v1, USER), v1);
        List<OFDAnnotation> p0 = f.annots(v2, 0);
        // Only the revision is left: annotation 50 was removed through "d", and the revision was
        // changed in place keeping its id.
        assertEquals(1, p0.size());
        assertEquals("changed", p0.get(0).getRemark());
        assertEquals(rid, p0.get(0).getId());

        // An empty page list gives "Data parse failed", and removing an unknown id "77" gives
        // "Save nothing".
        assertEquals("Data parse failed", EditFixture.await(Modifier.modify("A", "[]", f.res, f.res, f.id, v2, USER)).message);
        assertEquals("Save nothing", EditFixture.await(Modifier.modify("A", "[{\"i\":0,\"w\":840,\"h\":1188,\"d\":[\"77\"]}]",
                f.res, f.res, f.id, v2, USER)).message);
        Alter.Ret ret = EditFixture.await(Modifier.modify("A", "{bad", f.res, f.res, f.id, v2, USER));
        // Malformed JSON fails the job, and the check after it shows none of these three attempts
        // made a new version.
        assertEquals(Alter.RET_FAILED, ret.code);
        assertEquals(v2, f.version());
    }
}
