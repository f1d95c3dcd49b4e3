package com.dorvador.reader.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import ralleza.content.IPagableResource;
import ralleza.defs.DocInfo;
import ralleza.defs.ProviderInfo;

/**
 * Legacy provider registered for the tests (META-INF/services). It knows only ids starting with
 * "provtest-legacy:" and the ServiceLoader test ids (to show that the services come first).
 */
public class ProvTestLegacy implements IPagableResource {

    public static final byte[] DATA = { 1, 2, 3 };

    private static boolean own(String id) {
        return id != null && (id.startsWith(ProvTestService.PREFIX) || id.startsWith("provtest-legacy:"));
    }

    @Override
    public DocInfo getFileInfo(String docId) {
        if (!own(docId)) {
            return null;
        }
        DocInfo di = new DocInfo();
        di.setDocName("legacy");
        di.setFileSize(DATA.length);
        di.setLastModify(new Date(123000L));
        return di;
    }

    @Override
    public InputStream getFileStream(String docId) {
        return own(docId) ? new ByteArrayInputStream(DATA) : null;
    }

    @Override
    public String getDocAuthority(String docId, String userId, String argsJson) {
        return own(docId) ? "{\"copy\":false}" : null;
    }

    @Override
    public ProviderInfo getProviderInfo() {
        return null;
    }
}
