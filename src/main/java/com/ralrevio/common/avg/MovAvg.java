package com.ralrevio.common.avg;

import com.ralrevio.common.util.Array;

import java.util.Iterator;

/**
 *  A moving average over the entries of the last periodMs
 */
public class MovAvg {
    
    public final long periodMs;
    
    public final Array entries = new Array();

    public boolean isFull = false; // set when window has been full once

    /**
     * -Double.MAX_VALUE marks min and max as unset. It is kept after reset and when they are
     * rebuilt.
     */
    public double min = -Double.MAX_VALUE;
    
    public double max = -Double.MAX_VALUE;
    
    public double sum = 0.0;

    public MovAvg(long periodMs) {
        this.periodMs = periodMs;
    }
    
    public synchronized MovAvg add(long timeMs, double value) {
        return add(new Entry(timeMs, value));
    }

    /**
     * Keeps sum, min and max in step with entries, so avg() needs no scan. A full rescan happens
     * only when an evicted entry held the current min or max.
     */
    public synchronized MovAvg add(Entry entry) {
        entries.add(entry);
        sum += entry.value;

        // Set when the new entry became the extreme. An evicted entry equal to that value then
        // cannot invalidate it, because the new entry still holds it.
        boolean foundValidMax = false;
        boolean foundValidMin = false;
        
        if (max == -Double.MAX_VALUE || entry.value > max) {
            max = entry.value;
            foundValidMax = true;
        }
        
        if (min == -Double.MAX_VALUE || entry.value < min) {
            min = entry.value;
            foundValidMin = true;
        }

        boolean lostMax = false; 
        boolean lostMin = false; 

        Iterator it = entries.iterator();

        while (it.hasNext()) {
            Entry old = (Entry) it.next();

            // remove if older than periodMs
            long msAgo = entry.timeMs - old.timeMs;
            
            // If the oldest remaining entry is within periodMs we have all the data in the window
            if (msAgo <= periodMs)
                break;
            
            //
            // ok this value is older than the time range we are averaging over
            //
            if (entries.size() > 2) { // always keep 2, this will keep the entries required to get the min/max time range greater than range
                // Only entries more than periodMs older than the new entry are evicted, and at
                // least two entries always remain. With periodMs 1000 and entries at 0, 500, 1500,
                // adding 1600 evicts 0 and 500.
                it.remove();
                
                if (! foundValidMax && old.value == max) {
                    lostMax = true;
                }
                
                if (! foundValidMin && old.value == min) {
                    lostMin = true;
                }
                
                // removed this entry from the list so update the sum
                sum -= old.value;
            }
            
            // Get here not only if the window is full but if we have
            // 2 or less entries in our window.
            isFull = true;
        }
            
        // Min and max are rebuilt from the surviving entries. Two entries are always kept, so at
        // least one value is always found.
        if (lostMax || lostMin) {
            max = -Double.MAX_VALUE;
            min = -Double.MAX_VALUE;
            
            for (Entry e : (Iterable<Entry>) entries) {
                if (max == -Double.MAX_VALUE || e.value > max) {
                    max = e.value;
                }

                if (min == -Double.MAX_VALUE || e.value < min) {
                    min = e.value;
                }
            }
        }
    
        return this;
    }
    
    /**
     * @return the current average so far
     */
    public synchronized double avg(double def) {
        // A plain mean per entry, not weighted by time. Uneven sample spacing skews it. def is
        // returned only when nothing has been added since construction or reset.
        return (entries.size() > 0) ? sum / entries.size() : def;
    }
    
    public synchronized MovAvg reset() {
        sum = 0.0;
        min = -Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        entries.clear();
        isFull = false;
        return this;
    }
    
    public synchronized long timeRangeMs() {
        // The span between the oldest and newest entry. It can exceed periodMs, because two
        // entries are always kept.
        return (entries.size() <= 1) ? 0 : ((Entry) entries.getLast()).timeMs - ((Entry) entries.getFirst()).timeMs;
    }
    
    public static class Entry {
        
        public final long timeMs;
        
        public final double value;

        public Entry(long timeMs, double value) {
            this.timeMs = timeMs;
            this.value = value;
        }
        
        @Override
        public String toString() {
            return "MovAvg.Entry [" + timeMs + " " + value + "]";
        }
    }

}
