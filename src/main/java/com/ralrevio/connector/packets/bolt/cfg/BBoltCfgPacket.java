/*
 * Pairs a Bolt config item with a typed value and converts between that pair and bytes.
 * decodeReqRspV1 reads a one-byte config code and maps it with BBoltCfg.fromCode, then reads the
 * value in the wire type chosen per item. encodeReqRsp writes a leading 1, the code and the value
 * the same way. Both switches must keep each item in the same type group, or a value would be
 * written in one layout and read in another.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;

import java.util.ArrayList;
import java.util.List;

/**
 * Bolt config packet.
 * 
 */
public class BBoltCfgPacket extends BCfgPacket {

    /**
     * The config item; it fixes which wire type and Java type value uses.
     */
    public final BoltCfg.BBoltCfg cfgType;

    /**
     * Null when no bytes followed the code, or for an item neither switch lists. Otherwise its
     * type follows the cfgType group, for example Boolean for MUTE, Integer for AUTO_LAP_TIME and
     * byte[] for PAGE_DEFN.
     */
    public final Object value;

    public BBoltCfgPacket(BoltCfg.BBoltCfg cfgType, Object value) {
        // Every instance passes 164 to BCfgPacket, whatever cfgType holds.
        super(164);
        this.cfgType = cfgType;
        this.value = value;
    }

    public BoltCfg.BBoltCfg getCfgType() {
        return cfgType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BBoltCfgPacket [" + cfgType + " " + value + "]";
    }

    // ----------------------------------------------------------------------------

    /**
     * Decode the specified req/rsp packet.
     * 
     * @param decoder
     * @return the decoded packet or null
     */
    public static BBoltCfgPacket decodeReqRspV1(Decoder decoder) {
        try {
            // The decoder must already be past the leading byte that encodeReqRsp writes as 1,
            // because this read takes the config code.
            int boltCfgCode = decoder.uint8();

            BoltCfg.BBoltCfg cfg = BoltCfg.BBoltCfg.fromCode(boltCfgCode);

            // An unrecognised code ends the decode with null rather than a packet with no item.
            if (cfg == null) {
                Log.e("BBoltCfgPacket", "decodeReqRsp failed to decode boltCfgCode", boltCfgCode);
                return null;
            }

            Object value = null;

            // A code with nothing after it decodes to a null value, which is the same form
            // encodeReqRsp produces for a null value.
            if (decoder.remaining() > 0) {
                switch (cfg) {

                // Single byte values
                case AUTO_LAP_CFG:
                case UPGRADE_DOWNLOAD_PERCENT:
                case BOLT_BATTERY:
                case BOLT_BATTERY_STATUS:
                case BACKLIGHT_DURATION_SEC:
                case ZOOM_MIN_LEVEL:
                case WIFI_NW_COUNT:
                case USER_OUTDOOR_MODE:
                case AUTO_SHUTDOWN_DURATION:
                case LED_MODE:
                case LED_MODE_OVERRIDE:
                case THEME_COLOR:
                case BACKLIGHT:
                case UPGRADE_STATE:
                case GPS_OVERRIDE:
                case APP_PROFILE:
                case RUNNING_MODE:
                case FIRST_RUN_STATE:
                case PMS_SESSION_INDEX:
                    // One unsigned byte, boxed to Integer, so the value lies in 0 to 255.
                    value = decoder.uint8();
                    break;

                case PAGE_DEFN:
                case DISPLAY_CFG:
                case WATCHFACE_CFG:
                case RADAR_CFG:
                case PMS_CFG:
                case LOG_MASK:
                    // Takes every remaining byte as an opaque array, since the encoder writes
                    // these values with no length.
                    value = decoder.bytes(decoder.remaining());
                    break;

                // Bool values
                case GPS_POS_ASSIST_VALID:
                case SEGMENTS_ENABLED:
                case SEGMENTS_AUTO_PAGE_CHANGE:
                case SEGMENTS_NOTIF_ON_OTHER_PAGES:
                case SEGMENTS_LEDS:
                case SEGMENTS_MUTED:
                case KICKR_MODE_OVERRIDE_ALLOWED:
                case AUTO_UPLOAD_ENABLED:
                case TOP_LED_NOTIF:
                case TOP_LED_WORKOUT:
                case TOP_LED_NAV:
                case BUZZ_NOTIF:
                case BUZZ_WORKOUT:
                case BUZZ_NAV:
                case BUZZ_MARIO:
                case FOLLOW_WITH_HEADING:
                case ALERT_PHONE:
                case ALERT_MSG:
                case ALERT_EMAIL:
                case MUTE:
                case AUTO_UPDATE:
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                case INCLUDE_ZERO_IN_AVG_POWER:
                case PLANS_NOTIF_ON_OTHER_PAGES:
                case PLANS_BUZZER:
                case PLANS_LEDS:
                case PLAN_AUTO_LAP_ON_INTERVAL:
                case SEGMENTS_DURING_PLAN:
                case ENABLE_OPTICAL_HR:
                case AUTO_REROUTE:
                case AUTO_SET_ENABLED:
                    // One byte read as a boolean and boxed.
                    value = Boolean.valueOf(decoder.bool());
                    break;

                // Short values
                case WORKOUT_TYPE:
                case PROFILE_ID:
                case PROFILE_ID_NEXT:
                case POOL_LENGTH_CM:
                case RACE_LENGTH:
                case TRACK_LENGTH:
                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                    // Two bytes read as an unsigned 16-bit value, 0 to 65535, boxed to Integer as
                    // encodeReqRsp expects.
                    value = decoder.uint16();
                    break;

                // Float values
                case AUTO_PAUSE_SPEED:
                    value = decoder.float4();
                    break;

                // String values
                case BOLTAPP_VERSION:
                case SERIAL_NUMBER:
                case PROFILE_NAME:
                case SPECIALIZED_AUTH_KEY:
                case SPECIALIZED_STAGING_URL:
                    // A length-prefixed string, matching Encoder.stringWithLen on the encode side.
                    value = decoder.stringWithLen();
                    break;

                // 24-bit Time values
                case DND_INTERVAL:
                    // A 24-bit seconds count read as a TimePeriod.
                    value = decoder.timePeriodSec24();
                    break;

                // 32-bit Time values
                case DND_END_TIME:
                case LAST_INTERACTION_TIME_SEC:
                    // A 32-bit seconds count read as a TimeInstant.
                    value = decoder.timeInstantSec32();
                    break;

                case PROFILE_IDS:
                    // The list is copied into an ArrayList, and encodeReqRsp later casts the value
                    // back to List<Integer>.
                    value = new ArrayList<Integer>(decoder.uint16_listWithLen());
                    break;

                default:
                    // An item not listed here keeps a null value even when bytes remain, and those
                    // bytes stay unread.
                    value = null;
                    break;
                }
            }

            return new BBoltCfgPacket(cfg, value);
        } catch (Exception ex) {
            Log.e("BBoltCfgPacket", "decodeReqRsp Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Encode a Bolt Config Req/Rsp.
     * 
     * @param cfg
     * @param value
     * @return the encoded bytes
     */
    public static byte[] encodeReqRsp(BoltCfg.BBoltCfg cfg, Object value) {
        Encoder encoder = new Encoder();

        // This leading byte of 1 precedes the code, and decodeReqRspV1 does not read it.
        encoder.uint8(1);
        encoder.uint8(cfg.getCode());

        // A null value produces only the two header bytes.
        if (value != null) {
            switch (cfg) {

            // This value and the group below are written raw with no length, so the decoder
            // recovers them by taking all remaining bytes.
            case PAGE_DEFN:
                encoder.bytes((byte[]) value);
                break;

            case DISPLAY_CFG:
            case WATCHFACE_CFG:
            case RADAR_CFG:
            case PMS_CFG:
            case LOG_MASK:
                encoder.bytes((byte[]) value);
                break;

            // Single byte values
            case AUTO_LAP_CFG:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BOLT_BATTERY_STATUS:
            case BACKLIGHT_DURATION_SEC:
            case ZOOM_MIN_LEVEL:
            case WIFI_NW_COUNT:
            case USER_OUTDOOR_MODE:
            case AUTO_SHUTDOWN_DURATION:
            case LED_MODE:
            case LED_MODE_OVERRIDE:
            case THEME_COLOR:
            case BACKLIGHT:
            case UPGRADE_STATE:
            case GPS_OVERRIDE:
            case APP_PROFILE:
            case RUNNING_MODE:
            case FIRST_RUN_STATE:
            case PMS_SESSION_INDEX:
                // Each cast must match the type the decoder produces for the same item. A value of
                // another type throws ClassCastException, which this method does not catch.
                encoder.uint8((Integer) value);
                break;

            // Bool values
            case GPS_POS_ASSIST_VALID:
            case SEGMENTS_ENABLED:
            case SEGMENTS_AUTO_PAGE_CHANGE:
            case SEGMENTS_NOTIF_ON_OTHER_PAGES:
            case SEGMENTS_LEDS:
            case SEGMENTS_MUTED:
            case KICKR_MODE_OVERRIDE_ALLOWED:
            case AUTO_UPLOAD_ENABLED:
            case TOP_LED_NOTIF:
            case TOP_LED_WORKOUT:
            case TOP_LED_NAV:
            case BUZZ_NOTIF:
            case BUZZ_WORKOUT:
            case BUZZ_NAV:
            case BUZZ_MARIO:
            case FOLLOW_WITH_HEADING:
            case ALERT_PHONE:
            case ALERT_MSG:
            case ALERT_EMAIL:
            case MUTE:
            case AUTO_UPDATE:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLANS_NOTIF_ON_OTHER_PAGES:
            case PLANS_BUZZER:
            case PLANS_LEDS:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case SEGMENTS_DURING_PLAN:
            case ENABLE_OPTICAL_HR:
            case AUTO_REROUTE:
            case AUTO_SET_ENABLED:
                encoder.bool((Boolean) value);
                break;

            // Short values
            case WORKOUT_TYPE:
            case PROFILE_ID:
            case PROFILE_ID_NEXT:
            case POOL_LENGTH_CM:
            case RACE_LENGTH:
            case TRACK_LENGTH:
            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
                // Two bytes are written, so the decoder reads back a value in 0 to 65535.
                encoder.uint16((Integer) value);
                break;

            // Float values
            case AUTO_PAUSE_SPEED:
                encoder.float4((Float) value);
                break;

            // String values
            case BOLTAPP_VERSION:
            case SERIAL_NUMBER:
            case PROFILE_NAME:
            case SPECIALIZED_AUTH_KEY:
            case SPECIALIZED_STAGING_URL:
                encoder.stringWithLen((String) value);
                break;

            // 24-bit Time values
            case DND_INTERVAL:
                encoder.timePeriodSec24((TimePeriod) value);
                break;

            // 32-bit Time values
            case DND_END_TIME:
            case LAST_INTERACTION_TIME_SEC:
                encoder.timeInstantSec32((TimeInstant) value);
                break;

            case PROFILE_IDS:
                // The cast is unchecked: the element type is only checked when each element is
                // encoded.
                encoder.uint16_listWithLen((List<Integer>) value);
                break;

            default:
                // Items not listed write no value, and the decoder leaves the value null for these
                // items.
                break;
            }
        }

        return encoder.toByteArray();
    }

}
