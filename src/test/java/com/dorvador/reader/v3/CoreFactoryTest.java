package com.dorvador.reader.v3;

import com.dorvador.ofd.render.OFDocument;
import com.dorvador.reader.Ofd;
import com.dorvador.reader.impl.JNIRender;
import com.dorvador.reader.impl.JNIRenderTest;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** D4: one open document per (hash, version) for renders and edit jobs, closed after the last release. */
public class CoreFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sharedUntilTheLastReleaseThenReopened() throws Exception {
        Util.cacheDir = tmp.newFolder("cache");
        Util.tempDir = tmp.newFolder("temp");
        File ofd = Ofd.twoPages().write(new File(tmp.getRoot(), "doc.ofd"));
        String id = ofd.getAbsolutePath(), hash = Util.baseDir(id).getName();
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
            assertNotSame(doc, CoreFactory.instance().produce(ofd, hash, 2).document());
            CoreFactory.instance().destroy(hash, 2);

            a.dispose();
            CoreFactory.instance().destroy(hash, 1);
            Thread.sleep(100);
            assertTrue("b still holds it", isOpen(doc));
            b.dispose();
            long end = System.currentTimeMillis() + 5000;
            while (isOpen(doc)) {
                if (System.currentTimeMillis() > end) {
                    fail("not closed after the last release");
                }
                Thread.sleep(20);
            }

            JNIRender c = new JNIRender(JNIRenderTest.FILES, id, 1, ofd);
            assertNotSame(doc, c.document());
            assertEquals(2, c.count());
            c.dispose();
        } finally {
            CoreFactory.delay = delay;
        }
    }

    private static boolean isOpen(OFDocument doc) {
        try {
            return doc.getPageAt(0) != null;
        } catch (IllegalStateException closed) {
            return false;
        }
    }
}
