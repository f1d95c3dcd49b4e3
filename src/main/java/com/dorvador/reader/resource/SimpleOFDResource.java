/*
 * Serves documents from a configured root directory and stores edited versions under a "store_"
 * folder per document, each version file named by its number. info and fetch look first in that
 * version folder, then in root, then in Util.tempDir. Version numbers, permission flags and the
 * root are read once in the static block from the class's properties merged with
 * "simple_resource". The same class keeps per-user data as numbered files in one folder per user,
 * and every name is resolved so that it stays inside its base folder.
 */
package com.dorvador.reader.resource;

import com.dorvador.reader.v3.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleOFDResource implements OFDResource, OFDMarkable, OFDStorage , OFDPersist {
	
	private static Logger log = LoggerFactory.getLogger(SimpleOFDResource.class);

	/**
	 * Prefix of the per-document folder under root that holds saved versions.
	 */
	private static final String STORE = "store_";

	private static final String SIG = "";
	
	public static final int MODE_LAST = 1;
	public static final int MODE_NOW = 2;
	public static final int MODE_RAND = 3;
	
	private static String cfgRoot;
	private static int mode = MODE_LAST;
	private static boolean[] perm;
	private static Random random;

	private String root;

	static {
		Map<String, String> config = Util.mergeConfig(Util.loadConfig(SimpleOFDResource.class
				.getResourceAsStream("/META-INF/config/" + SimpleOFDResource.class.getSimpleName() + ".properties")), "simple_resource");
		cfgRoot = config.get("directory");
		
		// "now" and "random" switch the version mode; any other value, or none, keeps MODE_LAST.
		String type = config.get("version");
		if ("now".equals(type)) {
			mode = MODE_NOW;
		} else if ("random".equals(type)) {
			mode = MODE_RAND;
			random = new Random();
		}
		
		String permission = config.get("permission");
		perm  = new boolean[] {true,true,true,true,true};
		
		if (permission != null) {
			// Entries map in order to read, copy, download, print, write; missing ones stay true
			// and extra ones are ignored. For example, "true;false" gives read true, copy false
			// and the other three true.
			String[] array = permission.split(";");
			int l = array.length;
			for (int i = 0; i < l && i < perm.length; i++) {
				perm[i] = Util.booleanValue(array[i], true);
			}
		}
		log.info("Data file at {}", cfgRoot);
	}

	public SimpleOFDResource() {
		this(cfgRoot);
	}

	public SimpleOFDResource(String dir) {
		root = dir;
	}
	
	/**
	 * In MODE_LAST the file's own time is the version; MODE_NOW reports the current time on every
	 * call, and MODE_RAND the absolute value of a random long.
	 */
	private long version(long time) {
		switch (mode) {
		case MODE_LAST:
			return time;
		case MODE_NOW:
			return System.currentTimeMillis();
		case MODE_RAND:
			return Math.abs(random.nextLong());
		}
		return time;
	}

	private String name(long version) {
		return String.valueOf(version);
	}

	private String store(String id) {
		int index = id.lastIndexOf(SIG);
		if (index != -1) {
			return id.substring(0, index);
		}
		return id;
	}

	private static File resolve(String base, String name) {
		// A base of "base/." is canonicalized to base itself, so a name such as "../x" that climbs
		// out of it gives null.
		return within(new File(base, "."), new File(base, name));
	}

	private static File resolve(File base, String name) {
		return within(new File(base, "."), new File(base, name));
	}

	/**
	 * Returns the file only if its canonical path stays under base, otherwise null. Paths are
	 * compared by name elements, so "/docs2/x" does not match base "/docs".
	 */
	static File within(File base, File file) {
		try {
			File dir = base.getCanonicalFile();
			return file.getCanonicalFile().toPath().startsWith(dir.toPath()) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public Info info(String id) {

		log.debug("Call info of {}",id);

		File dir = resolve(root, STORE + store(id));
		if(dir != null && dir.exists()) {
			long[] vs = Util.nameToVersion(dir.listFiles());
			if(vs != null) {
				// The last entry of nameToVersion's result is taken as the newest stored version
				// and its file's length is reported.
				long v = vs[vs.length - 1];
				File file = new File(dir, name(v));
				// The version reported goes through version(), so in the now and random modes it
				// does not name a stored file.
				return new OFDResource.Info(id, file.length(), version(v));
			}
		}

		File file = resolve(root, id);
		if(file != null && file.exists()) {
			return new OFDResource.Info(id,file.length(),version(file.lastModified()));
		}
		file = resolve(Util.tempDir.getAbsolutePath(),id);
		if(file != null && file.exists()) {
			return new OFDResource.Info(id,file.length(),version(file.lastModified()));
		}

		return Info.NOT_FOUND;
	}

	@Override
	public Result fetch(String id, long version) throws IOException {

		log.debug("Call fetch ver={} of {}",version,id);
		
		File dir = resolve(root, STORE + store(id));
		if (dir != null && dir.exists()) {
			// An exact match on the requested version is served first.
			File file = new File(dir, name(version));
			if (file.exists()) {
				return new OFDResource.Result(file);
			}
			// In the now and random modes info's version names no folder: the newest one serves.
			long[] vs = Util.nameToVersion(dir.listFiles());
			// In MODE_LAST a missing version falls through to the plain file in root or the temp
			// directory.
			if (vs != null && mode != MODE_LAST) {
				return new OFDResource.Result(new File(dir, name(vs[vs.length - 1])));
			}
		}

		File file = resolve(root, id);
		if(file != null && file.exists()) {
			return new OFDResource.Result(file);
		}
		
		file = resolve(Util.tempDir.getAbsolutePath(),id);
		if(file != null && file.exists()) {
			return new OFDResource.Result(file);
		}
		
		return Result.NOT_FOUND;
	}

	@Override
	public Permission check(String id, Map<String, ?> args) {

		log.debug("Call check of {}",id);
		// Without a user argument everything is refused, even for an existing file.
		String user = (String) (args == null ? null : args.get(ARG_USER));
		if(user == null) {
			log.warn("Not found parameter user");
			return Permission.REFUSE_ALL;
		}
		// Flags come from the configured permission list; the five-argument Permission clears
		// copy, download, print and write when read is false.
		boolean read = perm[0];
		boolean copy = perm[1];
		
		File file = resolve(root, id);
		// Only a file directly under root grants these flags; documents found only in the version
		// folder or the temp directory are refused.
		if(file != null && file.exists()) {
			return new Permission(read,copy,perm[2],perm[3],perm[4]);
		}
		
		return Permission.REFUSE_ALL;
	}

	@Override
	public Mark mark(Type type, String id, Map<String, ?> data) {
		
		return null;
	}

	@Override
	public long next(String id, long current) {
		// Stored versions are named by time, so the newest sorts last whatever the version mode;
		// the caller needs a version above current.
		return Math.max(System.currentTimeMillis(), current + 1);
	}

	@Override
	public boolean save(String id, long version, InputStream ofd, Map<String, ?> data) throws IOException {
		File dir = resolve(root, STORE + store(id));
		// A null folder means the id resolved outside root.
		if (dir == null) {
			throw new IOException("Invalid document id: " + id);
		}
		// The folder is created if needed; subclasses can override saveSuffix to change the stored
		// file name.
		File file = new File(Util.mkdir(dir), name(version) + saveSuffix());
		FileUtils.copyInputStreamToFile(ofd, file);
		return true;
	}

	protected String saveSuffix() {
		return SIG;
	}
	
	private File sigDir(String user) {
		return resolve(root,SIG+user);
	}
	
	private File[] sigFiles(String user) {
		File dir = sigDir(user);
		File[] fs = dir == null ? null : dir.listFiles();
		if (fs != null) {
			// file names are numeric ids, sorted ascending
			Arrays.sort(fs, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					// Names are parsed as integers, so the last element of the sorted array holds
					// the highest id.
					return Integer.valueOf(o1.getName()) - Integer.valueOf(o2.getName());
				}
			});
		}
		return fs;
	}

	private static class SimpleUserData implements OFDPersist.UserData {

		private String type;
		private String id;
		private Result data;

		public SimpleUserData(String type, String id, Result data) {
			this.type = type;
			this.id = id;
			this.data = data;
		}
		public String type() {
			return type;
		}
		public String id() {
			return id;
		}
		public Result data() {
			return data;
		}
		
	}
	
	@Override
	public List<? extends OFDPersist.UserData> query(String type, String user, Map<String, ?> extra) {
		File[] fs = sigFiles(user);
		List<OFDPersist.UserData> list = new ArrayList<OFDPersist.UserData>();
		if (fs != null) {
			for (File f : fs) {
				list.add(new SimpleUserData(type,f.getName(),new OFDResource.Result(f)));
			}
		}
		return list;
	}
	
	@Override
	public <T extends OFDPersist.UserData> String add(T data, String user, Map<String, ?> extra) {
		File[] fs = sigFiles(user);
		// The new id is one above the highest existing name, or 0 for an empty or missing folder.
		// For example, files 0, 1 and 4 give 5.
		int id = 0;
		if (fs != null && fs.length > 0) {
			File last = fs[fs.length-1];
			id = Integer.valueOf(last.getName()) + 1;
		}
		String sid = String.valueOf(id);
		File dir = sigDir(user);
		if (dir == null) {
			log.error("Invalid user: {}", user);
			return null;
		}
		File file = new File(dir,sid);
		InputStream is = null;
		try {
			is = data.data().stream();
			FileUtils.copyInputStreamToFile(is, file);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
		return sid;
	}

	@Override
	public boolean delete(String type, String user, String id, Map<String, ?> extra) {
		File dir = sigDir(user);
		if (dir == null) {
			return false;
		}
		// Resolving the id against the user folder keeps a name such as "../x" from deleting
		// outside it.
		File file = resolve(dir,String.valueOf(id));
		if (file == null) {
			return false;
		}
		boolean result =  FileUtils.deleteQuietly(file);

		File[] rest = dir.listFiles();
		// The user folder is removed once its last file is deleted, and sigFiles then returns null
		// for that user.
		if(rest != null && rest.length == 0){
			FileUtils.deleteQuietly(dir);
		}
		return result;
	}

}
