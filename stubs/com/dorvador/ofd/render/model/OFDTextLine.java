// Stand-in for the missing OFD engine: one line of a search or selection hit.
package com.dorvador.ofd.render.model;

import java.io.Serializable;

public class OFDTextLine implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int page;
	private final String text;
	private final OFDRect rect;
	private final boolean hasNext;

	public OFDTextLine(int page, String text, OFDRect rect, boolean hasNext) {
		this.page = page;
		this.text = text;
		this.rect = rect;
		this.hasNext = hasNext;
	}

	/** 0-based page index. */
	public int getPage() {
		return page;
	}

	public String getText() {
		return text;
	}

	/** Area of the text on the page, in mm. */
	public OFDRect getRect() {
		return rect;
	}

	/** True when the hit goes on in the next entry. */
	public boolean isHasNext() {
		return hasNext;
	}
}
