// Stand-in for the missing OFD engine: a bounded map that drops its oldest entry first.
package com.dorvador.ofd.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map of at most capacity entries; putting one more evicts the entry put first. */
public class FIFOHashMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int capacity;

	public FIFOHashMap(int capacity) {
		super(16, 0.75f, false);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
