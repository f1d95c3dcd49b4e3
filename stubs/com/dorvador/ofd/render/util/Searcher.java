// Stand-in for the missing OFD engine: a search request: the text, its options and the page range.
package com.dorvador.ofd.render.util;

public class Searcher {

	/** Search options. */
	public static class Option {
		private boolean caseSensitive;

		public Option caseSensitive(boolean b) {
			caseSensitive = b;
			return this;
		}

		public boolean isCaseSensitive() {
			return caseSensitive;
		}
	}

	/** 0-based pages, both ends included; -1 end means the last page. */
	public static class Range {
		private int start = 0, end = -1;

		public Range pageStart(int page) {
			start = page;
			return this;
		}

		public Range pageEnd(int page) {
			end = page;
			return this;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}
	}

	private final String text;
	private final Option option;
	private final Range range;

	public Searcher(String text, Option option, Range range) {
		this.text = text;
		this.option = option == null ? new Option() : option;
		this.range = range == null ? new Range() : range;
	}

	public static Option newConfig() {
		return new Option();
	}

	public static Range newRange() {
		return new Range();
	}

	public String getText() {
		return text;
	}

	public Option getOption() {
		return option;
	}

	public Range getRange() {
		return range;
	}
}
