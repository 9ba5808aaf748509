package com.ralrevio.connector.capabilities.bolt;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

/**
 * Sensors of a Bolt computer: the ones it sees or has paired, and its sensor discovery.
 */
public interface BoltSensor extends Capability {

    /**
     * A sensor the computer reports.
     */
    public interface BSensorStatus {

        boolean isPaired();

    }

    /**
     * Discovery state of the computer's sensor manager.
     */
    public interface BSensorManagerStatus {

    }

    public enum BPairResult {
        SUCCESS(0),
        FAILED(1);

        private final int code;

        BPairResult(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BPairResult fromCode(int code) {
            for (BPairResult value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public interface Listener {

        void onPairRsp(int sensorId, BPairResult result);

        void onForgetRsp(int sensorId, BPairResult result);

        void onSensorManagerStatus(BSensorManagerStatus status);

        void onSensorStatus(BSensorStatus sensorStatus);

        void onSensorStatusRemoved(BSensorStatus sensorStatus);

        void onStartDiscoveryRsp(DiscoveryResult result);

        void onStopDiscoveryRsp();

    }

}
