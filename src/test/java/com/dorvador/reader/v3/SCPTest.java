/*
 * Exercises SCP's two editing surfaces against an EditFixture document: page-annotation edits
 * posted as JSON against a known version, and per-user stored seals. Each annot call names the
 * version it builds on; the fixture's awaitOK waits for the outcome and returns the new version,
 * which the next call must pass in. Annotations are then read back at that version to check
 * coordinates, parameters and counts.
 */
package com.dorvador.reader.v3;

import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.reader.resource.OFDResource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SCP annotations and a user's stored seals through SimpleOFDResource. */
public class SCPTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Extra request attributes; its "user" entry reappears as a parameter on each added
     * annotation.
     */
    private static final Map<String, Object> USER = Collections.<String, Object>singletonMap("user", "u1");

    /**
     * Page header shared by every request: the client page size and page index 0. Each payload
     * appends its edit lists and closes the object.
     */
    private static final String META = "{\"meta\":{\"width\":840,\"height\":1188,\"index\":0},";

    @Test
    public void annotAddModifyDelete() throws Exception {
        // The fixture owns the temporary document, and its res serves all three SCP roles.
        EditFixture f = new EditFixture(tmp.getRoot(), "scp.ofd");
        SCP scp = new SCP(f.res, f.res, f.res);
        long v0 = f.version();
        // 0.25 mm a client unit
        String data = "[" + META + "\"add\":["
                + "{\"name\":\"Shape\",\"type\":6,\"subtype\":\"Seal\",\"bound\":[100,100,200,200],\"scale\":[1,1],"
                + "\"path\":\"M 0 0 L 200 200\",\"stroke\":\"#ff0000\",\"line\":{\"width\":1,\"cap\":\"round\",\"dash\":[2,1]},"
                + "\"param\":{\"k\":\"v\"}},"
                + "{\"name\":\"Block\",\"type\":2,\"subtype\":\"Cross\",\"bound\":[400,400,100,100],\"scale\":[1,1],\"child\":["
                + "{\"path\":[\"M 0 0 L 10 10\",\"M 10 0 L 0 10\"],\"bound\":[0,0,100,100],\"scale\":[1,1],\"fill\":\"#00ff00\",\"isChild\":true}]}],"
                + "\"modify\":[{\"name\":\"Shape\",\"id\":\"50\",\"bound\":[40,40,80,80],\"scale\":[1,1],\"path\":\"M 0 0 L 80 0\",\"stroke\":\"#0000ff\"}]}]";
        // Adds a Seal and a Cross and moves the existing annotation with id 50 in one request; the
        // returned v1 is the version the next edit must start from.
        long v1 = f.awaitOK(scp.annot(f.id, v0, data, USER), v0);

        List<OFDAnnotation> p0 = f.annots(v1, 0);
        // Two added annotations plus the modified one already on the page.
        assertEquals(3, p0.size());
        OFDAnnotation seal = EditFixture.find(p0, "Seal");
        assertEquals(6, seal.getType());
        // Client units convert at 0.25 mm each: bound x 100 becomes 25, and width 200 becomes 50.
        assertEquals(25, seal.getBoundary().getX(), 0.01);
        assertEquals(50, seal.getBoundary().getWidth(), 0.01);
        assertEquals("v", seal.getParameter().get("k"));
        // The server stamps the version the edit started from and the version it produced, next to
        // the client's own param and the user attribute.
        assertEquals(String.valueOf(v0), seal.getParameter().get("LastVersion"));
        assertEquals(String.valueOf(v1), seal.getParameter().get("CurrVersion"));
        assertEquals("u1", seal.getParameter().get("user"));
        assertNotNull(EditFixture.find(p0, "Cross").getAppearance());
        // The entry with id 50 comes back under Sketch, keeping its id, and its bound x 40 is now
        // 10 mm.
        OFDAnnotation modified = EditFixture.find(p0, "Sketch");
        assertEquals("50", modified.getId());
        assertEquals(10, modified.getBoundary().getX(), 0.01);

        String gone = seal.getId();
        // Empty add and modify lists with a single delete id remove just that annotation, leaving
        // two.
        long v2 = f.awaitOK(scp.annot(f.id, v1, "[" + META + "\"add\":[],\"modify\":[],\"delete\":[\"" + gone + "\"]}]", USER), v1);
        assertNull(EditFixture.find(f.annots(v2, 0), "Seal"));
        assertEquals(2, f.annots(v2, 0).size());

        // A top-level array with no page entry is rejected, and the document version stays at v2.
        assertEquals("Data parse failed", EditFixture.await(scp.annot(f.id, v2, "[]", USER)).message);
        assertEquals(v2, f.version());

        // a page entry that only deletes, without add and modify lists
        String cross = EditFixture.find(f.annots(v2, 0), "Cross").getId();
        // Omitting add and modify entirely is accepted like empty lists.
        long v3 = f.awaitOK(scp.annot(f.id, v2, "[" + META + "\"delete\":[\"" + cross + "\"]}]", USER), v2);
        assertEquals(1, f.annots(v3, 0).size());
    }

    @Test
    public void sealsPerUser() throws Exception {
        EditFixture f = new EditFixture(tmp.getRoot(), "sig.ofd");
        SCP scp = new SCP(f.res, f.res, f.res);
        String seal = "[{\"data\":[{\"path\":[\"M 0 0 L 10 0 L 10 10 C\"],\"stroke\":\"#ff000080\"}]}]";
        // Seal ids are handed out in order per user, starting at "0".
        assertEquals("0", scp.addSig(new SCP.Sig("a", result(seal)), "u1", USER));
        assertEquals("1", scp.addSig(new SCP.Sig("b", result(seal)), "u1", USER));

        List<Map<String, String>> list = scp.listSig("u1", USER);
        assertEquals(2, list.size());
        assertEquals("0", list.get(0).get("id"));
        assertEquals("sig", list.get(0).get("type"));
        // Stored paths come back normalised: spaces after commands dropped and the C command
        // replaced by Z. The "#ff000080" colour becomes [128,255,0,0], so alpha comes first, then
        // red, green and blue.
        assertEquals("[{\"data\":[{\"path\":[\"M0 0 L10 0 L10 10 Z\"],\"stroke\":[128,255,0,0]}]}]", list.get(0).get("path"));
        // Another user sees none of u1's seals, even with null attributes.
        assertTrue(scp.listSig("u2", null).isEmpty());

        assertTrue(scp.delSig("0", "u1", USER));
        // Deleting an id that is already gone returns false rather than throwing.
        assertFalse(scp.delSig("0", "u1", USER));
        assertEquals("1", scp.listSig("u1", USER).get(0).get("id"));
        assertTrue(scp.delSig("1", "u1", USER));
        assertTrue(scp.listSig("u1", USER).isEmpty());
    }

    /**
     * Wraps JSON text as an OFDResource.Result stream, the form addSig takes seal data in.
     */
    private static OFDResource.Result result(String data) {
        return new OFDResource.Result(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    }
}
