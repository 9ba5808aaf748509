package com.ralrevio.connector.conn.stacks.btle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One value decoded from a device's advertisement data. The value may be null when the
 * advertisement says it is unknown.
 */
public class BTLEAdvDataValue {

    public enum Type {

        /** Byte: the fitness equipment type. */
        FITNESS_EQUIP_TYPE,

        /** Boolean: the equipment can be paired by QR code. */
        FITNESS_EQUIP_QR_CODE_COMPATIBLE,

        /** Boolean: the equipment advertises because the user asked it to. */
        FITNESS_EQUIP_SOLICITED_ADVERTISE,
    }

    @NonNull
    public final Type type;

    @Nullable
    public final Object value;

    public BTLEAdvDataValue(@NonNull Type type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BTLEAdvDataValue [" + type + "=" + value + "]";
    }
}
