/*
 * Adds command sending to a capability helper, through a BLE device supplied by its observer.
 * Every write overload ends in the four-argument byte[] form. Along the way a single byte becomes
 * a one-element array, a missing delay becomes 0, and a missing characteristic becomes the default
 * given at construction. Reads and writes reach the device queue only while the helper is enabled.
 * The exclusive-mode and queue-query passthroughs do not check that flag.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;

public abstract class ControlPointHelper extends CharacteristicHelper {

    public interface Observer extends CharacteristicHelper.Observer {

        int getMaxPacketSize();
        
        BTLEDevice getBtleDevice();
        
    }

    public final static Logger L = new Logger("ControlPointHelper");

    /**
     * The characteristic used by every overload that takes no type argument.
     */
    public final BTLECharacteristic.Type mDefaultCharType;

    public ControlPointHelper(Observer obs, BTLECharacteristic.Type iDefaultCharType) {
        super(obs);
        mDefaultCharType = iDefaultCharType;
    }
    
    // BTLECharacteristic.Type

    public BTLEQueueResult executeReadCommand(BTLECharacteristic.Type iCharType) {
        // A disabled helper logs and returns QUEUE_DISABLED without touching the device.
        if (isEnabled()) {
            return getCpObserver().getBtleDevice().queueRead(iCharType);
        } else {
            L.i("executeReadCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    public BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type iCharType, byte iCmd, int iExpectedResponsePacketType) {
        return executeWriteCommand(iCharType, iCmd, iExpectedResponsePacketType, 0);
    }
    
    public BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type iCharType, byte iCmd, int iExpectedResponsePacketType, int packetSendDelayMs) {
        return executeWriteCommand(iCharType, new byte[] { iCmd }, iExpectedResponsePacketType, packetSendDelayMs);
    }
    
    public BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type iCharType, byte[] iCmd, int iExpectedResponsePacketType) {
        return executeWriteCommand(iCharType, iCmd, iExpectedResponsePacketType, 0);
    }

    /**
     * iExpectedResponsePacketType goes to queueWrite as the expected reply type. The calibration
     * helper, for example, passes 57 and handles that type in processPacket.
     */
    public BTLEQueueResult executeWriteCommand(BTLECharacteristic.Type iCharType, byte[] iCmd, int iExpectedResponsePacketType, int packetSendDelayMs) {
        if (isEnabled()) {
            return getCpObserver().getBtleDevice().queueWrite(iCharType, iCmd, iExpectedResponsePacketType, packetSendDelayMs);
        } else {
            L.i("executeWriteCommand cannot send, helper is disabled");
            return BTLEQueueResult.QUEUE_DISABLED;
        }
    }

    // DefaultCharType

    public BTLEQueueResult executeWriteCommand(byte iCmd, int iExpectedResponsePacketType) {
        return executeWriteCommand(mDefaultCharType, iCmd, iExpectedResponsePacketType);
    }
    
    public BTLEQueueResult executeWriteCommand(byte iCmd, int iExpectedResponsePacketType,
            int packetSendDelayMs) {
        return executeWriteCommand(mDefaultCharType, iCmd, iExpectedResponsePacketType, packetSendDelayMs);
    }

    public BTLEQueueResult executeWriteCommand(byte[] iCmd, int iExpectedResponsePacketType) {
        return executeWriteCommand(mDefaultCharType, iCmd, iExpectedResponsePacketType);
    }

    public BTLEQueueResult executeWriteCommand(byte[] iCmd, int iExpectedResponsePacketType,
            int packetSendDelayMs) {
        return executeWriteCommand(mDefaultCharType, iCmd, iExpectedResponsePacketType, packetSendDelayMs);
    }

    public Observer getCpObserver() {
        // The cast holds for observers passed through this class's constructor, which accepts only
        // this Observer type.
        return (Observer) getObserver();
    }

 // BTLEDevice
    
    public int getMaxPacketSize() {
        return getCpObserver().getMaxPacketSize();
    }
    
    public boolean requestExclusiveMode(String owner, BTLECharacteristic.Type... characteristics) { 
        return getCpObserver().getBtleDevice().requestExclusiveMode(owner, characteristics); 
    }
    
    public boolean releaseExclusiveMode(String owner) {
        return getCpObserver().getBtleDevice().releaseExclusiveMode(owner); 
    }
    
    public boolean isPacketTypeQueued(int packetType) {
        return getCpObserver().getBtleDevice().isPacketTypeQueued(packetType);
    }
    
}
