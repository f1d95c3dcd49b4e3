package com.dorvador.reader.resource;

import com.dorvador.reader.v3.Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleOFDResource implements OFDResource {

	private static Logger log = LoggerFactory
			.getLogger(SimpleOFDResource.class);

	private static Map<String, String> config;

	private static String directory;

	private static boolean[] perm;

	static {
		config = Util.loadConfig(SimpleOFDResource.class
				.getResourceAsStream("/META-INF/config/"
						+ SimpleOFDResource.class.getSimpleName()
						+ ".properties"));
		directory = config.get("directory");
		{
			// Format is "read;copy;download;print". Missing or empty grants all four, entries past
			// the fourth are ignored, and absent ones stay false. Example: "true;false" gives read
			// only.
			String permission = config.get("permission");
			if (permission == null || permission.length() == 0) {
				perm = new boolean[] { true, true, true, true };
			} else {
				String[] array = permission.split(";");
				perm = new boolean[4];
				for (int i = 0, l = array.length; i < l; i++) {
					boolean b = Util.booleanValue(array[i], false);
					if (i >= perm.length)
						break;
					perm[i] = b;
				}
			}
		}
	}

	/**
	 * Returns the file only if its canonical path stays under directory, otherwise null. The
	 * trailing separator stops "/docs2/x" from matching base "/docs".
	 */
	private static File resolve(String id) {
		try {
			String base = new File(directory, "").getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			File file = new File(directory, id);
			if (file.getCanonicalPath().startsWith(base))
				return file;
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public Info info(String id) {
		File file = resolve(id);
		if (file != null && file.exists()) {
			return new Info(file.getName(), file.length(), file.lastModified());
		}
		return Info.NOT_FOUND;
	}

	@Override
	public Result fetch(String id, long version) {
		File file = resolve(id);
		if (file != null && file.exists())
			return new Result(file);
		return Result.NOT_FOUND;
	}

	@Override
	public Permission check(String id, Map<String, ?> args) {
		// Without a user argument everything is refused, even for an existing file.
		String user = (String) (args == null ? null : args.get(ARG_USER));
		if (user == null) {
			log.warn("Not found parameter " + ARG_USER);
			return Permission.REFUSE_ALL;
		}
		File file = resolve(id);
		if (file != null && file.exists())
			return new Permission(perm[0], perm[1], perm[2], perm[3]);
		return Permission.REFUSE_ALL;
	}

}
