/*
 * Declares the sharing capability of a Bolt computer as three code-backed enums and a listener.
 * Each enum pairs its constants with an int code, and its fromCode turns a code back into a
 * constant by a linear search over values(). The listener receives each site's authorization
 * status, site deletions and auth-data results, plus two onSetRiderInfo overloads: one for a
 * rider's timed position and one for a rider's name with the rider total.
 */
package com.ralrevio.connector.capabilities.bolt;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Sharing from a Bolt computer: the sites it uploads to and their authorization, and the riders
 * it shares live positions with.
 */
public interface BoltShare extends Capability {

    public enum BShareSiteType {
        STRAVA(0),
        SMASHRUN(1),
        RUNKEEPER(2);

        private final int code;

        BShareSiteType(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BShareSiteType fromCode(int code) {
            // Callers must null-check the result before switching on it, since a Java switch on a
            // null enum throws NullPointerException.
            for (BShareSiteType value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum BAuthStatus {
        UNAUTHORIZED(0),
        AUTHORIZED(1);

        private final int code;

        BAuthStatus(int code) {
            this.code = code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BAuthStatus fromCode(int code) {
            for (BAuthStatus value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum BAuthResult {
        SUCCESS(0),
        FAILED(1);

        private final int code;

        BAuthResult(int code) {
            this.code = code;
        }

        /**
         * True only for SUCCESS. A null from fromCode must be checked first, as calling this on
         * null throws.
         */
        public boolean ok() {
            return this == SUCCESS;
        }

        /**
         * Returns null for an unknown code.
         */
        public static BAuthResult fromCode(int code) {
            for (BAuthResult value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public interface Listener {

        void onAuthStatus(BShareSiteType siteType, BAuthStatus authStatus);

        void onDeleteShareSite(BShareSiteType siteType);

        void onSetAuthData(BShareSiteType siteType, BAuthResult result);

        /**
         * The next method overloads this one and only the parameter types tell them apart, so an
         * implementation has to override both.
         */
        void onSetRiderInfo(int riderId, long timeMs, float lat, float lon);

        void onSetRiderInfo(int riderId, String riderName, int totalRiders);

    }

}
