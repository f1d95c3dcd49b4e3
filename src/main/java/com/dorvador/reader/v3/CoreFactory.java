package com.dorvador.reader.v3;

import com.dorvador.ofd.render.OFDocument;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares one open OFDocument per file, or per key and version, among callers and counts them. The
 * document is closed 30 seconds after the count drops to zero, unless reacquired.
 */
public class CoreFactory {

	private static Logger log = LoggerFactory.getLogger(CoreFactory.class);

	private static CoreFactory instance = new CoreFactory();

	/**
	 * Keyed by the data file for produce(File), or by "key@version" for produce(File, String, long).
	 */
	private ConcurrentHashMap<Object, Core> cache = new ConcurrentHashMap<Object, Core>();

	private ScheduledExecutorService timer = Executors.newScheduledThreadPool(20);

	/**
	 * Milliseconds between the last release of a document and its close (30 seconds); tests
	 * shorten it.
	 */
	static long delay = 30000L;

	public static CoreFactory instance() {
		return instance;
	}

	public static class Core {

		private final AtomicReference<OFDocument> ref = new AtomicReference<OFDocument>();

		/**
		 * Number of produce calls not yet matched by destroy.
		 */
		private final AtomicInteger counter = new AtomicInteger(0);

		private final AtomicBoolean valid = new AtomicBoolean(true);

		/**
		 * Number of setModify(true) calls not yet matched by setModify(false). While it is above
		 * zero the delayed close keeps the document open.
		 */
		private final AtomicInteger modify = new AtomicInteger(0);

		/**
		 * Page sizes, read from the document once per page.
		 */
		private final ConcurrentHashMap<Integer, float[]> sizes = new ConcurrentHashMap<Integer, float[]>();

		/**
		 * Pages that already carry the runtime mark.
		 */
		private final Set<Integer> marked = ConcurrentHashMap.newKeySet();

		Core() {
		}

		public OFDocument document() {
			return ref.get();
		}

		/**
		 * Returns [width mm, height mm, rotation] of the page, as the engine's OFDPage.size() gives
		 * it. A bad index throws IndexOutOfBoundsException.
		 */
		public float[] sizeAt(int page) {
			float[] size = sizes.get(page);
			if (size == null) {
				size = ref.get().getPageAt(page).size();
				if (size != null)
					sizes.put(page, size);
			}
			return size;
		}

		public boolean getMarked(int page) {
			return marked.contains(page);
		}

		public void setMarked(int page) {
			marked.add(page);
		}

		/**
		 * Test and set: returns whether the page was marked already, and marks it.
		 */
		public boolean isMarked(int page) {
			return !marked.add(page);
		}

		/**
		 * Brackets an edit and its save: true before, false after (in finally).
		 */
		public void setModify(boolean modifying) {
			if (modifying) {
				modify.incrementAndGet();
			} else {
				modify.updateAndGet(v -> v > 0 ? v - 1 : 0);
			}
		}

		/**
		 * Synchronized getAndSet closes the document at most once.
		 */
		public synchronized void dispose() {
			if (valid.getAndSet(false))
				IOUtils.closeQuietly(ref.get());
		}
	}

	private class CoreDestroy implements Runnable {

		private Object name;

		private OFDocument od;

		CoreDestroy(Object name, OFDocument od) {
			this.name = name;
			this.od = od;
		}

		@Override
		public void run() {
			Core core = cache.get(name);
			if (core != null) {
				// Checked and removed under the core's lock, which both produce methods also take to
				// count a user, so a document is never closed under a new user.
				synchronized (core) {
					// Someone reacquired the document during the delay, so it is kept; their later destroy
					// schedules another check.
					if (core.counter.get() > 0) {
						log.debug("Core cache {} is living...", name);
						return;
					}
					// An edit is still running on it, so the check is repeated later.
					if (core.modify.get() > 0) {
						log.debug("Core cache {} is modifying...", name);
						try {
							timer.schedule(this, delay, TimeUnit.MILLISECONDS);
						} catch (RejectedExecutionException ignore) {
						}
						return;
					}
					cache.remove(name, core);
					core.dispose();
					log.debug("Core cache {} expired", name);
				}
			}
			// When od is the cached document, dispose has already closed it. Any other od is
			// closed here.
			if (core == null || core.ref.get() != od) {
				IOUtils.closeQuietly(od);
			}
		}

	}

	private CoreFactory() {
	}

	/**
	 * Shares one open document per file. Every call counts a user, who releases it with
	 * destroy(ofd, document).
	 */
	public OFDocument produce(File ofd) throws IOException {
		return acquire(ofd, ofd).document();
	}

	/**
	 * Shares one open document per key and version. Every call counts a user, who releases it with
	 * destroy(key, version).
	 */
	public Core produce(File data, String key, long version) throws IOException {
		return acquire(key + "@" + version, data);
	}

	/**
	 * Counts a user of the document cached under name, opening data first when none is open. The
	 * count is taken under the core's lock, which the delayed close also takes, so a document is
	 * never handed out and closed right after.
	 */
	private Core acquire(Object name, File data) throws IOException {
		while (true) {
			Core core = cache.get(name);
			if (core == null) {
				Core newCore = new Core();
				// The opening thread holds the new core's lock, so later callers wait on it until
				// the document is open.
				synchronized (newCore) {
					core = cache.putIfAbsent(name, newCore);
					if (core == null) {
						try {
							newCore.ref.set(OFDocument.open(data));
						} catch (Exception e) {
							cache.remove(name, newCore);
							newCore.dispose();
							throw e instanceof IOException ? (IOException) e : new IOException(e);
						}
						newCore.counter.incrementAndGet();
						return newCore;
					}
				}
			}
			synchronized (core) {
				if (core.valid.get() && core.ref.get() != null) {
					core.counter.incrementAndGet();
					return core;
				}
			}
			// That core failed to open or was closed after its last release; a new one is opened.
			cache.remove(name, core);
		}
	}

	/**
	 * Releases one user of the document of key and version; it is closed 30 seconds after the last
	 * release unless reacquired. No document is kept under a null key, so destroy(null, -1), which
	 * Util.init calls, releases nothing.
	 */
	public void destroy(String key, long version) {
		if (key == null)
			return;
		String name = key + "@" + version;
		Core core = cache.get(name);
		if (core == null)
			return;
		synchronized (core) {
			// A release without a matching produce is ignored, so the count never drops below zero.
			if (core.counter.get() <= 0 || core.counter.decrementAndGet() > 0)
				return;
		}
		timer.schedule(new CoreDestroy(name, core.ref.get()), delay, TimeUnit.MILLISECONDS);
	}

	public void destroy(File ofd, OFDocument od) {
		// Without a file nothing is cached, so the document is closed at once.
		if (ofd == null) {
			IOUtils.closeQuietly(od);
			return;
		}
		Core core = cache.get(ofd);
		if (core != null) {
			if (core.counter.decrementAndGet() <= 0) {
				timer.schedule(new CoreDestroy(ofd, od), delay, TimeUnit.MILLISECONDS);
			}
		} else {
			IOUtils.closeQuietly(od);
		}
	}

	public void shutdown() {
		timer.shutdown();
	}
}
