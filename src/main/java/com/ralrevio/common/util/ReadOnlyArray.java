/*
 * Wraps an Array filled with a copy of a given collection's elements and exposes indexed reads and
 * size.
 */
package com.ralrevio.common.util;

import java.util.Collection;

public class ReadOnlyArray<T> {

	public final Array<T> inner;
	
	public ReadOnlyArray() {
		inner = new Array<>();
	}
	
	public ReadOnlyArray(Collection<? extends T> collection) {
		inner = new Array<>();
		inner.addAll(collection);
	}

	public T getNonNull(int ii) {
		return inner.get(ii);
	}

	public int size() {
		return inner.size();
	}
}
