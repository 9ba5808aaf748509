/*
 * Pairs a display name with a package store ID. Equality and hashing use the store ID alone, so a
 * HashSet keeps one entry per package whatever its name. The version is looked up through
 * AppInstallChecker.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;

public class AppInstallStatus {
    
    public final String mName;
    public final String mStoreId;
    
    public AppInstallStatus(String name, String storeId) {
        // The store ID is required because equals and hashCode dereference it; the name may be
        // null.
        if (storeId == null)
            throw new IllegalArgumentException("Must provide Store ID");
        mName = name;
        mStoreId = storeId;
    }
    
    /**
     * The context is not used; the stored name is returned as given.
     */
    public final String getName(Context context) {
        return mName;
    }
    
    public final String getStoreId() {
        return mStoreId;
    }
    
    public String getVersion(Context context) {
        return AppInstallChecker.getVersion(context, mStoreId);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mStoreId == null) ? 0 : mStoreId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppInstallStatus other = (AppInstallStatus) obj;
        if (!mStoreId.equals(other.mStoreId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // String.valueOf prints a null name as "null", giving for example "ANT
        // Service(com.dsi.ant.service.socket)".
        return new StringBuilder(String.valueOf(mName))
                .append("(")
                .append(mStoreId)
                .append(")")
                .toString();
    }
}
