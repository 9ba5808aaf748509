// Part of the play-services-wearable stand-in: the list that DataEventBuffer and DataItemBuffer
// hold in place of the rows the Google Play services host program would hand over.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ListBuffer<T> implements Iterable<T>, Releasable {

    private final List<T> entries;

    ListBuffer(List<T> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public int getCount() {
        return entries.size();
    }

    public T get(int i) {
        return entries.get(i);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }

    @Override
    public void release() {
        entries.clear();
    }
}
