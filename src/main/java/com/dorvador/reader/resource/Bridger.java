package com.dorvador.reader.resource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorvador.reader.v3.Util;

import ralleza.content.IPagableResource;
import ralleza.defs.DocInfo;

import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a legacy IPagableResource as an OFDResource: its DocInfo becomes the Info, with the
 * last-modify time as the version; its stream becomes the Result; its getDocAuthority JSON
 * becomes the Permission. An id it does not know gives Info.NOT_FOUND, Result.NOT_FOUND and a
 * null Permission.
 */
public abstract class Bridger implements OFDResource {

	private static Logger log = LoggerFactory.getLogger(Bridger.class);

	private Gson gson = new Gson();

	protected abstract IPagableResource instance();

	@Override
	public Info info(String id) {
		IPagableResource old = instance();
		DocInfo di = old.getFileInfo(id);
		if (di != null) {
			// With no last-modify date the version is 0.
			long v = 0;
			if (di.getLastModify() != null)
				v = di.getLastModify().getTime();
			return new Info(di.getDocName(), di.getFileSize(), v);
		}
		return Info.NOT_FOUND;
	}

	@Override
	public Result fetch(String id, long version) {
		IPagableResource old = instance();
		try {
			InputStream in = old.getFileStream(id);
			if (in != null) {
				return new Result(in);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return Result.NOT_FOUND;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Permission check(String id, Map<String, ?> args) {
		IPagableResource old = instance();
		try {
			// A non-String user value throws ClassCastException. It is logged below and the
			// answer is null.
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
				boolean write = Util.booleanValue(map.get("write"), true);
				return new Permission(read, copy, download, print, write);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

}
