// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

/**
 * Writes a section of a parcel behind its length, so that a reader can skip what it does not know.
 */
public class ParcelPacker {

    private final Parcel parcel;
    private final int start;

    public ParcelPacker(Parcel parcel) {
        this.parcel = parcel;
        start = parcel.dataPosition();
        parcel.writeInt(0);
    }

    /**
     * Fills in the section's length.
     */
    public void finish() {
        final int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        parcel.writeInt(end - start - 4);
        parcel.setDataPosition(end);
    }
}
