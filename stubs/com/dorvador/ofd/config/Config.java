// Stand-in for the missing OFD engine: a flat key/value configuration with named subsets.
package com.dorvador.ofd.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keys are dotted names; a subset holds the keys under "name." with that prefix removed. */
public class Config {

	/** Turns a key into the target map's key. */
	public interface KeyConverter {
		String convert(String key);
	}

	/** Turns "render_impl" into "render.impl". */
	public static final KeyConverter UnderLineToPoint = new KeyConverter() {
		@Override
		public String convert(String key) {
			return key.replace('_', '.');
		}
	};

	private final Map<String, String> values;

	public Config(Map<String, String> values) {
		this.values = new LinkedHashMap<>(values);
	}

	public Config subset(String name) {
		String prefix = name + ".";
		Map<String, String> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				map.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return new Config(map);
	}

	/** Copies every entry into target, overwriting its keys; keys pass through conv when given. */
	public <T> void mergeTo(Map<String, T> target, Class<T> type, KeyConverter conv) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			String key = conv == null ? e.getKey() : conv.convert(e.getKey());
			target.put(key, type.cast(e.getValue()));
		}
	}
}
