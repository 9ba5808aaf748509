package com.ralrevio.connector.packets.fec;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

/**
 * Base of the ANT+ fitness equipment (FE-C) data pages. create() reads the page number and hands
 * the rest of the 8-byte page to the page's decoder.
 */
public abstract class FECPacket extends Packet {

    public static final int PAGE_CALIBRATION_REQUEST_RESPONSE = 0x01;
    public static final int PAGE_CALIBRATION_IN_PROGRESS = 0x02;
    public static final int PAGE_GENERAL_DATA = 0x10;
    public static final int PAGE_SPECIFIC_TRAINER_DATA = 0x19;

    public FECPacket(int packetType) {
        super(packetType);
    }

    /**
     * @return the packet, or null for a page that is not decoded here.
     */
    public static FECPacket create(Decoder decoder) {
        int page = decoder.uint8();
        switch (page) {
            case PAGE_CALIBRATION_REQUEST_RESPONSE:
                return new FECCalibrationRequestResponsePacket(decoder);
            case PAGE_CALIBRATION_IN_PROGRESS:
                return new FECCalibrationInProgressPacket(decoder);
            case PAGE_GENERAL_DATA:
                return new FECGeneralDataPacket(decoder);
            case PAGE_SPECIFIC_TRAINER_DATA:
                return new FECSpecificTrainerDataPacket(decoder);
            default:
                Log.v("FECPacket", "create page not decoded", page);
                return null;
        }
    }

}
