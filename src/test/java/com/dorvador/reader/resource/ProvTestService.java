package com.dorvador.reader.resource;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OFDResource service registered for the tests (META-INF/services). It answers only ids starting
 * with PREFIX, so other tests sharing the classpath still reach the rest of the proxy chain.
 */
public class ProvTestService implements OFDResource, OFDMarkable {

    public static final String PREFIX = "provtest-svc:";
    public static final Map<String, File> FILES = new ConcurrentHashMap<>();
    public static final Map<String, Mark> MARKS = new ConcurrentHashMap<>();

    private static boolean own(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    @Override
    public Info info(String id) {
        if (!own(id)) {
            return Info.NOT_FOUND;
        }
        File f = FILES.get(id);
        return f == null ? new Info("svc", 0, 1) : new Info("svc", f.length(), f.lastModified());
    }

    @Override
    public Result fetch(String id, long version) {
        File f = own(id) ? FILES.get(id) : null;
        return f == null ? Result.NOT_FOUND : new Result(f);
    }

    @Override
    public Permission check(String id, Map<String, ?> args) {
        return own(id) ? Permission.ALLOW_ALL : null;
    }

    @Override
    public Mark mark(Type type, String id, Map<String, ?> data) {
        return own(id) ? MARKS.get(id) : null;
    }
}
