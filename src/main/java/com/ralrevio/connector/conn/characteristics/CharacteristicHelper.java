/*
 * Base for helpers that each serve some device capabilities. Under one lock it keeps an enabled
 * flag and the set of capability types registered so far. It turns connection state changes into
 * calls to overridable hooks. Registering a new type posts the observer callback to a handler
 * instead of calling it inline, so the observer is not called from inside the lock.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public abstract class CharacteristicHelper implements Capability {

    public interface Observer {

        ProductType getProductType();
        
        boolean isConnected();

        Capability getCurrentCapability(CapabilityType iType);

        void onNewCapabilityDetected(CapabilityType iType);
    }

    public final MustLock ML = new MustLock();
    
    public final class MustLock {
        public final Set<CapabilityType> currentCapabilityTypes = EnumSet.<CapabilityType>noneOf(CapabilityType.class);

        /**
         * Starts true; ControlPointHelper checks this flag before queueing any read or write.
         */
        public boolean enabled = true;

        private MustLock() {
        }
    }

    public final Observer mObserver;

    public final Handler mCallbackHandler = Handler.main("CharacteristicHelper");

    public CharacteristicHelper(Observer observer) {
        super();
        mObserver = observer;
    }

    public void disable() {
        boolean wasEnabled;
        // Swaps the flag under the lock and logs outside it, only when the value actually changes,
        // so repeated calls log once.
        synchronized (ML) {
            wasEnabled = ML.enabled;
            ML.enabled = false;
        }
        if (wasEnabled)
            Log.i("CharacteristicHelper", "disable", toString());
    }

    public void enable() {
        boolean wasEnabled;
        synchronized (ML) {
            wasEnabled = ML.enabled;
            ML.enabled = true;
        }
        if (!wasEnabled)
            Log.i("CharacteristicHelper", "enable", toString());
    }

    public Collection<CapabilityType> getCurrentCapabilityTypes() {
        synchronized (ML) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList<CapabilityType>(ML.currentCapabilityTypes);
        }
    }

    public Capability getCurrentCapability(CapabilityType iType) {
        synchronized (ML) {
            // The helper itself serves as the capability object: it returns this for any type it
            // has registered, and null otherwise.
            return ML.currentCapabilityTypes.contains(iType) ? this : null;
        }
    }

    public boolean isEnabled() {
        synchronized (ML) {
            return ML.enabled;
        }
    }

    public abstract void processPacket(Packet iPacket);

    public abstract void clearListeners();

    public Observer getObserver() {
        return mObserver;
    }
    
    public boolean registerCapability(final CapabilityType capabilityType) {
        synchronized (ML) {
            // A type already present returns false and posts nothing, so a repeated call does not
            // announce the type to the observer again.
            if (ML.currentCapabilityTypes.contains(capabilityType)) return false;
            ML.currentCapabilityTypes.add(capabilityType);
            Log.i("CharacteristicHelper", "registerCapability", capabilityType.name());

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    getObserver().onNewCapabilityDetected(capabilityType);
                }
            });
            return true;
        }
    }

    public final void onDeviceConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState iNewState) {
        // CONNECTING, DISCONNECTING and DISCONNECTED each call onDeviceNotConnected before their
        // own hook. The two disconnect states clear listeners only after their hooks, so a
        // subclass hook can still notify listeners before they are dropped. CONNECTED calls only
        // onDeviceConnected.
        switch (iNewState) {
            case CONNECTED:
                onDeviceConnected();
                break;
            case CONNECTING:
                onDeviceNotConnected();
                onDeviceConnecting();
                break;
            case DISCONNECTING:
                onDeviceNotConnected();
                onDeviceDisconnecting();
                clearListeners();
                break;
            case DISCONNECTED:
                onDeviceNotConnected();
                onDeviceDisconnected();
                clearListeners();
                break;
            default:
                break;
        }
    }

    public void onDeviceConnected() {
    }

    public void onDeviceDisconnected() {
    }

    public void onDeviceConnecting() {
    }

    public void onDeviceDisconnecting() {
    }

    public void onDeviceNotConnected() {
    }

    @Override
    public String toString() {
        return "CharacteristicHelper []";
    }

}
