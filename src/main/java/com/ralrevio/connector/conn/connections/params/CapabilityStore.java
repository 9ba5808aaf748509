/*
 * Stores, for each connection, capability types found at run time in a private SharedPreferences
 * file named from the params' id, and merges them back into a caller's set. register writes each
 * type as a key set to true. populate reads every key, adds those that still name a CapabilityType
 * constant, and deletes those that do not.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Set;

public abstract class CapabilityStore {

    public static final Logger L = new Logger("CapabilityStore");

    public static void register(Context context, ConnectionParams params, Capability.CapabilityType type) {
        getPrefs(context, params).edit().putBoolean(type.name(), true).apply();
    }

     public static void populate(Context context,
                                ConnectionParams params,
                                Set<Capability.CapabilityType> currentTypes) {
        SharedPreferences prefs = getPrefs(context, params);
        // Only the keys are used; the stored boolean values are ignored.
        Set<String> storedTypes = prefs.getAll().keySet();
        for (String storedType : storedTypes) {
            try {
                Capability.CapabilityType typeToAdd = Enum.valueOf(Capability.CapabilityType.class, storedType);
                // add returns false for a type already present, so only newly added types are
                // logged.
                if (currentTypes.add(typeToAdd))
                    L.i("populate dynamic CapabilityType", typeToAdd, "added to", params);
            } catch (IllegalArgumentException e) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.remove(storedType);
                    editor.apply();
                    L.e("populate dynamic Capability", storedType, "removed from ", params);
                }
            } catch (Exception e) {
                L.e("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static SharedPreferences getPrefs(Context context, ConnectionParams params) {
        // Two params with the same getId share one file.
        String key = "com.ralrevio.connector.conn.connections.params.CapabilityStore-"
                        + params.getId();
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

}
