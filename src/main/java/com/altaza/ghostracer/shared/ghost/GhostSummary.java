/*
 * Carries five summary values (name, time, distance, speed and split) either as an Android Parcel
 * or as a Wearable DataMap. Each form has a writer and a matching reader, and the keys or field
 * order in each pair must stay in step.
 */
package com.altaza.ghostracer.shared.ghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

public class GhostSummary implements Parcelable {
    public String name;
    public int time;
    public int distance;
    public float speed = 0;
    public int split;

    public GhostSummary() {
    }

    public GhostSummary(String name, int time, int distance, float speed, int split) {
        this.name = name;
        this.time = time;
        this.distance = distance;
        this.speed = speed;
        this.split = split;
    }

    /**
     * Reads the same keys ghostSummary writes; renaming a key on one side only breaks the round
     * trip.
     */
    public GhostSummary(DataMap dataMap) {
        this(dataMap.getString("name"),
                dataMap.getInt("time"),
                dataMap.getInt("distance"),
                dataMap.getFloat("speed"),
                dataMap.getInt("split"));
    }


    /**
     * Writes into the caller's map and returns it, so calls can be chained.
     */
    public DataMap ghostSummary(DataMap dataMap) {
        dataMap.putString("name", this.name);
        dataMap.putInt("time", this.time);
        dataMap.putInt("distance", this.distance);
        dataMap.putFloat("speed", this.speed);
        dataMap.putInt("split", this.split);
        return dataMap;
    }


    public static final Parcelable.Creator<GhostSummary> CREATOR
            = new Parcelable.Creator<GhostSummary>() {
        @Override
        public GhostSummary createFromParcel(Parcel in) {
            return new GhostSummary(in);
        }

        @Override
        public GhostSummary[] newArray(int size) {
            return new GhostSummary[size];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them; a Parcel has no field names,
     * so any reordering mixes up the values.
     */
    public GhostSummary(Parcel in) {
        name = in.readString();
        time = in.readInt();
        distance = in.readInt();
        speed = in.readFloat();
        split = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.time);
        dest.writeInt(this.distance);
        dest.writeFloat(this.speed);
        dest.writeInt(this.split);
    }
}
