/*
 * Contract for a document source. info reports the name, size and version, fetch returns the
 * content for a version, and check returns the rights for an argument map. Info, Result and
 * Permission are the value types, and each has ready-made constants. The ARG_ constants name keys
 * of that argument map.
 */
package com.dorvador.reader.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface OFDResource {

	public abstract Info info(String id);

	public abstract Result fetch(String id, long version) throws IOException;

	public abstract Permission check(String id, Map<String, ?> args);
	
	static class Info {
		/**
		 * Marked by the version Long.MIN_VALUE, with size 0 and no name.
		 */
		public static final Info NOT_FOUND = new Info(null, 0, Long.MIN_VALUE);
		
		private String name;
		/**
		 * The only constructor overwrites both initial values.
		 */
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

		@Override
		public String toString() {
			return "Info{" + "name='" + name + '\'' + ", size=" + size + ", version=" + version + '}';
		}
	}

	public static class Result {
		/**
		 * Has neither file nor stream, so isFile is false and stream returns null.
		 */
		public static final Result NOT_FOUND = new Result((File) null);
		
		private File file;
		private InputStream stream;
		
		public Result(File file) {
			this.file = file;
		}
		public Result(InputStream stream) {
			this.stream = stream;
		}

		public File file() {
			return file;
		}
		
		/**
		 * A file result opens a new FileInputStream on each call, which the caller must close. A
		 * stream result returns the same object on every call.
		 */
		public InputStream stream() throws IOException {
			if (isFile()) {
				return new FileInputStream(file);
			} else {
				return this.stream;
			}
		}

		public boolean isFile() {
			return file != null;
		}

	}

	static class Permission {
		public static final Permission ALLOW_ALL = new Permission(true, true, true, true,true);
		/**
		 * Only read is passed, so every right stays false.
		 */
		public static final Permission REFUSE_ALL = new Permission(false);
		
		private boolean read;
		private boolean copy;
		private boolean download;
		private boolean print;
		private boolean write;
		
		/**
		 * In every constructor the other rights are kept only when read is true. For example, new
		 * Permission(false, true) still leaves copy false.
		 */
		public Permission(boolean read) {
			this.read = read;
		}
		public Permission(boolean read, boolean copy) {
			this.read = read;
			if (this.read) {
				this.copy = copy;
			}
		}
		public Permission(boolean read, boolean copy, boolean download) {
			this.read = read;
			if (this.read) {
				this.copy = copy;
				this.download = download;
			}
		}
		public Permission(boolean read, boolean copy, boolean download, boolean print) {
			this.read = read;
			if (this.read) {
				this.copy = copy;
				this.download = download;
				this.print = print;
			}
		}

		public Permission(boolean read, boolean copy, boolean download, boolean print, boolean write) {
			this.read = read;
			if (this.read) {
				this.copy = copy;
				this.download = download;
				this.print = print;
				this.write = write;
			}
		}

		public boolean canRead() {
			return read;
		}

		public boolean canCopy() {
			return copy;
		}
		public boolean canDownload() {
			return download;
		}
		public boolean canPrint() {
			return print;
		}

		public boolean canWrite(){return write;}
	}
	
	/**
	 * Key names for the args map given to check.
	 */
	static final String ARG_USER = "user";
	static final String ARG_INDEX = "index";
	static final String ARG_VERSION = "version";
}
