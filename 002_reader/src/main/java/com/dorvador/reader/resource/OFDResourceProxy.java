package com.dorvador.reader.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorvador.reader.v3.Util;

import ralleza.defs.DocInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks providers in order. First come the OFDResource services found by ServiceLoader; if there
 * are none, the legacy IPagableResource providers are used instead. SimpleOFDResource answers
 * whenever neither gives a result.
 */
public class OFDResourceProxy implements OFDResource {

	private static Logger log = LoggerFactory
			.getLogger(OFDResourceProxy.class);

	private static List<OFDResource> list = new ArrayList<OFDResource>();

	private OldResourceProxy old = new OldResourceProxy();

	private SimpleOFDResource simple = new SimpleOFDResource();

	private Gson gson = new Gson();

	static {
		ServiceLoader<OFDResource> loader = ServiceLoader
				.load(OFDResource.class);
		for (OFDResource r : loader) {
			list.add(r);
		}
	}

	@Override
	public Info info(String id) {
		if (list.isEmpty()) {
			DocInfo di = old.getFileInfo(id);
			if (di != null) {
				// With no last-modify date the version is 0.
				long v = 0;
				if (di.getLastModify() != null)
					v = di.getLastModify().getTime();
				return new Info(di.getDocName(), di.getFileSize(), v);
			}
		} else {
			for (OFDResource r : list) {
				Info info = r.info(id);
				// Identity check against the sentinel: the first provider returning anything else
				// wins.
				if (info != Info.NOT_FOUND) {
					return info;
				}
			}
		}
		return simple.info(id);
	}

	@Override
	public Result fetch(String id, long version) throws IOException {
		if (list.isEmpty()) {
			try {
				InputStream in = old.getFileStream(id);
				if (in != null) {
					return new Result(in);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else {
			for (OFDResource r : list) {
				Result ret = r.fetch(id, version);
				if (ret != Result.NOT_FOUND) {
					return ret;
				}
			}
		}
		return simple.fetch(id, version);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Permission check(String id, Map<String, ?> args) {
		if (list.isEmpty()) {
			try {
				// A non-String user value throws ClassCastException. It is logged below and the
				// fallback applies.
				String user = args == null ? null : (String) args.get(ARG_USER);
				String json = old.getDocAuthority(id, user,
						args == null ? null : gson.toJson(args));
				if (json != null) {
					Map<String, Object> map = gson.fromJson(json,
							new TypeToken<Map<String, Object>>() {
							}.getType());
					// Each flag is read with true as the default argument.
					boolean read = Util.booleanValue(map.get("read"), true);
					boolean copy = Util.booleanValue(map.get("copy"), true);
					boolean print = Util.booleanValue(map.get("print"), true);
					boolean download = Util.booleanValue(map.get("download"), true);
					return new Permission(read, copy, download, print);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else {
			for (OFDResource r : list) {
				Permission ret = r.check(id, args);
				// Here null, not a sentinel, means the provider has no answer.
				if (ret != null) {
					return ret;
				}
			}
		}
		return simple.check(id, args);
	}

}
