/*
 * Turns raw bytes from a BTLE characteristic into typed Packet objects, and holds the type and
 * timing data that every packet carries. create picks a decoder for each characteristic type. It
 * reuses one Decoder per thread through sDecoderRef, resetting it to the new bytes before
 * dispatching. create_CPMM_Packet handles the power measurement characteristic on its own path,
 * because the caller must say which of two variants to decode. Both factories return null on empty
 * input, on types they don't decode, and when decoding throws; in each of these cases they log and
 * never propagate the error.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.atcp.ATCP_Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.bcp.BCP_Packet;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.file.BFilePacket;
import com.ralrevio.connector.packets.bolt.fit.BFitPacket;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorPacket;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearancePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.general.PeriphPrefConnParamPacket;
import com.ralrevio.connector.packets.general.SensorLocationPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.packets.hcp.HCP_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;
import com.ralrevio.connector.packets.weight.WeightScaleControlPointPacket;
import com.ralrevio.connector.packets.wsd.WSD_Packet;

/**
 * Base class for decoded packets, with factory methods to create them from raw data.
 *
 */
public abstract class Packet {

    /**
     * Each thread that calls create gets its own Decoder, so concurrent calls on different threads
     * never share read state. A later create on the same thread resets that same Decoder, so each
     * decode has to finish inside its own create call.
     */
    public static final ThreadLocal<Decoder> sDecoderRef = new ThreadLocal<Decoder>() {
        // One reusable decoder per thread

        @Override
        public Decoder initialValue() {
            // Starts with an empty buffer; create always calls reset with the real payload before
            // the switch reads from it.
            return new Decoder(new byte[]{});
        }
    };

    /**
     * A checked exception carrying only a message. create and create_CPMM_Packet both catch
     * Exception, so if one is raised while decoding, it is logged there and turns into a null
     * result instead of reaching their callers.
     */
    public static class PacketDecodingError extends Exception {

        public PacketDecodingError(String message) {
            super(message);
        }

    }

    /**
     * Wall-clock milliseconds from TimeInstant.nowMs at construction, unless a constructor
     * receives it explicitly.
     */
    public final long mTimeMs;
    /**
     * Device uptime in milliseconds, kept apart from mTimeMs so that code measuring intervals
     * between packets does not depend on the wall clock.
     */
    public final long mUpTimeMs;
    /**
     * Integer type code chosen by the subclass constructor; isType and getPacketType read it, and
     * nothing in this class interprets its value.
     */
    public final int mPacketType;

    /**
     * Set the packet type and the current timestamp as time this packet was
     * initiated
     */
    public Packet(int packetType) {
        // Both clocks are read here, so the timestamps mark when the object was built. Inside
        // create, that is right after the bytes were handed over for decoding.
        mPacketType = packetType;
        mTimeMs = TimeInstant.nowMs();
        mUpTimeMs = TimePeriod.upTimeMs();
    }


    /**
     * Set the packet type and the current timestamp as time this packet was
     * initiated
     */
    public Packet(int packetType, long upTimeMs) {
        mPacketType = packetType;
        // Only the wall clock is read now, while the uptime comes from the caller. If that uptime
        // was captured earlier, the two fields describe slightly different moments.
        mTimeMs = TimeInstant.nowMs();
        mUpTimeMs = upTimeMs;
    }

    /**
     * Set the packet type and the provided timestamp as time this packet was
     * initiated
     */
    public Packet(int packetType, long timeMs, long upTimeMs) {
        // No clock is read at all; both times come from the caller exactly as given.
        mPacketType = packetType;
        mTimeMs = timeMs;
        mUpTimeMs = upTimeMs;
    }

    /**
     * @return the time this local processing of this notification began.
     */
    public long getTimeMs() {
        // Returns the wall-clock stamp fixed at construction; it never changes afterwards because
        // the field is final.
        return mTimeMs;
    }

    /**
     * @return the packet type.
     */
    public int getPacketType() {
        return mPacketType;
    }

    /**
     * @return the device uptime when this packet was received.
     */
    public long getUpTimeMs() {
        // Returns the uptime stamp; compare it only with other uptime values from the same device
        // boot.
        return mUpTimeMs;
    }

    /**
     * @return true if packet type matches.
     */
    public boolean isType(int packetType) {
        // Plain integer equality; a packet built with type 5 answers true for 5 and false for
        // every other code.
        return mPacketType == packetType;
    }

    /**
     * Interpreter of the data for a given type.
     * <p>
     * Data structures are handled by Decoder
     *
     * @param type the characteristic the data was received from
     * @param data the raw data
     * @return the decoded packet, or null if the data could not be decoded
     */
    public static Packet create(BTLECharacteristic.Type type, byte[] data) {
        // Null or zero-length data is rejected before the shared decoder is touched. The
        // characteristic type is logged, so the caller receives null with a trace of which
        // characteristic sent nothing.
        if (data == null || data.length == 0) {
            Log.e("Packet", "create", type, "empty data");
            return null;
        }

        // Fetches this thread's reusable Decoder. The reset must come before the switch; otherwise
        // decoders would read whatever bytes the previous call on this thread left behind.
        Decoder decoder = sDecoderRef.get();
        decoder.reset(data);
        // Stays null for every branch that only logs or does nothing, so those characteristic
        // types always produce a null result.
        Packet packet = null;

        // One try around the whole switch means an exception from any decoder or constructor is
        // handled the same way below.
        try {
            // Branches build packets in three styles: static create or decode factories fed the
            // decoder, constructors fed the decoder, and a few constructors fed the raw byte array
            // directly.
            switch (type) {
                //@formatter:off
                case CYC_POWER_METER_CONTROL_POINT            : packet = CPMCPS_Packet.create(decoder);        break;
                // Power measurement data isn't decoded here. The assertion flags the misuse,
                // packet stays null, and callers must go through create_CPMM_Packet, which needs
                // the variant flag this method lacks.
                case CYC_POWER_METER_MEASUREMENT              : Log.assert_("Wrong function, use create_CPMM_Packet"); break;
                case CYC_POWER_METER_FEATURE                  : packet = new CPMCPF_Packet(decoder);           break;
                case CYC_SPEED_CADENCE_MEASUREMENT            : packet = new CSCM_Packet(decoder);             break;

                // This constructor takes the raw array rather than the decoder, so the reset
                // decoder is not used for this type.
                case RUN_SPEED_CADENCE_MEASUREMENT            : packet = new RSCM_Packet(data);                break;

                // Like the running speed case, heart rate measurement is built from the raw array,
                // not the decoder.
                case HEARTRATE_MEASUREMENT                    : packet = new HRM_Packet(data);                 break;
                case DATA_TRANSFER_CONTROL_POINT              : packet = DTCP_Packet.create(decoder);          break;

                case FIRMWARE_CONTROL_POINT                   : packet = FCP_Packet.create(decoder);           break;
                case DISPLAY_CONTROL_POINT                    : packet = DCP_Packet.create(decoder);           break;
                case GENERAL_DEVICE_NAME                      : packet = new DeviceNamePacket(decoder);        break;

                case BATTERY_LEVEL                            : packet = new BatteryLevelPacket(decoder);      break;
                case BATTERY_LEVEL_STATE                      : packet = new LevelStatePacket(decoder);        break;
                case BATTERY_POWER_STATE                      : packet = new PowerStatePacket(decoder);        break;

                // Types in this group are recognised but have no decoder: the type is logged and
                // null is returned.
                case ALERT_NOTIFICATION_CONTROL_POINT         : Log.e("Packet", "create packet not supported", type); break;
                case BLOOD_GLUCOSE_FEATURE                    : Log.e("Packet", "create packet not supported", type); break;
                case BLOOD_GLUCOSE_MEASUREMENT                : Log.e("Packet", "create packet not supported", type); break;
                case BLOOD_GLUCOSE_MEASUREMENT_CONTEXT        : Log.e("Packet", "create packet not supported", type); break;
                case BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT: Log.e("Packet", "create packet not supported", type); break;

                case BLOOD_PRESSURE_FEATURE                   : Log.e("Packet", "create packet not supported", type); break;
                case BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE: Log.e("Packet", "create packet not supported", type); break;
                case BLOOD_PRESSURE_MEASUREMENT               : Log.e("Packet", "create packet not supported", type); break;

                case DEVICE_MANUFACTURER_NAME                 : packet = new ManufacturerNamePacket(decoder);  break;
                case DEVICE_FIRMWARE_REV                      : packet = new FirmwareRevisionPacket(decoder);  break;
                case DEVICE_SOFTWARE_REV                      : packet = new SoftwareRevisionPacket(decoder);  break;
                case DEVICE_HARDWARE_REV                      : packet = new HardwareRevisionPacket(decoder);  break;
                case DEVICE_SERIAL_NUMBER                     : packet = new SerialNumberPacket(decoder);      break;
                case DEVICE_MODEL_NUMBER                      : packet = new ModelNumberPacket(decoder);       break;
                case DEVICE_SYSTEM_ID                         : packet = new SystemIdPacket(decoder);          break;

                // The only case in this block that calls a static decode method rather than create
                // or a constructor.
                case CYC_POWER_METER_WAHOO_CONTROL_POINT      : packet = CPMCPW_Packet.decode(decoder);        break;
                case DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT: Log.e("Packet", "create packet not supported", type); break;
                case DISPLAY_WAHOO_ENVIRONMENTAL              : packet = new DWE_Packet(decoder);              break;

                case GENERAL_PERIPHERAL_PRIVACY_FLAG          : Log.e("Packet", "create packet not supported", type); break;
                case FIRMWARE_DEBUG                           : packet = new FD_Packet(decoder);               break;

                case TICKRX_CONTROL_POINT_LEGACY              : Log.e("Packet", "create packet not supported", type); break;
                case NORDIC_DFU_CONTROL_POINT                 : packet = DFUCP_Packet.create(decoder);         break;
                case WAHOO_DFU_CONTROL_POINT                  : packet = DFU4CP_Packet.create(decoder);        break;
                case WAHOO_ADVANCED_TRAINER_CONTROL_POINT     : packet = ATCP_Packet.create(decoder);          break;
                case WAHOO_CONNECTION_CONTROL_POINT           : packet = WCCP_Packet.create(decoder);          break;

                // The three ANCS types fall through silently with no log entry, unlike the other
                // types without a decoder, and return null.
                case ANCS_CP                                  : break;
                case ANCS_DATA                                : break;
                case ANCS_HEADER                              : break;
                //@formatter:on

                case SENSOR_LOCATION:
                    // Sensor location and the preferred connection parameters both use a static
                    // decode factory on the shared decoder.
                    packet = SensorLocationPacket.decode(decoder);
                    break;
                case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
                    packet = PeriphPrefConnParamPacket.decode(decoder);
                    break;

                case TICKRX_CONTROL_POINT:
                    // The current control point uses a factory, while TICKRX_CONTROL_POINT_LEGACY
                    // above is only logged as unsupported.
                    packet = TXCP_Packet.create(decoder);
                    break;
                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                    packet = new TXMAC_Packet(decoder);
                    break;
                case MOTION_ANALYSIS_MEASUREMENT:
                    packet = new MAM_Packet(decoder);
                    break;

                case GENERAL_APPEARANCE:
                    packet = new AppearancePacket(decoder);
                    break;

                case WAHOO_DFU_PACKET:
                    // None of the three DFU characteristics here are decoded. Only the two DFU
                    // control points above produce packets.
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case WAHOO_DFU_STATUS_REPORT:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case WAHOO_DFU_REVISION:
                    Log.e("Packet", "create packet not supported", type);
                    break;

                case BOLT_WIFI:
                    // Every BOLT characteristic goes through its own static create factory on the
                    // shared decoder.
                    packet = BWifiPacket.create(decoder);
                    break;
                case BOLT_SENSOR:
                    packet = BSensorPacket.create(decoder);
                    break;
                case BOLT_CFG:
                    packet = BCfgPacket.create(decoder);
                    break;
                case BOLT_SHARE:
                    packet = BSharePacket.create(decoder);
                    break;
                case BOLT_WORKOUT:
                    packet = BWorkoutPacket.create(decoder);
                    break;
                case BOLT_FIT:
                    packet = BFitPacket.create(decoder);
                    break;
                case BOLT_FILE:
                    packet = BFilePacket.create(decoder);
                    break;
                case BOLT_NOTIF:
                    packet = BNotifPacket.create(decoder);
                    break;

                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                    // The deprecated power measurement characteristic is logged as unsupported
                    // rather than routed to create_CPMM_Packet.
                    Log.e("Packet", "create packet not supported", type);
                    break;

                case CYC_SPEED_CADENCE_CONTROL_POINT:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case CYC_SPEED_CADENCE_FEATURE:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT:
                    Log.e("Packet", "create packet not supported", type);
                    break;

                case GYMCONN_FE_TYPE:
                    // Fitness equipment type uses a factory, while the measurement, state name,
                    // state and program name cases below use constructors.
                    packet = GCTypePacket.create(decoder);
                    break;
                case GYMCONN_FE_MEASUREMENT:
                    packet = new GCMeasurementPacket(decoder);
                    break;
                case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
                    Log.e("Packet", "create packet not supported", type);
                    break;

                case GYMCONN_FE_STATE_NAME:
                    packet = new GCStateNamePacket(decoder);
                    break;
                case GYMCONN_FE_STATE:
                    packet = new GCStatePacket(decoder);
                    break;
                case GYMCONN_FE_CONTROL_CONTROL_POINT:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case GYMCONN_FE_PROGRAM_NAME:
                    packet = new GCProgramNamePacket(decoder);
                    break;
                case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                    // The user data control point is the only fitness equipment control point
                    // decoded; the other control point and the sensor input are only logged.
                    packet = GCUDCP_Packet.create(decoder);
                    break;

                case CURRENT_TIME:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case DEVICE_PNP_ID:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case DEVICE_REGULATORY_CERT_DATA_LIST:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case ENVIRONMENTAL_PRESSURE:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case ENVIRONMENTAL_TEMPERATURE:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case GENERAL_RECONNECTION_ADDRESS:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case GENERIC_SERVICE_CHANGED:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case HEARTRATE_BODY_SENSOR_LOCATION:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case LINKLOSS_ALERT_LEVEL:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case LOCAL_TIME_INFORMATION:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case NEW_ALERT:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case NORDIC_DFU_PACKET:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case RUN_SPEED_CADENCE_FEATURE:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case SCALE_CONTROL_POINT:
                    // The scale control point is decoded, but scale measurement further down is
                    // only logged as unsupported.
                    packet = new WeightScaleControlPointPacket(decoder);
                    break;
                case SCALE_MEASUREMENT:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case SUPPORTED_NEW_ALERT_CATEGORY:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case SUPPORTED_UNREAD_ALERT_CATEGORY:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case THERMOMETER_INTERMEDIATE_TEMP:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case THERMOMETER_MEASUREMENT:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case THERMOMETER_MEASUREMENT_INTERVAL:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case THERMOMETER_TYPE:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case TICKRX_MOTION_ANALYSIS:
                    Log.e("Packet", "create packet not supported", type);
                    break;
                case TX_POWER_LEVEL:
                    Log.e("Packet", "create packet not supported", type);
                    break;

                case WAHOO_SENSOR_DIAGNOSTIC:
                    // Sensor diagnostics and the two control points after it each use a static
                    // create factory on the shared decoder.
                    packet = WSD_Packet.create(decoder);
                    break;

                case WAHOO_HEADWIND_CONTROL_POINT:
                    packet = HCP_Packet.create(decoder);
                    break;
                case WAHOO_BIKE_CONTROL_POINT:
                    packet = BCP_Packet.create(decoder);
                    break;

                default:
                    // Any type not listed above reaches this assertion and yields null. Adding a
                    // new characteristic type therefore needs a case here to avoid the assertion.
                    Log.assert_(type);
                    break;
            }
        } catch (Exception e) {
            // Logs the type, the exception message and the whole payload in hex for diagnosis.
            // Each assignment above only runs after its decoder returns, so a throw leaves packet
            // null.
            Log.e("Packet", "create", type, e.getMessage(), Convert.bytesToHexString(data));
            e.printStackTrace();
        }

        // Null for empty input, unsupported or ANCS types, the default case, or a failed decode;
        // otherwise it is the decoded subclass instance.
        return packet;
    }

    /**
     * Interpreter of the data for a given type.
     * <p>
     * Data structures are handled by Decoder
     * <p>
     * Checking whether it is CPM or CPMW on the way in
     *
     * @param data the raw power measurement data
     * @param createAsCPMW true to decode as a CPMW packet, false as a CPMS packet
     * @return the decoded packet, or null if the data could not be decoded
     */
    public static CPMM_Packet create_CPMM_Packet(byte[] data, boolean createAsCPMW) {
        // Only the length is checked here. A zero-length array returns null after logging, before
        // any Decoder is created.
        if (data.length == 0) {
            Log.e("Packet", "create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
            return null;
        }

        // Uses a fresh Decoder instead of the thread-local one, so this call leaves the decoder
        // state that create shares on this thread untouched.
        Decoder decoder = new Decoder(data);
        CPMM_Packet cpmmPacket = null;

        try {
            // The caller's flag alone picks the variant: true builds a CPMMW_Packet and false
            // builds a CPMMS_Packet. Both are returned as CPMM_Packet.
            if (createAsCPMW) {
                cpmmPacket = CPMMW_Packet.create(decoder);
            } else {
                cpmmPacket = CPMMS_Packet.create(decoder);
            }
        } catch (Exception e) {
            // Logs the message and the payload in hex, as create does, so a bad measurement can be
            // inspected later.
            Log.e("Packet", "create_CPMM_Packet", e.getMessage(), Convert.bytesToHexString(data));
            e.printStackTrace();
            // Resetting to null makes the failure result explicit, although a factory that throws
            // never assigns its result anyway.
            cpmmPacket = null;
        }

        // Null for empty data or a failed decode; otherwise it is the variant the flag selected.
        return cpmmPacket;
    }

}
