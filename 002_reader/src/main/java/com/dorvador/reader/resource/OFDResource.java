package com.dorvador.reader.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface OFDResource {

	public static final String ARG_USER = "user";

	public static final String ARG_INDEX = "index";

	Info info(String id);

	Result fetch(String id, long version) throws IOException;

	Permission check(String id, Map<String, ?> args);

	public class Info {

		/**
		 * Shared sentinel that callers compare by identity (==), so a new Info with the same
		 * values counts as found. Its version is Long.MIN_VALUE.
		 */
		public static final Info NOT_FOUND = new Info(null, 0L, Long.MIN_VALUE);

		private String name;

		private long size = -1;

		private long version = 0;

		public Info(String name, long size, long version) {
			this.name = name;
			this.size = size;
			this.version = version;
		}

		public String name() {
			return name;
		}

		public long size() {
			return size;
		}

		public long version() {
			return version;
		}
	}

	public class Result {

		/**
		 * Identity sentinel, like Info.NOT_FOUND. Any other Result built from a null file is
		 * treated as found, and stream() on it returns null.
		 */
		public static final Result NOT_FOUND = new Result((File) null);

		private File file;

		private InputStream input;

		public Result(File file) {
			this.file = file;
		}

		public Result(InputStream input) {
			this.input = input;
		}

		public File file() {
			return file;
		}

		/**
		 * A file result opens a new FileInputStream on every call, which the caller must close. A
		 * stream result hands back the same stream each time, so it can be read only once.
		 */
		public InputStream stream() throws IOException {
			if (isFile())
				return new FileInputStream(file);
			else
				return input;
		}

		public boolean isFile() {
			return file != null;
		}
	}

	public class Permission {

		public static final Permission ALLOW_ALL = new Permission(true, true,
				true, true);

		public static final Permission REFUSE_ALL = new Permission(false);

		private boolean read;

		private boolean copy;

		private boolean download;

		private boolean print;

		public Permission(boolean read) {
			this.read = read;
		}

		public Permission(boolean read, boolean copy) {
			this.read = read;
			if (this.read)
				this.copy = copy;

		}

		public Permission(boolean read, boolean copy, boolean download) {
			this.read = read;
			if (this.read) {
				this.copy = copy;
				this.download = download;
			}
		}

		/**
		 * When read is false, copy, download and print stay false whatever is passed.
		 */
		public Permission(boolean read, boolean copy, boolean download,
				boolean print) {
			this.read = read;
			if (this.read) {
				this.copy = copy;
				this.download = download;
				this.print = print;
			}
		}

		public boolean canRead() {
			return this.read;
		}

		public boolean canCopy() {
			return this.copy;
		}

		public boolean canDownload() {
			return this.download;
		}

		public boolean canPrint() {
			return this.print;
		}
	}
}
