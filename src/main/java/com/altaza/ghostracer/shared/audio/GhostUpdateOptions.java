/*
 * Public mutable holder for three ints; the no-argument constructor leaves the defaults 3, 3 and
 * 20.
 */
package com.altaza.ghostracer.shared.audio;

public class GhostUpdateOptions {
    public int voiceEnabled=3;
    public int minUpdates=3;
    public int intervalUpdates=20;

    public GhostUpdateOptions(int voiceEnabled, int minUpdates, int intervalUpdates){
        this.voiceEnabled=voiceEnabled;
        this.minUpdates=minUpdates;
        this.intervalUpdates=intervalUpdates;
    }
    public GhostUpdateOptions(){
    }
}
