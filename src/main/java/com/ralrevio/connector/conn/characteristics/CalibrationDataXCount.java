/*
 * Holds one set of repetition-counting calibration parameters and converts it to and from two byte
 * payloads. fromData reads a flags byte and fixed fields from the first payload. When flag bit
 * 0x80 is set, it also reads an exercise type from the second payload. getData(0) and getData(1)
 * write the same fields back in the same order. The exercise type is carried twice: as flag bit
 * 0x01 (type 1 when set, 2 when clear) and as the second byte of the second payload, which wins
 * when present. Instances are immutable, and equality covers every value field except the tag.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityControl.CalibrationData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CalibrationDataXCount implements ActivityControl.CalibrationData {

    public static final Logger L = new Logger("CalibrationDataXCount");

    /**
     * Reads the flags payload strictly in field order, so a field added or reordered here must
     * change getData(0) the same way. Example: flags 0x82 with format bytes {1, 3} gives
     * asymmetric true and exerciseType 3. Flags 0x02 gives exerciseType 2, and formatData is never
     * read.
     */
    public static CalibrationDataXCount fromData(byte[] flagsData, byte[] formatData) {
        Decoder flagsDecoder = new Decoder(flagsData);
        
        final int flags = flagsDecoder.uint8();
        final boolean oriented = (flags & 0x01) != 0;
        final boolean asymmetric = (flags & 0x02) != 0;
        final boolean formatPresent = (flags & 0x80) != 0;
        
        int exerciseType = oriented ? 1 : 2;
        
        final int axis = flagsDecoder.uint8();
        final int sensorOrientation = flagsDecoder.uint8();
        final int filterFrequency = flagsDecoder.uint8();
        final int cutoff = flagsDecoder.sint16();
        final int crossingsPerCount = flagsDecoder.uint8();
        final int minRepetitionDuration = flagsDecoder.uint16();
        final int maxRepetitionDuration = flagsDecoder.uint16();
        final int minAccelerationRange = flagsDecoder.uint16();
        final int maxAccelerationRange = flagsDecoder.uint16();

        if (formatPresent) {
            Decoder formatDecoder = new Decoder(formatData);
            // Each byte is read only if present. An empty format payload leaves the type taken
            // from the flags, and a one-byte payload supplies only the revision, which is dropped.
            if (formatDecoder.remaining() > 0) {
                formatDecoder.uint8(); // format revision, not kept
            }
            if (formatDecoder.remaining() > 0) {
                exerciseType = formatDecoder.uint8();
            }
        }
        
        return new CalibrationDataXCount("fromData", axis, exerciseType, sensorOrientation, filterFrequency, cutoff, crossingsPerCount, asymmetric, minRepetitionDuration, maxRepetitionDuration, minAccelerationRange, maxAccelerationRange);
    }
    
    /**
     * Label set by the creator; fromData sets it to "fromData". It appears in toString but not in
     * equals or hashCode.
     */
    public final String tag;
    
    public final int axis;
    public final int exerciseType;
    public final int sensorOrientation;
    public final int filterFrequency;
    public final int cutoff;
    public final int crossingsPerCount;
    public final boolean asymmetric;
    public final int minRepetitionDuration;
    public final int maxRepetitionDuration;
    public final int minAccelerationRange;
    public final int maxAccelerationRange;
    /**
     * Always 1 from the constructor; a revision read by fromData is dropped, so getData(1) always
     * writes 1 here.
     */
    public final int formatRevision;

    public CalibrationDataXCount(String tag, int axis, int exerciseType, int sensorOrientation, int filterFrequency, int cutoff, int crossingsPerCount, boolean asymmetric, int minRepetitionDuration, int maxRepetitionDuration, int minAccelerationRange, int maxAccelerationRange) {
        super();
        
        this.tag = tag;
        
        this.axis = axis;
        this.exerciseType = exerciseType;
        this.sensorOrientation = sensorOrientation;
        this.filterFrequency = filterFrequency;
        this.cutoff = cutoff;
        this.crossingsPerCount = crossingsPerCount;
        this.asymmetric = asymmetric;
        this.minRepetitionDuration = minRepetitionDuration;
        this.maxRepetitionDuration = maxRepetitionDuration;
        this.minAccelerationRange = minAccelerationRange;
        this.maxAccelerationRange = maxAccelerationRange;
        this.formatRevision = 1;
    }

    @Override
    public byte[] getData(int index) {
        try {
            switch (index) {
                case 0:
                    // Flags, Ax, Sor, Ff, Cu, Cc, TRmin, TRmax, ARmin, ARmax
                    ByteArrayOutputStream stream0 = new ByteArrayOutputStream();
                    
                    // Bit 0x80 is always set, which is what makes fromData read part 1. Bit 0x01
                    // is set only for exerciseType 1, so a type such as 3 is written as plain 0x80
                    // here and recovered from part 1. Example: exerciseType 1 with asymmetric true
                    // gives 0x83.
                    int flags = 0x80;
                    if (exerciseType == 1) flags |= 0x01;
                    if (asymmetric) flags |= 0x02;
                    
                    stream0.write(flags);
                    stream0.write(axis);
                    stream0.write(sensorOrientation);
                    stream0.write(filterFrequency);
                    stream0.write(Encode.sint16_LE(cutoff));
                    stream0.write(crossingsPerCount);
                    stream0.write(Encode.uint16_LE(minRepetitionDuration));
                    stream0.write(Encode.uint16_LE(maxRepetitionDuration));
                    stream0.write(Encode.uint16_LE(minAccelerationRange));
                    stream0.write(Encode.uint16_LE(maxAccelerationRange));
                    
                    return stream0.toByteArray();
                case 1:
                    // Format revision, exercise type
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    stream1.write(formatRevision);
                    stream1.write(exerciseType);
                    return stream1.toByteArray();
                default:
                    throw new AssertionError("Invalid part " + index);
            }
        } catch (IOException e) {
            throw new AssertionError(e.getMessage()); // should never happen
        }
    }
    
    @Override
    public String toString() {
        return "CalibrationDataXCount [tag=" + tag + ", axis=" + axis + ", exerciseType=" + exerciseType + ", sensorOrientation=" + sensorOrientation + ", filterFrequency=" + filterFrequency + ", cutoff=" + cutoff + ", crossingsPerCount=" + crossingsPerCount + ", asymmetric=" + asymmetric + ", minRepetitionDuration=" + minRepetitionDuration + ", maxRepetitionDuration=" + maxRepetitionDuration
                + ", minAccelerationRange=" + minAccelerationRange + ", maxAccelerationRange=" + maxAccelerationRange + ", formatRevision=" + formatRevision + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. The fields hashed
        // are exactly those compared in equals, with tag left out of both.
        result = prime * result + (asymmetric ? 1231 : 1237);
        result = prime * result + axis;
        result = prime * result + crossingsPerCount;
        result = prime * result + cutoff;
        result = prime * result + exerciseType;
        result = prime * result + filterFrequency;
        result = prime * result + formatRevision;
        result = prime * result + maxAccelerationRange;
        result = prime * result + maxRepetitionDuration;
        result = prime * result + minAccelerationRange;
        result = prime * result + minRepetitionDuration;
        result = prime * result + sensorOrientation;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match, so a subclass instance never equals a
        // CalibrationDataXCount even when every value matches.
        if (getClass() != obj.getClass()) return false;
        CalibrationDataXCount other = (CalibrationDataXCount) obj;
        if (asymmetric != other.asymmetric) return false;
        if (axis != other.axis) return false;
        if (crossingsPerCount != other.crossingsPerCount) return false;
        if (cutoff != other.cutoff) return false;
        if (exerciseType != other.exerciseType) return false;
        if (filterFrequency != other.filterFrequency) return false;
        if (formatRevision != other.formatRevision) return false;
        if (maxAccelerationRange != other.maxAccelerationRange) return false;
        if (maxRepetitionDuration != other.maxRepetitionDuration) return false;
        if (minAccelerationRange != other.minAccelerationRange) return false;
        if (minRepetitionDuration != other.minRepetitionDuration) return false;
        if (sensorOrientation != other.sensorOrientation) return false;
        return true;
    }
}
