// Stand-in for the missing OFD engine: one element of a custom tag tree.
package com.dorvador.ofd.render.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OFDSemantic implements Iterable<OFDSemantic> {
	private final String name;
	private final List<OFDRefer> refers;
	private final List<OFDSemantic> children;

	public OFDSemantic(String name, List<OFDRefer> refers, List<OFDSemantic> children) {
		this.name = name;
		this.refers = refers;
		this.children = children;
	}

	/** The element's local name. */
	public String getName() {
		return name;
	}

	/** Objects the element refers to; null when none. */
	public List<OFDRefer> getRefers() {
		return refers;
	}

	public List<OFDSemantic> getChildren() {
		return children;
	}

	@Override
	public Iterator<OFDSemantic> iterator() {
		return children == null ? Collections.<OFDSemantic>emptyIterator() : children.iterator();
	}
}
