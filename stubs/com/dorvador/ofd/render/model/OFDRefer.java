// Stand-in for the missing OFD engine: one object a custom tag refers to.
package com.dorvador.ofd.render.model;

public class OFDRefer {
	private final String id;
	private final int page;
	private final OFDRect target;

	public OFDRefer(String id, int page, OFDRect target) {
		this.id = id;
		this.page = page;
		this.target = target;
	}

	/** The referenced object's ID. */
	public String getID() {
		return id;
	}

	/** 0-based page index, -1 when the page is unknown. */
	public int getPage() {
		return page;
	}

	/** The referenced object's boundary on its page, in mm; null when not found. */
	public OFDRect getTarget() {
		return target;
	}
}
