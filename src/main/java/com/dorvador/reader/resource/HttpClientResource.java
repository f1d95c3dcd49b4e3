package com.dorvador.reader.resource;

import com.dorvador.reader.v3.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves http(s) ids: the URL is downloaded once into the id's cache folder (Util.baseDir), and
 * info and fetch answer from that file. The version is the time of the download.
 */
public class HttpClientResource implements OFDResource {

    private static Logger log = LoggerFactory.getLogger(HttpClientResource.class);

    // name of the downloaded document in the cache folder
    private static final String DOWNLOAD = ".http";

    @Override
    public Info info(String id) {
        return check(Util.baseDir(id), id);
    }

    @Override
    public Result fetch(String id, long version) throws IOException {
        return new Result(download(Util.baseDir(id), id, version));
    }

    /** Any URL may be read. */
    @Override
    public Permission check(String id, Map<String, ?> args) {
        return new Permission(true);
    }

    /** Info of the downloaded URL, NOT_FOUND when the server has no such document. */
    protected Info check(File baseDir, String url) {
        try {
            File file = get(baseDir, url);
            if (file != null) {
                return new Info(name(url), file.length(), file.lastModified());
            }
            log.warn("Not found {}", url);
        } catch (IOException e) {
            log.error("Request {} failed: {}", url, e.getMessage());
        }
        return Info.NOT_FOUND;
    }

    /** The downloaded URL. It is kept once per id, so it serves every version info reported. */
    protected File download(File baseDir, String url, long version) throws IOException {
        File file = get(baseDir, url);
        if (file == null) {
            throw new FileNotFoundException(url);
        }
        log.debug("Fetch ver={} of {}", version, url);
        return file;
    }

    // downloads into a part file first, so a failed download leaves nothing behind
    private File get(File baseDir, String url) throws IOException {
        File file = new File(baseDir, DOWNLOAD);
        if (file.exists()) {
            return file;
        }
        File part = File.createTempFile(DOWNLOAD, ".part", Util.mkdir(baseDir));
        try {
            if (Util.doGet(part, url, true) == null) {
                return null;
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } finally {
            FileUtils.deleteQuietly(part);
        }
    }

    // last path element of the URL, without its query
    private static String name(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q != -1) {
            path = path.substring(0, q);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
