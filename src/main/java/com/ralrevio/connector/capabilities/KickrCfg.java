/*
 * Declares trainer feature toggles. KickrFeature maps codes 1 through 6 to features through a
 * SparseArray that is checked for duplicates at class load. Listeners receive get and set outcomes
 * for a feature together with its on or off setting.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface KickrCfg {

    public enum KickrFeature {

        CONSUME_ANT_CADENCE(1),

        REGULATE_POWER_FROM_ANT(2),

        ERG_MODE_SPEED_SIMULATION(3),

        SIMULATE_SPEED_FROM_DOWNHILL(4),

        POWER_FROM_STRAIN_GAUGE(5),

        ERG_MODE_POWER_SMOOTHING(6),

        ;

        public static final KickrFeature[] VALUES = KickrFeature.values();

        private static SparseArray<KickrFeature> CODE_LOOKUP = new SparseArray<KickrFeature>();

        static {
            for (KickrFeature kickrFeature : KickrFeature.VALUES) {
                // A repeated code fails class initialisation with this error rather than replacing
                // an entry.
                if (CODE_LOOKUP.indexOfKey(kickrFeature.code) >= 0) throw new AssertionError("Non unique code " + kickrFeature.code);
                CODE_LOOKUP.put(kickrFeature.code, kickrFeature);
            }
        }

        private final int code;

        KickrFeature(int code) {
            this.code = code;
        }

        public static KickrFeature fromCode(int code) {
            // Returns null for unmapped codes such as 0 or 7, and fromCode(4) gives
            // SIMULATE_SPEED_FROM_DOWNHILL.
            return CODE_LOOKUP.get(code);
        }

    }

    public interface Listener {

        public void onGetKickrFeatureRsp(boolean isSuccess, KickrFeature feature, boolean setting);

        public void onSetKickrFeatureRsp(boolean isSuccess, KickrFeature feature, boolean setting);

    }
    
}
