package com.dorvador.reader.v3;

import com.dorvador.ofd.render.OFDocument;
import com.dorvador.ofd.render.RenderException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares one open OFDocument per file among callers and counts them. The document is closed 30
 * seconds after the count drops to zero, unless reacquired.
 */
public class CoreFactory {

	private static Logger log = LoggerFactory.getLogger(CoreFactory.class);

	private static CoreFactory instance = new CoreFactory();

	private ConcurrentHashMap<File, Core> cache = new ConcurrentHashMap<File, Core>();

	private ScheduledExecutorService timer = Executors.newScheduledThreadPool(20);

	public static CoreFactory instance() {
		return instance;
	}

	private static class Core {

		private final AtomicReference<OFDocument> ref = new AtomicReference<OFDocument>();

		/**
		 * Number of produce calls not yet matched by destroy.
		 */
		private final AtomicInteger counter = new AtomicInteger(0);

		private final AtomicBoolean valid = new AtomicBoolean(true);

		Core() {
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

		private File ofd;

		private OFDocument od;

		CoreDestroy(File ofd, OFDocument od) {
			this.ofd = ofd;
			this.od = od;
		}

		@Override
		public void run() {
			Core core = cache.get(ofd);
			// Someone reacquired the document during the delay, so it is kept; their later destroy
			// schedules another check.
			if (core != null && core.counter.get() > 0) {
				log.debug("Core cache {} is living...", ofd.getName());
				return;
			}
			core = cache.remove(ofd);
			if (core != null) {
				core.dispose();
				log.debug("Core cache {} expired", ofd.getName());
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

	public OFDocument produce(File ofd) throws IOException {
		Core newCore = new Core();
		Core oldCore = cache.putIfAbsent(ofd, newCore);
		if (oldCore == null) {
			try {
				OFDocument od = OFDocument.open(ofd);
				if (!newCore.ref.compareAndSet(null, od))
					IOUtils.closeQuietly(od);
				newCore.counter.incrementAndGet();
				return newCore.ref.get();
			} catch (RenderException e) {
				cache.remove(ofd, newCore);
				newCore.dispose();
				throw new IOException(e);
			}
		} else {
			// Later callers spin until the opening thread publishes the document. If that open
			// failed, the core is disposed, the loop ends and null is returned.
			while (oldCore.valid.get()) {
				OFDocument od = oldCore.ref.get();
				if (od != null) {
					oldCore.counter.incrementAndGet();
					return od;
				}
			}
		}
		return null;
	}

	public void destroy(File ofd, OFDocument od) {
		// Without a file nothing is cached, so the document is closed at once.
		if (ofd == null) {
			IOUtils.closeQuietly(od);
			return;
		}
		Core core = cache.get(ofd);
		if (core != null) {
			int v = core.counter.decrementAndGet();
			if (v <= 0) {
				timer.schedule(new CoreDestroy(ofd, od), 30L, TimeUnit.SECONDS);
			}
		} else {
			IOUtils.closeQuietly(od);
		}
	}

	public void shutdown() {
		timer.shutdown();
	}
}
