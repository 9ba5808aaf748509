// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

/**
 * Reads a section that a ParcelPacker wrote.
 */
public class ParcelUnpacker {

    private final Parcel parcel;
    private final int end;

    public ParcelUnpacker(Parcel parcel) {
        this.parcel = parcel;
        final int length = parcel.readInt();
        end = parcel.dataPosition() + length;
    }

    /**
     * Moves past the section, over whatever the reader left unread.
     */
    public void finish() {
        parcel.setDataPosition(end);
    }
}
