/*
 * Keeps an Android app connected to the ANT radio service through a small state machine, and hands
 * out configured ANT channels once it is connected. The public bind, unbind and interrupt calls,
 * the service-connection callbacks, a one-second poller and a package-install listener all become
 * Event values. handleEvent passes each event to the current State's handler while holding the ML
 * lock. States change through setState, which also starts or stops the poller. Entering Bound
 * starts a background check of adapters and the free channel count. acquireChannel builds a
 * channel from an ANTChannelCfg and fixes a process-wide RSSI bias, which fixRssi later adds to
 * readings.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.ralrevio.common.android.AsyncTask;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.PackageInstallIntentListener;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ANTServiceBinder handles binding and recovering from intermittent ANT as well as creating ANT channels on request.
 */
public class ANTServiceBinder {

    /**
     * Static, so it is shared by every instance; setState changes its prefix to the name of the
     * current state.
     */
    public final static Logger L = new Logger("ANTServiceBinder");

    /**
     * Used for binding, for ANTChecker status checks, for adapter queries and for channel-count
     * notifications.
     */
    public final Context mContext;

    /**
     * Stays null until checkSetRssiBias first runs, then keeps that value for the life of the
     * process. It is shared by all instances and read and written under the ANTServiceBinder class
     * lock.
     */
    public static Integer sRssiBias;

    public ANTServiceBinder(Context context) {
        mContext = context;
    }

    @Override
    public String toString() {
        return "ANTServiceBinder []";
    }

    //
    // ANTService

    public AntService getAntService() {
        // Only State_Bound returns a service; every other state returns null, so callers must
        // handle null.
        synchronized (ML) {
            return ML.state.getAntService();
        }
    }

    //
    // Bind

    public void bind() {
        L.i("bind");
        // The listener starts before the event so that an install seen while in WaitServices can
        // trigger checkBind again.
        mPackageInstallIntentListener.start(mContext);
        // Only Ready acts on bind_req, by running checkBind; Binding, Bound and Recovering ignore
        // it, and WaitServices logs it as unexpected.
        handleEvent(Event.bind_req);
    }

    public void unbind() {
        L.i("unbind");
        // unbind_req returns every state except Ready to Ready, unbinding first where a binding
        // may exist; Ready ignores it.
        mPackageInstallIntentListener.stop();
        handleEvent(Event.unbind_req);
    }

    public void interrupt() {
        L.w("interrupt");
        // Treated as a lost connection: Binding and Bound move to Recovering, Recovering ignores
        // it, and Ready and WaitServices log it as unexpected.
        handleEvent(Event.unbound);
    }

    //
    // Channels

    public Collection<AdapterInfo> getAdaptersInfo() {
        // ML is held only briefly inside getAntService, so the remote call below runs without the
        // lock. The background task started by setState also calls this method.
        final AntAdapterProvider adapterProvider = getAntAdapterProvider(); // DO NOT LOCK
        // The provider is null when the service is not bound or could not give one; every path
        // returns a non-null collection.
        if (adapterProvider == null) {
            L.w("getAdaptersInfo no adapter provider (yet)");
            return new ArrayList<>();
        } else {
            try {
                final long ts = TimePeriod.upTimeMs();
                Collection<AdapterInfo> adaptersInfo = adapterProvider.getAdaptersInfo(mContext);
                // A null result becomes an empty list, so callers such as the setState task can
                // call isEmpty without a null check.
                if (adaptersInfo == null) {
                    adaptersInfo = new ArrayList<>();
                }
                L.v("getAdaptersInfo", adaptersInfo.size(), "took", TimePeriod.upTimeMs() - ts, "ms");
                return adaptersInfo;
            } catch (ChannelNotAvailableException e) {
                L.e("getAdaptersInfo ChannelNotAvailableException", e);
                e.printStackTrace();
                return new ArrayList<>();
            } catch (Exception e) {
                L.e("getAdaptersInfo Exception", e);
                e.printStackTrace();
                handleEvent(Event.unbound);
                return new ArrayList<>();
            }
        }
    }

    /**
     * Returns null when unbound or when the call fails. Only a RemoteException also reports the
     * connection as lost.
     */
    public AntAdapterProvider getAntAdapterProvider() {
        final AntService antService = getAntService();
        if (antService == null) {
            L.w("getAntAdapterProvider no service (yet)");
            return null;
        } else {
            try {
                return antService.getAdapterProvider();
            } catch (RemoteException e) {
                L.e("getAntAdapterProvider RemoteException", e);
                e.printStackTrace();
                handleEvent(Event.unbound);
                return null;
            } catch (UnsupportedFeatureException e) {
                L.e("getAntAdapterProvider UnsupportedFeatureException", e);
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Same pattern as getAntAdapterProvider, except that here only RemoteException is caught.
     */
    public AntChannelProvider getAntChannelProvider() {
        final AntService antService = getAntService();
        if (antService == null) {
            L.e("getAntChannelProvider no service");
            return null;
        } else {
            try {
                return antService.getChannelProvider();
            } catch (RemoteException e) {
                L.e("getAntChannelProvider RemoteException", e);
                e.printStackTrace();
                handleEvent(Event.unbound);
                return null;
            }
        }
    }

    /**
     * Builds a new NetworkKey on each call; acquireChannel uses it for the private-network case.
     */
    public static NetworkKey getShimanoKey() {
        return new NetworkKey(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    /**
     * Returns the configured channel wrapped in ANTChannel, or null on any handled failure. If a
     * raw channel was acquired but a later step failed, it is released before returning.
     */
    public ANTChannel acquireChannel(Context context, ANTChannelCfg channelCfg, IAntAdapterEventHandler adapterEventHandler,
                                     IAntChannelEventHandler channelEventHandler) {
        final long ts = TimePeriod.upTimeMs();

        final AntChannelProvider channelProvider = getAntChannelProvider(); // DO NOT LOCK

        if (channelProvider == null) {
            L.i("acquireChannel getAntChannelProvider FAILED");
            return null;
        }

        L.v("acquireChannel", channelCfg);

        ANTChannel antChannel = null;
        AntChannel channel = null;

        try {
            final ANTNetworkType networkType = channelCfg.getANTNetworkType();
            ExtendedAssignment assignmentExt = new ExtendedAssignment(); // These are all the extended assignments we need at the moment.
            Capabilities caps = null;
            // A background request adds both a capability requirement for acquisition and a
            // background-scanning flag for assign. Otherwise caps stays null and no extra
            // capability is asked for.
            if (channelCfg.isBackground()) {
                caps = new Capabilities();
                caps.supportBackgroundScanning(true);
                assignmentExt.enableBackgroundScanning();
            }
            // The network type from the config chooses the call: the predefined ANT+ network, a
            // private network using getShimanoKey, or the predefined public network.
            switch (networkType) {
                case ANT_PLUS:
                    channel = channelProvider.acquireChannel(context, PredefinedNetwork.ANT_PLUS, null, caps);
                    break;
                case SHIMANO:
                    channel = channelProvider.acquireChannelOnPrivateNetwork(context, getShimanoKey(), null, caps);
                    break;
                case PIONEER:
                    channel = channelProvider.acquireChannel(context, PredefinedNetwork.PUBLIC, null, caps);
                    break;
                default:
                    channel = null;
                    break;
            }

            // Event handlers are attached before any configuration command is sent to the channel.
            channel.setAdapterEventHandler(adapterEventHandler);
            channel.setChannelEventHandler(channelEventHandler);

            // An assign failure is rethrown as UnsupportedFeatureException, so it ends in that
            // catch below and the raw channel is released.
            try {
                channel.assign(channelCfg.getChannelType(), assignmentExt);
            } catch (AntCommandFailedException e) {
                e.printStackTrace();
                String msg = e.getMessage();
                throw new UnsupportedFeatureException(msg);
            }

            channel.disableEventBuffer();

            // A frequency failure is only logged, and configuration goes on with the remaining
            // settings.
            try {
                channel.setRfFrequency(channelCfg.getFrequency());
            } catch (AntCommandFailedException e) {
                L.i("acquireChannel", e);
            }

            channel.setPeriod(channelCfg.getMessagePeriod());
            channel.setProximityThreshold(channelCfg.getProximity());

            final LowPrioritySearchTimeout lowPrioritySearchTimeout = channelCfg.getLowPrioritySearchTimeout();
            // The search timeout is changed only when the config supplies one.
            if (lowPrioritySearchTimeout != null) {
                channel.setSearchTimeout(lowPrioritySearchTimeout);
            }

            // Turns on channel ID and RSSI output for the whole adapter, so received data carries
            // the device id and signal strength that fixRssi later corrects. Because the setting
            // is adapter-wide, it also touches other channels on the same adapter.
            LibConfig libConfig = new LibConfig();
            libConfig.setEnableChannelIdOutput(true);
            libConfig.setEnableRssiOutput(true);
            channel.setAdapterWideLibConfig(libConfig);

            antChannel = new ANTChannel(channel);

            // The first successful acquisition fixes the bias for the process; later calls return
            // early.
            checkSetRssiBias(context, antChannel.getVersionString());

        } catch (ChannelNotAvailableException e) {
            L.e("acquireChannel ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (RemoteException e) {
            L.e("acquireChannel RemoteException", e);
            e.printStackTrace();
            // A dead remote connection moves the binder toward Recovering, in the same way as in
            // the provider getters.
            handleEvent(Event.unbound);
        } catch (UnsupportedFeatureException e) {
            L.e("acquireChannel UnsupportedFeatureException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            L.e("acquireChannel", ANTChannelManager.toHrString(e));
            e.printStackTrace();
        }

        // antChannel is non-null only when every step succeeded, so this covers each failure that
        // came after the raw channel was acquired.
        if ((antChannel == null) && (channel != null)) {
            L.w("acquireChannel releasing leaked channel");
            try {
                channel.release();
            } catch (Exception e) {
                L.e("acquireChannel Exception (release)", e);
                e.printStackTrace();
            }
        }

        L.i("acquireChannel OK took", TimePeriod.upTimeElapsedMs(ts) + "ms");
        return antChannel;
    }


    //
    // internals

    public final void unbindService(String origin) {
        // Called on each exit from Binding, Bound and Recovering and on every Recovering poll.
        // Exceptions, such as Context.unbindService refusing a connection that is not registered,
        // are logged and swallowed so repeated calls do not throw.
        L.i("unbindService", origin);

        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
            L.w("unbindService Exception", e);
        }
    }


    /**
     * Inner classes, so handlers can reach mContext, mServiceConnection and setState. They run
     * under ML through handleEvent, which does not read the boolean they return. Private
     * constructors keep creation inside this binder.
     */
    public abstract class State {

        private State() {
        }

        @Override
        public abstract String toString();

        public abstract boolean handleEvent(Event event, Object... params);

        public AntService getAntService() {
            return null;
        }

        public boolean checkBind() {
            // A SUPPORTED status starts a bind and moves to Binding, or to Recovering if
            // bindService refuses. Missing or unsupported services move to WaitServices to wait
            // for an install. The method returns true only when a bind was started.
            final ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(mContext);
            L.i("checkBind", antStatus);

            switch (antStatus) {
                case SUPPORTED:
                    // bindService returns before any connection exists; the connection arrives
                    // later through onServiceConnected as a bound event.
                    if (AntService.bindService(mContext, mServiceConnection)) {
                        L.i("checkBind bindService OK");
                        setState(new State_Binding());
                    } else {
                        L.e("checkBind bindService FAIL");
                        setState(new State_Recovering());
                        return false;
                    }
                    break;
                case NOT_SUPPORTED:
                case MISSING_SERVICES:
                    L.i("checkBind waiting for services");
                    setState(new State_WaitServices());
                    return false;
                default:
                    // Any other status value is treated as impossible.
                    Log.assert_(antStatus);
                    return false;
            }
            return true;
        }

        public boolean ignore(Event event) {
            // ignore returns true and unexpected returns false, but handleEvent discards both
            // results.
            L.i("handleEvent ignore", event);
            return true;
        }

        public boolean unexpected(Event event) {
            L.e("handleEvent unexpected", event);
            return false;
        }

        /**
         * @return true if this state polls
         */
        public boolean polls() {
            // The default is no polling. Binding and Recovering override this, so the poller runs
            // while they are waiting on a connection.
            return false;
        }
    }

    /**
     * The initial state, and the state after any unbind; only bind_req makes it move.
     */
    public class State_Ready extends State {
        private State_Ready() {
        }

        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case bind_req:
                    L.i("handleEvent", event);
                    return checkBind();


                case unbind_req:
                case ant_install:
                    return ignore(event);

                case unbound:
                case poll:
                    return unexpected(event);

                // A connection that arrives after an unbind is released at once rather than kept.
                case bound:
                    L.w("handleEvent", event, "unbindService");
                    unbindService("unexpected " + event + " in READY");
                    return true;

                default:
                    Log.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Entered when the ANT services are missing or unsupported. An install that matches the
     * listener's filter runs checkBind again.
     */
    public class State_WaitServices extends State {
        private State_WaitServices() {
        }

        @Override
        public String toString() {
            return "WaitServices";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case ant_install:
                    return checkBind();


                case unbind_req:
                    // No unbindService is needed here because nothing was bound in this state.
                    return setState(new State_Ready());


                case bind_req:
                case bound:
                case unbound:
                case poll:
                    return unexpected(event);

                default:
                    Log.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Waits for onServiceConnected after bindService has succeeded.
     */
    public class State_Binding extends State {
        private State_Binding() {
        }

        @Override
        public String toString() {
            return "Binding";
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case bind_req:
                case ant_install:
                    return ignore(event);

                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in BINDING");
                    return setState(new State_Ready());

                case unbound:
                    L.e("handleEvent", event, "recovering");
                    return setState(new State_Recovering());

                case poll:
                    // params[0] is the poller's seconds count as a Long. For example, a value of
                    // 31 moves to Recovering, while values of 5, 10 and so on up to 30 only log a
                    // warning.
                    Long seconds = (Long) params[0];
                    if (seconds > 30) {
                        L.e("handleEvent", event, "timeout");
                        setState(new State_Recovering());
                    } else if ((seconds % 5) == 0) {
                        L.w("handleEvent still binding");
                    }
                    return true;

                case bound:
                    L.i("handleEvent", event);
                    // The AntService was built from the binder in onServiceConnected.
                    final AntService antService = (AntService) params[0];
                    return setState(new State_Bound(antService));

                default:
                    Log.assert_(event);
                    return false;
            }
        }

        @Override
        public boolean polls() {
            return true;
        }
    }

    /**
     * Holds the connected service; it is the only state whose getAntService returns non-null.
     */
    public class State_Bound extends State {
        public final AntService antService;

        public State_Bound(AntService antService) {
            this.antService = antService;
        }

        @Override
        public String toString() {
            return "Bound";
        }

        @Override
        public AntService getAntService() {
            return antService;
        }

        @Override
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case bind_req:
                case ant_install:
                    return ignore(event);

                case bound:
                case poll:
                    return unexpected(event);

                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in BOUND");
                    return setState(new State_Ready());

                case unbound:
                    L.i("handleEvent", event);
                    // A lost connection goes to Recovering, which unbinds and later binds again.
                    return setState(new State_Recovering());

                default:
                    Log.assert_(event);
                    return false;
            }
        }
    }

    /**
     * Each one-second poll unbinds any stale connection. Once the poll count reaches 5, each poll
     * runs checkBind, which moves to Binding, to WaitServices, or into a new Recovering state if
     * bindService refuses.
     */
    public class State_Recovering extends State {
        private State_Recovering() {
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
        public boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case bind_req:
                case ant_install:
                case unbound:
                    return ignore(event);

                case unbind_req:
                    L.i("handleEvent", event, "unbindService");
                    unbindService(event + " in RECOVERING");
                    return setState(new State_Ready());

                case poll:
                    // Unbinding comes first so that the rebind in checkBind starts from a released
                    // connection.
                    unbindService("recovery poll");

                    Long seconds = (Long) params[0];
                    if (seconds >= 5) {
                        checkBind();
                    }
                    return true;


                case bound:
                    // A connection that arrives while recovering is accepted as it is.
                    L.w("handleEvent", event, "unexpected");
                    final AntService antService = (AntService) params[0];
                    return setState(new State_Bound(antService));


                default:
                    Log.assert_(event);
                    return false;
            }
        }
    }

    /**
     * bind_req and unbind_req come from the public methods. bound and unbound come from the
     * ServiceConnection and from failing remote calls. poll comes from mPoller, and ant_install
     * from the package listener.
     */
    public enum Event {
        bind_req,
        unbind_req,

        bound,
        unbound,

        poll,

        ant_install,
    }

    public class MustLock {
        /**
         * Read and write this field only inside synchronized (ML).
         */
        public State state = new State_Ready();

        private MustLock() {
        }
    }

    // MUST Lock
    public final MustLock ML = new MustLock();

    /**
     * @param newState requested new state
     * @return true
     */
    public final boolean setState(State newState) {
        // Handlers call this while handleEvent already holds ML, which works because Java monitors
        // are reentrant. The background task's later handleEvent takes the lock again on its own
        // thread.
        synchronized (ML) {
            L.i("setState", ML.state, "to", newState);
            ML.state = newState;
            L.setPrefix(ML.state.toString());

            // The poller is restarted on entry to a polling state and stopped otherwise, so the
            // poll handlers see seconds counted by the restarted poller.
            if (ML.state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }

            if (newState instanceof State_Bound) {
                L.i(">> AsyncTask executeOnExecutor in setState");
                // After binding, waits up to five times 500 ms (about 2.5 s) for a non-empty
                // adapter list, then asks for the free channel count. The count stays -1 if there
                // is no provider or the remote call fails.
                new AsyncTask<Void, Integer>("ANTServiceBinder", "getChannelCount") {
                    @Override
                    public Integer onBackground(Void[] params) {
                        Integer channelCount = -1;

                        // The loop ends at the first non-empty adapter list. The channel count is
                        // still asked for even if all five tries came back empty.
                        for (int i = 0; i < 5; i++) {
                            L.i("<< AsyncTask doInBackground in setState", i);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            final Collection<AdapterInfo> adaptersInfo = getAdaptersInfo();
                            if (!adaptersInfo.isEmpty()) {
                                break;
                            }
                        }

                        final AntChannelProvider channelProvider = getAntChannelProvider();
                        if (channelProvider == null) {
                            L.e("setState no provider");
                        } else {
                            try {
                                channelCount = channelProvider.getNumChannelsAvailable();
                            } catch (RemoteException e) {
                                L.e("setState RemoteException", e);
                                e.printStackTrace();
                            }
                        }
                        return channelCount;
                    }

                    @Override
                    public void onComplete(Integer channelCount, boolean isOnBackgroundExcpetion) {
                        boolean valid = false;
                        // A null count, or a count of 0 or less, counts as a broken connection. It
                        // is sent as unbound, which moves Bound to Recovering.
                        if ((channelCount != null) && (channelCount > 0)) {
                            valid = true;
                        }
                        Log.ie(TAG(), valid, "channelCount=" + channelCount);

                        if (valid) {
                            ANTChannelIntentListener.notifyChannelCount(mContext, channelCount);
                        } else {
                            handleEvent(Event.unbound);
                        }
                    }
                }.start();
            }
        }
        return true;
    }

    // MUST Lock
    public final void handleEvent(Event event, Object... params) {
        // All events are serialised on ML, so handler logic, state changes and poller control
        // never overlap.
        synchronized (ML) {
            ML.state.handleEvent(event, params);
        }
    }

    //
    // BIND SERVICE

    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            L.i("<< SERVICE onServiceConnected", name);
            // The binder is wrapped as an AntService and passed as params[0], which the Binding
            // and Recovering handlers cast back.
            handleEvent(Event.bound, new AntService(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            L.i("<< SERVICE onServiceDisconnected", name);
            // A system-reported disconnect is handled like any other lost connection.
            handleEvent(Event.unbound);
        }
    };

    //
    // POLLER

    public final Poller mPoller = new Poller(1000, "ANTService") {
        @Override
        public void onPoll() {
            // The poll handlers cast params[0] to Long, so this value must box to a Long.
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };

    //
    // ANT INSTALL LISTENER

    public final PackageInstallIntentListener mPackageInstallIntentListener = new PackageInstallIntentListener() {
        @Override
        public void onPackageAdded(String packageName) {
            // Only packages whose names contain both substrings produce an ant_install event;
            // other installs are dropped.
            if (packageName.contains("ant") && packageName.contains("dsi")) {
                L.i("<< PackageInstallIntentListener onPackageAdded", packageName);
                handleEvent(Event.ant_install);
            }
        }
    };

    //
    // RSSI Bias

    public static void checkSetRssiBias(Context context, String antChipVersion) {
        // Zero means no correction is applied.
        int adjustDb = 0; // Assume NO BIAS

        // Uses the same class lock as the static synchronized fixRssi, so readers never see a
        // half-made decision.
        synchronized (ANTServiceBinder.class) {
            // The bias is decided once per process; later channels do not re-check the chip
            // version.
            if (sRssiBias != null) {
                return; // We already know our bias
            }
            // A null version string sets the bias to 0, so the next call returns early without
            // checking again.
            if (antChipVersion == null) {
                L.e("checkSetRssiBias antChannel.getVersionString returned null");
                sRssiBias = adjustDb;
                return;

            } else if (antChipVersion.equals("AVN1.01B04") || antChipVersion.equals("AVN1.01B05")) {
                // We need to check <actual_service_version> <= 40700
                if (AntService.getVersionCode(context) <= 40700) {
                    // Only the two listed chip versions with a service version code of 40700 or
                    // lower get -55. For example, fixRssi then turns a reading of -40 into -95.
                    L.w("checkSetRssiBias rssi bias needed");
                    adjustDb = -55;
                    sRssiBias = adjustDb;
                    return;
                }
            }

            // Using all other versions don't need bias
            L.i("checkSetRssiBias rssi bias not needed");
            // Any other chip version, or a higher service version code, gets a bias of 0.
            sRssiBias = adjustDb;
        }
    }

    /**
     * Get the RSSI value that should be reported, i.e. the reported value plus the bias determined for the ANT chip
     * (-55dB for chip versions AVN1.01B04 and AVN1.01B05 on ANT service versions up to 40700, otherwise none).
     */
    public static synchronized int fixRssi(int rssi_actual) {
        // Before checkSetRssiBias has run the bias is null, so the reading is returned unchanged.
        return rssi_actual + ((sRssiBias != null) ? sRssiBias.intValue() : 0);
    }
}
