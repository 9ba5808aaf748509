/*
 * Simulates a Pioneer pedal power meter without hardware. init registers a
 * PioneerPedalMonitorHelper, and each slow poll calls simHelperPPM. That call either answers one
 * pending command set earlier by sendAcknowledgedData, or decodes the next 8-byte monitor record,
 * taken from a file on external storage when one exists and otherwise from a built-in table.
 * Payload packet 0 records get their torque, cadence and efficiency overwritten with generator
 * values before reaching the helper. The three request flags and the lazily built PPMSimData are
 * shared between the command path and the poll path.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.os.Environment;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.characteristics.pioneer.PioneerPedalMonitorHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.ppm.PPM_CrankLengthCodec;
import com.ralrevio.connector.packets.ppm.PPM_MagnetCalibModeCodec;
import com.ralrevio.connector.packets.ppm.PPM_ManualZeroCodec;
import com.ralrevio.connector.packets.ppm.PPM_Packet;
import com.ralrevio.connector.packets.ppm.PPM_PedalMonitorCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SIMDevicePioneer extends SIMDevice {

    public final static ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.PIONEER_PM, "PIONEER-PM-1");

    public final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100.0, 230.0,
            60000.0);
    
    public final IValueGenerator mGeneratorEfficiency = new SineWaveGenerator(30.0, 70.0, 20000.0);
    
    /**
     * Cadence in revolutions per second; simHelperPPM multiplies it by 60 for per-minute cadence,
     * e.g. 1.1 gives 66.
     */
    public final IValueGenerator mGeneratorCadenceRps = new SineWaveGenerator(1.0, 1.166, 10000.0);

    @Override
    public String TAG() {
        return "SIMDevicePioneer";
    }

    @Override
    public void onPollFast(long now, long nowNs, long freqMs) {
        // nothing to simulate
    }

    /**
     * Only the nanosecond time is passed, so the simHelperPPM parameter named now receives nowNs
     * and all three generators are sampled with it.
     */
    @Override
    public void onPollSlow(long nowMs, long nowNs, long freqMs) {
        // Simulate a PPM packet
        simHelperPPM(nowNs);
    }

    // PPM
    public PioneerPedalMonitorHelper mPioneerPedalMonitorHelper = null;

    public SIMDevicePioneer(Context context, ConnectionParams cp,
            BaseDevice.Observer observer) {
        super(context, cp, observer);
    }

    /**
     * The data bytes are ignored and only the tag chooses the action. The method returns true for
     * the three known tags after setting the matching flag, and false for any other tag. A null
     * tag would throw, since equals is called on it.
     */
    @Override
    public boolean sendAcknowledgedData(Object tag, byte[] data) {
        // Recognised requests are answered on the next slow poll
        if (tag.equals("sendStartManualZeroCalibration")) {
            isDoingManualZeroCalibration = true;
            return true;
        }
        if (tag.equals("sendEnterMagnetCalibMode")) {
            isDoingMagnetCalibration = true;
            return true;
        }
        if (tag.equals("sendGetCrankLength")) {
            isRequestingCrankLength = true;
            return true;
        }
        return false;
    }

    @Override
    public void init() {
        super.init();
        mPioneerPedalMonitorHelper = new PioneerPedalMonitorHelper(ANTSensorType.ANT_PIONEER_PM_L,
                mHelperObserver);
        registerHelper(mPioneerPedalMonitorHelper);
    }

    /**
     * Handles at most one thing per call, in a fixed priority: manual zero, then magnet
     * calibration, then crank length, then the regular monitor stream. Each flag is cleared after
     * its reply is processed, so one request yields one reply. If two requests are pending, the
     * second waits for the following poll.
     */
    public final void simHelperPPM(long now) {
        if (mPioneerPedalMonitorHelper == null) {
            Log.e("SIMDevicePioneer", "simHelperPPM no helper");
            return;
        }

        // Built lazily on the first poll, which is also when the data file, if present, is opened.
        if (mSimData == null)
            mSimData = new PPMSimData();

        if (isDoingManualZeroCalibration) {
            byte[] ppmPacketData = mSimData.getManualZeroResponsePacket();
            // Fixed reply bytes go through the real decoder, so the helper sees the same packet
            // type a device reply would produce. A null decode is skipped, but the flag is still
            // cleared.
            Decoder decoder = new Decoder(ppmPacketData);
            PPM_ManualZeroCodec.Rsp packet = PPM_ManualZeroCodec.decodeRsp(decoder, true);
            if (packet != null) {
                mPioneerPedalMonitorHelper.processPacket(packet);
            }
            isDoingManualZeroCalibration = false;
            return;
        }

        if (isDoingMagnetCalibration) {
            byte[] ppmPacketData = mSimData.getMagnetCalibrationResponsePacket();
            Decoder decoder = new Decoder(ppmPacketData);
            PPM_Packet packet = PPM_MagnetCalibModeCodec.decodeRsp(decoder, true);
            if (packet != null) {
                mPioneerPedalMonitorHelper.processPacket(packet);
            }
            isDoingMagnetCalibration = false;
            return;
        }

        if (isRequestingCrankLength) {
            byte[] ppmPacketData = mSimData.getCrankLengthResponsePacket();
            Decoder decoder = new Decoder(ppmPacketData);
            PPM_Packet packet = PPM_CrankLengthCodec.decodeRsp(decoder);
            if (packet != null) {
                mPioneerPedalMonitorHelper.processPacket(packet);
            }
            isRequestingCrankLength = false;
            return;
        }

        // A null result means the file could not be read, so this poll sends nothing.
        byte[] ppmPacketData = mSimData.getNextPPMPacketData();

        if (ppmPacketData == null) {
            return;
        }

        Decoder decoder = new Decoder(ppmPacketData);
        PPM_Packet packet = PPM_PedalMonitorCodec.decode(decoder);

        if (packet == null) {
            return;
        }

        // Only payload packet 0 is rewritten; every other record passes to the helper exactly as
        // decoded.
        if (packet instanceof PPM_PedalMonitorCodec.PPM_PayloadPacket0) {
            // Initialize payload packet 0 with simulated values
            PPM_PedalMonitorCodec.PPM_PayloadPacket0 ppkt0 = (PPM_PedalMonitorCodec.PPM_PayloadPacket0) packet;
            double power = mGeneratorPowerWatts.get(now);
            double cadenceRps = mGeneratorCadenceRps.get(now);
            double efficiency = mGeneratorEfficiency.get(now);
            
            // Torque is derived from power and cadence. Cadence and efficiency truncate to int,
            // e.g. 1.05 rps gives 63 and an efficiency of 48.7 gives 48.
            ppkt0.setValues(Torque.fromPowerWatts_rps(power, cadenceRps), (int) (cadenceRps*60), (int)efficiency);
        }
        
        mPioneerPedalMonitorHelper.processPacket(packet);
    }

    /**
     * Null until the first simHelperPPM call.
     */
    public PPMSimData mSimData = null;

    /**
     * Each flag is set by sendAcknowledgedData and cleared by simHelperPPM after one reply.
     */
    public boolean isDoingManualZeroCalibration = false;

    public boolean isDoingMagnetCalibration = false;

    public boolean isRequestingCrankLength = false;

    /**
     * Supplies 8-byte monitor records and fixed command replies. When the file stream is open, it
     * takes precedence over the built-in table.
     */
    public static class PPMSimData {

        // Sample pedal monitor packets, 8 bytes each
        public final byte[][] PPM_SAMPLE_DATA = {
                {
                        (byte) 0xf0, (byte) 0xd7, (byte) 0x0a, (byte) 0x59,
                        (byte) 0x22, (byte) 0xbc, (byte) 0xb1, (byte) 0x55
                },
                {
                        (byte) 0xf1, (byte) 0x54, (byte) 0x32, (byte) 0x09,
                        (byte) 0x88, (byte) 0x41, (byte) 0x9b, (byte) 0xf6
                },
                {
                        (byte) 0xf2, (byte) 0x27, (byte) 0x87, (byte) 0x42, (byte) 0x9d, (byte) 0x52,
                        (byte) 0x84, (byte) 0xae
                },
                {
                        (byte) 0xf3, (byte) 0x94, (byte) 0x0b, (byte) 0x5a, (byte) 0x25,
                        (byte) 0xab, (byte) 0xa1, (byte) 0x55
                },
                {
                        (byte) 0xf4, (byte) 0x43, (byte) 0x32, (byte) 0x09,
                        (byte) 0x00, (byte) 0x45, (byte) 0x83, (byte) 0xf6
                },
                {
                        (byte) 0xf5, (byte) 0x07, (byte) 0x05, (byte) 0x80,
                        (byte) 0x97, (byte) 0x4e, (byte) 0x8c, (byte) 0x9e
                },
                {
                        (byte) 0xf0, (byte) 0xd7, (byte) 0x0a, (byte) 0x59,
                        (byte) 0x22, (byte) 0x77, (byte) 0x77, (byte) 0x77
                },
                {
                        (byte) 0xf1, (byte) 0x77, (byte) 0x77, (byte) 0x77,
                        (byte) 0x7e, (byte) 0xfd, (byte) 0xfb, (byte) 0xf7
                },
                {
                        (byte) 0xf2, (byte) 0xef, (byte) 0xdf, (byte) 0xbf, (byte) 0x7e, (byte) 0xfd,
                        (byte) 0xfb, (byte) 0xf7
                },
        };

        /**
         * Next row of PPM_SAMPLE_DATA to return; it is also passed to read and reset to 0 on the
         * file path.
         */
        public int mNextPPMPacketIndex = 0;

        public BufferedInputStream mDataInputStream = null;

        /**
         * Opens ppm/ppm_data.bin under the public external storage directory only if that file
         * exists. If opening fails, the error is logged, the stream stays null and the table is
         * used instead.
         */
        public PPMSimData() {
            final File f = new File(Environment.getExternalStoragePublicDirectory("ppm"),
                    "ppm_data.bin");
            if (f.exists()) {
                try {
                    mDataInputStream = new BufferedInputStream(new FileInputStream(f));
                } catch (FileNotFoundException e) {
                    Log.e("SIMDevicePioneer", "PPMSimData file exists but not found", f);
                }
            }
        }

        /**
         * @return an array of bytes (length 8), or null if the data file could not be read
         */
        public final byte[] getNextPPMPacketData() {
            // If the first read returns fewer than 8 bytes, the index is reset and a second read
            // is tried. A result of -1 from that read logs and returns null; any other count
            // returns the buffer as filled.
            if (mDataInputStream != null) {
                // Returning PPM packet data from a file
                try {
                    int bytesRead = 0;
                    byte[] data = new byte[8];
                    bytesRead = mDataInputStream.read(data, mNextPPMPacketIndex, 8);
                    if (bytesRead == 8) {
                        // Normal data return 8 bytes
                        return data;
                    }
                    mNextPPMPacketIndex = 0;
                    bytesRead = mDataInputStream.read(data, mNextPPMPacketIndex, 8);
                    if (bytesRead == -1) {
                        Log.e("SIMDevicePioneer", "getNextPPMPacketData unexpected EOF reading from PPM data file");
                        return null;
                    }
                    return data;
                } catch (IOException e) {
                    Log.e("SIMDevicePioneer", "getNextPPMPacketData could not read from PPM data file");
                    return null;
                }
            } else {
                // Returning PPM packet data from sample data array
                if (mNextPPMPacketIndex == PPM_SAMPLE_DATA.length)
                    mNextPPMPacketIndex = 0;
                return PPM_SAMPLE_DATA[mNextPPMPacketIndex++];
            }
        }

        /**
         * Fixed reply decoded by PPM_ManualZeroCodec.decodeRsp in simHelperPPM; each call builds a
         * new array.
         */
        public final byte[] getManualZeroResponsePacket() {
            return new byte[] {
                    (byte) 0xff, 0, 0, 0, 0, 0
            };
        }

        /**
         * Fixed reply decoded by PPM_MagnetCalibModeCodec.decodeRsp; each call builds a new array.
         */
        public final byte[] getMagnetCalibrationResponsePacket() {
            return new byte[] {
                    1, 76, 6, 0, 0, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff
            };
        }

        /**
         * Fixed reply decoded by PPM_CrankLengthCodec.decodeRsp; each call builds a new array.
         */
        public final byte[] getCrankLengthResponsePacket() {
            return new byte[] {
                    (byte) 0xac, 2, (byte) 0xff, (byte) 0xff, 0, 105
            };
        }

    }

    // End PPM

}
