package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.EnergyConverter;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.Data;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Exposes decoded fitness-equipment measurements through getValue, keyed by measurement type. The
 * start and end flags let a reading split across several packets be recognised.
 */
public class GCMeasurementPacket extends Packet implements FEMeasurement.Data {

	/**
	 * Read-only after construction, and it holds only the types actually present in the packet or
	 * packets it was built from.
	 */
	public final Map<FEMeasurement.FEMeasurementDataType,Object> mValues;
	public final boolean packetStart;
	public final boolean packetEnd;
	
	/**
	 * Merges two packets: the values from previous are copied first, then those from current
	 * overwrite any shared keys, so the newer reading wins. The previous packet may be null, while
	 * current must not be. The start and end flags come from current alone.
	 */
	public GCMeasurementPacket(GCMeasurementPacket previous, GCMeasurementPacket current) {
		
		super(173);
		
		EnumMap<FEMeasurement.FEMeasurementDataType,Object> values  = new EnumMap<FEMeasurement.FEMeasurementDataType,Object>(FEMeasurement.FEMeasurementDataType.class);
		
		if (previous != null) {
			values.putAll(previous.mValues);
		}
		
		values.putAll(current.mValues);
		
		mValues = Collections.unmodifiableMap(values);
		
		packetStart = current.isPacketStart();
		packetEnd = current.isPacketEnd();
	}
	
	/**
	 * Reads a variable-length header, then reads each flagged field in a fixed order; every read
	 * advances the decoder, so the field order here must match the wire order exactly.
	 */
	public GCMeasurementPacket(Decoder decoder) {
		super(173);
		
		EnumMap<FEMeasurement.FEMeasurementDataType,Object> values = new EnumMap<FEMeasurement.FEMeasurementDataType,Object>(FEMeasurement.FEMeasurementDataType.class);
		
		byte header[] = new byte[5];
		
		// The low four bits of the first header byte say whether header bytes 1 to 4 follow; bytes
		// that are not read stay 0 in the array.
		header[0] =  (byte) decoder.uint8();
		
		if ((header[0] & 0x01) > 0)
			header[1] = (byte) decoder.uint8();
		
		if ((header[0] & 0x02) > 0)
			header[2] = (byte) decoder.uint8();
		
		if ((header[0] & 0x04) > 0)
			header[3] = (byte) decoder.uint8();
		
		if ((header[0] & 0x08) > 0)
			header[4] = (byte) decoder.uint8();
		
		// Bit 0x10 marks the first packet of a split reading and bit 0x20 marks the last; a packet
		// with both set is complete on its own.
		packetStart = ((header[0] & 0x10) == 0x10);
		packetEnd = ((header[0] & 0x20) == 0x20);
		
		// Presence flags are taken from all five header bytes; entries 6 to 26 select the
		// measurement fields below, and entries below 6 are not used here.
		boolean dataPresent[] = Decoder.flags(header);
		
		boolean dataPresentElapsedWorkoutTime = dataPresent[6];
		boolean dataPresentRemainingWorkoutTime = dataPresent[7];
		boolean dataPresentHeartrate = dataPresent[8];
		boolean dataPresentLevelIntensity = dataPresent[9];
		boolean dataPresentResistance = dataPresent[10];
		boolean dataPresentSpeed = dataPresent[11];
		boolean dataPresentCadence = dataPresent[12];
		boolean dataPresentMovements = dataPresent[13];
		boolean dataPresentHorizontalDistance = dataPresent[14];
		boolean dataPresentVerticalDistance = dataPresent[15];
		boolean dataPresentVerticalDistanceNegative = dataPresent[16];
		boolean dataPresentEnergy = dataPresent[17];
		boolean dataPresentEnergyRate = dataPresent[18];
		boolean dataPresentMets = dataPresent[19];
		boolean dataPresentPower = dataPresent[20];
		boolean dataPresentTorque = dataPresent[21];
		boolean dataPresentGear = dataPresent[22];
		boolean dataPresentGrade = dataPresent[23];
		boolean dataPresentAngle = dataPresent[24];
		boolean dataPresentFloorRate = dataPresent[25];
		boolean dataPresentFloors = dataPresent[26];
		
		if (dataPresentElapsedWorkoutTime) {
			// Elapsed time is a whole number of seconds, from 0 to 65535.
			TimePeriod value = TimePeriod.fromSeconds(decoder.uint16());
			values.put(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME, value);
		}
		if (dataPresentRemainingWorkoutTime) {
			TimePeriod value = TimePeriod.fromSeconds(decoder.uint16());
			values.put(FEMeasurement.FEMeasurementDataType.REMAINING_WORKOUT_TIME, value);
		}
		if (dataPresentHeartrate) {
			int value = decoder.uint8();
			values.put(FEMeasurement.FEMeasurementDataType.HEARTRATE_BPM, value);
		}
		if (dataPresentLevelIntensity) {
			int value = decoder.uint8();
			values.put(FEMeasurement.FEMeasurementDataType.LEVEL_INTENSITY, value);
		}
		if (dataPresentResistance) {
			// Resistance is in tenths, so raw 125 gives 12.5.
			double value = decoder.uint16() / 10.0;
			values.put(FEMeasurement.FEMeasurementDataType.RESISTANCE, value);
		}
		if (dataPresentSpeed) {
			// Speed is in hundredths of km/h, so raw 1234 gives 12.34 km/h.
			Speed value = Speed.fromKilometersPerHour(decoder.uint16() / 100.0);
			values.put(FEMeasurement.FEMeasurementDataType.SPEED, value);
		}
		if (dataPresentCadence) {
			// Cadence is in tenths of events per minute, so raw 905 gives 90.5 per minute.
			Rate value = Rate.fromEventsPerMinute(decoder.uint16() / 10.0);
			values.put(FEMeasurement.FEMeasurementDataType.CADENCE, value);
		}
		if (dataPresentMovements) {
			int value = decoder.uint16();
			values.put(FEMeasurement.FEMeasurementDataType.MOVEMENTS, value);
		}
		if (dataPresentHorizontalDistance) {
			// Horizontal distance is the only three-byte field, a whole number of meters.
			Distance value = Distance.fromMeters(decoder.uint24());
			values.put(FEMeasurement.FEMeasurementDataType.HORIZONTAL_DISTANCE, value);
		}
		if (dataPresentVerticalDistance) {
			// Vertical distances in both directions are in tenths of a meter, so raw 35 gives 3.5
			// m.
			Distance value = Distance.fromMeters(decoder.uint16() / 10.0);
			values.put(FEMeasurement.FEMeasurementDataType.VERTICAL_DISTANCE, value);
		}
		if (dataPresentVerticalDistanceNegative) {
			Distance value = Distance.fromMeters(decoder.uint16() / 10.0);
			values.put(FEMeasurement.FEMeasurementDataType.VERTICAL_DISTANCE_NEGATIVE, value);
		}
		if (dataPresentEnergy) {
			// The unsigned 16-bit energy count is converted to joules by EnergyConverter before
			// being stored.
			Energy value = Energy.fromJoules(EnergyConverter.Cal_to_metabolicJoules(decoder.uint16()));
			values.put(FEMeasurement.FEMeasurementDataType.ENERGY, value);
		}
		if (dataPresentEnergyRate) {
			Rate value = Rate.fromEventsPerHour(decoder.uint16());
			values.put(FEMeasurement.FEMeasurementDataType.ENERGY_RATE, value);
		}
		if (dataPresentMets) {
			// METs use a single byte in tenths, so the largest value is 25.5.
			double value = decoder.uint8() / 10.0;
			values.put(FEMeasurement.FEMeasurementDataType.METS, value);
		}
		if (dataPresentPower) {
			Power value = Power.fromWatts(decoder.uint16());
			values.put(FEMeasurement.FEMeasurementDataType.POWER, value);
		}
		if (dataPresentTorque) {
			Torque value = Torque.fromNewtonMeters(decoder.uint16() / 10.0);
			values.put(FEMeasurement.FEMeasurementDataType.TORQUE, value);
		}
		if (dataPresentGear) {
			int value = decoder.uint8();
			values.put(FEMeasurement.FEMeasurementDataType.GEAR, value);
		}
		if (dataPresentGrade) {
			Angle value = Angle.fromPercent(decoder.uint16() / 10.0);
			values.put(FEMeasurement.FEMeasurementDataType.GRADE, value);
		}
		if (dataPresentAngle) {
			// Angle is in hundredths of a degree, so raw 450 gives 4.5 degrees, while grade above
			// is in tenths of a percent.
			Angle value = Angle.fromDegrees(decoder.uint16() / 100.0);
			values.put(FEMeasurement.FEMeasurementDataType.ANGLE, value);
		}
		if (dataPresentFloorRate) {
			Rate value = Rate.fromEventsPerMinute(decoder.uint16() / 100.0);
			values.put(FEMeasurement.FEMeasurementDataType.FLOOR_RATE, value);
		}
		if (dataPresentFloors) {
			// Floors is stored as a plain double in hundredths, so raw 250 gives 2.5.
			double value = decoder.uint16() / 100.0;
			values.put(FEMeasurement.FEMeasurementDataType.FLOORS, value);
		}
		
		mValues = Collections.unmodifiableMap(values);
	}

	@Override
	public Object getValue(FEMeasurement.FEMeasurementDataType type) {
		return mValues.get(type);
	}
	
	public boolean isPacketStart() {
		return packetStart;
	}
	
	public boolean isPacketEnd() {
		return packetEnd;
	}
	
	@Override
	public String toString() {
		return "GCMeasurementPacket []";
	}

}
