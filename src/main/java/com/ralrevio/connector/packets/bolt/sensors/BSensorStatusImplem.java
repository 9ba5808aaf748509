/*
 * Holds one sensor's status as built by BSensorStatusPacket.decodeRsp. It combines the fixed
 * header fields with the optional version strings, serial number and ANT and BTLE id lists. These
 * are exposed as public final fields, plus the few accessors of BoltSensor.BSensorStatus.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.List;

public class BSensorStatusImplem implements BoltSensor.BSensorStatus {

    public final int sensorId;

    public final ProductType productType;

    public final HardwareConnectorEnums.SensorConnectionState state;

    public final boolean paired;

    public final boolean avail;

    /**
     * A negative value, because decodeRsp negates the received byte; a byte of 70 is stored as
     * -70, shown as -70dBm by toString.
     */
    public final int rssi;

    /**
     * When decodeRsp builds this object, the version strings and serial number are empty strings,
     * not null, if the blob ends before those fields.
     */
    public final String hardwareVersion;

    public final String firmwareVersion;

    public final String serialNumber;

    /**
     * Both lists are stored as given, not copied. decodeRsp always supplies lists, which are empty
     * when the blob holds no id section.
     */
    public final List<BANTSensorIdImplem> antSensorIds;

    public final List<BBTLESensorIdImplem> btleSensorIds;

    public BSensorStatusImplem(int sensorId, ProductType productType,
                               HardwareConnectorEnums.SensorConnectionState state, boolean paired, boolean avail, int rssi, String hardwareVersion,
                               String firmwareVersion, String serialNumber, List<BANTSensorIdImplem> antSensorIds,
                               List<BBTLESensorIdImplem> btleSensorIds) {
        this.sensorId = sensorId;
        this.productType = productType;
        this.state = state;
        this.paired = paired;
        this.avail = avail;
        this.rssi = rssi;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.antSensorIds = antSensorIds;
        this.btleSensorIds = btleSensorIds;
    }

    public int getSensorId() {
        return sensorId;
    }

    public boolean isAvailable() {
        return avail;
    }

    @Override
    public boolean isPaired() {
        return paired;
    }

    @Override
    public String toString() {
        return "BSensorStatusImplem [" + sensorId + " " + productType + " " + rssi + "dBm "
                + state + " paired=" + paired + " avail=" + avail + " fw=" + firmwareVersion + 
                " hw=" + hardwareVersion + 
                " ant=" + ToString.collection(antSensorIds) + 
                " btle=" + ToString.collection(btleSensorIds) + "]";
    }

}
