/*
 * Defines DataField subclasses that fix the constructor arguments for three fields. For the
 * split-time field, it also turns the current ghost's split into display text, either written into
 * a WearViewBase with a colour state or returned as a string. Both paths fall back to "0" when the
 * record service, ghost manager, locations or current ghost are missing.
 */
package com.altaza.ghostracer.shared.view;

import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.ghost.GhostDetail;

public class DataFields {
    public static class BEARING extends DataField {
        public BEARING() {
            super(R.string.bearing, "BEARING", Group.COMMON, DataField.BEARING);
        }
    }

    public static class SPLITTIME extends DataField {
        public SPLITTIME() {
            super(R.string.time_split, "SPLITTIME", Group.GHOST, DataField.SPLITTIME);
        }

        /**
         * Shows the neutral colour and "0" unless a started ghost is available. A split below zero
         * gets COLOUR_POSITIVE and zero or above gets COLOUR_NEGATIVE; for example, -5 gives the
         * positive colour and 12 the negative one.
         */
        public static void update(WearViewBase views, RecordService recService, boolean isRound, boolean awake, boolean showZones) {
            int color = WearViewBase.COLOUR_NEURAL;
            if (recService != null) {
                if(recService.getGhostManager() != null) {
                    GhostDetail ghost = recService.getGhostManager().getCurrentGhost();
                    if(recService.noLocations() || ghost == null) {
                        // reset passes false rather than showZones to setColourState.
                        reset(views);
                    } else {
                        if (ghost.started) {
                            int value = ghost.getSplitTime(recService);
                            if (value < 0) {
                                color = WearViewBase.COLOUR_POSITIVE;
                            } else {
                                color = WearViewBase.COLOUR_NEGATIVE;
                            }
                            views.setColourState(color, showZones);
                            views.setDataText(Conversions.SecondsInToTime(value));
                        } else {
                            // A ghost that exists but has not started keeps the caller's showZones
                            // flag, unlike reset.
                            views.setColourState(WearViewBase.COLOUR_NEURAL, showZones);
                            views.setDataText("0");
                        }
                    }
                }else{
                    reset(views);
                }
            } else {
                reset(views);
            }

        }

        /**
         * Uses the same guard as the view version but computes no colour; the result is the
         * formatted split or "0".
         */
        public static String update(RecordService rs, boolean ghost, boolean race) {
            if (rs != null && rs.getGhostManager() != null) {
                GhostDetail currentGhost = rs.getGhostManager().getCurrentGhost();
                if (!rs.noLocations() && currentGhost != null && currentGhost.started) {
                    return Conversions.SecondsInToTime(currentGhost.getSplitTime(rs));
                }
            }
            return "0";
        }

        public static void reset(WearViewBase views) {
            views.setColourState(WearViewBase.COLOUR_NEURAL, false);
            views.setDataText("0");
        }
    }

    /**
     * Uses code LAST_KM_PACE with ref "LAST_UNIT", which differs from the catalogue entry's
     * "LAST_KM". TagToID only searches DATA_FIELDS, so it never returns a code for "LAST_UNIT".
     */
    public static class LAST_UNIT extends DataField {
        public LAST_UNIT() {
            super(R.string.last_km, "LAST_UNIT", Group.COMMON, DataField.LAST_KM_PACE);
        }
    }
}
