/*
 * Wraps any OFDResource and passes info, fetch and check through unchanged. Each mark call adds
 * the shared MARK: alone when the wrapped resource is not markable or returns null, otherwise
 * together with its mark in a ComplexMark.
 */
package com.dorvador.reader.resource;

import java.awt.Font;
import java.io.IOException;
import java.util.Map;

public class NotRegisteredResource implements OFDResource,OFDMarkable {

	private OFDResource origin;
	
	public NotRegisteredResource(OFDResource origin) {
		this.origin = origin;
	}
	
	/**
	 * One mark shared by every wrapper: size 20 plain text on all pages at a random place, drawn
	 * onto images.
	 */
	public static final TextMark MARK = new TextMark("", new Font("", 0, 20),
			randomColor, Rule.all, Place.random, 0, Target.image);
	
	@Override
	public Mark mark(Type type, String id, Map<String, ?> data) {
		Mark m = null;
		if (origin instanceof OFDMarkable) {
			Mark mark = ((OFDMarkable) origin).mark(type, id, data);
			if (mark != null) {
				m = mark;
			}
		}
		return m == null ? MARK : new ComplexMark(m, MARK);
	}
	
	@Override
	public Info info(String id) {
		return origin.info(id);
	}

	@Override
	public Result fetch(String id, long version) throws IOException {
		return origin.fetch(id, version);
	}

	@Override
	public Permission check(String id, Map<String, ?> args) {
		return origin.check(id, args);
	}

}
