package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for a bounded list of values that can be returned sorted from smallest to largest.
 */
public class ValueList {
    
    public final List<Double> mValues = new ArrayList<Double>();
    public final int mMaxSize;
    
    /**
     * Constructor.
     * @param maxSize - The maximum size of the list.
     */
    public ValueList(int maxSize) {
        mMaxSize = maxSize;
    }
    
    /**
     * Add a value, removing the oldest values so the size of the list is kept bounded. 
     * @param value - The value to add
     */
    public void add(double value) {
        // maxSize must be at least 1. With 0 the loop calls remove(0) on an empty list and throws.
        // Looping rather than using a single if also trims a list already over the limit.
        while (mValues.size() + 1 > mMaxSize) {
            // The oldest value is at index 0.
            mValues.remove(0);
        }
        
        mValues.add(value);
    }
    
    /**
     * @param minSize - The minimum size of the list to calculate a valid mean value from.
     * @param trimLowest - Number of lowest values to exclude in creating the mean.
     * @param trimLargest - Number of largest values to exclude in creating the mean.
     * @return The mean calculated from the list excluding the desired number of the lowest & largest values and having at least the minimum size.
     */
    public Double getMean(int minSize, int trimLowest, int trimLargest) {
        
        List<Double> values = sortSmallestToLargest(minSize, trimLowest, trimLargest);
        if (values != null) {
            Double sum = 0.0;
            
            for (double value : values) {
                sum += value;
            }
            
            // The list holds at least minSize - trimLowest - trimLargest values, which is at least
            // 1, so there is no division by zero. For example, [5, 1, 9, 3] with minSize 3 and one
            // trimmed each side gives [3, 5] and a mean of 4.
            return sum / values.size();
        }
        return null;
    }
    
    /**
     * @return A list of the values from smallest to largest at the point of calling.
     */
    public List<Double> sortSmallestToLargest() {
        // Sorting a copy keeps mValues in insertion order for add's oldest-first removal.
        ArrayList<Double> sorted = new ArrayList<Double>(mValues);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * @param minSize - The minimum size of the list.
     * @param trimLowest - Number of lowest values to exclude.
     * @param trimLargest - Number of largest values to exclude.
     * @return A list of the values from smallest to largest values having at least the minimum size and trimming the desired number of the smallest and largest values, from the number of registered values at the point of calling, null if not enough values exist.
     */
    public List<Double> sortSmallestToLargest(int minSize, int trimLowest, int trimLargest) {
        

        // Arguments are checked before the size, so bad arguments throw even when there are too
        // few values. The rule also leaves at least one value after trimming.
        if (trimLowest + trimLargest >= minSize) {
            throw new IllegalArgumentException("sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize");
        }

        if (mValues.size() < minSize) {
            return null;
        }
        
        // Trimming works on this sorted copy, never on mValues.
        List<Double> values = sortSmallestToLargest();
        
        // Remove the lowest values
        for (int i = 0; i < trimLowest; i++) {
            values.remove(0);
        }
        
        for (int i = 0; i < trimLargest; i++) {
            values.remove(values.size() - 1);
        }
        return values;
    }
}
