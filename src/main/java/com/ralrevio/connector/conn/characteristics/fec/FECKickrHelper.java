/*
 * Watches FE-C general data packets and registers the Kickr capability whenever the reported
 * equipment type is a trainer; it ignores all other packet types. MustLock holds last-known
 * trainer settings and mListeners holds observers, but within this class only clearListeners
 * touches either of them.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FECKickrHelper extends ANTHelper {

    public static final Logger L = new Logger("FECKickrHelper");

    public static class MustLock {

        // Last trainer data; Integer.MIN_VALUE marks an unset value

        public int stdLevel = Integer.MIN_VALUE;

        public int ergPowerWatts = Integer.MIN_VALUE;

        /**
         * The float fields get Integer.MIN_VALUE widened to -2147483648.0f, which is exact because
         * it is -2^31, so comparing one of them with Integer.MIN_VALUE still finds it unset.
         */
        public float resResistance = Integer.MIN_VALUE;

        public float simGrade = Integer.MIN_VALUE;

        public float simRollCoef = Integer.MIN_VALUE;

        public float simWeightKg = Integer.MIN_VALUE;

        public float simWindCoef = Integer.MIN_VALUE;

        public float simWindSpeedMps = Integer.MIN_VALUE;

        public float wheelCircMm = Integer.MIN_VALUE;

        private MustLock() {}
    }

    /**
     * This set is separate from the observer passed to the constructor, which goes to ANTHelper,
     * and clearListeners empties only this set.
     */
    public final CopyOnWriteArraySet<Observer> mListeners = new CopyOnWriteArraySet<>();

    public final MustLock ML = new MustLock();

    public FECKickrHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getPacketType()) {
        case 235: {
            FECGeneralDataPacket generalDataPacket = (FECGeneralDataPacket) packet;
            
            // Registration happens again on each trainer packet of type 235, not only the first
            // one.
            if (generalDataPacket.getFECEquipmentType().isTrainer()) {
                registerCapability(Capability.CapabilityType.Kickr);
            }
            
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

}
