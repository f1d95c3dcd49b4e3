/*
 * Tests the resource providers as the program itself builds them: create() calls Util's private
 * findAndNew by reflection, given a class name and the expected interface. setUp points
 * Util.cacheDir and Util.tempDir into a class-wide temporary folder, writes a two-page document,
 * and starts a loopback HTTP server that serves those bytes at /doc.ofd and counts every request
 * in hits. tearDown restores both directories and deletes the files that track() recorded under
 * target/docs. The proxy test relies on ProvTestService and ProvTestLegacy, which answer only ids
 * with their own prefixes.
 */
package com.dorvador.reader.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvador.reader.Ofd;
import com.dorvador.reader.impl.JNIRender;
import com.dorvador.reader.resource.OFDMarkable.Type;
import com.dorvador.reader.resource.OFDResource.Info;
import com.dorvador.reader.resource.OFDResource.Permission;
import com.dorvador.reader.resource.OFDResource.Result;
import com.dorvador.reader.v3.Util;
import com.sun.net.httpserver.HttpServer;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralleza.content.IPagableResource;

/** The providers as the program creates them. */
public class ProvidersTest {

    /**
     * A class rule, so one folder lives through setUp, every test and tearDown; the cache and temp
     * directories set in setUp stay valid for all tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** SimpleOFDResource's configured directory, relative to the working folder. */
    private static final File DOCS = new File("target/docs");
    /**
     * Files and directories written under target/docs, outside the temporary folder; tearDown
     * deletes them explicitly.
     */
    private static final List<File> created = new ArrayList<>();
    /**
     * Requests handled by the server across all tests. proxyDownloadsHttpIdsOnce compares a before
     * and after difference, because other tests also call the server.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    /**
     * Util's static directories as they were before setUp, put back in tearDown so later test
     * classes see the original values.
     */
    private static File oldCache, oldTemp;
    /**
     * Bound to the loopback address on port 0, so the system picks a free port; url() reads the
     * real port from getAddress().
     */
    private static HttpServer server;
    /**
     * Bytes of the two-page document, served for /doc.ofd and compared with what the providers
     * download.
     */
    private static byte[] ofd;

    @BeforeClass
    public static void setUp() throws IOException {
        // Saved before the overwrite below, because the tested providers read these static fields.
        oldCache = Util.cacheDir;
        oldTemp = Util.tempDir;
        Util.cacheDir = tmp.newFolder("cache");
        Util.tempDir = tmp.newFolder("temp");
        // Written to disk first and read back whole, so the handler can declare an exact
        // Content-Length.
        ofd = Files.readAllBytes(Ofd.twoPages().write(new File(tmp.getRoot(), "two.ofd")).toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // Only the exact path /doc.ofd is found; any other path, such as /missing.ofd, gets a
            // 404.
            boolean found = "/doc.ofd".equals(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, which suits the 404; for 200
            // the exact byte count is declared.
            ex.sendResponseHeaders(found ? 200 : 404, found ? ofd.length : -1);
            if (found) {
                ex.getResponseBody().write(ofd);
            }
            // Closing the exchange ends the response; without it the client would keep waiting for
            // more data.
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void tearDown() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
        Util.cacheDir = oldCache;
        Util.tempDir = oldTemp;
        // deleteQuietly also removes whole directories, such as store_ and user folders, and
        // ignores files that were never created.
        created.forEach(FileUtils::deleteQuietly);
    }

    /** The configured resource.provider, created as ReaderServlet does. */
    static OFDResource create(Class<?> c) throws Exception {
        // findAndNew is private, hence setAccessible; it is static, so invoke gets null as the
        // target.
        Method m = Util.class.getDeclaredMethod("findAndNew", String.class, Class.class);
        m.setAccessible(true);
        // Any exception thrown inside findAndNew reaches the caller wrapped in
        // InvocationTargetException.
        return (OFDResource) m.invoke(null, c.getName(), OFDResource.class);
    }

    private static File track(File f) {
        created.add(f);
        return f;
    }

    /**
     * The file name has no leading slash, so "doc.ofd" becomes the handler's /doc.ofd path on the
     * bound port.
     */
    private static String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private static Map<String, String> user(String u) {
        // Argument map holding only the user under OFDResource.ARG_USER.
        return Collections.singletonMap(OFDResource.ARG_USER, u);
    }

    private static byte[] bytes(Result r) throws IOException {
        // Try-with-resources closes the stream, so no file handle stays open on files that
        // tearDown later deletes.
        try (InputStream in = r.stream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Each call to data() opens a new stream over the UTF-8 bytes of text, so the entry can be
     * read more than once.
     */
    private static OFDPersist.UserData data(String text) {
        return new OFDPersist.UserData() {
            public String type() {
                return "sig";
            }
            public String id() {
                // No id is supplied; the test expects add to assign one.
                return null;
            }
            public Result data() {
                return new Result(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            }
        };
    }

    /** Directory, store_id/version (newest wins), next/save, version modes, permissions, Util.tempDir. */
    @Test
    public void simpleResourceServesDirectoryStoreAndTempDir() throws Exception {
        OFDResource r = create(SimpleOFDResource.class);
        String id = "provtest-simple.ofd";
        // Written into the configured directory and recorded, so tearDown removes it.
        File doc = track(Ofd.twoPages().write(new File(DOCS, id)));
        // Saved versions of the id land in this store_ directory as files named by their version
        // number; it is created by save, not here.
        File store = track(new File(DOCS, "store_" + id));
        Info first = r.info(id);
        // Before any save, the version is the document file's lastModified time.
        assertEquals(doc.lastModified(), first.version());
        assertEquals(doc.length(), first.size());

        OFDStorage storage = (OFDStorage) r;
        // next must return a version greater than the current one.
        long v2 = storage.next(id, first.version());
        assertTrue(v2 > first.version());
        // A different one-page document, so the saved bytes can be told apart from the original.
        byte[] saved = Files.readAllBytes(Ofd.doc().page(Ofd.text(1, 10, 10, "v2")).write(tmp.newFile()).toPath());
        assertTrue(storage.save(id, v2, new ByteArrayInputStream(saved), Collections.emptyMap()));
        // A lower version (v2 - 5) written after v2 is still ignored by info below: the largest
        // version number wins, not the file written last.
        FileUtils.writeByteArrayToFile(new File(store, String.valueOf(v2 - 5)), ofd);
        assertEquals(v2, r.info(id).version());
        assertEquals(saved.length, r.info(id).size());
        assertArrayEquals(saved, bytes(r.fetch(id, v2)));
        // The original version stays reachable after the save.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), bytes(r.fetch(id, first.version())));

        // version mode "now": info gives the current time, and fetch of that version serves the newest
        Field mode = SimpleOFDResource.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.setInt(null, SimpleOFDResource.MODE_NOW);
        try {
            long now = System.currentTimeMillis();
            Info info = r.info(id);
            assertTrue(info.version() >= now);
            assertArrayEquals(saved, bytes(r.fetch(id, info.version())));
        } finally {
            mode.setInt(null, SimpleOFDResource.MODE_LAST);
        }

        Permission p = r.check(id, user("u1"));
        // Any named user gets every right; with no user in the arguments even reading is refused.
        assertTrue(p.canRead() && p.canCopy() && p.canDownload() && p.canPrint() && p.canWrite());
        assertFalse(r.check(id, Collections.emptyMap()).canRead());
        // ids outside directory: ../../pom.xml exists beside target/
        assertSame(Info.NOT_FOUND, r.info("../../pom.xml"));
        assertSame(Result.NOT_FOUND, r.fetch("../../pom.xml", 0));
        assertFalse(r.check("../../pom.xml", user("u1")).canRead());

        // This file lies in Util.tempDir, not in target/docs, and is still found; fetch with the
        // arbitrary version 1 returns its bytes.
        File temp = Ofd.twoPages().write(new File(Util.tempDir, "provtest-temp.ofd"));
        assertEquals(temp.lastModified(), r.info("provtest-temp.ofd").version());
        assertArrayEquals(Files.readAllBytes(temp.toPath()), bytes(r.fetch("provtest-temp.ofd", 1)));
    }

    /** OFDPersist keeps numbered entries per user. */
    @Test
    public void simpleResourcePersistsNumberedEntriesPerUser() throws Exception {
        OFDPersist p = (OFDPersist) create(SimpleOFDResource.class);
        String u = "provtest-user";
        // A user's entries live in the directory target/docs/<user>, deleted once it is empty.
        File dir = track(new File(DOCS, u));
        // Ids are handed out in order from "0"; twelve entries reach two digits, so get(11) having
        // id "11" shows numeric order, where string order would put "9" last.
        for (int i = 0; i < 12; i++) {
            assertEquals(String.valueOf(i), p.add(data("d" + i), u, null));
        }
        List<? extends OFDPersist.UserData> list = p.query("sig", u, null);
        assertEquals(12, list.size());
        assertEquals("11", list.get(11).id());
        assertEquals("sig", list.get(11).type());
        assertEquals("d11", new String(bytes(list.get(11).data()), StandardCharsets.UTF_8));
        assertTrue(p.query("sig", "provtest-other", null).isEmpty());

        assertTrue(p.delete("sig", u, "0", null));
        // Deleting "0" does not renumber the rest; the first entry is now "1".
        assertEquals("1", p.query("sig", u, null).get(0).id());
        for (int i = 1; i < 12; i++) {
            assertTrue(p.delete("sig", u, String.valueOf(i), null));
        }
        // Removing the last entry removes the user's directory too.
        assertFalse(dir.exists());

        // a user outside directory
        assertNull(p.add(data("x"), "../provtest-out", null));
        assertFalse(new File(DOCS.getParentFile(), "provtest-out").exists());
        assertFalse(p.delete("sig", "../provtest-out", "0", null));
    }

    /** ServiceLoader services (remembered in the LRUMap), then legacy services, then SimpleOFDResource. */
    @Test
    public void proxyAsksServicesThenLegacyThenSimple() throws Exception {
        OFDResourceProxy proxy = new OFDResourceProxy();
        String svc = ProvTestService.PREFIX + "a";
        OFDMarkable.Mark mark = new OFDMarkable.TextMark("m", new Font("Serif", Font.PLAIN, 10));
        // The mark is registered before the proxy first sees the id.
        ProvTestService.MARKS.put(svc, mark);
        // Returns null although the service holds a mark; the test expects mark to use only
        // services the proxy already remembers for the id, and none is remembered yet.
        assertNull(proxy.mark(Type.read, svc, null));
        // Both test providers own this prefix; the name "svc" shows the service answered before
        // the legacy provider, and after this call mark finds it.
        assertEquals("svc", proxy.info(svc).name()); // the legacy service knows it too
        assertSame(mark, proxy.mark(Type.read, svc, null));
        assertSame(Permission.ALLOW_ALL, proxy.check(svc, null));

        String old = "provtest-legacy:b";
        Info info = proxy.info(old);
        assertEquals("legacy", info.name());
        // The legacy DocInfo's lastModify (123000 ms) becomes the version.
        assertEquals(123000L, info.version());
        assertArrayEquals(ProvTestLegacy.DATA, bytes(proxy.fetch(old, info.version())));
        Permission p = proxy.check(old, user("u"));
        // The legacy authority JSON sets only copy to false, so every other right stays granted.
        assertTrue(p.canRead() && p.canDownload() && p.canPrint() && p.canWrite());
        assertFalse(p.canCopy());
        OldResourceProxy legacy = new OldResourceProxy();
        // OldResourceProxy returns null for unknown ids, unlike the NOT_FOUND constants the main
        // proxy gives.
        assertNull(legacy.info("provtest-none"));
        assertNull(legacy.fetch("provtest-none", 1));
        assertNull(legacy.check("provtest-none", user("u")));

        // An id with neither test prefix falls through to SimpleOFDResource in target/docs.
        String id = "provtest-proxy.ofd";
        File doc = track(Ofd.twoPages().write(new File(DOCS, id)));
        assertEquals(doc.lastModified(), proxy.info(id).version());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), bytes(proxy.fetch(id, 1)));
        assertTrue(proxy.check(id, user("u")).canRead());
        assertSame(Info.NOT_FOUND, proxy.info("../../pom.xml"));

        // the LRUMap keeps the 100 ids used last
        OFDResourceProxy lru = new OFDResourceProxy();
        String id0 = ProvTestService.PREFIX + "lru0", id1 = ProvTestService.PREFIX + "lru1";
        ProvTestService.MARKS.put(id0, mark);
        ProvTestService.MARKS.put(id1, mark);
        // Fills the map with exactly 100 ids, lru0 to lru99, lru0 being the oldest.
        for (int i = 0; i < 100; i++) {
            lru.info(ProvTestService.PREFIX + "lru" + i);
        }
        // This lookup makes lru0 the most recently used entry.
        assertNotNull(lru.mark(Type.read, id0, null));
        // The 101st id evicts the eldest entry, which is now lru1, not lru0.
        lru.info(ProvTestService.PREFIX + "lru100");
        assertNotNull(lru.mark(Type.read, id0, null));
        assertNull(lru.mark(Type.read, id1, null));
    }

    /** An http id is downloaded once into the cache and opens; an unknown one is not found. */
    @Test
    public void proxyDownloadsHttpIdsOnce() throws Exception {
        OFDResource proxy = new OFDResourceProxy();
        String id = url("doc.ofd");
        // Counter before the calls, since hits is shared with the other tests.
        int before = hits.get();
        Info info = proxy.info(id);
        // The name is the last path segment of the url and the size is the downloaded length.
        assertEquals("doc.ofd", info.name());
        assertEquals(ofd.length, info.size());
        Result r = proxy.fetch(id, info.version());
        // The download lands in the cache directory Util.baseDir computes for the id.
        assertEquals(Util.baseDir(id), r.file().getParentFile());
        assertArrayEquals(ofd, bytes(r));
        assertEquals(info.version(), proxy.info(id).version());
        // info, fetch and the second info made one request in all: later calls use the cached
        // file.
        assertEquals(1, hits.get() - before);
        assertTrue(proxy.check(id, null).canRead());
        // The renderer reads through the proxy and sees the two pages of the served document.
        try (JNIRender render = new JNIRender(proxy, id, -1)) {
            assertEquals(2, render.count());
        }

        // A 404 gives Info.NOT_FOUND from info, but fetch throws FileNotFoundException instead of
        // returning a constant.
        assertSame(Info.NOT_FOUND, proxy.info(url("missing.ofd")));
        try {
            proxy.fetch(url("missing.ofd"), 1);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /** HttpCustomResource formats the id into its url with sw.web.host empty and sw.web.port set. */
    @Test
    public void httpCustomFormatsIdIntoUrl() throws Exception {
        // With the host empty and the port set to the test server, the id is requested from that
        // server; both properties are cleared in finally so other tests see the defaults.
        System.setProperty("sw.web.host", "");
        System.setProperty("sw.web.port", String.valueOf(server.getAddress().getPort()));
        try {
            OFDResource r = create(HttpCustomResource.class);
            Info info = r.info("doc.ofd");
            assertEquals(ofd.length, info.size());
            assertArrayEquals(ofd, bytes(r.fetch("doc.ofd", info.version())));
            assertTrue(r.check("doc.ofd", null).canRead());
            // The server's 404 for any path but /doc.ofd turns into Info.NOT_FOUND.
            assertSame(Info.NOT_FOUND, r.info("missing.ofd"));
        } finally {
            System.clearProperty("sw.web.host");
            System.clearProperty("sw.web.port");
        }
    }

    /** IPagableOFDResource as the configured provider, bridged to info, fetch and check. */
    @Test
    public void legacyProviderWorksAsConfiguredProvider() throws Exception {
        OFDResource r = create(IPagableOFDResource.class);
        // The id is the path relative to the working folder, the same string the provider is
        // given.
        File doc = Ofd.twoPages().write(new File("target/legacy/legacy.ofd"));
        String id = "target/legacy/legacy.ofd";
        Info info = r.info(id);
        assertEquals(doc.length(), info.size());
        // The legacy getFileInfo time and the bridged info version both equal the file's
        // lastModified.
        assertEquals(doc.lastModified(), ((IPagableResource) r).getFileInfo(id).getLastModify().getTime());
        assertEquals(doc.lastModified(), info.version());
        assertArrayEquals(Files.readAllBytes(doc.toPath()), bytes(r.fetch(id, info.version())));
        // The user "admin" may write; any other user gets every right except write.
        assertTrue(r.check(id, user("admin")).canWrite());
        Permission p = r.check(id, user("u"));
        assertTrue(p.canRead() && p.canCopy() && p.canDownload() && p.canPrint());
        assertFalse(p.canWrite());
        try (JNIRender render = new JNIRender(r, id, -1)) {
            assertEquals(2, render.count());
        }
        // Unknown ids give the shared NOT_FOUND constants, not null.
        assertSame(Info.NOT_FOUND, r.info(id + ".none"));
        assertSame(Result.NOT_FOUND, r.fetch(id + ".none", 1));
        // Only files inside the working directory are served.
        File outside = Ofd.twoPages().write(tmp.newFile("outside.ofd"));
        // Both an absolute path and a relative one climbing with ".." out of the working folder
        // into the temporary folder are refused.
        for (String other : new String[] {outside.getAbsolutePath(),
                new File("").getAbsoluteFile().toPath().relativize(outside.toPath()).toString()}) {
            assertSame(Info.NOT_FOUND, r.info(other));
            assertSame(Result.NOT_FOUND, r.fetch(other, 1));
        }
    }
}
