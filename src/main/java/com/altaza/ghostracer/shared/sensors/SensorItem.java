/*
 * Holds the identity fields that Device extends: display name, protocol code, address and type
 * code. toString yields just the name.
 */
package com.altaza.ghostracer.shared.sensors;

import androidx.annotation.NonNull;

public class SensorItem {

    public String name;
    public String address;
    public int protocol;

    public int type;

    public SensorItem(String name, int protocol, String address, int type){
        this.name = name;
        this.protocol = protocol;
        this.address = address;
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
