/*
 * Handles sensor status responses, which arrive as blob parts. decodeRspPart wraps each raw part,
 * built by BlobUtils, in an RspPart that forwards the IBlobPacket accessors. decodeRsp takes a
 * whole IBlob and parses its bytes into a BSensorStatusImplem: first a fixed header, then optional
 * trailing sections, each read only while bytes remain. encodeReq builds the single-byte request.
 */
package com.ralrevio.connector.packets.bolt.sensors;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.ArrayList;
import java.util.List;

public abstract class BSensorStatusPacket extends BSensorPacket {

    public static final Logger L = new Logger("BSensorStatusPacket");

    public static class RspPart extends BSensorStatusPacket implements IBlobPacket {

        public final IBlobPacket blobPacket;

        public RspPart(IBlobPacket blobPacket) {
            // No opcode is passed here; the opcode comes from the no-argument BSensorStatusPacket
            // constructor.
            this.blobPacket = blobPacket;
        }

        @Override
        public Integer getBlobId() {
            return blobPacket.getBlobId();
        }

        @Override
        public byte[] getData() {
            return blobPacket.getData();
        }

        @Override
        public int getSequence() {
            return blobPacket.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPacket.isLast();
        }

        @Override
        public String toString() {
            return "BSensorStatusPacket.RspPart []";
        }


    }

    @SuppressWarnings("ConstantConditions")
    public static BSensorStatusImplem decodeRsp(IBlob blob) {

        byte[] data = blob.getData();

        Decoder decoder = new Decoder(data);

        try {

            // Only the first two flags are used: index 0 is availability and index 1 is pairing.
            boolean[] flags = decoder.flags();
            final boolean available = flags[0];
            final boolean paired = flags[1];

            final int sensorId = decoder.uint16();

            // Skipped field
            decoder.uint8();

            // The product code and state code are read now but mapped only after all sections are
            // consumed, so an unknown code still reads through the whole blob before null is
            // returned.
            final int productTypeCode = decoder.uint8();

            // Skipped strings
            decoder.stringWithLen();
            decoder.stringWithLen();

            final int sensorStateCode = decoder.uint8();

            // The value arrives as an unsigned magnitude and is negated, so 58 becomes -58.
            final int rssi = decoder.uint8() * -1;

            final String hardwareVersion;
            final String firmwareVersion;

            // A blob may end right after the RSSI. Hardware and firmware versions are read
            // together as a pair, or both default to empty.
            if (decoder.remaining() > 0) {
                hardwareVersion = decoder.stringWithLen();
                firmwareVersion = decoder.stringWithLen();
            } else {
                hardwareVersion = "";
                firmwareVersion = "";
            }

            final List<BANTSensorIdImplem> antSensorIdImplems = new ArrayList<>();
            final List<BBTLESensorIdImplem> bleSensorIdImplems = new ArrayList<>();

            // The two id lists form one section: when bytes remain, the ANT count and its entries
            // are read, then the BTLE count and its entries.
            if (decoder.remaining() > 0) {
                final int antSensorIdsCount = decoder.uint8();

                for (int i = 0; i < antSensorIdsCount; i++) {
                    int antNetworkTypeCode;

                    // Each ANT entry has three fields, read in this order: network type, device
                    // type and device number.
                    antNetworkTypeCode = decoder.uint8();

                    int antDeviceType;

                    antDeviceType = decoder.uint16();

                    int antDeviceNumber;

                    antDeviceNumber = decoder.uint16();

                    ANTNetworkType antNetworkType = ANTNetworkType.fromCode(antNetworkTypeCode);
                    // An entry that cannot be mapped is logged and skipped. Its bytes were already
                    // consumed, so later entries stay aligned.
                    if (antNetworkType == null) {
                        L.e("decodeRsp invalid antNetworkTypeCode", antNetworkTypeCode);
                        continue;
                    }

                    ANTSensorType antSensorType = ANTSensorType.fromDeviceType(antNetworkType, antDeviceType);
                    if (antSensorType == null) {
                        L.e("decodeRsp invalid antSensorType", antNetworkType, antDeviceType);
                        continue;
                    }

                    antSensorIdImplems.add(new BANTSensorIdImplem(antSensorType, antDeviceNumber));
                }

                int btleSensorIdsCount = decoder.uint8();

                for (int i = 0; i < btleSensorIdsCount; i++) {

                    // Each BTLE entry is a six-byte address followed by a name read with
                    // stringWithLen. Decode.macAddress turns the address into the stored MAC
                    // string.
                    final byte[] advertisingAddress = decoder.bytes(6);
                    final String advertisingName = decoder.stringWithLen();
                    final String macAddress = Decode.macAddress(advertisingAddress);

                    bleSensorIdImplems.add(new BBTLESensorIdImplem(macAddress, advertisingName));
                }

            }

            String serialNumber = "";
            if (decoder.remaining() > 0) {
                serialNumber = decoder.stringWithLen();

            }


            // A bad ANT entry only drops that entry, but an unknown product type or state rejects
            // the whole status with null.
            ProductType productType = ProductType.fromCode(productTypeCode);
            if (productType == null) {
                L.e("decodeRsp invalid productTypeCode", productTypeCode);
                return null;
            }

            HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.fromCode(sensorStateCode);
            if (state == null) {
                L.e("decodeRsp invalid stateCode", sensorStateCode);
                return null;
            }

            return new BSensorStatusImplem(sensorId, productType, state, paired,available, rssi,
                    hardwareVersion, firmwareVersion, serialNumber, antSensorIdImplems,
                    bleSensorIdImplems);
        }

        catch (Exception e) {
            // Any exception during parsing is logged with its message and turned into null, so
            // callers must handle a null status.
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static RspPart decodeRspPart(Decoder decoder, boolean isLast) {
        // Opcodes 2 and 3 route here, with isLast false and true respectively.
        IBlobPacket blobPacket = BlobUtils.decodePacketFromRaw(decoder, true, isLast);
        if (blobPacket == null) {
            L.e("decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }
        return new RspPart(blobPacket);
    }

    public BSensorStatusPacket() {
        super(170);
    }

    public static byte[] encodeReq() {
        Encoder packet = new Encoder();
        // The request body is a single byte of value 2 with no further fields.
        packet.uint8(2);
        return packet.toByteArray();
    }

}
