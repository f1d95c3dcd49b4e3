// Stand-in for the missing OFD engine: an action (go to a page, open a URI).
package com.dorvador.ofd.render.model;

public class OFDAction {
	/** Action types. */
	public static final int GOTO = 1, URI = 2;

	private final int type;
	private final String target;
	private final OFDRect region;

	/** target: the 0-based page index as text for GOTO, the address for URI. */
	public OFDAction(int type, String target, OFDRect region) {
		this.type = type;
		this.target = target;
		this.region = region;
	}

	/** JSON code of a type: "goto", "uri" or "unknown". */
	public static String typeValue(int type) {
		switch (type) {
			case GOTO:
				return "goto";
			case URI:
				return "uri";
			default:
				return "unknown";
		}
	}

	public int getType() {
		return type;
	}

	public String getTarget() {
		return target;
	}

	/** Destination area on the target page in mm, or null. */
	public OFDRect getRegion() {
		return region;
	}
}
