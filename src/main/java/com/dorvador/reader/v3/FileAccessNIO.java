package com.dorvador.reader.v3;

import com.dorvador.reader.resource.OFDResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache layout is base/<version>/.data. A .data.lock marker holding the JVM name means the data is
 * being written.
 * Any other cached file is written under the same kind of marker through open(File, Action, long).
 */
public class FileAccessNIO {

	private static Logger log = LoggerFactory.getLogger(FileAccessNIO.class);

	private static final String DATA = ".data";

	private static final String LOCK = ".lock";

	public static final int FILE_STATE_OK = 0;

	public static final int FILE_STATE_NULL = 1;

	public static final int FILE_STATE_LOCKED = 2;

	public static final int FILE_STATE_WRITABLE = 3;

	private static String VM;

	/**
	 * Files claimed by a writer of this JVM, from before their marker is written until unlock. The
	 * marker alone is not enough between threads: it is empty until written, which reads as left
	 * over, and opening it again truncates it.
	 */
	private static final Set<String> BUSY = ConcurrentHashMap.newKeySet();

	static {
		// Identifies this JVM. A marker holding any other name is treated as left over.
		VM = ManagementFactory.getRuntimeMXBean().getName();
	}

	/**
	 * Writes the file handed to it. Thrown exceptions reach the caller of open as IOException.
	 */
	public interface Action {
		void done(File out) throws Exception;
	}

	private final OFDResource producer;

	private final File dir;

	private final String id;

	private final long version;

	/**
	 * Access to the data of id at version, cached in the version directory versionDir.
	 */
	public FileAccessNIO(OFDResource producer, File versionDir, String id, long version) {
		this.producer = producer;
		this.dir = versionDir;
		this.id = id;
		this.version = version;
	}

	private static FileFilter directoryFilter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	/**
	 * Non-numeric directory names map to 0, and the result is sorted ascending. Example:
	 * ["12","3","tmp"] gives [0,3,12].
	 */
	public static long[] nameToVersion(File[] fs) {
		if (fs == null)
			return null;
		long[] vs = new long[fs.length];
		for (int i = 0; i < fs.length; i++) {
			String name = fs[i].getName();
			vs[i] = Util.longValue(name, 0L);
		}
		Arrays.sort(vs);
		return vs;
	}

	/**
	 * 获取cache目录内实际最新的版本号
	 * 
	 * @param base
	 *            cache目录
	 * @return 版本号
	 */
	public static long lastVersion(File base) {
		long[] vs = nameToVersion(base.listFiles(directoryFilter));
		if (vs == null || vs.length == 0) {
			return 0L;
		} else {
			return vs[vs.length - 1];
		}
	}

	/**
	 * 获取版本对应的数据
	 * 
	 * @param producer
	 *            生产者
	 * @param id
	 *            文件ID
	 * @param base
	 *            cache目录
	 * @param versionDir
	 *            版本号快照
	 * @param wait
	 *            等待时长
	 * @return File
	 * @throws IOException
	 */
	public static File selectData(OFDResource producer, String id, File base, AtomicReference<File> versionDir, int wait)
			throws IOException {
		OFDResource.Info info = producer.info(id);
		if (info == OFDResource.Info.NOT_FOUND) {
			throw new IOException("Info return null of " + id);
		} else {
			long version = info.version();
			File dir = new File(base, String.valueOf(version));
			File data = new File(dir, DATA);
			if (state(data, false) != FILE_STATE_OK) {
				OFDResource.Result ret = producer.fetch(id, version);
				if (ret == OFDResource.Result.NOT_FOUND) {
					throw new IOException("Data return null of " + id + " at version " + version);
				}
				// File results are used in place, not copied into the cache, though versionDir still gets
				// the version directory.
				if (ret.isFile()) {
					versionDir.set(dir);
					return ret.file();
				} else {
					// Only the caller that gets WRITABLE copies the data; everyone else waits for
					// the marker to go.
					int state = state(data, true);
					if (state == FILE_STATE_WRITABLE) {
						log.debug("Try write data at verion {} [{}]", version, id);
						try {
							FileUtils.copyInputStreamToFile(new AutoCloseInputStream(ret.stream()), data);
						} catch (IOException e) {
							// Partial data is deleted so it never looks complete. The marker is
							// removed either way.
							FileUtils.deleteQuietly(data);
							throw e;
						} finally {
							unlock(data);
						}
					} else {
						log.debug("Other is writing at verion {} [{}]", version, id);
					}
					// The other writer may have failed and deleted its partial data.
					if (waitFor(id, data, wait) && data.exists()) {
						versionDir.set(dir);
						return data;
					}
				}
			}
			// The current version is not ready in time, so the newest complete version of any
			// number is used instead.
			long[] vs = nameToVersion(base.listFiles(directoryFilter));
			if (vs == null || vs.length == 0) {
				return null;
			}
			for (int i = vs.length - 1; i >= 0; i--) {
				long v = vs[i];
				File sub = new File(base, String.valueOf(v));
				if (sub.exists()) {
					File file = new File(sub, DATA);
					if (state(file, false) == FILE_STATE_OK) {
						versionDir.set(sub);
						log.debug("Find data at version {} instead [{}]", v, id);
						return file;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取版本对应的数据
	 * 
	 * @param producer
	 *            生产者
	 * @param id
	 *            文件ID
	 * @param dir
	 *            版本目录
	 * @param version
	 *            版本号
	 * @param wait
	 *            等待时长
	 * @return File
	 * @throws IOException
	 */
	public static File selectData(OFDResource producer, String id, File dir, long version, int wait) throws IOException {
		File data = new File(dir, DATA);
		if (state(data, false) != FILE_STATE_OK) {
			OFDResource.Result ret = producer.fetch(id, version);
			// Unlike the other overload, there is no fallback to other versions; a timeout returns
			// null.
			if (ret == null || ret == OFDResource.Result.NOT_FOUND) {
				throw new FileNotFoundException("Data of " + id + " at version " + version);
			} else {
				if (ret.isFile()) {
					return ret.file();
				} else {
					int state = state(data, true);
					if (state == FILE_STATE_WRITABLE) {
						log.debug("Try write data at verion {} [{}]", version, id);
						try {
							FileUtils.copyInputStreamToFile(new AutoCloseInputStream(ret.stream()), data);
						} catch (IOException e) {
							FileUtils.deleteQuietly(data);
							throw e;
						} finally {
							unlock(data);
						}
					} else {
						log.debug("Other is writing at verion {} [{}]", version, id);
					}
				}
			}
		}
		return waitFor(id, data, wait) ? data : null;
	}

	/**
	 * Returns the data of id at version: the cached .data of the version directory, or the
	 * producer's file in place, or the producer's stream copied into .data by one caller while the
	 * others wait up to maxWait ms. Returns null when the producer has no such data and throws
	 * TimeoutException when it is not written in time.
	 */
	public File selectData(long maxWait) throws IOException, TimeoutException {
		File data;
		try {
			data = selectData(producer, id, dir, version, (int) maxWait);
		} catch (FileNotFoundException e) {
			return null;
		}
		if (data == null)
			throw new TimeoutException("Data of " + id + " at version " + version);
		// The other writer may have failed and deleted its partial data.
		return data.exists() ? data : null;
	}

	/**
	 * Opens the cached target. When it does not exist, the caller that gets the marker builds it
	 * with action.done(target), deleting a partial file on failure, while the others wait up to
	 * maxWait ms. Returns null when the target is not ready in time.
	 */
	public static InputStream open(File target, Action action, long maxWait) throws IOException {
		if (state(target, true) == FILE_STATE_WRITABLE) {
			try {
				action.done(target);
			} catch (Exception e) {
				FileUtils.deleteQuietly(target);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			} finally {
				unlock(target);
			}
		}
		if (waitFor(target.getParent(), target, maxWait) && target.exists())
			return new AutoCloseInputStream(FileUtils.openInputStream(target));
		return null;
	}

	/**
	 * 留存目录
	 * 
	 * @param base
	 */
	public static void clearOld(final File base) {
		new Thread() {

			@Override
			public void run() {
				long[] vs = nameToVersion(base.listFiles(directoryFilter));
				if (vs == null || vs.length == 0) {
					return;
				}
				// Keeps the five highest-numbered versions, on a new thread per call. Example:
				// versions 1 to 8 delete 1, 2 and 3.
				if (vs.length > 5) {
					for (int i = 0; i < vs.length - 5; i++) {
						long v = vs[i];
						File dir = new File(base, String.valueOf(v));
						FileUtils.deleteQuietly(dir);
					}
				}
			}

		}.start();
	}

	/**
	 * Returns LOCKED while a marker exists and OK if the data exists without one. Otherwise it
	 * returns NULL, or WRITABLE with tryLock once this JVM has written the marker.
	 */
	public static int state(File file, boolean tryLock) {
		File flag = new File(file.getAbsolutePath() + LOCK);
		if (BUSY.contains(file.getAbsolutePath()))
			return FILE_STATE_LOCKED;
		if (flag.exists()) {
			try {
				String vm = FileUtils.readFileToString(flag, "UTF-8");
				// Marker from another JVM: data and marker are deleted and the state rechecked.
				if (VM.equals(vm))
					return FILE_STATE_LOCKED;
				// 已经被上一个VM锁死了
				else {
					// An empty marker may be one a writer here has created and not yet written, so
					// the file is claimed first; a marker still there then is no writer's here.
					if (!BUSY.add(file.getAbsolutePath()))
						return FILE_STATE_LOCKED;
					if (flag.exists())
						FileUtils.deleteQuietly(file);
					unlock(file);
					return state(file, tryLock);
				}
			} catch (IOException e) {
				return FILE_STATE_LOCKED;
			}
		}
		if (file.exists())
			return FILE_STATE_OK;
		if (tryLock) {
			if (!BUSY.add(file.getAbsolutePath()))
				return FILE_STATE_LOCKED;
			// Written by a writer that unlocked since the check above.
			if (file.exists()) {
				BUSY.remove(file.getAbsolutePath());
				return FILE_STATE_OK;
			}
			try {
				flag.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(flag);
				try {
					// The FileLock only guards writing the marker and is released at once; the
					// marker's existence is what blocks other writers.
					// OverlappingFileLockException means another thread here holds it and is
					// reported as LOCKED.
					FileLock lock = fos.getChannel().tryLock();
					if (lock != null) {
						try {
							fos.write(VM.getBytes("UTF-8"));
							return FILE_STATE_WRITABLE;
						} finally {
							lock.release();
						}
					}
				} finally {
					IOUtils.closeQuietly(fos);
				}
			} catch (OverlappingFileLockException ignore) {
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			BUSY.remove(file.getAbsolutePath());
			return FILE_STATE_LOCKED;
		} else {
			return FILE_STATE_NULL;
		}
	}

	public static void unlock(File file) {
		File lock = new File(file.getAbsolutePath() + LOCK);
		FileUtils.deleteQuietly(lock);
		BUSY.remove(file.getAbsolutePath());
	}

	public static boolean waitFor(String id, File file, long maxWait) {
		long waited = 0;
		// Polls every 500 ms until no marker remains, up to maxWait ms. Example: 2000 allows four
		// sleeps. An interrupt is logged, kept set and ends the wait with false. True is returned
		// whether or not the data exists.
		while (state(file, false) == FILE_STATE_LOCKED) {
			if (waited >= maxWait) {
				return false;
			}
			try {
				log.debug("Wating for {} [{}]", file.getName(), id);
				TimeUnit.MILLISECONDS.sleep(500L);
				waited += 500;
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
				return false;
			}
		}
		log.debug("{} is ready [{}]", file.getName(), id);
		return true;
	}
}
