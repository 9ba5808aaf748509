/*
 * Maps GATT characteristic UUIDs to the characteristic types the SDK knows, and wraps a platform
 * characteristic together with its type. Each Type turns its 16-bit code into a full UUID once,
 * when the enum is built, and a static map filled from all constants turns a UUID back into a
 * Type. create goes through that map and returns null for an unknown UUID, so a wrapper made by
 * create always has a known type. The subscription letter of each type decides whether
 * notifications or indications are enabled for it, and the wrapper reads descriptors and the read
 * property from the raw characteristic.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Wraps a BluetoothGattCharacteristic whose UUID is one of the known {@link Type}s.
 */
public class BTLECharacteristic {

    /**
     * The characteristics this SDK handles. Each has a 16-bit code on the Bluetooth base UUID and
     * says whether it is subscribed to with notifications ("N") or indications ("I").
     */
    public enum Type {

        // Standard Bluetooth characteristics, by their assigned 16-bit numbers
        GENERAL_DEVICE_NAME(0x2A00, ""),
        GENERAL_APPEARANCE(0x2A01, ""),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02, ""),
        GENERAL_RECONNECTION_ADDRESS(0x2A03, ""),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04, ""),
        /**
         * An "I" entry answers true to requiresIndicate, an "N" entry to requiresNotification, and
         * an empty string to neither.
         */
        GENERIC_SERVICE_CHANGED(0x2A05, "I"),
        LINKLOSS_ALERT_LEVEL(0x2A06, ""),
        TX_POWER_LEVEL(0x2A07, ""),
        LOCAL_TIME_INFORMATION(0x2A0F, ""),
        BLOOD_GLUCOSE_MEASUREMENT(0x2A18, "N"),
        BATTERY_LEVEL(0x2A19, "N"),
        BATTERY_POWER_STATE(0x2A1A, "N"),
        BATTERY_LEVEL_STATE(0x2A1B, "N"),
        THERMOMETER_MEASUREMENT(0x2A1C, "I"),
        THERMOMETER_TYPE(0x2A1D, ""),
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E, "N"),
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21, ""),
        DEVICE_SYSTEM_ID(0x2A23, ""),
        DEVICE_MODEL_NUMBER(0x2A24, ""),
        DEVICE_SERIAL_NUMBER(0x2A25, ""),
        DEVICE_FIRMWARE_REV(0x2A26, ""),
        DEVICE_HARDWARE_REV(0x2A27, ""),
        DEVICE_SOFTWARE_REV(0x2A28, ""),
        DEVICE_MANUFACTURER_NAME(0x2A29, ""),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A, ""),
        CURRENT_TIME(0x2A2B, ""),
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34, "N"),
        BLOOD_PRESSURE_MEASUREMENT(0x2A35, "I"),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36, "N"),
        HEARTRATE_MEASUREMENT(0x2A37, "N"),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38, ""),
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44, ""),
        NEW_ALERT(0x2A46, ""),
        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47, ""),
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48, ""),
        BLOOD_PRESSURE_FEATURE(0x2A49, ""),
        DEVICE_PNP_ID(0x2A50, ""),
        BLOOD_GLUCOSE_FEATURE(0x2A51, ""),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52, "I"),
        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53, "N"),
        RUN_SPEED_CADENCE_FEATURE(0x2A54, ""),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55, "I"),
        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B, "N"),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C, ""),
        SENSOR_LOCATION(0x2A5D, ""),
        CYC_POWER_METER_MEASUREMENT(0x2A63, "N"),
        CYC_POWER_METER_FEATURE(0x2A65, ""),
        CYC_POWER_METER_CONTROL_POINT(0x2A66, "I"),
        ENVIRONMENTAL_PRESSURE(0x2A6D, "N"),
        ENVIRONMENTAL_TEMPERATURE(0x2A6E, "N"),
        SCALE_MEASUREMENT(0x2A9D, "I"),

        // Vendor characteristics, numbered in this SDK's own range beside its vendor services
        FIRMWARE_CONTROL_POINT(0xE101, "N"),
        FIRMWARE_DEBUG(0xE102, "N"),
        DISPLAY_CONTROL_POINT(0xE103, "N"),
        DISPLAY_WAHOO_ENVIRONMENTAL(0xE104, "N"),
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE105, "N"),
        DATA_TRANSFER_CONTROL_POINT(0xE106, "N"),
        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0xE107, "N"),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE108, "N"),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xE109, "N"),
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE10A, "N"),
        WAHOO_CONNECTION_CONTROL_POINT(0xE10B, "N"),
        WAHOO_ADVANCED_TRAINER_CONTROL_POINT(0xE10C, "N"),
        WAHOO_BIKE_CONTROL_POINT(0xE10D, "N"),
        WAHOO_HEADWIND_CONTROL_POINT(0xE10E, "N"),
        WAHOO_SENSOR_DIAGNOSTIC(0xE10F, "N"),
        WAHOO_DFU_CONTROL_POINT(0xE110, "N"),
        /**
         * Packet and revision entries such as this one have an empty subscription, so neither
         * notifications nor indications are asked for them.
         */
        WAHOO_DFU_PACKET(0xE111, ""),
        WAHOO_DFU_STATUS_REPORT(0xE112, "N"),
        WAHOO_DFU_REVISION(0xE113, ""),
        NORDIC_DFU_CONTROL_POINT(0xE114, "N"),
        NORDIC_DFU_PACKET(0xE115, ""),
        TICKRX_CONTROL_POINT(0xE116, "N"),
        TICKRX_CONTROL_POINT_LEGACY(0xE117, "N"),
        TICKRX_MOTION_ANALYSIS(0xE118, "N"),
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE119, "N"),
        MOTION_ANALYSIS_MEASUREMENT(0xE11A, "N"),
        /**
         * The only entry in the vendor range that asks for indications instead of notifications.
         */
        SCALE_CONTROL_POINT(0xE11B, "I"),
        BOLT_CFG(0xE11C, "N"),
        BOLT_FILE(0xE11D, "N"),
        BOLT_FIT(0xE11E, "N"),
        BOLT_NOTIF(0xE11F, "N"),
        BOLT_SENSOR(0xE120, "N"),
        BOLT_SHARE(0xE121, "N"),
        BOLT_WIFI(0xE122, "N"),
        BOLT_WORKOUT(0xE123, "N"),
        GYMCONN_FE_TYPE(0xE124, "N"),
        GYMCONN_FE_MEASUREMENT(0xE125, "N"),
        GYMCONN_FE_SENSOR_MEASUREMENT_INPUT(0xE126, ""),
        GYMCONN_FE_STATE(0xE127, "N"),
        GYMCONN_FE_STATE_NAME(0xE128, "N"),
        GYMCONN_FE_CONTROL_CONTROL_POINT(0xE129, "N"),
        GYMCONN_FE_PROGRAM_NAME(0xE12A, "N"),
        GYMCONN_FE_USER_DATA_CONTROL_POINT(0xE12B, "N"),
        ANCS_CP(0xE12C, ""),
        ANCS_DATA(0xE12D, "N"),
        ANCS_HEADER(0xE12E, "N"),
        /**
         * The lone semicolon ends the constant list so fields and methods can follow.
         */
        ;

        /**
         * Keyed by the full UUID; every code in the list is distinct, and if two ever shared one,
         * HashMap.put would keep the later entry.
         */
        private static final Map<UUID, Type> UUID_LOOKUP = new HashMap<>();

        static {
            // Filled in a static block and not in the constructor, because Java builds the enum
            // constants before this field is assigned, so the map would still be null there.
            for (Type type : values()) UUID_LOOKUP.put(type.uuid, type);
        }

        private final int code;
        private final UUID uuid;
        private final String subscription;

        Type(int code, String subscription) {
            this.code = code;
            // uuidFromCode touches no static state of the enum, so it can run while the constants
            // are being built.
            this.uuid = uuidFromCode(code);
            this.subscription = subscription;
        }

        public int getCode() {
            return code;
        }

        public UUID getUuid() {
            return uuid;
        }

        /** @return the type with this UUID, or null for an unknown characteristic */
        @Nullable
        public static Type fromUuid(UUID uuid) {
            // UUID equality compares the 128-bit value, so case in the text form does not matter;
            // a null or unknown UUID gives null.
            return UUID_LOOKUP.get(uuid);
        }

        public boolean requiresIndicate() {
            // Compared exactly, and every constant passes a non-null literal, so this never
            // throws.
            return subscription.equals("I");
        }

        /** The same for every product type. */
        public boolean requiresNotification(ProductType productType) {
            // The productType argument is not read, so the result depends only on the subscription
            // letter.
            return subscription.equals("N");
        }
    }

    /** The Bluetooth base UUID with the 16-bit code filled in. */
    public static UUID uuidFromCode(int code) {
        // The format pads the code to four uppercase hex digits, so 0x2A37 gives a first group of
        // 00002A37; UUID.fromString ignores case, so the result equals the platform's lowercase
        // UUID.
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", code));
    }

    @NonNull
    private final BluetoothGattCharacteristic mRawCharacteristic;

    private final Type mType;

    /**
     * Does not check that type matches the raw UUID; create is the path that derives the type from
     * the UUID.
     */
    public BTLECharacteristic(@NonNull BluetoothGattCharacteristic rawCharacteristic, @NonNull Type type) {
        mRawCharacteristic = rawCharacteristic;
        mType = type;
    }

    /** @return null if the characteristic is not one of the known types */
    @Nullable
    public static BTLECharacteristic create(@NonNull BluetoothGattCharacteristic rawCharacteristic) {
        // Finds the type from the raw UUID, so a characteristic outside the enum gives null
        // instead of a wrapper.
        final Type type = Type.fromUuid(rawCharacteristic.getUuid());
        return type == null ? null : new BTLECharacteristic(rawCharacteristic, type);
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic() {
        return mRawCharacteristic;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    public UUID getUuid() {
        // Read from the raw characteristic; for a wrapper made by create it equals
        // mType.getUuid().
        return mRawCharacteristic.getUuid();
    }

    /** @return the descriptor of that type, or null if the characteristic has none */
    @Nullable
    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type type) {
        // The platform returns null when the characteristic has no such descriptor; otherwise a
        // new wrapper is made on each call.
        final BluetoothGattDescriptor raw = mRawCharacteristic.getDescriptor(type.getUuid());
        return raw == null ? null : new BTLEDescriptor(raw, type);
    }

    public boolean supportsRead() {
        // Tests only the READ property bit; a characteristic can be readable and notifying at
        // once.
        return (mRawCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    @Override
    public String toString() {
        // Shows only the type, not the UUID or properties.
        return "BTLECharacteristic [" + mType + "]";
    }
}
