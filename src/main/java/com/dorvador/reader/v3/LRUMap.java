package com.dorvador.reader.v3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most max entries. Entries are kept in access order, and a put beyond max drops the
 * least recently used one. get and put are synchronized, as request threads share the map.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int max;

	public LRUMap(int max) {
		super(16, 0.75f, true);
		this.max = max;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > max;
	}
}
