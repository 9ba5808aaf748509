package com.ralrevio.common.avg;

/**
 * Exponential moving average: each new sample is blended into the current value with a fixed weight.
 */
public class Exp {
    
    /**
     * Expected between 0 and 1. At 1 the average is just the latest sample, and at 0 it never
     * moves off the first sample.
     */
    public final double factor; // The normalised amount we incorporate each sample into the current value (smaller values causes more smoothing)
    
    public int count = 0;
    
    /**
     * The sentinel is compared by equality, so a real sample or average exactly equal to
     * Double.MAX_VALUE is treated as "no value yet".
     */
    public double value = Double.MAX_VALUE; // Double.MAX_VALUE marks that no sample has been added yet
    
    /**
     * Factor is how much a new sample is incorporated into the current average.
     * A smaller factor (ie 0.2) makes the average slower to respond.
     * 
     * @param factor
     */
    public Exp(double factor) {
        this.factor = factor;
    }
    
    public double add(double newvalue) {
        // The first sample seeds the average, so value equals that sample. After that it blends:
        // factor 0.2, value 10, sample 20 gives 10 - 2 + 4 = 12.
        double oldvalue = (value == Double.MAX_VALUE) ? newvalue : value;

        // The new sample contributes factor, the current value keeps (1 - factor)
        value = oldvalue - oldvalue*factor + newvalue*factor;
        
        count++;
        
        return value;
    }
    
    /**
     * Returns Double.MAX_VALUE until add has been called once.
     */
    public double get() {
        return value;
    }
}
