// Stand-in for the missing OFD engine: an outline (bookmark) entry.
package com.dorvador.ofd.render.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OFDOutline implements Iterable<OFDOutline> {
	private final String title;
	private final OFDAction action;
	private final List<OFDOutline> children;

	public OFDOutline(String title, OFDAction action, List<OFDOutline> children) {
		this.title = title;
		this.action = action;
		this.children = children;
	}

	public String getTitle() {
		return title;
	}

	public OFDAction getAction() {
		return action;
	}

	public List<OFDOutline> getChildren() {
		return children;
	}

	@Override
	public Iterator<OFDOutline> iterator() {
		return children == null ? Collections.<OFDOutline>emptyIterator() : children.iterator();
	}
}
