/*
 * Holds GPS connection settings read from JSON: four required location thresholds and three
 * motion-detector values that fall back to defaults, with toJson writing all seven back under the
 * same keys. An id is built from all seven values in the constructor, so params with identical
 * settings share an id. The product type and the expected capability are constant for this class.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the params for connecting to the GPS.
 */
public class GPSConnectionParams extends ConnectionParams {

    /**
     * Fixed-size list; getCapabilities copies it into a new set before adding to it.
     */
    public static final Collection<CapabilityType> CAPS = Arrays.asList(CapabilityType.Gps);

    @NonNull
    public final String mId;

    public final float mMinAccuracyMeters;

    public final float mMinDistanceMeters;

    public final int mMinNumberOfSatellites;

    public final long mMinTimeMs;

    public final double mMotionDetector_HorAccM_Good;

    public final double mMotionDetector_MotionSpeedMps_Bad;

    /**
     * Unlike the other settings this field is not final, but mId is built once in the constructor
     * and does not change if this field is reassigned later.
     */
    public double mMotionDetector_MotionSpeedMps_Good;

    public GPSConnectionParams(@NonNull JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // These four keys are required; getLong, getDouble and getInt throw JSONException when one
        // is missing, after the base fields have been read.
        mMinTimeMs = jsonObject.getLong("minTimeMs");
        mMinDistanceMeters = (float) jsonObject.getDouble("minDistanceMeters");
        mMinAccuracyMeters = (float) jsonObject.getDouble("minAccuracyMeters");
        mMinNumberOfSatellites = jsonObject.getInt("minNumberOfSatellites");
        // When a motion-detector key is missing, the values fall back to 4, 2 and 0.56.
        mMotionDetector_HorAccM_Good = JsonHelper.queryDouble(jsonObject, "horAccM_Good", 4d);
        mMotionDetector_MotionSpeedMps_Bad = JsonHelper.queryDouble(jsonObject, "motionSpeedMps_Bad", 2d);
        mMotionDetector_MotionSpeedMps_Good = JsonHelper.queryDouble(jsonObject, "motionSpeedMps_Good", .56d);
        // Example: minTimeMs 1000, distance 0, accuracy 50, 4 satellites and default motion values
        // give GPS:1000:0.0:50.0:4:4.0:2.0:0.56.
        mId = "GPS:" + mMinTimeMs + ":" + mMinDistanceMeters + ":" + mMinAccuracyMeters + ":" + mMinNumberOfSatellites + ":" + mMotionDetector_HorAccM_Good + ":" + mMotionDetector_MotionSpeedMps_Bad + ":" + mMotionDetector_MotionSpeedMps_Good;
    }

    @NonNull
    @Override
    public String getId() {
        return mId;
    }

    public float getMinAccuracyMeters() {
        return mMinAccuracyMeters;
    }

    public float getMinDistanceMeters() {
        return mMinDistanceMeters;
    }

    public int getMinNumberOfSatellites() {
        return mMinNumberOfSatellites;
    }

    public long getMinTimeMs() {
        return mMinTimeMs;
    }

    public double getMotionDetector_HorAccM_Good() {
        return mMotionDetector_HorAccM_Good;
    }

    public double getMotionDetector_MotionSpeedMps_Bad() {
        return mMotionDetector_MotionSpeedMps_Bad;
    }

    public double getMotionDetector_MotionSpeedMps_Good() {
        return mMotionDetector_MotionSpeedMps_Good;
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return ProductType.INTERNAL_GPS;
    }

    @Override
    public String toString() {
        return "GPSConnectionParams [" + super.toString() + " id=" + mId + " minAccM=" + mMinAccuracyMeters + " minDistM=" + mMinDistanceMeters + " minSats=" + mMinNumberOfSatellites + " minTimeMs=" + mMinTimeMs + "]";
    }

    @Override
    public Collection<CapabilityType> getExpectedCapabilities() {
        return CAPS;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("minTimeMs", mMinTimeMs);
        // The float fields are written as doubles and cast back to float by the JSON constructor.
        jsonObject.put("minDistanceMeters", mMinDistanceMeters);
        jsonObject.put("minAccuracyMeters", mMinAccuracyMeters);
        jsonObject.put("minNumberOfSatellites", mMinNumberOfSatellites);
        jsonObject.put("horAccM_Good", mMotionDetector_HorAccM_Good);
        jsonObject.put("motionSpeedMps_Bad", mMotionDetector_MotionSpeedMps_Bad);
        jsonObject.put("motionSpeedMps_Good", mMotionDetector_MotionSpeedMps_Good);
        return jsonObject;
    }
}
