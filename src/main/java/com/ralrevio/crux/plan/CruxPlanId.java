package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;

/**
 * Identifies a plan by its provider and the provider's entry value (the plan file's name without
 * its .plan suffix). Used as a map key, so equal ids hash alike.
 */
public class CruxPlanId {

    @NonNull
    public final CruxPlanProviderType providerType;

    @NonNull
    public final String entryValue;

    public CruxPlanId(@NonNull CruxPlanProviderType providerType, @NonNull String entryValue) {
        this.providerType = providerType;
        this.entryValue = entryValue;
    }

    /**
     * Reads the provider code (uint8) and the entry value (string with length).
     *
     * @return the plan id, or null if the provider is unknown or the data is short.
     */
    @Nullable
    public static CruxPlanId decode(@NonNull Decoder decoder) {
        try {
            int providerCode = decoder.uint8();
            CruxPlanProviderType providerType = CruxPlanProviderType.fromCode(providerCode);
            if (providerType == null) {
                Log.e("CruxPlanId", "decode unknown provider", providerCode);
                return null;
            }
            return new CruxPlanId(providerType, decoder.stringWithLen());
        } catch (Exception e) {
            Log.e("CruxPlanId", "decode Exception", e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CruxPlanId)) return false;
        CruxPlanId other = (CruxPlanId) o;
        return providerType == other.providerType && entryValue.equals(other.entryValue);
    }

    @Override
    public int hashCode() {
        return 31 * providerType.hashCode() + entryValue.hashCode();
    }

    @Override
    public String toString() {
        return "CruxPlanId [" + providerType + " " + entryValue + "]";
    }
}
