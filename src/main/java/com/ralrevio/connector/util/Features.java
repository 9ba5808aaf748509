/*
 * Decides which numbered features are on, and whether firmware checks or upgrades apply to a
 * product type. A static block fills sEnabledFeatures once from Type.VALUES using
 * Type.isEnabledByDefault, so by default only 4, 5 and 6 are on, and isEnabled just looks the
 * number up in that set. Both firmware methods first require a master feature, then accept any
 * type in the whitelist, then accept three other types, each only if its own feature is on. With
 * the defaults, checks apply to the whitelist plus the types gated by 5 and 4, while upgrades are
 * off for every type because 11 is off.
 */
package com.ralrevio.connector.util;

import android.os.Build;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Features {
    
    /**
     * Arrays.asList gives a fixed-size list, and contains compares enum constants by equality, so
     * membership is a linear scan over these entries.
     */
    public final static List<ProductType> WAHOO_WHITELIST = Arrays.asList(new ProductType[] {
            ProductType.WAHOO_BLUEHR,
            ProductType.WAHOO_BLUESC,
            ProductType.WAHOO_KICKR,
            ProductType.WAHOO_KICKR_SNAP,
            ProductType.WAHOO_RFLKT,
            ProductType.WAHOO_RFLKT_PLUS,
            ProductType.WAHOO_RPM,
            ProductType.WAHOO_TICKR,
            ProductType.WAHOO_TICKR_FIT,
            ProductType.WAHOO_TICKR_RUN,
            ProductType.WAHOO_RPM_SPEED,
            ProductType.WAHOO_TICKR_X,
            ProductType.GENERIC_FITNESS_EQUIPMENT,
            ProductType.WAHOO_ELEMNT_MINI,
            ProductType.WAHOO_DFU,
            ProductType.WAHOO_KICKR_CLIMB,
            ProductType.WAHOO_ELEMNT_RIVAL,
            ProductType.WAHOO_HEADWIND,
            ProductType.WAHOO_KICKR_CORE,
            ProductType.WAHOO_KICKR_BIKE
        });
    
    public static abstract class Type {
        
        /**
         * These are the only numbers the static block considers, so 7 and 12, which are absent,
         * can never start enabled.
         */
        public static int[] VALUES = new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
        
        /**
         * Returns true only for 4, 5 and 6; any number not listed falls to default, is reported
         * through Log.assert_ and is treated as disabled.
         */
        public static boolean isEnabledByDefault(int type) {
            switch (type) {
                
                case 0:
                case 1:
                case 2:
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    return false;
                    
                case 4:
                case 5:
                case 6:
                    return true;
                    
                default:
                    Log.assert_(type);
                    return false;
            }
        }
    }

    /**
     * The set holds boxed ints, and isEnabled boxes its argument the same way, so lookup matches
     * by value; callers can add or remove numbers at runtime to change later answers.
     */
    public final static Set<Integer> sEnabledFeatures = new HashSet<>();
    static {
        // Runs once at class load, so the set is filled before any isEnabled call can see it.
        for (int type : Type.VALUES) {
            if (Type.isEnabledByDefault(type)) {
                sEnabledFeatures.add(type);
            }
        }
    }
    
    public static boolean isEnabled(int type) {
        return sEnabledFeatures.contains(type);
    }
    
    public static boolean isFirmwareCheckEnabled(ProductType productType) {
        // Feature 6 gates all firmware checks; 5, 4 and 8 enable the non-Wahoo products
        if (isEnabled(6) == false) {
            Log.v("Features", "isFirmwareCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        } else if (WAHOO_WHITELIST.contains(productType)) {
            Log.v("Features", "isFirmwareCheckEnabled check enabled for productType", productType);
            return true;
        } else if ((productType == ProductType.MAGELLAN_ECHO) && isEnabled(5)) {
            Log.v("Features", "isFirmwareCheckEnabled check enabled for productType", productType);
            return true;
        } else if ((productType == ProductType.MAGELLAN_BOISE) && isEnabled(4)) {
            Log.v("Features", "isFirmwareCheckEnabled check enabled for productType", productType);
            return true;
        } else if ((productType == ProductType.STAGES_POWER) && isEnabled(8)) {
            Log.v("Features", "isFirmwareCheckEnabled check enabled for productType", productType);
            return true;
        } else {
            Log.v("Features", "isFirmwareCheckEnabled check not enabled for productType", productType);
            return false;
        }
    }

    /**
     * Same shape as isFirmwareCheckEnabled, with 11 as the gate and 10, 9 and 13 for the other
     * types; with the defaults it returns false for every type.
     */
    public static boolean isFirmwareUpgradeEnabled(ProductType productType) {
        // Feature 11 gates all firmware upgrades; 10, 9 and 13 enable the non-Wahoo products
        if (isEnabled(11) == false) {
            Log.i("Features", "isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        } else if (WAHOO_WHITELIST.contains(productType)) {
            Log.i("Features", "isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        } else if ((productType == ProductType.MAGELLAN_ECHO) && isEnabled(10)) {
            Log.i("Features", "isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        } else if ((productType == ProductType.MAGELLAN_BOISE) && isEnabled(9)) {
            Log.i("Features", "isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        } else if ((productType == ProductType.STAGES_POWER) && isEnabled(13)) {
            Log.i("Features", "isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        } else {
            Log.i("Features", "isUpgradeEnabled upgrade not enabled for productType", productType);
            return false;
        }
    }

}
