/*
 * Turns battery packets into two kinds of capability data: a numeric percent and a coarse level of
 * GOOD, LOW or CRITICAL. processPacket dispatches on the packet's type number, drops everything
 * when the observer's product type is wall powered, and picks a percent-to-level threshold table
 * by product type. It then hands results to the two onNewData overloads, which register the
 * capability, store the latest value in ML under its lock and post notifications for the matching
 * listener set. Product-type flags are read from the observer on first use and cached in ML, and
 * getBatteryPercentData returns the last stored percent.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.util.ReadOnlyHashMap;
import com.ralrevio.common.util.ReadOnlyMap;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;
import com.ralrevio.connector.capabilities.Battery.Data;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLEGattSM;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class Batt_Helper extends CharacteristicHelper implements Capability, BatteryPercent {

    /**
     * Holds the mutable state shared across threads; every access in this class synchronizes on
     * the ML instance first. A null Boolean flag means the product type has not been checked yet.
     */
    public static class MustLock {

        public Battery.Data batteryLevelData;

        public BatteryPercent.Data batteryPercentData;

        public Boolean isShimano;

        public Boolean isStages;

        public Boolean isWallPowered;

        public Boolean isBatteryPercentPermitted;

        private MustLock() {
        }
    }

    /**
     * Wraps a single level in a read-only map under SensorComponent.SINGLE_COMPONENT_SYSTEM, so a
     * one-component sensor reports its level under that one key.
     */
    public static class BatteryData extends CapabilityData implements Battery.Data {

        public final ReadOnlyMap mBatteryLevels;

        public BatteryData(long ms, Battery.BatteryLevel batteryLevel) {
            super(ms);
            Map map = new HashMap<>();
            map.put(SensorComponent.SINGLE_COMPONENT_SYSTEM, batteryLevel);
            mBatteryLevels = new ReadOnlyHashMap(map);
        }

        @Override
        public String toString() {
            return "BatteryData [" + mBatteryLevels + "]";
        }
    }

    public static class BatteryPercentData extends CapabilityData implements BatteryPercent.Data {

        public final int mBatteryPercent;

        public BatteryPercentData(long ms, int batteryPercent) {
            super(ms);
            mBatteryPercent = batteryPercent;
        }

        @Override
        public int getBatteryPercent() {
            return mBatteryPercent;
        }

        @Override
        public String toString() {
            return "BatteryPercentData [" + mBatteryPercent + "]";
        }
    }

    /**
     * Copy-on-write sets let a posted notification iterate while clearListeners empties the set
     * from another thread.
     */
    public final CopyOnWriteArraySet mLevelListeners = new CopyOnWriteArraySet<>();

    public final CopyOnWriteArraySet mPercentListeners = new CopyOnWriteArraySet<>();

    public final MustLock ML = new MustLock();

    public final BTLEGattSM mBtleGatt;

    public Batt_Helper(Observer observer, BTLEGattSM btleGatt) {
        super(observer);
        mBtleGatt = btleGatt;
    }

    public Batt_Helper(Observer observer) {
        this(observer, null);
    }

    @Override
    public BatteryPercent.Data getBatteryPercentData() {
        // Locking ML pairs this read with the write in onNewData, so a caller sees the latest
        // stored value or null before any percent has arrived.
        synchronized (ML) {
            return ML.batteryPercentData;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Checked before the switch, so no packet type yields data for a wall-powered product.
        if (isWallPowered()) {
            // Wall powered devices report no battery data
            return;
        }

        switch (packet.getPacketType()) {

            // A level packet is ignored for the product type isStages() matches, since those
            // products report through types 207 and 41.
            case 1:
                if (isStages()) {
                    return; // not used for Stages devices
                }

                int percent = ((BatteryLevelPacket) packet).getBatteryLevel();
                // A reading of -1 is never published as a percent, and a percent is published only
                // when isBatteryPercentPermitted() allows it. The level conversion below still
                // runs, but -1 is under 1, so it logs an error, returns null and no level is sent.
                // A reading of 30 gives LOW.
                if ((percent != -1) && isBatteryPercentPermitted()) {
                    onNewData(new BatteryPercentData(packet.getTimeMs(), percent));
                }
                Battery.BatteryLevel level = convertBatteryPercentToLevel(percent);
                if (level != null) {
                    onNewData(new BatteryData(packet.getTimeMs(), level));
                }
                break;

            case 206:
                // The state packet goes to onNewData unchanged, with no percent-to-level
                // conversion.
                onNewData((BatteryStatePacket) packet);
                break;

            case 207:
                // Unlike type 1, this percent is always published with no -1 or permission check.
                // With a reading of 18, the isStages() table gives GOOD (above 15), the
                // isShimano() table gives LOW (under 20, above 5), and the default table gives LOW
                // (11 to 50).
                percent = ((BatteryPercentPacket) packet).getBatteryPercent();

                onNewData(new BatteryPercentData(packet.getTimeMs(), percent));

                if (isStages()) {
                    level = convertBatteryPercentToLevelStages(percent);
                } else if (isShimano()) {
                    level = convertBatteryPercentToLevelShimano(percent);
                } else {
                    level = convertBatteryPercentToLevel(percent);
                }

                if (level != null) {
                    onNewData(new BatteryData(packet.getTimeMs(), level));
                }
                break;

            case 41:
                // Only a level is produced here, never a percent, and there is no isShimano()
                // branch, so those products use the default table. Packet types not listed in the
                // switch are ignored.
                percent = ((LevelStatePacket) packet).getBatteryPercent();
                if (isStages()) {
                    level = convertBatteryPercentToLevelStages(percent);
                } else {
                    level = convertBatteryPercentToLevel(percent);
                }
                if (level != null) {
                    onNewData(new BatteryData(packet.getTimeMs(), level));
                }
                break;
        }
    }

    @Override
    public void clearListeners() {
        mLevelListeners.clear();
        mPercentListeners.clear();
    }

    public final boolean isBatteryPercentPermitted() {
        synchronized (ML) {
            // Computed once and cached. The flag is true for just one product type, and only the
            // type 1 path checks it.
            if (ML.isBatteryPercentPermitted == null) {
                ProductType productType = getObserver().getProductType();
                ML.isBatteryPercentPermitted = (productType == ProductType.WAHOO_TICKR_FIT);
            }
            return ML.isBatteryPercentPermitted;
        }
    }

    public final boolean isShimano() {
        synchronized (ML) {
            if (ML.isShimano == null) {
                ProductType productType = getObserver().getProductType();
                if (productType == ProductType.SHIMANO_DI2) {
                    ML.isShimano = true;
                } else {
                    ML.isShimano = false;
                }
            }
            return ML.isShimano.booleanValue();
        }
    }

    public final boolean isStages() {
        synchronized (ML) {
            if (ML.isStages == null) {
                ProductType productType = getObserver().getProductType();
                if (productType == ProductType.STAGES_POWER) {
                    ML.isStages = true;
                } else {
                    ML.isStages = false;
                }
            }
            return ML.isStages.booleanValue();
        }
    }

    /**
     * The observer's product type decides this once; later calls return the cached Boolean.
     */
    public final boolean isWallPowered() {
        synchronized (ML) {
            if (ML.isWallPowered == null) {
                ProductType productType = getObserver().getProductType();
                ML.isWallPowered = productType.isWallPowered();
            }
            return ML.isWallPowered;
        }
    }

    public final void notifyBatteryLevelData(final Battery.Data data) {
        Log.v("Batt_Helper", "notifyBatteryLevelData", data);

        // With no listeners, nothing is posted to mCallbackHandler.
        if (mLevelListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mLevelListeners.iterator();
                if (iterator.hasNext()) {
                    // listeners in this set have no callback to receive the data
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    public final void notifyBatteryPercentData(final BatteryPercent.Data data) {
        Log.v("Batt_Helper", "notifyBatteryPercentData", data);

        if (mPercentListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = mPercentListeners.iterator();
                if (iterator.hasNext()) {
                    // listeners in this set have no callback to receive the data
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * The capability is registered before the lock is taken. Storing and notifying happen together
     * under ML, so notifications are posted in the same order the values were stored.
     */
    public final void onNewData(BatteryPercent.Data batteryPercentData) {
        registerCapability(CapabilityType.BatteryPercent);
        synchronized (ML) {
            ML.batteryPercentData = batteryPercentData;
            notifyBatteryPercentData(batteryPercentData);
        }
    }

    public final void onNewData(Battery.Data batteryLevelData) {
        registerCapability(CapabilityType.Battery);
        synchronized (ML) {
            ML.batteryLevelData = batteryLevelData;
            notifyBatteryLevelData(batteryLevelData);
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
    }

    /**
     * The default table maps 51 and above to GOOD, 11 to 50 to LOW, and 1 to 10 to CRITICAL. Zero
     * or below, including -1, is logged and returns null, and callers skip null. Values above 100
     * still count as GOOD.
     */
    public static Battery.BatteryLevel convertBatteryPercentToLevel(int percent) {
        if (percent >= 51) {
            return Battery.BatteryLevel.GOOD;
        } else if (percent >= 11) {
            return Battery.BatteryLevel.LOW;
        } else if (percent >= 1) {
            return Battery.BatteryLevel.CRITICAL;
        } else {
            Log.e("Batt_Helper", "convertBatteryPercentToLevel invalid percent", percent);
            return null;
        }
    }

    /**
     * This table maps 20 and above to GOOD, 6 to 19 to LOW, and 1 to 5 to CRITICAL. Zero or below
     * is logged and gives null.
     */
    public static Battery.BatteryLevel convertBatteryPercentToLevelShimano(int percent) {
        if (percent >= 20) {
            return Battery.BatteryLevel.GOOD;
        } else if (percent > 5) {
            return Battery.BatteryLevel.LOW;
        } else if (percent > 0) {
            return Battery.BatteryLevel.CRITICAL;
        } else {
            Log.e("Batt_Helper", "convertBatteryPercentToLevelShimano invalid percent", percent);
            return null;
        }
    }

    /**
     * This table maps 16 and above to GOOD, 6 to 15 to LOW, and 1 to 5 to CRITICAL. Zero or below
     * is logged and gives null.
     */
    public static Battery.BatteryLevel convertBatteryPercentToLevelStages(int percent) {
        if (percent > 15) {
            return Battery.BatteryLevel.GOOD;
        } else if (percent > 5) {
            return Battery.BatteryLevel.LOW;
        } else if (percent > 0) {
            return Battery.BatteryLevel.CRITICAL;
        } else {
            Log.e("Batt_Helper", "convertBatteryPercentToLevelStages invalid percent", percent);
            return null;
        }
    }

}
