/*
 * Runs ANT device discovery as a state machine that moves between the ANT+, Shimano and Pioneer
 * networks, using one discoverer at a time for whichever networks callers currently want. Callers
 * update the wanted set through refreshDiscoveryState or shutdown, and every event is posted to
 * mThread, where the current state handles it. The discoverer reports devices back through a
 * parent object, which records them in the ML.discoveredCps map and passes results to subclass
 * callbacks on a separate callback handler. A poller drops devices whose RSSI has gone stale and
 * drives each state's time limits. After each discovery run, the per-network proximity value is
 * tuned by how many distinct devices were seen.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Responsible for discovering ANT devices.
 */
public abstract class ANTDiscoveryManager2 {
    
    /**
     * onPoll compares this with getRssiAgeMs, so the limit is 25 * 1000 = 25000 ms.
     */
    private final static int DISCOVERED_DEVICE_LOST_SEC = 25;          // Discovered device is reported lost if no RSSI update is received within this time limit 
    
    /**
     * Recovering waits until the poller's seconds count reaches this before opening the next
     * network.
     */
    private final static int REST_TIME_ANT_PLUS_PUBLIC_SEC = 2;        // Rest time before switching to another network
    
    /**
     * At state_exit, a discovering run that saw fewer distinct device ids than this raises
     * sensitivity, and a run that saw this many or more lowers it.
     */
    private final static int ANT_SENSITIVITY_BAD = 10;                 // Discovered device count to decrease sensitivity
    
    /**
     * These limits are compared with the poller's seconds count, which setState restarts whenever
     * it enters a polling state.
     */
    private final static int ANT_PLUS_MAX_TIME_SEC = 10;               // Maximum allowed discovery time with ant+ access
    private final static int SHIMANO_MAX_TIME_SEC = 4;                 // Maximum allowed discovery time with shimano access
    private final static int ANT_PLUS_PUBLIC_MAX_TIME_SEC = 4;         // Maximum allowed discovery time with ant pioneer access

    /**
     * Written from callers' threads and read by states on mThread; the copy-on-write set lets
     * isWanted read it without taking ML.
     */
    public final CopyOnWriteArraySet<ANTNetworkType> mNetworkTypes = new CopyOnWriteArraySet<>();
    
    /**
     * All state events run on this one thread, so two state handlers never run at the same time.
     */
    public final HandlerThreadPoster mThread = new HandlerThreadPoster("ANTDiscoveryManager2", 10);
    
    public final Context mContext;

    public final Logger L = new Logger("ANTDiscoveryManager2");

    /**
     * state_entry and state_exit are sent by setState as direct calls, not posts; discoveredCp
     * carries a device id, and poll carries the seconds count.
     */
    public enum Event {
        networks_changed, 
        poll, 
        state_entry, discoveredCp, state_exit
    }

    /**
     * Starts the discovery thread
     * @param context Context
     */
    public ANTDiscoveryManager2(Context context) {
        mContext = context;
        // Started here so that events posted through handleEvent can run as soon as the object
        // exists.
        mThread.start();
    }

//  -------------------------------------------------------------------------------------------------
//  Override
//  -------------------------------------------------------------------------------------------------

    /**
     * A previously discovered device is lost
     * @param cp ConnectionParams
     */
    public abstract void onDiscoveredDeviceLost(ConnectionParams cp);
    
    /**
     * A previously discovered device rssi changed
     * @param cp ConnectionParams
     * @param rssi int
     */
    public abstract void onDiscoveredDeviceRssiChanged(ConnectionParams cp, int rssi);
    
    /**
     * A new device discovered
     * @param cp ConnectionParams
     */
    public abstract void onDeviceDiscovered(ConnectionParams cp);
    
//  -------------------------------------------------------------------------------------------------
//  PUBLIC API
//  -------------------------------------------------------------------------------------------------

    /**
     * @param networkType ANTNetworkType
     * @return whether operations for this network type are currently allowed by the state
     */
    public boolean isWanted(ANTNetworkType networkType) {
        return mNetworkTypes.contains(networkType);
    }
    
    /**
     * Called when the state of the discovery may have changed.<br>
     * Stops operations if supported networkTypes is empty.<br>
     * @param state HardwareConnectorState
     * @param networkTypes Set<NetworkType>
     * @param results Map<NetworkType, DiscoveryResultCode> set with the current status
     */
    public void refreshDiscoveryState(HardwareConnectorEnums.HardwareConnectorState state, 
            Set<HardwareConnectorTypes.NetworkType> networkTypes, 
            Map<HardwareConnectorTypes.NetworkType, DiscoveryResultCode> results) {
        // The set is rebuilt aside and then applied, and only HARDWARE_READY adds to it. Any other
        // state leaves it empty, which drives the state machine back to Ready. Non-ANT network
        // types are skipped and get no entry in results.
        Set<ANTNetworkType> wantedTypes = new HashSet<>();
        for (HardwareConnectorTypes.NetworkType networkType : networkTypes) {
            ANTNetworkType antNetworkType = ANTNetworkType.fromNetworkType(networkType);
            if (antNetworkType == null) {
                continue;
            }
            switch (state) {
                case HARDWARE_READY:
                    wantedTypes.add(antNetworkType);
                    results.put(networkType, DiscoveryResultCode.SUCCESS);
                    break;
                case HARDWARE_NOT_SUPPORTED:
                    results.put(networkType, DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
                    break;
                case HARDWARE_NOT_ENABLED:
                    results.put(networkType, DiscoveryResultCode.HARDWARE_NOT_ENABLED);
                    break;
                default:
                    break;
            }
        }
        // Retaining and then adding, instead of clearing, keeps any type that stays wanted in the
        // set the whole time, so a state reading it on mThread never sees it empty in between.
        mNetworkTypes.retainAll(wantedTypes);
        mNetworkTypes.addAll(wantedTypes);
        String networkTypesString = toString(mNetworkTypes);
        L.i("refreshDiscoveryState", state, networkTypesString);

        // The state machine reacts on mThread to the new set; for example, Recovering goes to
        // Ready when the set is empty.
        handleEvent(Event.networks_changed);
    }

    /**
     * With the set cleared, Recovering goes to Ready, and a discovering state finds neither itself
     * nor a next network wanted, so it also goes to Ready and releases its channel on exit.
     */
    public void shutdown() {
        L.i("shutdown");
        mNetworkTypes.clear();
        handleEvent(Event.networks_changed);

        // This post queues behind the networks_changed event posted just above, and stops the
        // thread 3000 ms later.
        mThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.stop();
            }
        }, 3000);
    }

//  -------------------------------------------------------------------------------------------------
//  Discovery State
//  -------------------------------------------------------------------------------------------------
    
    public final Handler mCallbackHandler = new Handler("ANTDiscoveryManager2");

    public enum NotifyType {
        DISCOVERED,
        RSSI_CHANGED,
        LOST
    }
    
    /**
     * Runs subclass callbacks on mCallbackHandler rather than under ML or on mThread; RSSI_CHANGED
     * reads cp.getRssi() when it runs, so it may report a newer value than the one that triggered
     * it.
     */
    public final void notifyDiscoveryResult(final NotifyType notifyType, final ANTConnectionParams cp) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (notifyType) {
                case DISCOVERED:
                    onDeviceDiscovered(cp);
                    break;
                case RSSI_CHANGED:
                    onDiscoveredDeviceRssiChanged(cp, cp.getRssi());
                    break;
                case LOST:
                    onDiscoveredDeviceLost(cp);
                    break;
                }
            }
        });
    }
    
    /**
     * This is the key in discoveredCps. It leaves out the transmission type, so two devices that
     * differ only in that type share one entry.
     */
    public static String createDeviceName(ANTSensorType sensorId, int deviceNumber) {
        return sensorId.getKey() + ":" + deviceNumber;
    }
        
    private class ANTChannelManagerDiscoveryParentImpl implements ANTChannelManagerDiscovery.Parent {

        /**
         * rssi is null when the discoverer reports a device without a signal reading, and set when
         * it reports an RSSI update.
         */
        private void handleResult(ANTSensorType sensorId, int deviceNumber, int transType,
                Integer rssi) {
            
            final String deviceName = createDeviceName(sensorId, deviceNumber);

            synchronized (ML) {
                ANTConnectionParams cp = ML.discoveredCps.get(deviceName);

                // For a known device, RSSI_CHANGED is sent only when setRssi returns true; a plain
                // discovery of a known device sends no notification.
                if (cp != null) {
                    if (rssi != null && cp.setRssi(ANTServiceBinder.fixRssi(rssi))) 
                        notifyDiscoveryResult(NotifyType.RSSI_CHANGED, cp);
                }
                else {
                    // New discovery

                    cp = new ANTConnectionParams(sensorId, deviceNumber, transType);
                    // A new device found without a reading is stored and reported with no RSSI
                    // set.
                    if (rssi != null) cp.setRssi(ANTServiceBinder.fixRssi(rssi));

                    L.i("handleResult new", cp);

                    ML.discoveredCps.put(deviceName, cp);

                    notifyDiscoveryResult(NotifyType.DISCOVERED, cp);
                }
                
                // Posted for every callback, new or repeated; a discovering state adds the id to
                // its cps set, while Ready and Recovering log it as unexpected.
                handleEvent(Event.discoveredCp, cp.getId());
            }
        }

        @Override
        public void onDeviceDiscovered(ANTSensorType sensorId, int deviceNumber, int transType, boolean isNew) {
            handleResult(sensorId, deviceNumber, transType, null);
        }

        @Override
        public void onRssiUpdate(ANTSensorType sensorId, int deviceNumber, int transType, int rssi) {
            handleResult(sensorId, deviceNumber, transType, rssi);
        }
    }
        
    /**
     * Built with 1000, and its count is read as seconds both here and by the states.
     */
    public final Poller mPoller = new Poller(1000, "ANTDiscoveryManager2") {

        @Override
        public void onPoll() {
            synchronized (ML) {
                Iterator<Map.Entry<String, ANTConnectionParams>> iter = ML.discoveredCps.entrySet().iterator();
                while (iter.hasNext()) {
                    ANTConnectionParams cp = iter.next().getValue();
                    long lastUpdateAge = cp.getRssiAgeMs();
                    // For example, a device last updated 26000 ms ago is removed and reported
                    // LOST, while one updated 24000 ms ago stays.
                    if (lastUpdateAge >= 1000 * DISCOVERED_DEVICE_LOST_SEC) {
                        L.w("onPoll lost", cp);
                        // Removing through the iterator is the only way to drop entries from the
                        // HashMap while iterating over it without a
                        // ConcurrentModificationException.
                        iter.remove();
                        notifyDiscoveryResult(NotifyType.LOST, cp);
                    }
                }
                // Logs every discovered device when the seconds count is a multiple of ten,
                // including at count 0.
                if ((mPoller.getPollCountSec() % 10) == 0) {
                    for (ANTConnectionParams cp : ML.discoveredCps.values()) {
                        L.d("onPoll DISC", cp);
                    }
                }
            }
            // Posted after the lock is released; states read mPoller themselves instead of using
            // the passed count.
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };
    
    /** State shared between threads, guarded by locking on this object */
    public class MustLock {
        
        /**
         * Filled by handleResult, emptied by onPoll timeouts, and cleared whenever Ready is
         * entered.
         */
        public final Map<String, ANTConnectionParams> discoveredCps = new HashMap<>();
        /**
         * Holds the proximity for each network, from 0 to 10, where 0 turns proximity search off;
         * gotoNetworkNow passes it to each new discoverer.
         */
        public final Map<ANTNetworkType, Integer> proximities = new EnumMap<>(ANTNetworkType.class);
        
        /**
         * The first state is Ready, set directly without a state_entry event.
         */
        public State state = new State_Ready();
                
        /**
         * All three networks start at 0, so the first run on each network searches without
         * proximity.
         */
        public MustLock() {
            proximities.put(ANTNetworkType.ANT_PLUS, 0);
            proximities.put(ANTNetworkType.SHIMANO, 0);
            proximities.put(ANTNetworkType.PIONEER, 0);
        }
    }
    /**
     * ML is the lock for discoveredCps, proximities and state.
     */
    public final MustLock ML = new MustLock();
    
    /**
     * The exit and entry handlers run synchronously under ML, and Java locks are re-entrant, so
     * this can be called from inside a state handler. It always returns true. Discovering states
     * leave only through Recovering or Ready, so the old discoverer's access is released in
     * state_exit before gotoNetworkNow asks for a new one.
     */
    public final boolean setState(State newState) {
        synchronized (ML) {
            ML.state.handleEvent(Event.state_exit);
            L.i("setState", ML.state, "to", newState);
            ML.state = newState;
            L.setPrefix(newState.toString());
            // Ready stops the poller, so no poll events reach it after the stop.
            if (newState.polls())
                mPoller.restart();
            else
                mPoller.stop();
            ML.state.handleEvent(Event.state_entry);
        }
        return true;
    }
    
    /**
     * The state is read under the lock but called outside it. Because these runnables all run on
     * mThread, handlers for two events never overlap.
     */
    public final void handleEvent(final Event event, final Object... objects) {
        mThread.post(new Runnable() {
            @Override
            public void run() {
                State state;
                synchronized (ML) {
                    state = ML.state;
                }
                state.handleEvent(event, objects);
            }
        });
    }
    
    /**
     * The private constructor limits subclasses to the nested state classes declared here.
     */
    public abstract class State {

        private State() {}
        
        @Override
        public abstract String toString();

        /** @return whether should poll in this State */
        public abstract boolean polls();

        /**
         * Returns false for unexpected or unhandled events; the shown callers ignore the result.
         */
        public abstract boolean handleEvent(final Event event, final Object... objects);

        // -------------------------------------------------------------------------------------------------

        public boolean ignore(Event event) {
            L.v("handleEvent ignore", event);
            return true;
        }
        
        public boolean unexpected(Event event) {
            L.i("handleEvent unexpected", event);
            return false;
        }
        
        public boolean gotoReady() {
            return setState(new State_Ready());
        }
        
        /**
         * Goes through Recovering with a 2-second rest, then opens the given network.
         */
        public void gotoNetworkWithRest(ANTNetworkType networkType) {
            setState(new State_Recovering(REST_TIME_ANT_PLUS_PUBLIC_SEC, networkType));
        }
        
        /**
         * The discoverer is given mThread's Android handler. If access is refused, the same
         * network is retried after a 10-second Recovering rest. This returns false only when the
         * thread has no handler; the default case still returns true.
         */
        public boolean gotoNetworkNow(ANTNetworkType networkType) {
            
            final android.os.Handler threadHandler = mThread.getHandler();
            if (threadHandler == null) {
                Log.assert_("gotoNetworkNow no thread handler");
                return false;
            }
            
            L.i("gotoNetworkNow", networkType);
            
            switch (networkType) {
            case ANT_PLUS:
                // Each new discoverer uses the proximity left by the last run on that network.
                int proximityAntPlus = getProximity(ANTNetworkType.ANT_PLUS);
                ANTChannelManagerDiscovery antDiscovererAntPlus = 
                        ANTChannelManagerDiscovery.createAntPlus(mANTDiscovererParent, proximityAntPlus, threadHandler);
                if (antDiscovererAntPlus.requestAccess(mContext)) {
                    setState(new State_AntPlus(antDiscovererAntPlus));
                } else {
                    L.i("gotoNetworkNow", networkType, "requestAccess FAILED");
                    setState(new State_Recovering(10, 
                            ANTNetworkType.ANT_PLUS));
                }
                break;
            case SHIMANO:
                int proximityShimano = getProximity(ANTNetworkType.SHIMANO);
                ANTChannelManagerDiscovery antDiscovererShimano = 
                        ANTChannelManagerDiscovery.createShimano(mANTDiscovererParent, proximityShimano, threadHandler);
                if (antDiscovererShimano.requestAccess(mContext)) {
                    setState(new State_Shimano(antDiscovererShimano));
                } else {
                    L.i("gotoNetworkNow", networkType, "requestAccess FAILED");
                    setState(new State_Recovering(10, 
                            ANTNetworkType.SHIMANO));
                }
                break;
            case PIONEER:
                int proximityPioneer = getProximity(ANTNetworkType.PIONEER);
                ANTChannelManagerDiscovery antDiscovererPioneer = 
                        ANTChannelManagerDiscovery.createAntPioneer(mANTDiscovererParent, proximityPioneer, threadHandler);
                if (antDiscovererPioneer.requestAccess(mContext)) {
                    setState(new State_AntPioneer(antDiscovererPioneer));
                } else {
                    L.i("gotoNetworkNow", networkType, "requestAccess FAILED");
                    setState(new State_Recovering(10, 
                            ANTNetworkType.PIONEER));
                }
                break;
            default:
                Log.assert_("Unexpected network type", networkType);
                break;
            }
            
            return true;
        }
    }
        
    public class State_Ready extends State {

        private State_Ready() {
        }

        @Override
        public String toString() {
            return "Ready";
        }
        
        @Override
        public boolean polls() {
            return false;
        }
        
        @Override
        public boolean handleEvent(final Event event, final Object... objects) {

            switch (event) {
            // Dropping all discovered devices on entry sends no LOST notification for them.
            case state_entry:
                L.i("handleEvent", event, "cleaning up");
                synchronized (ML) {
                    ML.discoveredCps.clear();
                }
                
                return true;
                
            // Networks are checked in priority order ANT+, then Shimano, then Pioneer; if none is
            // wanted the event is ignored.
            case networks_changed:
                if (isWanted(ANTNetworkType.ANT_PLUS)) {
                    L.i("handleEvent", event, "ant+ wanted");
                    return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
                }

                if (isWanted(ANTNetworkType.SHIMANO)) {
                    L.i("handleEvent", event, "shim wanted");
                    return gotoNetworkNow(ANTNetworkType.SHIMANO);
                }

                if (isWanted(ANTNetworkType.PIONEER)) {
                    L.i("handleEvent", event, "pioneer wanted");
                    return gotoNetworkNow(ANTNetworkType.PIONEER);
                }

                return ignore(event);
                
            // Ready does not poll and does not discover, so either event here comes from an
            // earlier state's queued posts.
            case poll:
            case discoveredCp:
                return unexpected(event);

            case state_exit:
                return ignore(event);
                
            default:
                Log.assert_("Unhandled event " + event + "in state", this);
                return false;
            }
        }
    }

    public class State_Recovering extends State {
        
        public final int restTimeSec;
        public final ANTNetworkType networkType;
        
        /**
         * Rest for some time before starting any discovery operation
         * @param restTimeSec time in seconds to rest first
         * @param networkType ANTNetworkType
         */
        private State_Recovering(int restTimeSec, ANTNetworkType networkType) {
            // networkType may be null, in which case the target is picked by priority when the
            // rest ends.
            this.restTimeSec = restTimeSec;
            this.networkType = networkType;
        }
        
        @Override
        public String toString() {
            return "Recovering";
        }
        
        @Override
        public boolean polls() {
            return true;
        }
        
        @Override
        public boolean handleEvent(final Event event, final Object... objects) {
            
            switch (event) {
            case state_entry:
                // Only logs; discovered devices are kept while recovering.
                L.i("handleEvent", event, "cleaning up");
                return true;
                
            case networks_changed:
                // Only an empty set ends the rest early; any other change waits for the rest to
                // end.
                if (mNetworkTypes.isEmpty()) {
                    L.i("handleEvent", event, "no networks goto ready");
                    return gotoReady();
                } else {
                    return ignore(event);
                }

            case poll:
                // For example, with restTimeSec 2, nothing happens at counts 0 and 1, and the move
                // happens at count 2. A specified network is opened without checking whether it is
                // still wanted.
                if (mPoller.getPollCountSec() >= restTimeSec) {
                    if (this.networkType != null) {
                        L.i("handleEvent", event, "networkType specified", this.networkType);
                        return gotoNetworkNow(this.networkType);
                        
                    } else if (isWanted(ANTNetworkType.ANT_PLUS)) {
                        L.i("handleEvent", event, "networkType not specified - ant+ wanted");
                        return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
                        
                    } else if (isWanted(ANTNetworkType.SHIMANO)) {
                        L.i("handleEvent", event, "networkType not specified - shim wanted");
                        return gotoNetworkNow(ANTNetworkType.SHIMANO);
                        
                    } else if (isWanted(ANTNetworkType.PIONEER)) {
                        L.i("handleEvent", event, "networkType not specified - ant public wanted");
                        return gotoNetworkNow(ANTNetworkType.PIONEER);
                        
                    } else {
                        L.i("handleEvent", event, "networkType not specified - nothing wanted");
                        return setState(new State_Ready());
                    }
                }
                return true;
                
            case discoveredCp:
                return unexpected(event);

            case state_exit:
                return ignore(event);
                
            default:
                Log.assert_("Unhandled event " + event + "in state", this);
                return false;
            }
        }
    }
    
    /**
     * A run on one network: it holds that network's discoverer, and cps collects the distinct
     * device ids seen during this run only.
     */
    public abstract class State_Discovering extends State {
        
        public final ANTChannelManagerDiscovery discoverer;
        public final Set<String> cps = new HashSet<>();
        
        public State_Discovering(ANTChannelManagerDiscovery discoverer) {
            this.discoverer = discoverer;
        }
        
        public abstract long getMaxTimeSec();
        
        public abstract ANTNetworkType getNetworkType();
        
        @Override
        public boolean polls() {
            return true;
        }
            
        @Override
        public boolean handleEvent(final Event event, final Object... objects) {

            switch (event) {
            case state_entry:
                break;
            case discoveredCp:
                // objects[0] is the cp.getId() string posted by handleResult.
                String cpid = (String) objects[0];
                cps.add(cpid);
                break;
            case poll:
            case networks_changed:
                
                // networks_changed is judged the same way as poll, so dropping the current network
                // takes effect at once. For example, in AntPlus at count 10 with Shimano also
                // wanted, the run rests and then opens Shimano. With only ANT+ wanted, it rests
                // and then reopens ANT+ with a new discoverer and the adjusted proximity.
                boolean tooLong = mPoller.getPollCountSec() >= getMaxTimeSec();
                ANTNetworkType networkType = getNetworkType();
                boolean wanted = isWanted(networkType);
                ANTNetworkType nextNetworkType = getNextNetworkType(networkType);
                boolean canContinue = nextNetworkType != null;
                
                if (tooLong && canContinue && wanted) {
                    // time to go to the next anything goes (time is > max limit & can still discover & wanted)
                    gotoNetworkWithRest(nextNetworkType);
                } else if (tooLong && canContinue && !wanted) {
                    // time to change network but current network is no longer wanted.
                    gotoNetworkWithRest(nextNetworkType);
                } else if (tooLong && !canContinue && wanted) {
                    // no way to go forward but current one is still wanted - reset 
                    gotoNetworkWithRest(networkType);
                } else if (tooLong && !canContinue && !wanted) {
                    // another way to know we ran out of hope
                    gotoReady();
                } else if (!tooLong && canContinue && wanted) {
                    // Still in my time - do nothing.
                } else if (!tooLong && !canContinue && wanted) {
                    // we have no where to go and has the full network has been wanted continue (happens when only 1 ANT network is supported)
                } else if (!tooLong && canContinue && !wanted) {
                    // used by us but no longer wanted - recover by jumping to the next network
                    gotoNetworkWithRest(nextNetworkType);
                } else if (!tooLong && !canContinue && !wanted) {
                    // used by us but no longer wanted and we cant continue - recover by jumping to our recovery state
                    gotoReady();
                } else {
                    Log.assert_("Unexpected state combination", tooLong, wanted, canContinue);
                }
                break;
            case state_exit:
                L.i("handleEvent", event, "stopping channel");
                // Releasing here is what frees the channel on every way out of a discovering
                // state, including shutdown and moves to Ready.
                discoverer.releaseAccess();

                int cpCount = cps.size();
                // For example, a run that saw 3 ids raises sensitivity, and one that saw 12 lowers
                // it.
                if (cpCount < ANT_SENSITIVITY_BAD) {
                    L.i("handleEvent", event, "cpCount", cpCount, "increaseSensitivity");
                    ANTDiscoveryManager2.this.increaseSensitivity(getNetworkType());
                } else {
                    L.i("handleEvent", event, "cpCount", cpCount, "decreaseSensitivity");
                    ANTDiscoveryManager2.this.decreaseSensitivity(getNetworkType());
                }
                break;
            default:
                Log.assert_("Unhandled event " + event + "in state", this);
                return false;
            }

            return true;
        }
    }
    
    public class State_Shimano extends State_Discovering {
        public State_Shimano(ANTChannelManagerDiscovery discoverer) {
            super(discoverer);
        }
        
        @Override
        public String toString() {
            return "Shimano";
        }
        
        @Override
        public ANTNetworkType getNetworkType() {
            return ANTNetworkType.SHIMANO;
        }
        
        @Override
        public long getMaxTimeSec() {
            // Shimano runs end after 4 seconds.
            return SHIMANO_MAX_TIME_SEC;
        }
    }
    
    public class State_AntPlus extends State_Discovering {
        public State_AntPlus(ANTChannelManagerDiscovery discoverer) {
            super(discoverer);
        }
        
        @Override
        public String toString() {
            return "AntPlus";
        }
        
        @Override
        public ANTNetworkType getNetworkType() {
            return ANTNetworkType.ANT_PLUS;
        }
        
        @Override
        public long getMaxTimeSec() {
            // ANT+ gets the longest run, 10 seconds.
            return ANT_PLUS_MAX_TIME_SEC;
        }
    }
    
    public class State_AntPioneer extends State_Discovering {
        public State_AntPioneer(ANTChannelManagerDiscovery discoverer) {
            super(discoverer);
        }
        
        @Override
        public String toString() {
            return "AntPioneer";
        }
        
        @Override
        public ANTNetworkType getNetworkType() {
            return ANTNetworkType.PIONEER;
        }
        
        @Override
        public long getMaxTimeSec() {
            // Pioneer runs use the 4-second ANT pioneer limit.
            return ANT_PLUS_PUBLIC_MAX_TIME_SEC;
        }
    }
    
    public final int getProximity(ANTNetworkType networkType) {
        synchronized (ML) {
            Integer proximity = ML.proximities.get(networkType);
            // Returns 0 for a network with no entry, which also means no proximity search.
            return (proximity != null) ? proximity : 0;
        }
    }
        
    /**
     * Values 0 and 10 both go to 0, and other values go up by 3, capped at 10. For example, 1 goes
     * to 4, then 7, then 10, then 0.
     */
    public final void increaseSensitivity(ANTNetworkType networkType) {
        synchronized (ML) {
            Integer lastProximity = ML.proximities.get(networkType);
            int proximity = 0;
            
            if (lastProximity == null || lastProximity == 0 || lastProximity == 10) {
                // proximity 0 disables the proximity search
                proximity = 0;
            } else {
                proximity = Math.min(lastProximity + 3, 10);
            }
            
            ML.proximities.put(networkType, proximity);
            L.i("increaseSensitivity", lastProximity, "to", proximity);
        }
    }
    
    /**
     * 0 goes to 10, 1 stays 1, and other values go down by 3, with a floor of 1. For example, 10
     * goes to 7, then 4, then 1, then stays at 1.
     */
    public final void decreaseSensitivity(ANTNetworkType networkType) {
        synchronized (ML) {
            Integer lastProximity = ML.proximities.get(networkType);
            int proximity = 0;
            
            if (lastProximity == null || lastProximity == 0) {
                proximity = 10;
            } else if (lastProximity == 1) {
                proximity = 1;
            } else {
                proximity = Math.max(lastProximity - 3, 1);
            }
            
            ML.proximities.put(networkType, proximity);
            L.i("decreaseSensitivity", lastProximity, "to", proximity);
        }
    }
    
    /**
     * Rotates through the cycle ANT+, Shimano, Pioneer and back, skipping networks that are not
     * wanted. It never returns its input, and returns null when neither of the other two networks
     * is wanted.
     */
    public final ANTNetworkType getNextNetworkType(ANTNetworkType networkType) {
        switch (networkType) {
        case SHIMANO:
            if (isWanted(ANTNetworkType.PIONEER)) return ANTNetworkType.PIONEER;
            if (isWanted(ANTNetworkType.ANT_PLUS)) return ANTNetworkType.ANT_PLUS;
            break;
        case ANT_PLUS:
            if (isWanted(ANTNetworkType.SHIMANO)) return ANTNetworkType.SHIMANO;
            if (isWanted(ANTNetworkType.PIONEER)) return ANTNetworkType.PIONEER;
            break;
        case PIONEER:
            if (isWanted(ANTNetworkType.ANT_PLUS)) return ANTNetworkType.ANT_PLUS;
            if (isWanted(ANTNetworkType.SHIMANO)) return ANTNetworkType.SHIMANO;
            break;
        default:
            break;
        }
        return null;
    }
      
    /**
     * The parent that each discoverer created in gotoNetworkNow reports devices to.
     */
    public final ANTChannelManagerDiscovery.Parent mANTDiscovererParent = new ANTChannelManagerDiscoveryParentImpl();

//  -------------------------------------------------------------------------------------------------
//  Utils
//  -------------------------------------------------------------------------------------------------

    public static String toString(CopyOnWriteArraySet<ANTNetworkType> networks) {
        // Names are joined with one space inside brackets, and trim drops the last space; an empty
        // set gives "[]".
        String s = "[";
        Iterator<ANTNetworkType> iter = networks.iterator();
        while (iter.hasNext()) {
            ANTNetworkType networkType = iter.next();
            s = s + networkType + " ";
        }
        return s.trim() + "]";
    }

}
