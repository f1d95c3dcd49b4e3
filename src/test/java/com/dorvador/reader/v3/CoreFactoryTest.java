/*
 * Two JUnit tests on the v3 document core. The first points Util's cache and temp folders at a
 * temporary folder and shortens CoreFactory.delay. It then follows one written document through
 * two JNIRender instances and CoreFactory.produce/destroy calls, polling until the shared
 * OFDocument reports closed before opening it again. The second lays out numbered version folders
 * by hand, with a lock marker for version 2 that a thread deletes after 300 ms, and checks which
 * data FileAccessNIO.selectData returns. isOpen probes a document by reading its first page and
 * takes IllegalStateException as closed.
 */
package com.dorvador.reader.v3;

import com.dorvador.ofd.render.OFDocument;
import com.dorvador.reader.Ofd;
import com.dorvador.reader.impl.JNIRender;
import com.dorvador.reader.impl.JNIRenderTest;
import com.dorvador.reader.resource.OFDResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** One open document per (hash, version) for renders and edit jobs, closed after the last release. */
public class CoreFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sharedUntilTheLastReleaseThenReopened() throws Exception {
        // Util's folders are static and must be set before any render, since Util.baseDir below
        // derives the hash folder from them.
        Util.cacheDir = tmp.newFolder("cache");
        Util.tempDir = tmp.newFolder("temp");
        File ofd = Ofd.twoPages().write(new File(tmp.getRoot(), "doc.ofd"));
        // The hash is the name of the document's base folder, the key produce takes, so the edit
        // job below meets the renders' core.
        String id = ofd.getAbsolutePath(), hash = Util.baseDir(id).getName();
        // The old delay is kept so the finally block can restore the static for later tests; 50 is
        // well below the 100 ms sleep further down.
        long delay = CoreFactory.delay;
        CoreFactory.delay = 50;
        try {
            JNIRender a = new JNIRender(JNIRenderTest.FILES, id, 1, ofd);
            JNIRender b = new JNIRender(JNIRenderTest.FILES, id, 1, ofd);
            OFDocument doc = a.document();
            assertSame(doc, b.document());
            // an edit job asks for the same hash and version
            CoreFactory.Core job = CoreFactory.instance().produce(ofd, hash, 1);
            assertSame(doc, job.document());
            // Version 2 is another key, so produce opens a second document; it is destroyed at
            // once so only version 1's holders remain.
            assertNotSame(doc, CoreFactory.instance().produce(ofd, hash, 2).document());
            CoreFactory.instance().destroy(hash, 2);

            a.dispose();
            CoreFactory.instance().destroy(hash, 1);
            // The sleep outlasts the delay, so closing while b still holds the document would show
            // in the next check.
            Thread.sleep(100);
            assertTrue("b still holds it", isOpen(doc));
            b.dispose();
            // Closing is not immediate, so the test polls every 20 ms for up to 5 seconds.
            long end = System.currentTimeMillis() + 5000;
            while (isOpen(doc)) {
                if (System.currentTimeMillis() > end) {
                    fail("not closed after the last release");
                }
                Thread.sleep(20);
            }

            // A render made after the close gets a fresh document, which still reads both pages.
            JNIRender c = new JNIRender(JNIRenderTest.FILES, id, 1, ofd);
            assertNotSame(doc, c.document());
            assertEquals(2, c.count());
            c.dispose();
        } finally {
            CoreFactory.delay = delay;
        }
    }

    @Test
    public void dataOfAFailedWriterFallsBackToAnOlderVersion() throws Exception {
        // Versions live in numbered folders under base; version 1 already holds complete data with
        // the text "old".
        File base = tmp.newFolder("base"), old = new File(base, "1/.data");
        FileUtils.writeStringToFile(old, "old", "UTF-8");
        // a writer of this JVM holds version 2, then fails and removes its marker
        final File marker = new File(base, "2/.data.lock");
        // The marker's content is the RuntimeMXBean name, the identity of this JVM.
        FileUtils.writeStringToFile(marker, ManagementFactory.getRuntimeMXBean().getName(), "UTF-8");
        OFDResource producer = new OFDResource() {
            public Info info(String id) {
                return new Info(id, 3, 2);
            }

            public Result fetch(String id, long version) {
                return new Result(new ByteArrayInputStream("new".getBytes()));
            }

            public Permission check(String id, Map<String, ?> args) {
                return Permission.ALLOW_ALL;
            }
        };
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignore) {
            }
            // Deleting the marker without ever writing 2/.data stands for the writer failing.
            FileUtils.deleteQuietly(marker);
        });
        writer.start();
        AtomicReference<File> far = new AtomicReference<File>();
        // With a 5000 limit the call must answer with version 1's data and put that version's
        // folder into far.
        assertEquals(old, FileAccessNIO.selectData(producer, "doc", base, far, 5000));
        assertEquals(old.getParentFile(), far.get());
        // Joining keeps the writer thread from outliving the test and its temporary folder.
        writer.join();
    }

    private static boolean isOpen(OFDocument doc) {
        try {
            return doc.getPageAt(0) != null;
        } catch (IllegalStateException closed) {
            return false;
        }
    }
}
