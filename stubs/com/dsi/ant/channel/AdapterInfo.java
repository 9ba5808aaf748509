// Stand-in for the ANT radio service library (com.dsi.ant), a device and host program that no registry serves:
// only what the project calls, written from its callers.
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ANT adapter of the phone and its number of channels.
 */
public class AdapterInfo implements Parcelable {

    private final int numChannels;

    public AdapterInfo(int numChannels) {
        this.numChannels = numChannels;
    }

    public static final Parcelable.Creator<AdapterInfo> CREATOR = new Parcelable.Creator<AdapterInfo>() {
        @Override
        public AdapterInfo createFromParcel(Parcel in) {
            return new AdapterInfo(in.readInt());
        }

        @Override
        public AdapterInfo[] newArray(int size) {
            return new AdapterInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(numChannels);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
