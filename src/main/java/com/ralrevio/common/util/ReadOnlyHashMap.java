package com.ralrevio.common.util;

import java.util.HashMap;
import java.util.Map;

public class ReadOnlyHashMap implements ReadOnlyMap {

	public final Map inner;
	public ReadOnlyArray keys;

	public ReadOnlyHashMap(Map map) {
		// Both the map and the key list are copied here, so later changes to the source map are
		// not reflected.
		inner = new HashMap(map);
		keys = new ReadOnlyArray(inner.keySet());
	}

	@Override
	public Object get(Object key) {
		return inner.get(key);
	}

	@Override
	public ReadOnlyArray keys() {
		return keys;
	}
}
