/*
 * Keeps a cached copy of a fan controller's heart-rate ceilings, fan-speed limits, fan speed and
 * mode, and forwards each change to Headwind listeners with a status code. The values come from
 * control-point response packets and periodic settings packets. processPacket is the single entry
 * point: each response type is cast to its packet class. On success its values overwrite the cache
 * in ML; on failure the previously cached values are sent again with the failure status.
 * onDeviceConnected registers the Headwind capability and requests the configuration, whose answer
 * arrives later through processPacket.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Headwind;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.hcp.HCPE_SettingsPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetFanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetModePacket;
import com.ralrevio.connector.packets.hcp.HCPR_ResetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetConfigPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetFanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPR_SetModePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class Headwind_Helper extends ControlPointHelper {

    /**
     * Copy-on-write set, so the notify methods iterate a snapshot and listeners may change during
     * a callback.
     */
    public final CopyOnWriteArraySet<Headwind.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Cached device values, written only while the ML monitor is held. Each field stays null until
     * a successful response or settings packet supplies it, so listeners can receive nulls.
     */
    public class MustLock {
        public Integer hrCeiling1;    // Heartrate ceiling for speed level 1
        public Integer hrCeiling2;    // Heartrate ceiling for speed level 2
        public Integer hrCeiling3;    // Heartrate ceiling for speed level 3
        public Integer hrCeiling4;    // Heartrate ceiling for speed level 4
        public Integer fanSpeedMin;   // Min allowed speed percent
        public Integer fanSpeedMax;   // Max allowed speed percent
        public Double fanSpeedPercent;
        public Integer mode;

        private MustLock() {}
    }

    public final MustLock ML = new MustLock();

    public Headwind_Helper(Observer observer) {
        super(observer, BTLECharacteristic.Type.WAHOO_HEADWIND_CONTROL_POINT);
    }

    /**
     * Passes all six configuration values in one callback, in the order ceiling 1 to ceiling 4,
     * then minimum, then maximum.
     */
    public void notifyConfiguration(final int status, final Integer hrCeiling1, final Integer hrCeiling2, final  Integer hrCeiling3, final Integer hrCeiling4, final  Integer fanSpeedMin, final  Integer fanSpeedMax) {
        Log.v("Headwind_Helper", "notifyConfiguration", status, "[" + hrCeiling1 + ", " + hrCeiling2 + ", " + hrCeiling3 + ", " + hrCeiling4 + ", " + fanSpeedMin + ", " + fanSpeedMax + "]");
        for (Headwind.Listener listener : mListeners) {
            listener.onConfiguration(status, hrCeiling1, hrCeiling2, hrCeiling3, hrCeiling4, fanSpeedMin, fanSpeedMax);
        }
    }

    public void notifyFanSpeedPercent(final int status, final Double fanSpeedPercent) {
        Log.v("Headwind_Helper", "notifyFanSpeedPercent", status, fanSpeedPercent);
        for (Headwind.Listener listener : mListeners) {
            listener.onFanSpeedPercent(status, fanSpeedPercent);
        }
    }

    public void notifyMode(final int status, final Integer mode) {
        Log.v("Headwind_Helper", "notifyMode", status, mode);
        for (Headwind.Listener listener : mListeners) {
            listener.onMode(status, mode);
        }
    }

    /**
     * Forwards only the success flag; a reset response changes nothing in the cache.
     */
    public void notifyResetConfiguration(final boolean status) {
        Log.v("Headwind_Helper", "notifyResetConfiguration");
        for (Headwind.Listener listener : mListeners) {
            listener.onConfigurationReset(status);
        }
    }

    // Status codes: 0 periodic update, 1/2 set success/failure, 3/4 get success/failure
    @Override
    public void processPacket(Packet packet) {
        final int packetType = packet.getPacketType();
        switch (packetType) {
            case 275:
                // Listeners are notified while ML is still held, so a callback sees the values
                // exactly as just cached.
                synchronized(ML) {
                    HCPR_GetFanSpeedPacket pkt = (HCPR_GetFanSpeedPacket) packet;
                    boolean status = pkt.success();
                    if (status) {
                        ML.fanSpeedPercent = pkt.getFanSpeedPercent();
                    }
                    // On failure, the fan speed from the last successful get, set or settings
                    // packet is sent, or null if none has arrived.
                    notifyFanSpeedPercent(status ? 3 : 4, ML.fanSpeedPercent);
                }
                break;
            case 276:
                synchronized(ML) {
                    HCPR_SetFanSpeedPacket pkt = (HCPR_SetFanSpeedPacket) packet;
                    boolean status = pkt.success();

                    if(status) {
                        ML.fanSpeedPercent = pkt.getFanSpeedPercent();
                    }

                    notifyFanSpeedPercent(status ? 1 : 2, ML.fanSpeedPercent);
                }
                break;
            // Get-configuration and set-configuration responses update the same six fields. They
            // differ only in the status pair: 3/4 here and 1/2 for set.
            case 277: {
                synchronized(ML) {
                    HCPR_GetConfigPacket pkt = (HCPR_GetConfigPacket) packet;
                    boolean status = pkt.success();
                    if (status) {
                        ML.hrCeiling1 = pkt.getHrCeiling1();
                        ML.hrCeiling2 = pkt.getHrCeiling2();
                        ML.hrCeiling3 = pkt.getHrCeiling3();
                        ML.hrCeiling4 = pkt.getHrCeiling4();
                        ML.fanSpeedMin = pkt.getFanSpeedMin();
                        ML.fanSpeedMax = pkt.getFanSpeedMax();
                    }
                    notifyConfiguration(status ? 3 : 4, ML.hrCeiling1, ML.hrCeiling2, ML.hrCeiling3, ML.hrCeiling4, ML.fanSpeedMin, ML.fanSpeedMax);
                }
                break;
            }
            case 279: {
                // No cached state is read or written here, so the lock is not taken.
                boolean status = ((HCPR_ResetConfigPacket) packet).success();
                notifyResetConfiguration(status);
                break;
            }
            case 278:
                synchronized(ML) {
                    HCPR_SetConfigPacket pkt = (HCPR_SetConfigPacket) packet;
                    boolean status = pkt.success();

                    if(status) {
                        ML.hrCeiling1 = pkt.getHrCeiling1();
                        ML.hrCeiling2 = pkt.getHrCeiling2();
                        ML.hrCeiling3 = pkt.getHrCeiling3();
                        ML.hrCeiling4 = pkt.getHrCeiling4();
                        ML.fanSpeedMin = pkt.getFanSpeedMin();
                        ML.fanSpeedMax = pkt.getFanSpeedMax();
                    }
                    notifyConfiguration(status ? 1 : 2, ML.hrCeiling1, ML.hrCeiling2, ML.hrCeiling3, ML.hrCeiling4, ML.fanSpeedMin, ML.fanSpeedMax);
                }
                break;
            case 280:
                synchronized(ML) {
                    HCPR_GetModePacket pkt = (HCPR_GetModePacket) packet;
                    boolean status = pkt.success();
                    if (status) {
                        ML.mode = pkt.getMode();
                    }
                    notifyMode(status ? 3 : 4, ML.mode);
                }
                break;
            case 281:
                synchronized(ML) {
                    HCPR_SetModePacket pkt = (HCPR_SetModePacket) packet;

                    boolean status = pkt.success();

                    if(status) {
                        ML.mode = pkt.getMode();
                    }

                    notifyMode(status ? 1 : 2, ML.mode);
                }
                break;
            case 302:
                synchronized(ML) {
                    // The settings packet is applied without a success check. It produces two
                    // callbacks, fan speed first and then mode, both with status 0.
                    HCPE_SettingsPacket pkt = (HCPE_SettingsPacket) packet;
                    ML.fanSpeedPercent = pkt.getFanSpeedPercent();
                    ML.mode = pkt.getMode();
                    notifyFanSpeedPercent(0, ML.fanSpeedPercent);
                    notifyMode(0, ML.mode);
                }
                break;
            default:
                // Not interested in anything else
                break;
        }
    }

    /**
     * Encodes a get-configuration request and writes it, passing the type code under which
     * processPacket handles the get-configuration response. The returned flag is the write
     * result's success; the configuration itself arrives later through processPacket.
     */
    public boolean sendGetConfiguration() {
        Log.d("Headwind_Helper", "sendGetConfiguration");
        return executeWriteCommand(HCPR_GetConfigPacket.encode(), 277).success();
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceConnected() {
        // The superclass connect handling runs first, then the capability is registered and the
        // configuration requested, so the cache is refreshed after each connection.
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.Headwind);
        sendGetConfiguration();
    }
}
