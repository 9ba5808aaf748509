/*
 * Read-side contract for a map: lookup by key and a key list.
 */
package com.ralrevio.common.util;

public interface ReadOnlyMap<K, V> {
	
	V get(Object key);
	
	ReadOnlyArray<K> keys();

}
