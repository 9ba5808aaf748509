/*
 * Plain holder for one segment search result, which can be passed between Android components as a
 * Parcelable. The constructors fill different subsets of the public fields. writeToParcel flattens
 * the parceled fields, and readFromParcel restores them through the Parcel constructor that
 * CREATOR calls.
 */
package com.altaza.ghostracer.strava;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class SearchSegment implements Parcelable {

    /**
     * Stays 0 unless a constructor that takes type sets it, or a parcel restores it.
     */
    public int type = 0;
    public long id;
    public String name;
    public int distance;
    public int elevation;
    public int cat;
    public float avgGrade;
    public LatLng start;
    public String points;
    public String activityType;

    /**
     * Used when the points string is known. cat, avgGrade and start stay at their defaults.
     */
    public SearchSegment(long id, String name, int distance, int elevation, String points){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.points = points;
    }

    public SearchSegment(long id, String name, int distance, int elevation, int cat, float grade){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.cat = cat;
        this.avgGrade = grade;
    }

    /**
     * The subclass constructors call this one implicitly before they set their fields.
     */
    public SearchSegment(){
    }

    public SearchSegment(Parcel in) {
        readFromParcel(in);
    }




    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel field for field, because a Parcel is read back
        // by position. start is not written, so a segment rebuilt from a parcel has start null.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(distance);
        dest.writeInt(elevation);
        dest.writeInt(cat);
        dest.writeFloat(avgGrade);
        dest.writeString(points);
        dest.writeString(activityType);
        dest.writeInt(type);
    }

    public SearchSegment(long id, String name, int distance, int elevation, int cat, float grade, LatLng start){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.cat = cat;
        this.avgGrade = grade;
        this.start = start;
    }

    public SearchSegment(long id, String name, int distance, int elevation, int cat, float grade, LatLng start, int type){
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.elevation = elevation;
        this.cat = cat;
        this.avgGrade = grade;
        this.start = start;
        this.type = type;
    }

    /**
     * Public, so an existing object can be refilled. Reads in exactly the order writeToParcel
     * writes.
     */
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        distance = in.readInt();
        elevation = in.readInt();
        cat = in.readInt();
        avgGrade = in.readFloat();
        points = in.readString();
        activityType = in.readString();
        type = in.readInt();
    }

    /**
     * Builds a plain SearchSegment, so anything rebuilt through this creator comes back as the
     * base class, without subclass map fields.
     */
    public static final Parcelable.Creator<SearchSegment> CREATOR = new Parcelable.Creator<SearchSegment>() {

        @Override
        public SearchSegment createFromParcel(Parcel in) {
            return new SearchSegment(in);
        }

        @Override
        public SearchSegment[] newArray(int size) {
            return new SearchSegment[size];
        }
    };
}
