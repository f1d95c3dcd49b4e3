// Stand-in for the missing OFD engine: access to one kind of a document's or page's objects.
package com.dorvador.ofd.render.util;

import java.io.IOException;
import java.util.List;

/** Read-only kinds (outlines, custom tags, signatures) answer false to add, modify and delete. */
public interface Operator<T> {

	/** The objects; live ones, so callers may change and modify them. */
	List<T> list();

	/** Stores a new object; an annotation without id gets a new id. */
	boolean add(T t);

	/** Updates the object with the same id by the members t sets. */
	boolean modify(T t);

	/** Removes the object with the same id. */
	boolean delete(T t);

	/** What the operator of signatures also offers. */
	interface Signature {
		/** A text telling whether signature sid is known and its signed files are unchanged. */
		String verify(long sid) throws IOException;
	}
}
