/*
 * Answers info, fetch, check and mark by asking providers in a fixed order. First come the
 * OFDResource services found by ServiceLoader, then the legacy OldResourceProxy, then
 * HttpClientResource for http(s) ids, and last SimpleOFDResource. When a service answers info, it
 * is remembered per id, and later fetch, check and mark calls for that id go straight to it.
 * Fallbacks further down the chain are only reached when every earlier step gives no answer.
 */
package com.dorvador.reader.resource;

import com.dorvador.reader.v3.LRUMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks providers in order. First come the OFDResource services found by ServiceLoader; if there
 * is no answer, the legacy IPagableResource providers through OldResourceProxy, then
 * HttpClientResource for http(s) ids. SimpleOFDResource answers whenever none gives a result.
 * The service that knows an id is remembered, in an LRUMap of 100 ids.
 */
public class OFDResourceProxy implements OFDResource, OFDMarkable {

    private static Logger log = LoggerFactory.getLogger(OFDResourceProxy.class);

    /**
     * Static, so every proxy instance shares it: a provider added through add() on one instance is
     * also asked by all the others.
     */
    private static List<OFDResource> list = new ArrayList<OFDResource>();

    static {
        ServiceLoader<OFDResource> loader = ServiceLoader.load(OFDResource.class);
        for (OFDResource r : loader) {
            list.add(r);
            log.debug("Find OFDResource implement {}", r);
        }
    }

    private OldResourceProxy old;
    private HttpClientResource http;
    private SimpleOFDResource simple;
    /**
     * Filled only by info, so a fetch or check made before info for an id walks the whole service
     * list; holds at most 100 ids.
     */
    private Map<String, OFDResource> map;

    public OFDResourceProxy() {

        this.old = new OldResourceProxy();
        this.http = new HttpClientResource();
        this.simple = new SimpleOFDResource();
        this.map = new LRUMap<>(100);
    }

    private boolean isHTTP(String id) {
        if (id == null) {
            return false;
        }
        String path = id.toLowerCase();
        return path.startsWith("http:") || path.startsWith("https:");
    }

    public void add(OFDResource o) {
        // A provider already in the list, by equals, is not added a second time.
        if (o != null && !list.contains(o)) {
            list.add(o);
        }
    }

    @Override
    public Info info(String id) {
        if (!list.isEmpty()) {
            Info o;
            for (OFDResource r : list) {
                o = r.info(id);
                // Both null and the NOT_FOUND sentinel (compared by identity) mean no answer; the
                // first other answer wins and its service is remembered for this id.
                if (o != null && o != OFDResource.Info.NOT_FOUND) {
                    map.put(id, r);
                    return o;
                }
            }
        }
        Info info = old.info(id);
        // Any non-null answer from the legacy proxy is returned as is, so the http and simple
        // providers are reached only when it gives null.
        if (info != null) return info;
        if (isHTTP(id)) {
            return http.info(id);
        }
        return simple.info(id);
    }

    @Override
    public Result fetch(String id, long version) throws IOException {
        if (!list.isEmpty()) {
            OFDResource provider = map.get(id);
            // A remembered service's result is returned even when it is NOT_FOUND; the later
            // fallbacks are not tried.
            if (provider != null) {
                return provider.fetch(id, version);
            }
            Result o;
            for (OFDResource r : list) {
                o = r.fetch(id, version);
                if (o != null && o != OFDResource.Result.NOT_FOUND) {
                    return o;
                }
            }
        }
        Result ret = old.fetch(id, version);
        if (ret != null) return ret;
        if (isHTTP(id)) {
            return http.fetch(id, version);
        }
        return simple.fetch(id, version);
    }

    @Override
    public Permission check(String id, Map<String, ?> args) {
        if (!list.isEmpty()) {
            OFDResource provider = map.get(id);
            if (provider != null) {
                return provider.check(id, args);
            }
            Permission p;
            for (OFDResource r : list) {
                p = r.check(id, args);
                // Here null, not a sentinel, means the provider has no answer.
                if (p != null) {
                    return p;
                }
            }
        }
        Permission ret = old.check(id, args);
        if (ret != null) return ret;
        if (isHTTP(id)) {
            return http.check(id, args);
        }
        return simple.check(id, args);
    }

    @Override
    public Mark mark(Type type, String id, Map<String, ?> data) {
        if (!list.isEmpty()) {
            OFDResource provider = map.get(id);
            // With no remembered service, or one that is not OFDMarkable, the call falls through;
            // http ids then get null.
            if (provider instanceof OFDMarkable) {
                return ((OFDMarkable) provider).mark(type, id, data);
            }
        }
        if (isHTTP(id)) {
            return null;
        }
        return simple.mark(type, id, data);
    }

}
