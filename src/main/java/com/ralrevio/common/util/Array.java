/*
 * Extends ArrayList so that out-of-range reads and removals return null or false instead of
 * throwing, and an insert at a bad index appends instead. It also adds bulk adds from arrays and
 * SparseArray, a unique add, first and last accessors, pops, counted removal of equal elements,
 * and sorting with optional removal of comparator-equal neighbours.
 */
package com.ralrevio.common.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Extension of ArrayList with modifications so it doesn't throw exceptions.
 * Also extended with a few useful methods.
 */
public class Array<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public Array() {
	}

	public Array(Collection<? extends T> collection) {
		super(collection);
	}

	@Override
	public void add(int index, T object) {
		// A bad index, such as add(10, x) on a 3-element list, is caught and x is appended at
		// position 3 instead.
		try {
			super.add(index, object);
		} catch (Exception e) {
			add(object);
		}
	}

	public Array<T> addAll(SparseArray<T> sparseArray) {
		for (int ii = 0, size = sparseArray.size(); ii < size; ++ii)
			add(sparseArray.valueAt(ii));
		return this;
	}

	public Array<T> addAll(T[] objects) {
		for (T object : objects)
			add(object);
		return this;
	}

	public boolean addUnique(T object) {
		if (contains(object)) {
			return false;
		} else {
			add(object);
			return true;
		}
	}

	@Override
	public T get(int index) {
		// An out-of-range index gives null rather than an exception, so callers cannot tell a
		// missing index from a stored null.
		if ((index < 0) || (index >= size()))
			return null;

		return super.get(index);
	}

	public T getNonNull(int index) {
		if ((index < 0) || (index >= size()))
			return null;

		return super.get(index);
	}

	public T getFirst() {
		return (size() > 0) ? super.get(0) : null;
	}

	public T getLast() {
		return getLast(0);
	}

	/**
	 * fromEnd counts back from the last element: with 5 elements, getLast(1) reads index 3 and
	 * getLast(5) returns null.
	 */
	public T getLast(int fromEnd) {
		final int size = size();
		return (size > fromEnd) ? super.get(size - 1 - fromEnd) : null;
	}

	public T getLastNonNull() {
		return getLast();
	}

	/**
	 * Use this where strict bounds matter, since get returns null for the same indexes.
	 */
	public T getOrThrow(int index) {
		if ((index < 0) || (index >= size()))
			throw new ArrayIndexOutOfBoundsException("Index " + index);

		return super.get(index);
	}

	public boolean hasElements() {
		return !isEmpty();
	}

	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public T popFirst() {
		if (isNotEmpty())
			return remove(0);
		else
			return null;
	}

	public T popLast() {
		if (isNotEmpty())
			return remove(size() - 1);
		else
			return null;
	}

	@Override
	public T remove(int index) {
		try {
			// Catching the exception turns an out-of-range index into a null result instead of a
			// crash.
			return super.remove(index);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean remove(Object object) {
		try {
			return super.remove(object);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each pass removes one equal element through remove(Object), so a list holding x three times
	 * returns 3 after three contains/remove passes.
	 */
	public int removeAll(Object object) {
		int rv = 0;

		while (contains(object)) {
			remove(object);
			rv++;
		}

		return rv;
	}

	public void sortKeepDups(Comparator<? super T> comparator) {
		Collections.sort(this, comparator);
	}

	/**
	 * Sorting first puts comparator-equal elements next to each other, so one pass comparing each
	 * to the last kept element drops the rest: sorted [1,1,2,2,2] becomes [1,2].
	 */
	public void sortRemoveDups(Comparator<? super T> comparator) {
		Collections.sort(this, comparator);

		T lastObject = null;
		for (Iterator<T> iterator = this.iterator(); iterator.hasNext();) {
			T selectedObject = iterator.next();
			if (lastObject == null) {
				lastObject = selectedObject;
			} else {
				if (comparator.compare(lastObject, selectedObject) == 0) {
					// Removing through the iterator keeps the loop valid, where remove(Object)
					// would throw ConcurrentModificationException.
					iterator.remove();
				} else {
					lastObject = selectedObject;
				}
			}
		}
	}
}
