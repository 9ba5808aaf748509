/*
 * Copies a map into a new HashMap and builds the key list once, at construction, into a
 * ReadOnlyArray that keys() returns.
 */
package com.ralrevio.common.util;

import java.util.HashMap;
import java.util.Map;

public class ReadOnlyHashMap<K, V> implements ReadOnlyMap<K, V> {

	public final Map<K, V> inner;
	public ReadOnlyArray<K> keys;

	public ReadOnlyHashMap(Map<K, V> map) {
		inner = new HashMap<>(map);
		keys = new ReadOnlyArray<>(inner.keySet());
	}

	@Override
	public V get(Object key) {
		return inner.get(key);
	}

	@Override
	public ReadOnlyArray<K> keys() {
		return keys;
	}
}
