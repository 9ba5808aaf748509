package com.ralrevio.common.util;

/**
 * A lookup-only contract. It declares no methods that change the contents.
 */
public interface ReadOnlyMap {
	
	Object get(Object key);
	
	ReadOnlyArray keys();

}
