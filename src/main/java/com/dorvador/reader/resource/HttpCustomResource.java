/*
 * Resolves a document id to an HTTP URL and hands it to the inherited HttpClientResource calls.
 * The URL template is read once, in the static block, from this class's properties file merged
 * with the custom_resource settings, and all instances share it. Both info and fetch format the
 * URL for the id and pass it along with Util.baseDir(id).
 */
package com.dorvador.reader.resource;

import com.dorvador.reader.v3.Util;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCustomResource extends HttpClientResource implements OFDResource {

    private static Logger log = LoggerFactory.getLogger(HttpCustomResource.class);

    private static String url;

    static {
        Map<String,String> config = Util.mergeConfig(Util.loadConfig(HttpCustomResource.class.getResourceAsStream("/META-INF/config/" + HttpCustomResource.class.getSimpleName() + ".properties")),"custom_resource");
        url = config.get("url");
    }

    private String formatUrl(String code) {

        String ip = System.getProperty("sw.web.host");
        String port = System.getProperty("sw.web.port");
        // The {port} placeholder takes the sw.web.port system property and {file} takes the
        // document id itself.
        String ret = url.replaceAll("", ip).replaceAll("\\{port}",port).replaceAll("\\{file}",code);

        log.debug("format url is {}", ret);
        return ret;

    }

    @Override
    public Info info(String id) {
        String url = formatUrl(id);
        return check(Util.baseDir(id), url);
    }

    @Override
    public Result fetch(String id, long version) throws IOException {
        String url = formatUrl(id);
        return new Result(download(Util.baseDir(id), url, version));
    }


}
