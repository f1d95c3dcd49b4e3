package com.dorvador.reader.v3;

import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.model.OFDAnnotation;
import com.dorvador.ofd.render.util.Annotations;
import com.dorvador.reader.Ofd;
import com.dorvador.reader.resource.SimpleOFDResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The edit jobs' setting as the servlet makes it: a SimpleOFDResource on a temp folder holding
 * Ofd.twoPages() (with annotation 50 on page 0) under a unique id, and the cache folders the
 * servlet sets.
 */
final class EditFixture {

    /** A Path annotation (id 50) on page 0, as a stored document has it. */
    static final String ANNOTS = "<ofd:Annotations>Annots/Annotations.xml</ofd:Annotations>";

    final Stored res;
    final String id;

    /** The provider the servlet would make, keeping the write-back map of the last save. */
    static class Stored extends SimpleOFDResource {
        volatile Map<String, ?> data;

        Stored(String dir) {
            super(dir);
        }

        @Override
        public boolean save(String id, long version, InputStream ofd, Map<String, ?> data) throws IOException {
            this.data = data;
            return super.save(id, version, ofd, data);
        }
    }

    EditFixture(File dir, String id) throws IOException {
        Util.cacheDir = new File(dir, "cache");
        Util.tempDir = new File(dir, "temp");
        this.id = id;
        Ofd.twoPages().document(ANNOTS)
                .file("Annots/Annotations.xml", "<ofd:Annotations xmlns:ofd=\"http://www.ofdspec.org/2016\">"
                        + "<ofd:Page PageID=\"1\"><ofd:FileLoc>Page_0/Annotation.xml</ofd:FileLoc></ofd:Page>"
                        + "</ofd:Annotations>")
                .file("Annots/Page_0/Annotation.xml", "<ofd:PageAnnot xmlns:ofd=\"http://www.ofdspec.org/2016\">"
                        + "<ofd:Annot ID=\"50\" Type=\"Path\" Subtype=\"Sketch\" Creator=\"t\"><ofd:Remark>old</ofd:Remark>"
                        + "<ofd:Appearance Boundary=\"10 10 20 20\">" + Ofd.path(51, "0 0 20 20", "M 0 0 L 20 20")
                        + "</ofd:Appearance></ofd:Annot></ofd:PageAnnot>")
                .write(new File(dir, id));
        res = new Stored(dir.getPath());
    }

    /** The version the servlet passes: the provider's current one. */
    long version() {
        return res.info(id).version();
    }

    /** Polls Alter.result until the job has finished. */
    static Alter.Ret await(String uid) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Alter.Ret ret = Alter.result(uid);
            if (ret.isFinish()) {
                return ret;
            }
            Thread.sleep(20);
        }
        fail("job " + uid + " did not finish");
        return null;
    }

    /** Waits for an OK job and checks it made the provider's new current version. */
    long awaitOK(String uid, long before) throws InterruptedException {
        Alter.Ret ret = await(uid);
        assertEquals(ret.message, Alter.RET_OK, ret.code);
        long v = Long.parseLong(ret.message);
        assertTrue(v > before);
        assertEquals(v, version());
        return v;
    }

    /** The annotations of a page of the stored version, read from a fresh open of its file. */
    List<OFDAnnotation> annots(long version, int page) throws Exception {
        OFDocument doc = OFDocument.open(res.fetch(id, version).file());
        try {
            return new ArrayList<>(Annotations.list(doc.getPageAt(page), -1));
        } finally {
            doc.close();
        }
    }

    static OFDAnnotation find(List<OFDAnnotation> list, String subtype) {
        for (OFDAnnotation a : list) {
            if (subtype.equals(a.getSubtype())) {
                return a;
            }
        }
        return null;
    }
}
