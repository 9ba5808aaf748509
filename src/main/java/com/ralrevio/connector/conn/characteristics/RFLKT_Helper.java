/*
 * Drives a display device over two control points: display commands and their responses go through
 * dcpCh, while configuration loading and element updates go through dtcpCh. Loading a
 * DisplayConfiguration runs a state machine in handleEvent and its per-state handlers. It first
 * offers the configuration hash in 16-byte chunks and, on a mismatch, streams the hash plus the
 * binary data in 20-byte packets, each step advanced by a response that processPacket routes back
 * in. Element values and visibility set through setValue and setProperty wait in per-page queues;
 * a 200 ms poller flushes them, and a page's queue is drained before that page is shown. Shared
 * state lives in ML and is read or changed while synchronized on it, and listener callbacks are
 * posted through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayObject;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_NotificationDisplayPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Inherits executeWriteCommand, exclusive-mode requests, the observer and mCallbackHandler from
 * ControlPointHelper, and fires the Rflkt listener callbacks through the notify methods below.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {
    
    public static final Logger L = new Logger("RFLKT_Helper");
    
    /**
     * READY is the only idle state; setState runs mStateMachinePoller in every other state, and
     * each of those handlers ends the load after about 10 s without a response.
     */
    public enum State {
        READY,
        SENDING_DATA,
        SENDING_HASH,
        WAIT_END_TRANSFER_RSP,
        WAIT_INIT_TRANSFER_RSP,
    }
    
    /**
     * The *_rsp_rcvd events come from processPacket, timer_tick from mStateMachinePoller, and the
     * user_* events from loadConfig.
     */
    public enum Event {
        config_hash_rsp_rcvd,
        data_packet_rsp_rcvd,
        end_transfer_rsp_rcvd,
        init_transfer_rsp_rcvd,
        timer_tick,
        user_delete_config,
        user_load_config,
    }
    
    /**
     * PRESSED and PRESSED_COMPLETE both count as pressed in isPressed; PRESSED_COMPLETE marks a
     * press whose LONG or DOUBLE report has already gone out, so its release only rearms the
     * button.
     */
    public enum ButtonState {
        PRESSED,
        PRESSED_COMPLETE,
        RELEASED_READY,
        RELEASED_WAITING_FOR_DOUBLE,
    }
    
    /**
     * The constructor checks that these are the display and data transfer control points; dcpCh
     * carries display commands, and dtcpCh carries config loading and element updates.
     */
    public final BTLECharacteristic.Type dcpCh;
    public final BTLECharacteristic.Type dtcpCh;
    
    /**
     * Passed to nothing except the analytics report in notifyLoadComplete.
     */
    public final Context mContext; // For GA
    
    /**
     * Copy-on-write, so the posted notify runnables can iterate while listeners are added or
     * removed from other threads.
     */
    public final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    
    /**
     * One pending update for one element: either its string value (VALUE) or its visibility
     * (HIDDEN). elementCfgIndex is captured at construction and, together with updateType, defines
     * equality.
     */
    public static class PageQueueItem {
        public final DisplayElement element;
        public final int elementCfgIndex;
        public final int updateType;
        
        public PageQueueItem(DisplayElement element, int updateType) {
            this.updateType = updateType;
            this.element = element;
            this.elementCfgIndex = element.getCfgIndex();
        }
        
        /** @return the encoded update data or null on failure */
        public ByteArrayOutputStream getUpdateData() {
            try {
                return element.updateDataForProperty(updateType);
            } catch (Exception e) {
                L.e("getUpdateData", e.getMessage());
                return null;
            }
        }

        public String getUpdateKey() {
            return element.getUpdateKey();
        }
        
        /**
         * If the update key AND update type match
         */
        public boolean matches(String updateKey, int updateType) {
            // Calls getUpdateKey on the element, so the element's key must not be null; PageQueue
            // only builds items for elements with a non-empty key.
            boolean uKeyMatch = element.getUpdateKey().equals(updateKey);
            boolean uTypeMatch = this.updateType == updateType; 
            return uKeyMatch && uTypeMatch;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + elementCfgIndex;
            return prime * result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PageQueueItem other = (PageQueueItem) obj;
            if (elementCfgIndex != other.elementCfgIndex)
                return false;
            if (updateType != other.updateType)
                return false;
            return true;
        }

        /**
         * @return TRUE if value changed.
         */
        public boolean setProperty(int updateType, Object value) {
            // Writes the new value straight into the shared DisplayElement, so a later
            // getUpdateData encodes it. A false return for an unchanged value lets PageQueue skip
            // re-queuing. Example: a string element showing "12" set to "12" returns false; set to
            // "13", it returns true.
            boolean changed = false;
            switch (updateType) {
            case DisplayUpdateType.VALUE:
                if (element instanceof DisplayElementString) {
                    // A value that isn't a String throws ClassCastException here.
                    String newValue = (String) value;
                    DisplayElementString elementString = (DisplayElementString) element;
                    changed = !elementString.getValue().equals(newValue);
                    if (changed) {
                        elementString.setValue(newValue);
                    }
                } else {
                    L.e("setProperty trying to set string value for a non string element");
                }
                break;
            case DisplayUpdateType.HIDDEN: // visibility
                // value means visible, not hidden, and must be a Boolean; unboxing a null throws
                // NullPointerException.
                Boolean newVisibility = (Boolean) value;
                changed = element.isVisible() != newVisibility.booleanValue(); 
                if (changed) {
                    element.setVisible(newVisibility);
                }
                break;
            default:
                // Any update type other than VALUE and HIDDEN is raised as an AssertionError.
                throw new AssertionError(DisplayUpdateType.toString(updateType));
            }
            return changed;
        }
        
        @Override
        public String toString() {
            return "PageQueueItem [updateType=" + updateType + ", getUpdateKey()=" + getUpdateKey() + "]";
        }
    }
    
    /**
     * Helper class to keep track of the data items that need to be sent out to the device. 
     */
    public static class PageQueue {
        public final String logTag;
        public final int pageIndex;
        /**
         * queue holds the items still to send, in arrival order. allItems holds every updatable
         * item of the page and is what setProperty searches, so an item can still be found after
         * it is popped.
         */
        public final Queue<PageQueueItem> queue = new LinkedList<>();
        public final List<PageQueueItem> allItems = new ArrayList<>();
        
        /**
         * Example: take a page with a non-constant string element keyed "speed", a constant string
         * keyed "label" and an element with no key. allItems becomes [speed VALUE, speed HIDDEN,
         * label HIDDEN] and queue becomes [speed VALUE], so the current values go out with the
         * first flush of this page.
         */
        public PageQueue(DisplayPage page) {
            this.pageIndex = page.getPageIndex();
            this.logTag = "PageQueue-" + page.getPageIndex();
            
            for (DisplayElement displayElement : page.getAllElements()) {
                String elementId = displayElement.getUpdateKey();
                // An element without an update key can't be addressed by setProperty, so it is
                // left out entirely.
                if (elementId == null || elementId.isEmpty()) {
                    continue;
                }
                if (displayElement instanceof DisplayElementString) {
                    DisplayElementString elementString = (DisplayElementString)displayElement;
                    if (!elementString.isConstant()) {
                        PageQueueItem pageQueueItem = new PageQueueItem(elementString, DisplayUpdateType.VALUE);
                        allItems.add(pageQueueItem);
                        queue.add(pageQueueItem);
                    }
                }
                // Every keyed element, string or not, gets a visibility item, but that item is
                // queued only once its visibility actually changes.
                allItems.add(new PageQueueItem(displayElement, DisplayUpdateType.HIDDEN));
            }
        }

        public int getPageIndex() {
            return pageIndex;
        }
        
        public boolean hasQueuedItems() {
            return queue.size() > 0;
        }

        public PageQueueItem peek() {
            return queue.peek();
        }

        public PageQueueItem pop() {
            // Throws NoSuchElementException on an empty queue, so callers check hasQueuedItems
            // first.
            PageQueueItem pageQueueItem = queue.remove();
            L.v(logTag, "pop", pageQueueItem);
            return pageQueueItem;
        }

        /**
         * @return
         *          TRUE if the queue changed from this call.
         *          FALSE if the queue didn't change from this call.
         *          NULL if no element was found
         */
        public Boolean setProperty(String updateKey, int updateType, Object value) {
            boolean valueChanged = false;
            boolean elementFound = false;
            for (PageQueueItem pageQueueItem : allItems) { 
                if (pageQueueItem.matches(updateKey, updateType)) {
                    elementFound = true;
                    if (pageQueueItem.setProperty(updateType, value)) {
                        valueChanged = true;
                        L.v(logTag, "setProperty", updateType, updateKey, value);
                        // The equality on cfgIndex and type keeps one queue entry per item. A
                        // second change made while the item is still queued is still sent, because
                        // the element itself holds the latest value.
                        if (!queue.contains(pageQueueItem)) {
                            queue.add(pageQueueItem);
                        }
                    }
                }
            }
            if (elementFound && valueChanged) {
                return true;
            }
            if (elementFound) {
                return false;
            }
            return null;
        }

        /**
         * Discards only the pending sends; allItems and the values already written into the
         * elements remain.
         */
        public void clearUpdateQueue() {
            queue.clear();
        }

        @Override
        public String toString() {
            return logTag;
        }
    }
    
    /**
     * Helper class for the current loading state
     */
    public static class LoadHelper {
        /** For each encode*Packet call, the bytes source array to encode from */
        public final byte[] data;

        /**
         * CRC16 of the configuration data alone, without the hash; encodeDataPacket puts it in the
         * end transfer packet.
         */
        public final int dataCrc;
        
        /** For each encode*Packet call, the offset to start encoding from */
        public int dataOffset;
        
        /** For each encode*Packet call, the bytes source array to encode from */
        public final byte[] hash;
        
        /** For each encode*Packet call, the offset to start encoding from */
        public int hashOffset;
        
        /** For each encode*Packet call, the next sequence ID */
        public int packetSequence;
        
        /** Total bytes to load incl hash packet data */
        public final int totalBytesToLoad;
        
        public int totalBytesSent;
        
        /**
         * The hash counts toward totalBytesToLoad because encodeDataPacket sends the hash bytes
         * ahead of the data in the same packet stream.
         */
        public LoadHelper(byte[] data, byte[] hash) {
            this.data = data;
            this.dataCrc = BTLEDataStream.computeCRC16(data);
            this.hash = hash;
            this.totalBytesToLoad = data.length + hash.length;
        }
        
        /**
         * Example: 45 bytes sent of 90 gives 50. totalBytesSent adds whole packets including their
         * two header bytes, so it can pass totalBytesToLoad; min caps the result at 100.
         */
        public int getLoadProgressPercent() {
            return Math.min(100, totalBytesSent * 100 / totalBytesToLoad);
        }
    }
    
    /**
     * Turns the raw pressed or released samples from display state packets into SINGLE, DOUBLE and
     * LONG press reports, timed by its own 100 ms poller.
     */
    public class Button {
        public final int position;
        public final String logTag;
        /**
         * True when a set button bit means pressed; false makes update invert the raw sample
         * first.
         */
        public final boolean setMeansPressed;
        
        public ButtonState state = ButtonState.RELEASED_READY;
        
        /**
         * Runs every 100 ms once started: handlePress starts it and handleRelease restarts it. It
         * stops itself once a press is resolved, or when it finds the button idle.
         */
        public final RunPoller poller = RunPoller.main(100, "RFLKT_Helper.Button", new Runnable() {
            @Override
            public void run() {
                switch (state) {
                case PRESSED:
                    // use poller to determine if timeout has occurred
                    if (poller.getPollCountMs() < 2000) break;
                    // The button has been held for at least 2000 ms, so LONG is reported now,
                    // before the release. The later release only returns the button to
                    // RELEASED_READY.
                    L.i(logTag, "timeout in", state);
                    state = ButtonState.PRESSED_COMPLETE;
                    notifyButtonPressed(position, Rflkt.ButtonPressType.LONG);
                    poller.stop();
                    break;
                case RELEASED_READY:
                    poller.stop();
                    break;
                case RELEASED_WAITING_FOR_DOUBLE:
                    // use poller to determine if timeout has occurred
                    if (poller.getPollCountMs() < 500) break;
                    // No second press came within 500 ms of the release, so the earlier press was
                    // a single press. Example: press, release after 300 ms, then nothing for 500
                    // ms gives SINGLE; a new press inside that window gives DOUBLE instead.
                    L.i(logTag, "timeout in", state);
                    state = ButtonState.RELEASED_READY;
                    notifyButtonPressed(position, Rflkt.ButtonPressType.SINGLE);
                    poller.stop();
                    break;
                default:
                    break;
                }
            }
        });
        
        public Button(int position, boolean setMeansPressed) {
            this.position = position;
            this.logTag = "Button-" + position;
            this.setMeansPressed = setMeansPressed;
        }
        
        public int getPosition() {
            return position;
        }
        
        /**
         * Returns true only on an edge. Example: with setMeansPressed false, a raw true becomes
         * false (released); if the button was PRESSED this calls handleRelease, and repeating the
         * same sample changes nothing.
         */
        public boolean update(boolean newState) {
            boolean pressedOld = isPressed();
            if (!setMeansPressed) newState = !newState;
            boolean changed = newState != pressedOld;
            if (changed) {
                if (newState) {
                    handlePress();
                } else {
                    handleRelease();
                }
                return true;
            }
            return false;
        }
        
        public void handlePress() {
            L.i(logTag, "handlePress in", state);
            switch (state) {
            // Only a press from idle starts timing; presses in other states are ignored.
            case RELEASED_READY:
                state = ButtonState.PRESSED;
                poller.start();
                break;
            case RELEASED_WAITING_FOR_DOUBLE:
                state = ButtonState.PRESSED_COMPLETE;
                // The second press reports DOUBLE at once. Its release then arrives in
                // PRESSED_COMPLETE and only rearms the button.
                notifyButtonPressed(position, Rflkt.ButtonPressType.DOUBLE);
                poller.stop();
                break;
            default:
                break;
            }
        }
        
        public void handleRelease() {
            L.i(logTag, "handleRelease in", state);
            switch (state) {
            case PRESSED:
                state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
                // The poller is restarted for the double-press window that its
                // RELEASED_WAITING_FOR_DOUBLE branch checks against 500 ms.
                poller.restart();
                break;
            // This release follows a LONG or DOUBLE that was already reported, so there is nothing
            // more to report and the button is simply rearmed.
            case PRESSED_COMPLETE:
                state = ButtonState.RELEASED_READY;
                break;
            default:
                break;
            }
        }
        
        public boolean isPressed() {
            return state == ButtonState.PRESSED || state == ButtonState.PRESSED_COMPLETE;
        }
    }
    
    /**
     * Steps through pages on the phone for devices that don't auto scroll themselves;
     * sendSetAutoPageScrollDelay sets its interval or stops it.
     */
    public final RunPoller mAutoScrollPoller;
    
    /**
     * Flushes page queues every 200 ms and stops itself when there is nothing left to send;
     * setProperty starts it again.
     */
    public final RunPoller mUpdateElementPoller;
    
    /**
     * Feeds timer_tick to the state machine every 1000 ms while a load is running, and setState
     * stops it in READY.
     */
    public final RunPoller mStateMachinePoller;
    /**
     * Holds every field shared by callers, the response path and the pollers, each read or written
     * under synchronized (ML). The private constructor keeps instances from being made outside
     * this class. loadHelper is non-null only while a load is running. pageQueues is rebuilt on
     * each load, and the queue sendNextPacketForPageQueue and sendAllPacketsForPageQueue use for a
     * device page index is the one at that position in the list.
     */
    public static class MustLock {
        
        /** The currently active display configuration (NULL if none loaded) */
        public DisplayConfiguration displayConfiguration;
        
        /** Length of time for auto scroll */
        public int autoPageScrollDelayMs = 0;
        
        /** Current backlight state */
        public int backlightPercent;
        
        /** Current inverted state. */
        public boolean colorInverted;
        
        /** Current date format */
        public DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat;
        
        /** Current time format */
        public DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat;
        
        /** Current start of week */
        public DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek;
        
        /** Current watch face style */
        public DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle;
        
        /** Does this display support sounds  */
        public boolean supportsSounds;
        
        /** The device buttons by position */
        public final Map<Integer, Button> buttons = new HashMap<>();
        
        /** The result of the last load */
        public Rflkt.LoadConfigResult lastLoadConfigResult;

        /** Current page index on the dashboard, -1 if unknown */ 
        public int pageIndex = -1;
        
        /** Supported DCP configuration versions. */
        public int[] configVersions;
        
        /** List of PageQueue at the same page index as the DisplayPage */
        public List<PageQueue> pageQueues = new ArrayList<>();
        
        /** Pending page change updates */
        public Queue<Object> pageChangedQueue = new LinkedList<>();
        
        /** The current state of the DTC sending process */ 
        public State state = State.READY;
        
        /** Helper for the data send ongoing */
        public LoadHelper loadHelper;

        private MustLock() {}
    }
    public final MustLock ML = new MustLock();
    

    
    /**
     * Throws AssertionError unless given the display and data transfer control points. initButtons
     * uses the observer's product type here; if that type isn't recognised, a later
     * DeviceNamePacket can still set up the buttons.
     */
    public RFLKT_Helper(ControlPointHelper.Observer observer, BTLECharacteristic.Type dcpCh, BTLECharacteristic.Type dtcpCh, Context ctx) {
        super(observer, dcpCh);
        if (!dcpCh.equals(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dcpCh);
        }
        if (!dtcpCh.equals(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic " + dtcpCh);
        }
        this.dcpCh = dcpCh;
        this.dtcpCh = dtcpCh;
        
        this.mContext = ctx;
        this.mUpdateElementPoller = RunPoller.main(200, "RFLKT_Helper.UpdateElement", new Runnable() {
            @Override
            public void run() {
                // Short-circuit: page-changed updates are considered only when no page queue had
                // an element packet to send, and the poller stops once both report nothing.
                if (sendNextPacketForPageQueue() || checkSendPageUpdates()) {
                    return;
                }

                L.v("onPoll no more element updates. Stop polling");
                mUpdateElementPoller.stop();
            }
        });
        this.mStateMachinePoller = RunPoller.main(1000, "RFLKT_Helper.SM", new Runnable() {
            
            @Override
            public void run() {
                handleEvent(Event.timer_tick); 
            }
        });
        this.mAutoScrollPoller = RunPoller.main(1000, "RFLKT_Helper.AutoScroll", new Runnable() {
            @Override
            public void run() {
                // Local auto scroll: each poll moves the device to the next visible page.
                sendShowNextPage();
            }
        });
        
        initButtons(observer.getProductType());
        setState(State.READY);
    }
    
    
    @Override
    public void addListener(Rflkt.Listener listener) {
        mListeners.add(listener);
    }

    public int getAutoPageScrollDelay() {
        synchronized (ML) {
            return ML.autoPageScrollDelayMs;
        }
    }

    @Override
    public int getBacklightPercent() {
        synchronized (ML) {
            return ML.backlightPercent;
        }
    }

    @Override
    public DisplayConfiguration getDisplayConfiguration() {
        synchronized (ML) {
            return ML.displayConfiguration;
        }
    }


    /**
     * Null until a configuration is loaded and the device has reported a page index; the device's
     * index is passed to getPage as is.
     */
    public DisplayPage getPage() {
        DisplayPage page = null;
        synchronized (ML) {
            if (ML.displayConfiguration != null && ML.pageIndex >= 0) {
                DisplayConfiguration cfg = ML.displayConfiguration;
                page = cfg.getPage(ML.pageIndex);
            }
        }
        return page;
    }


    @Override
    public boolean isLoading() {
        synchronized (ML) {
            return ML.loadHelper != null;
        }
    }

    
    /**
     * A null configuration means delete. The returned value is immediate only for starting or
     * refusing a load; the final outcome of a started load arrives later through
     * notifyLoadComplete. Example: a call during a transfer returns LOAD_ALREADY_IN_PROGRESS and
     * leaves the transfer running.
     */
    @Override
    public LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration) {
        L.d("loadConfig", (displayConfiguration != null ? "load" : "delete"));
        Event event = displayConfiguration != null ? Event.user_load_config : Event.user_delete_config;
        return handleEvent(event, displayConfiguration);
    }


    @Override
    public void onDeviceConnected() {
        // After the base class handling, asks for the config versions that preferredVersion later
        // uses, pushes the current local time, and asks for the page index. It then re-applies the
        // stored auto scroll delay, which stays 0 until set.
        super.onDeviceConnected();
        
        registerCapability(Capability.CapabilityType.Rflkt);
        
        sendGetConfigVersions();
        sendSetDate(Calendar.getInstance());
        sendGetPageIndex();
        sendSetAutoPageScrollDelay(getAutoPageScrollDelay());
    }
    
    @Override
    public void processPacket(Packet packet) {
        // Display control responses update ML under this lock. A response that reports failure is
        // only logged and leaves ML unchanged.
        synchronized (ML) {
            switch (packet.getPacketType()) {
            case 5: // DeviceNamePacket
                DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
                initButtons(ProductType.fromName(deviceNamePacket.getDeviceName()));
                break;
            case 74: // DCP_DisplayStatePacket
                DCP_DisplayStatePacket displayStatePacket = (DCP_DisplayStatePacket) packet;
                int pageIndex = displayStatePacket.getPageIndex();
                // Listeners hear about a page change from a display state packet only when the
                // index differs. Every state packet is still fed to every button, so presses and
                // releases are tracked.
                if (ML.pageIndex != pageIndex) {
                    ML.pageIndex = pageIndex;
                    notifyPageIndexReceived(pageIndex);
                }
                for (Button button : ML.buttons.values()) {
                    button.update(displayStatePacket.getButtonState(button.getPosition()));
                }
                break;
            case 81: // DCPR_AutoPageScrollPacket
                DCPR_AutoPageScrollPacket autoPageScrollPacket = (DCPR_AutoPageScrollPacket) packet;
                if (autoPageScrollPacket.successfull()) {
                    notifyAutoPageScrollRecieved();
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case 75: // DCPR_BacklightPacket
                DCPR_BacklightPacket backlightPacket = (DCPR_BacklightPacket) packet;
                if (backlightPacket.successfull()) {
                    int backlightPercent = backlightPacket.getBacklightPercent();
                    ML.backlightPercent = backlightPercent;
                    notifyBacklightPercentReceived(backlightPercent);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case 79: // DCPR_ColorInvertedPacket
                DCPR_ColorInvertedPacket colorInvertedPacket = (DCPR_ColorInvertedPacket) packet;
                if (colorInvertedPacket.successfull()) {
                    boolean colorInverted = colorInvertedPacket.isInverted();
                    ML.colorInverted = colorInverted;
                    notifyColorInvertedReceived(colorInverted);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case 80: // DCPR_ConfigVersionsPacket
                DCPR_ConfigVersionsPacket configVersionsPacket = (DCPR_ConfigVersionsPacket) packet;
                if (configVersionsPacket.successfull()) {
                    int[] configVersions = configVersionsPacket.getVersions();
                    ML.configVersions = configVersions;
                    notifyConfigVersionsReceived(configVersions);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case 76: // DCPR_DateDisplayOptionsPacket
                DCPR_DateDisplayOptionsPacket dateDisplayOptionsPacket = (DCPR_DateDisplayOptionsPacket) packet;
                if (dateDisplayOptionsPacket.successfull()) {
                    DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat = dateDisplayOptionsPacket.getDateFormat();
                    ML.dateFormat = dateFormat;
                    DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat = dateDisplayOptionsPacket.getTimeFormat();
                    ML.timeFormat = timeFormat;
                    DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek = dateDisplayOptionsPacket.getStartDayOfWeek();
                    ML.startDayOfWeek = startDayOfWeek;
                    DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle = dateDisplayOptionsPacket.getWatchfaceStyle();
                    ML.watchfaceStyle = watchfaceStyle;
                    notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case 192: // DCPR_NotificationDisplayPacket
                DCPR_NotificationDisplayPacket notificationPacket = (DCPR_NotificationDisplayPacket) packet;
                if (notificationPacket.successfull()) {
                    notifyNotificationDisplayReceived(notificationPacket.isEnabled());
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case 78: // DCPR_PageIndexPacket
                DCPR_PageIndexPacket pageIndexPacket = (DCPR_PageIndexPacket) packet;
                if (pageIndexPacket.successfull()) {
                    // Unlike a display state packet, a page index response stores and notifies
                    // even when the index is unchanged.
                    pageIndex = pageIndexPacket.getPageIndex();
                    ML.pageIndex = pageIndex;
                    notifyPageIndexReceived(pageIndex);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            case 83: // DCPR_PlaySoundPacket
                DCPR_PlaySoundPacket playSoundPacket = (DCPR_PlaySoundPacket) packet;
                L.ie(playSoundPacket.successfull(), packet);
                break;
            case 82: // DCPR_SleepOnDisconnectPacket
                DCPR_SleepOnDisconnectPacket sleepOnDisconnectPacket = (DCPR_SleepOnDisconnectPacket) packet;
                if (sleepOnDisconnectPacket.successfull()) {
                    L.i("processPacket OK", packet);
                } else {
                    L.e("processPacket invalid packet", packet);
                }
                break;
            default:
                break;
            }
        }
        
        // Transfer responses go to handleEvent after the lock above is released; the state
        // handlers take ML themselves.
        switch (packet.getPacketType()) {
        case 84: // DTCPR_ConfigHashPacket
            DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) packet;
            handleEvent(Event.config_hash_rsp_rcvd, configHashPacket);
            break;
        case 85: // DTCPR_InitDataTransferPacket
            DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) packet;
            handleEvent(Event.init_transfer_rsp_rcvd, initDataTransferPacket);
            break;
        case 86: // DTCPR_EndTransferPacket
            DTCPR_EndTransferPacket endTransferPacket = (DTCPR_EndTransferPacket) packet;
            handleEvent(Event.end_transfer_rsp_rcvd, endTransferPacket);
            break;
        case 87: // data packet response
            handleEvent(Event.data_packet_rsp_rcvd);
            break;
        default:
            break;
        }
     }


    @Override
    public void removeListener(Rflkt.Listener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Send a request for the config version info from the device.
     * @return true if the command was sent successfully, false otherwise
     */
    public boolean sendGetConfigVersions() {
        L.d("sendGetConfigVersions");
        byte[] packet = DCPR_ConfigVersionsPacket.encodeRequest();
        // 80 is the packet type that processPacket handles as DCPR_ConfigVersionsPacket, where the
        // reply is stored in ML.configVersions.
        return executeWriteCommand(dcpCh, packet, 80).success();
    }

    /**
     * Send a request for the current page index from the Rflkt.
     * @return true if the command was sent successfully, false otherwise
     */
    public boolean sendGetPageIndex() {
        L.d("sendGetPageIndex");
        byte[] packet = DCPR_PageIndexPacket.encodeGetRequest();
        return executeWriteCommand(dcpCh, packet, 78).success();
    }

    @Override
    public boolean sendPlaySound(String soundName) {
        synchronized (ML) {
            // Devices that initButtons set up without sound support return false before anything
            // is looked up or sent.
            if (!ML.supportsSounds) return false;
        }
        L.d("sendPlaySound", soundName);
        DisplayConfiguration cfg = getDisplayConfiguration();
        if (cfg == null) {
            L.e("sendPlaySound DisplayConfiguration null");
            return false;
        }
        DisplayObject displaySound = cfg.getDisplaySound(soundName);
        if (displaySound == null) {
            L.e("sendPlaySound DisplaySound not found", soundName);
            return false;
        }
        
        // The sound is found by name in the loaded configuration and played by its binary key and
        // source; the last argument is always 0.
        byte[] packet = DCPR_PlaySoundPacket.encodeRequest(displaySound.getBinaryKey(), displaySound.getSource(), 0);
        return executeWriteCommand(dcpCh, packet, 83).success();
    }

    /**
     * Tell the Rflkt whether to sleep when disconnected.
     * @return true if the command was sent successfully, false otherwise
     */
    public final boolean sendSetSleepOnDisconnect(boolean sleepOnDisconnect) {
        // Called with false after each successful load, whether the hash matched or a full
        // transfer finished.
        L.es("sendSetSleepOnDisconnect", sleepOnDisconnect);
        byte[] packet = DCPR_SleepOnDisconnectPacket.encodeRequest(sleepOnDisconnect);
        return executeWriteCommand(dcpCh, packet, 82).success();
    }
    
    public boolean sendSetAutoPageScrollDelay(int delayMs) {
        // The bound is the unsigned 16-bit range; for example, 70000 is rejected before any state
        // changes.
        if (delayMs < 0 || delayMs > 0xFFFF) throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        
        final boolean autoScrollSupported;
        // Three product types scroll on the device and get a display command. For every other type
        // the phone scrolls, by running mAutoScrollPoller at the delay.
        switch (getObserver().getProductType()) {
        case MAGELLAN_BOISE:
        case MAGELLAN_ECHO:
        case TIMEX_M054:
            autoScrollSupported = true;
            break;
        default:
            autoScrollSupported = false;
        }
        synchronized (ML) {
            // Stored before either path runs, so onDeviceConnected can apply the same delay after
            // a reconnect.
            ML.autoPageScrollDelayMs = delayMs;
        }
        L.i("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, delayMs);
        if (autoScrollSupported) {
            byte[] packet = DCPR_AutoPageScrollPacket.encodeRequest(delayMs);
            return executeWriteCommand(dcpCh, packet, 81).success();
        }
        
        // Example: 5000 on a device without its own scrolling restarts the poller to call
        // sendShowNextPage every 5 s; 0 stops it.
        if (delayMs == 0) {
            mAutoScrollPoller.stop();
        } else {
            mAutoScrollPoller.setPollTimeMs(delayMs);
            mAutoScrollPoller.restart(false);
        }
        return true;
    }
    
    @Override
    public boolean sendSetBacklightPercent(int backlightPercent) {
        L.d("sendSetBacklightPercent", backlightPercent);
        // ML.backlightPercent changes only when the response arrives in processPacket, not when
        // this request is sent.
        byte[] packet = DCPR_BacklightPacket.encodeSetRequest(backlightPercent);
        return executeWriteCommand(dcpCh, packet, 75).success();
    }

    public boolean sendSetDate(Calendar calendar) {
        L.d("sendSetDate", calendar);
        byte[] packet = DCPR_DatePacket.encodeSetRequest(calendar);
        return executeWriteCommand(dcpCh, packet, 77).success();
    }
    
    @Override
    public boolean sendSetPageIndex(int pageIndex) {
        L.d("sendSetPageIndex", pageIndex);
        // Drains the target page's queued element updates first, so the page already shows current
        // values when the device switches to it; the local auto scroll also goes through here on
        // each step.
        sendAllPacketsForPageQueue(pageIndex);
        byte[] packet = DCPR_PageIndexPacket.encodeSetRequest(pageIndex);
        return executeWriteCommand(dcpCh, packet, 78).success();
    }
    
    /**
     * Cycles through visible pages only, wrapping at the end. Example: with visible pages at
     * indexes [0, 2, 3], current page 2 gives 3 and current page 3 gives 0. A hidden current page
     * isn't in the list, so indexOf returns -1 and false is returned.
     */
    public boolean sendShowNextPage() {
        DisplayPage page = getPage();
        if (page == null) {
            L.e("sendShowNextPage getPage() returned null");
            return false;
        }
        DisplayConfiguration displayConfiguration = getDisplayConfiguration();
        List<DisplayPage> visiblePages = displayConfiguration.getVisiblePages();
        // With zero or one visible page there is nothing to cycle to.
        if (visiblePages.size() > 1 == false) {
            L.i("sendShowNextPage not enough visible pages");
            return false;
        }
        int visibleIndex = visiblePages.indexOf(page);
        if (visibleIndex >= 0  && visibleIndex < visiblePages.size() - 1) {
            return sendSetPageIndex(visiblePages.get(visibleIndex+1).getPageIndex());
        } else if (visibleIndex == visiblePages.size() - 1) {
            return sendSetPageIndex(visiblePages.get(0).getPageIndex());
        } else {
            L.e("sendShowNextPage invalid visible page index",  visibleIndex);
            return false;
        }
    }

    @Override
    public boolean setValue(String updateKey, String value) {
        // Every check runs before any state is touched, and each failure throws
        // IllegalArgumentException naming the key.
        if (updateKey == null || updateKey.isEmpty()) {
            throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
        }

        if (value == null) {
            throw new IllegalArgumentException("setProperty value cannot be null " + updateKey);

        }
        if (value.length() > 14) {
            throw new IllegalArgumentException("setProperty value can't be more than 14 chars "
                            + updateKey + " " + value);
        }
        // The Unicode minus sign is mapped to an ASCII hyphen before the ASCII check. Example:
        // "−12" becomes "-12" and passes, while "12°" fails.
        value = value.replace("\u2212", "-");
        if (!value.matches("\\A\\p{ASCII}*\\z")) {
            throw new IllegalArgumentException("setProperty value can only include ASCII chars "
                            + updateKey + " " + value);
        }
        return setProperty(updateKey, DisplayUpdateType.VALUE, value);
    }
    
    
    /**
     * @param updateType - one of {@link DisplayUpdateType}
     * @return TRUE if the update key is found 
     */
    public final boolean setProperty(String updateKey, int updateType, Object value) {
        L.v("setProperty", updateType, updateKey, value);
        synchronized (ML) {
            if (ML.displayConfiguration == null) {
                throw new IllegalStateException("Must call loadConfig() before setProperty()");
            }
            
            boolean mustPollEvents = false;
            boolean foundElement = false;
            for (PageQueue pageQueue : ML.pageQueues) {
                Boolean result = pageQueue.setProperty(updateKey, updateType, value);
                if (result == null) {
                    continue;
                }
                if (result) {
                    mustPollEvents = true;
                }
                foundElement = true;
            }
            // Starts the poller only when it isn't already running. The not-found log is skipped
            // whenever a change was made.
            if (mustPollEvents && !mUpdateElementPoller.isPolling()) {
                mUpdateElementPoller.start(true);
            } else if (!foundElement) {
                L.e("setProperty element not found", updateKey);
            }
            return foundElement;
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void onDeviceNotConnected() {
        // Stops local auto scroll while disconnected; the stored delay is kept, and
        // onDeviceConnected applies it again.
        super.onDeviceNotConnected();
        L.i("onDeviceNotConnected stopping autoscroll");
        mAutoScrollPoller.stop();
    }

    // ================================================================================
    // HELPERS
    // ================================================================================
    
    /**
     * Send the next queued page updates, starting with the current page index.
     */
    public final boolean sendNextPacketForPageQueue() {
        // The queue to flush is chosen under the lock, and the packet is built and written after
        // the lock is released.
        final PageQueue returnPageQueue;
        synchronized (ML) {
            int currentPageIndex = ML.pageIndex;
            int pageCount = ML.pageQueues.size();
            // An unknown page index (-1) starts the search at page 0, and an index past the end is
            // clamped to the last page.
            if (currentPageIndex < 0) {
                // Send the first set of page queue items
                L.i("pageIndex unknown using index 0");
                currentPageIndex = 0;
            } else if (currentPageIndex >= pageCount) {
                L.e("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", currentPageIndex, "pageCount=", pageCount);
                currentPageIndex = pageCount - 1;
            }
            
            // Find the first page queue (starting at current, then forward, then back) with items queued
            PageQueue tmpPageQueue = null;
            // Searches outward from the current page. Example with 4 pages and current page 1:
            // offset 0 checks page 1; offset 1 checks 1, 2, 0; offset 2 checks 1, 3, 3; offset 3
            // checks 1, 0, 2. The first page with queued items wins, so the page on screen is
            // served first. With no pages the loop never runs.
            for (int offset = 0; offset < pageCount; offset++) {
                int pageIndex = currentPageIndex;
                
                tmpPageQueue = ML.pageQueues.get(pageIndex);
                if (tmpPageQueue.hasQueuedItems()) { break; }

                // Didn't find queued items, check following logic
                pageIndex = currentPageIndex + offset;
                if (pageIndex >= pageCount) {
                    pageIndex = pageIndex - pageCount;
                }
                tmpPageQueue = ML.pageQueues.get(pageIndex);
                if (tmpPageQueue.hasQueuedItems()) { break; }

                // Didn't find queued items, check previous logic
                pageIndex = currentPageIndex - offset;
                if (pageIndex < 0) {
                    pageIndex = pageIndex + pageCount;
                }
                tmpPageQueue = ML.pageQueues.get(pageIndex);
                if (tmpPageQueue.hasQueuedItems()) { break; }
                
                // Reset so that a search finding nothing queued ends with null, which the overload
                // turns into false.
                tmpPageQueue = null;
            }
            returnPageQueue = tmpPageQueue;
        }
        
        return sendNextPacketForPageQueue(returnPageQueue);
    }
    
    /**
     * Packs as many whole queued updates as fit into a 17-byte payload behind a 3-byte header (11,
     * page index, item count), for 20 bytes in all. Example: items of 6, 6 and 6 bytes; two fit
     * and leave 5, so the third stays queued for the next poll. Returns false only when nothing
     * was packed, which lets the poller and sendAllPacketsForPageQueue stop.
     */
    public final boolean sendNextPacketForPageQueue(PageQueue pageQueue) {
        if (pageQueue == null) {
            return false;
        }
        
        int remainingBytes = 17;
        List<ByteArrayOutputStream> output = new ArrayList<>();
        while (pageQueue.hasQueuedItems()) {
            PageQueueItem peek = pageQueue.peek();
            ByteArrayOutputStream data = peek.getUpdateData();
            // An item whose encoding failed is popped and skipped rather than retried.
            if (data == null) {
                pageQueue.pop();
                continue;
            }
            if (remainingBytes >= data.size()) {
                pageQueue.pop();
                output.add(data);
                remainingBytes -= data.size();
            } else {
                // Not enough room in packet for the next queue item
                if (remainingBytes == 17) {
                    // The first peeked item alone doesn't fit in a packet
                    throw new AssertionError("PageQueueItem too big " + peek
                                    + " " + Arrays.toString(data.toByteArray()));
                }
                // More items might be queued but we can't fit them in this payload
                break;
            }
        }

        if (output.isEmpty()) {
            L.v("sendNextPacketForPageQueue nothing to send");
            return false;
        }
        
        int index = pageQueue.getPageIndex();
        L.v("sendNextPacketForPageQueue sending", output.size(), "items for page", index);
        Encoder encoder = new Encoder();
        encoder.uint8(11);
        // The page index and the item count are each written as a single byte.
        encoder.uint8(index);
        encoder.uint8(output.size());
        for (ByteArrayOutputStream itemUpdate : output) {
            encoder.bytes(itemUpdate.toByteArray());
        }
        // no callback to reset state if it fails
        byte[] packet = encoder.toByteArray();
        BTLEQueueResult result = executeWriteCommand(dtcpCh, packet, 115);
        if (!result.success()) {
            L.e("sendNextPacketForPageQueue executeWriteCommand FAILED", result);
        }

        return true;
    }

    /**
     * Send pending page changed events to the Rflkt
     * 
     * @return TRUE if we have more work to do
     */
    public final boolean checkSendPageUpdates() {
        List<ByteArrayOutputStream> pageUpdates = new ArrayList<>();
        synchronized (ML) {
            // Returns false whenever pageChangedQueue is empty. A queued entry instead ends in a
            // ClassCastException naming it, or a NullPointerException for a null entry.
            if (!ML.pageChangedQueue.isEmpty()) {
                // Queued page changes can't be encoded
                Object pageChanged = ML.pageChangedQueue.peek();
                if (pageChanged != null) {
                    throw new ClassCastException(String.valueOf(pageChanged));
                }
                throw new NullPointerException();
            }
        }

        if (pageUpdates.size() > 0) {
            L.v("SendPageUpdates sending", pageUpdates.size());
            sendPageUpdates(pageUpdates);
            return true;
        } else {
            L.w("SendPageUpdates nothing to send");
            return false;
        }
    }
    
    /**
     * Writes the next transfer packet into bb and returns the action class the caller writes it
     * with: 116 for data, 86 for end transfer. A data packet is 5, a sequence byte, up to 18
     * unsent hash bytes, then data bytes filling the rest of 20. Example with a 32-byte hash and
     * 40 data bytes: packet 0 carries 18 hash bytes, packet 1 carries 14 hash and 4 data, packets
     * 2 and 3 carry 18 data each, then the end transfer follows. Needs ML.loadHelper to be
     * non-null.
     */
    public final int encodeDataPacket(ByteBuffer bb) {
        int actionClass;
        synchronized (ML) {
            byte[] src = ML.loadHelper.data;
            byte[] hash = ML.loadHelper.hash;
            
            ByteBuffer bbPacket = ByteBuffer.allocate(20);
            int dataBytesNotSent = src.length - ML.loadHelper.dataOffset;
            if (dataBytesNotSent > 0) {
                int n;
                L.d("encodeDataPacket. bytesLeft=" + dataBytesNotSent);
                actionClass = 116; // data packet
                
                // The sequence restarts at 0 only at the very start of a stream, when both offsets
                // are still 0 after SENDING_HASH reset them.
                if (ML.loadHelper.dataOffset == 0 && ML.loadHelper.hashOffset == 0) {
                    ML.loadHelper.packetSequence = 0;
                }
                
                bbPacket.put((byte) 5);  // start of packet, 0
                // The byte cast keeps the low 8 bits, so after 256 packets the sequence byte wraps
                // to 0 while packetSequence keeps counting.
                bbPacket.put((byte) ML.loadHelper.packetSequence++); // packet sequence, 1
        
                // Hash bytes go first, the rest of the BTLE packet is filled with data bytes
                int hashBytesNotSent = hash.length - ML.loadHelper.hashOffset;
                if (hashBytesNotSent > 0) {
                    L.d("encode hash packet");
                    
                    int hashBytesToSend = Math.min(18, hash.length - ML.loadHelper.hashOffset);
                    for ( n = 0; n < hashBytesToSend; n++) {
                        bbPacket.put(hash[ML.loadHelper.hashOffset + n]); // 2 - 18
                    }

                    ML.loadHelper.hashOffset += hashBytesToSend;
                }
                
                int dataPacketBytesRemaining = bbPacket.remaining();
                if (dataPacketBytesRemaining > 0) {
                    int dataBytesToSend = Math.min(dataPacketBytesRemaining, dataBytesNotSent);
                    for ( n = 0; n < dataBytesToSend; n++) {
                        bbPacket.put(src[ML.loadHelper.dataOffset + n]);
                    }

                    ML.loadHelper.dataOffset += dataBytesToSend;
                }
                
            } else {
                // Always send a end transfer packet at the end
                L.d("encodeDataPacket no bytes left");
                // The CRC covers only the configuration data, not the hash bytes sent ahead of it.
                byte[] endTransferPacket = DTCPR_EndTransferPacket.encodeRequest(ML.loadHelper.dataCrc);
                for (byte b : endTransferPacket) bb.put(b);
                actionClass = 86; // end transfer packet
            }
            // For an end transfer, bbPacket is never written, its position stays 0 and nothing
            // more is copied.
            if (bbPacket.hasArray()) {
                int packetLength = bbPacket.position();
                for (int i = 0; i < packetLength; i++) {
                    bb.put(bbPacket.get(i));
                }
            }
        }
        return actionClass;
    }

    /**
     * @return the current state of the RFLKT
     */
    public final State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }


    /**
     * End the load, notify listeners of the result, return to READY and release exclusive mode.
     * @param msg description of why we moved to READY
     */
    public final void goto_READY(final LoadConfigResult result, final String msg) {
        L.de(result.success(), "goto_READY", result, msg);
        
        synchronized (ML) {
            ML.loadHelper = null;
        }
        notifyLoadComplete(result);
        setState(State.READY);

        L.i("releaseExclusiveMode");
        releaseExclusiveMode("RFLKT_Helper");
    }


    /**
     * Handle a state machine event.
     * 
     * @return {@link LoadConfigResult} or null if no immediate result
     */
    public final LoadConfigResult handleEvent(Event event, Object... args) {
        // The state is read once, and then the matching handler takes the lock. The handler's
        // return value reaches loadConfig's caller; events from processPacket and the poller
        // discard it.
        State state = getState();
        switch (event) {
        case timer_tick:
            // ignore - too many logs
            break;
        default:
            L.v("handleEvent", event, "in", state);
            break;
        }
        switch (state) {
        case READY:
            return handleEvent_READY(event, args);
        case SENDING_DATA:
            return handleEvent_SENDING_DATA(event);
        case SENDING_HASH:
            return handleEvent_SENDING_HASH(event, args);
        case WAIT_INIT_TRANSFER_RSP:
            return handleEvent_WAIT_INIT_TRANSFER_RSP(event, args);
        case WAIT_END_TRANSFER_RSP:
            return handleEvent_WAIT_END_TRANSFER_RSP(event);
        default:
            throw new AssertionError("Unexpected enum constant " + state);
        }
    }
    
    /**
     * Only user events do work in READY; transfer responses and ticks are logged and return null.
     */
    public final LoadConfigResult handleEvent_READY(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
            case user_load_config:
                // Reset all page queues
                ML.displayConfiguration = (DisplayConfiguration) args[0];
                if (ML.displayConfiguration == null) throw new AssertionError();
                ML.pageQueues.clear();
                for (DisplayPage page : ML.displayConfiguration.getPages()) {
                    ML.pageQueues.add(new PageQueue(page));
                }
                
                // Uses the versions the device reported after connecting, or falls back on the
                // product type if none have arrived.
                int version = preferredVersion(ML.configVersions, getObserver().getProductType());
                try {
                    byte[] data = ML.displayConfiguration.binaryRepresentationForVersion(version);
                    // The device is asked to compare this hash of the encoded bytes. LoadHelper
                    // keeps both the hash and the data for the hash and data phases.
                    byte[] hash = BTLEDataStream.computeHash(data);
                    ML.loadHelper = new LoadHelper(data, hash);
                    
                    // TIMEX uses the exclusive WAHOO CONNECTION CONTROL POINT
                    if (getObserver().getProductType() == ProductType.TIMEX_M054) {
                        // Exclusive mode claims both control points for the load, and one product
                        // type also claims a third characteristic. If the claim is refused,
                        // loadHelper is cleared so isLoading stays false, and BUSY is returned.
                        if (!requestExclusiveMode("RFLKT_Helper",
                                BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, 
                                BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                                BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
                            L.e("requestExclusiveMode FAILED");
                            ML.loadHelper = null;
                            return LoadConfigResult.BUSY;
                        }
                    } else {
                        if (!requestExclusiveMode("RFLKT_Helper",
                                BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, 
                                BTLECharacteristic.Type.DISPLAY_CONTROL_POINT)) {
                            L.e("requestExclusiveMode FAILED");
                            ML.loadHelper = null;
                            return LoadConfigResult.BUSY;
                        }
                    }
                    L.i("requestExclusiveMode OK");

                    // The first hash chunk goes out before the state changes; setState then starts
                    // the 10 s response timeout.
                    sendNextHashPacket();
                    setState(State.SENDING_HASH);
                    return Rflkt.LoadConfigResult.SUCCESS;
                    
                } catch (Exception e) {
                    L.e(e.getMessage());
                    e.printStackTrace();
                    return Rflkt.LoadConfigResult.CONFIG_ERROR;
                }
            // Delete clears the configuration, page queues and loadHelper together, then writes
            // one command byte to the transfer point; the result reflects only that write.
            case user_delete_config:
                // Remove and reset all page queues
                ML.displayConfiguration = null;
                ML.pageQueues.clear();
                ML.loadHelper = null;
                BTLEQueueResult result = executeWriteCommand(dtcpCh, (byte) 0x0c, 114);
                if (result.success()) {
                    return Rflkt.LoadConfigResult.SUCCESS;
                } else {
                    return Rflkt.LoadConfigResult.CONNECTION_ERROR;
                }
            case config_hash_rsp_rcvd:
            case data_packet_rsp_rcvd:
            case end_transfer_rsp_rcvd:
            case init_transfer_rsp_rcvd:
            case timer_tick:
                L.e("Unexpected event", event, "in state", getState());
                return null;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }
    
    /**
     * Each data packet response triggers the next packet, and the poller restart resets the
     * timeout, so the 10 s limit applies to each response rather than to the whole transfer.
     */
    public final LoadConfigResult handleEvent_SENDING_DATA(Event event) {
        synchronized (ML) {
            switch (event) {
            case config_hash_rsp_rcvd:
            case end_transfer_rsp_rcvd:
            case init_transfer_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                return null;
            case data_packet_rsp_rcvd:
                Boolean result = sendNextDataPacket();
                if (result == null) {
                    goto_READY(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    return null;
                } else if (result) {
                    // Data packet sent, stay in this state
                    mStateMachinePoller.restart();
                } else {
                    // End transfer sent, move to wait state
                    setState(State.WAIT_END_TRANSFER_RSP);
                }
                return null;
            case timer_tick:
                long elapsedTime = mStateMachinePoller.getPollCountMs();
                // With ticks every 1000 ms, this logs at 5 s and 10 s of waiting, and at 10 s the
                // load ends with TIMEOUT.
                if (elapsedTime % 5000 == 0) {
                    L.i("Still ", getState());
                }
                if (elapsedTime >= 10000) { 
                    goto_READY(LoadConfigResult.TIMEOUT, "data packet response timout");
                }
                return null;
            // A load or delete request during a transfer is refused without disturbing the
            // transfer.
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }
    
    /**
     * The device answers each hash chunk. A positive answer to the last chunk means it already
     * holds this configuration, so no data is sent; a negative answer to any chunk switches to a
     * full transfer.
     */
    public final LoadConfigResult handleEvent_SENDING_HASH(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
            case config_hash_rsp_rcvd:
                DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) args[0];
                if (configHashPacket.successful()) {
                    L.d("DTCPR_ConfigHashPacket OK");
                    // Every hash byte has been sent and accepted, so the configuration matches.
                    // After the return to READY the page index is read again and sleep on
                    // disconnect is turned off, just as after a full transfer.
                    if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {
                        // config is up to date. No more work needed
                        goto_READY(Rflkt.LoadConfigResult.SUCCESS, "Hash check match");
                        sendGetPageIndex();
                        sendSetSleepOnDisconnect(false);
                    } else {
                        sendNextHashPacket();
                    }
                } else {
                    L.d("DTCPR_ConfigHashPacket NOK");
                    // Start data transfer
                    ML.loadHelper.dataOffset = 0;
                    ML.loadHelper.hashOffset = 0;
                    
                    byte[] packet = DTCPR_InitDataTransferPacket.encodeRequest(ML.loadHelper.data);
                    // The write result isn't checked here; if no response arrives, the
                    // WAIT_INIT_TRANSFER_RSP timeout ends the load after 10 s.
                    executeWriteCommand(dtcpCh, packet, 85);
                    setState(State.WAIT_INIT_TRANSFER_RSP);
                }
                return null;
            case data_packet_rsp_rcvd:
            case end_transfer_rsp_rcvd:
            case init_transfer_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                return null;
            case timer_tick:
                long elapsedTime = mStateMachinePoller.getPollCountMs();
                if (elapsedTime % 5000 == 0) {
                    L.i("Still ", getState());
                }
                if (elapsedTime >= 10000) {
                    goto_READY(LoadConfigResult.TIMEOUT, "hash packet response timout");
                }
                return null;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }
    
    /**
     * Any end transfer response counts as success; its contents aren't inspected here.
     */
    public final LoadConfigResult handleEvent_WAIT_END_TRANSFER_RSP(Event event) {
        synchronized (ML) {
            switch (event) {
            case config_hash_rsp_rcvd:
            case data_packet_rsp_rcvd:
            case init_transfer_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                return null;
            case end_transfer_rsp_rcvd:
                goto_READY(LoadConfigResult.SUCCESS, "Transfer complete");
                sendGetPageIndex();
                sendSetSleepOnDisconnect(false);
                return null;
            case timer_tick:
                long elapsedTime = mStateMachinePoller.getPollCountMs();
                if (elapsedTime % 5000 == 0) {
                    L.i("Still ", getState());
                }
                if (elapsedTime >= 10000) {
                    goto_READY(LoadConfigResult.TIMEOUT, "end transfer response timout");
                }
                return null;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }
    

    /**
     * A refused init gives DEVICE_ERROR. Otherwise the first data packet goes out and the state
     * moves to SENDING_DATA, whose responses drive the rest of the transfer.
     */
    public final LoadConfigResult handleEvent_WAIT_INIT_TRANSFER_RSP(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
            case config_hash_rsp_rcvd:
            case data_packet_rsp_rcvd:
            case end_transfer_rsp_rcvd:
                L.e("Unexpected event", event, "in state", getState());
                return null;
            case init_transfer_rsp_rcvd:
                // Send data packets until the last byte
                DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) args[0];
                if (!initDataTransferPacket.successful()) {
                    goto_READY(LoadConfigResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
                    return null;
                }

                // Start sending the data packet
                Boolean result = sendNextDataPacket();
                if (result == null) {
                    goto_READY(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    return null;
                } else if (result == true) {
                    // Data packet sent, move to send state
                    setState(State.SENDING_DATA);
                } else {
                    // With non-empty configuration data, the first packet after init is always a
                    // data packet; an empty data array would make encodeDataPacket return the end
                    // transfer and raise this error.
                    throw new AssertionError("Only data packet should have been sent");
                }
                return null;
            case timer_tick:
                long elapsedTime = mStateMachinePoller.getPollCountMs();
                if (elapsedTime % 5000 == 0) {
                    L.i("Still ", getState());
                }
                if (elapsedTime >= 10000) {
                    goto_READY(LoadConfigResult.TIMEOUT, "init transfer response timout");
                }
                return null;
            case user_delete_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            case user_load_config:
                return LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
        
    }
    
    /** Initialize the Button state based on the product type. */
    public final void initButtons(ProductType type) {
        // The map is filled only while it is empty, so the constructor's product type decides
        // unless it wasn't recognised; in that case a later DeviceNamePacket can fill it. The keys
        // are the positions passed to getButtonState. The first family has four buttons with
        // inverted bits and no sounds. The second has a fifth button at 16 and sounds. The third
        // has four buttons where a set bit means pressed, and sounds.
        synchronized (ML) {
            if (ML.buttons.size() == 0) {
                if (type == ProductType.WAHOO_RFLKT || type == ProductType.WAHOO_RFLKT_PLUS) {
                    L.i("initButtons", type);
                    ML.buttons.put(1, new Button(1, false));
                    ML.buttons.put(2, new Button(2, false));
                    ML.buttons.put(4, new Button(4, false));
                    ML.buttons.put(8, new Button(8, false));
                    ML.supportsSounds = false;
                } else if (type == ProductType.MAGELLAN_ECHO || type == ProductType.MAGELLAN_BOISE) {
                    L.i("initButtons", type);
                    ML.buttons.put(1, new Button(1, false));
                    ML.buttons.put(2, new Button(2, false));
                    ML.buttons.put(4, new Button(4, false));
                    ML.buttons.put(8, new Button(8, false));
                    ML.buttons.put(16, new Button(16, false));
                    ML.supportsSounds = true;
                } else if (type == ProductType.TIMEX_M054) {
                    L.i("initButtons", type);
                    ML.buttons.put(1, new Button(1, true));
                    ML.buttons.put(2, new Button(2, true));
                    ML.buttons.put(4, new Button(4, true));
                    ML.buttons.put(8, new Button(8, true));
                    ML.supportsSounds = true;
                } else {
                    L.e("initButtons unexpected display device", type);
                }
            }
        }
    }

    //
    // NOTIFY
    //

    public final void notifyAutoPageScrollRecieved() {
        // Each notify method does nothing without listeners. Otherwise it posts one runnable that
        // calls every current listener, so listener code runs through mCallbackHandler rather than
        // inline in a caller that may hold ML.
        L.v("notifyAutoPageScrollRecieved");
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onAutoPageScrollRecieved();
                }
            }
        });
    }
    
    public final void notifyBacklightPercentReceived(final int backlightPercent) {
        L.v("notifyBacklightPercentReceived", backlightPercent);
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onBacklightPercentReceived(backlightPercent);
                }
            }
        });
    }
    
    public final void notifyButtonPressed(final int buttonValue, final Rflkt.ButtonPressType buttonPressType) {
        L.v("notifyButtonPressed", buttonValue, buttonPressType);
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onButtonPressed(buttonValue, buttonPressType);
                }
            }
        });
    }
    
    public final void notifyColorInvertedReceived(final boolean colorInverted) {
        L.v("notifyColorInvertedReceived", colorInverted);
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onColorInvertedReceived(colorInverted);
                }
            }
        });
    }

    public final void notifyNotificationDisplayReceived(final boolean notificationDisplay) {
        L.v("notifyNotificationDisplayReceived", notificationDisplay);
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onNotificationDisplayReceived(notificationDisplay);
                }
            }
        });
    }
    
    public final void notifyConfigVersionsReceived(final int[] configVersions) {
        L.v("notifyConfigVersionsReceived", Arrays.toString(configVersions));
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    // Each listener gets its own copy, so a listener that changes its array can't
                    // affect another listener or ML.configVersions.
                    listener.onConfigVersionsReceived(Arrays.copyOf(configVersions, configVersions.length));
                }
            }
        });
    }
    
    public final void notifyDisplayOptionsReceived(
            final DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
            final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
            final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek,
            final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle) {
        L.v("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                }
            }
        });
    }
    
    public final void notifyLoadComplete(final LoadConfigResult result) {
        // The result is stored even with no listeners, while the analytics report and the
        // callbacks happen only when listeners exist. Success calls onLoadComplete, and any other
        // result calls onLoadFailed with it.
        L.i("notifyLoadComplete", result);
        synchronized (ML) {
            ML.lastLoadConfigResult = result;
        }
        if (mListeners.isEmpty()) {
            return;
        }

        // Report the load result to Google Analytics.
        ProductType productType = getObserver().getProductType();
        GoogleAnalytics.rflktLoadResult(mContext, productType, result);

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.success()) {
                    for (Rflkt.Listener listener : mListeners) {
                        listener.onLoadComplete();
                    }
                } else {
                    for (Rflkt.Listener listener : mListeners) {
                        listener.onLoadFailed(result);
                    }
                }
            }
        });
    }
    
    public final void notifyLoadProgressChanged(final int percent) {
        L.i("notifyLoadProgressChanged", percent);
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onLoadProgressChanged(percent);
                }
            }
        });
    }
    
    public final void notifyPageIndexReceived(final int pageIndex) {
        L.v("notifyPageIndexReceived", pageIndex);
        if (mListeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() { 
            @Override
            public void run() {
                for (Rflkt.Listener listener : mListeners) {
                    listener.onPageIndexReceived(pageIndex);
                }
            }
        });
    }
    
    //
    // PACKETS
    //

    /**
     * Provide a list of page updates.
     */
    public final boolean sendPageUpdates(List<ByteArrayOutputStream> bbList) {
        // Layout: 13, the update count as one byte, then each update's bytes back to back, written
        // to the transfer point. The count byte wraps when there are more than 255 updates.
        int numberOfPageUpdates = bbList.size();
        L.v("sendPageUpdates ", numberOfPageUpdates);
        
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        bb.write(13);
        bb.write((byte) numberOfPageUpdates);
        
        
        for (ByteArrayOutputStream bb2 : bbList) {
            try {
                bb.write(bb2.toByteArray());
            } catch (IOException e) {
                L.e("sendPageUpdates", e.getMessage());
                return false;
            }
        }
        byte[] pageUpdatesPacket = bb.toByteArray();
        
        BTLEQueueResult result = executeWriteCommand(dtcpCh, pageUpdatesPacket, 87);
        
        return result.success();
    }

    /**
     * Send data or end transfer BTLE packet.
     * @return null on BTLE failure, TRUE if the data page was sent, FALSE if end page was sent
     */
    public final Boolean sendNextDataPacket() {
        L.d("sendNextDataPacket");
        ByteBuffer bb = ByteBuffer.allocate(20);
        int actionClass = encodeDataPacket(bb);
        L.d("sendNextDataPacket sending", actionClass);
        switch (actionClass) {
        case 86: // end transfer packet
            BTLEQueueResult result = executeWriteCommand(dtcpCh, bb.array(), actionClass);
            if (!result.success()) {
                L.e("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                return null;
            }
            return false;
        case 116: // data packet
            result = executeWriteCommand(dtcpCh, bb.array(), actionClass);
            if (!result.success()) {
                L.e("sendNextDataPacket failed to send DTCPR_DataPacket");
                return null;
            }
            int progressToNotify;
            synchronized (ML) {
                ML.loadHelper.totalBytesSent += bb.position();
                int loadProgressPercent = ML.loadHelper.getLoadProgressPercent();
                progressToNotify = loadProgressPercent > 100 ? 100 : loadProgressPercent;
            }
            notifyLoadProgressChanged(progressToNotify);
            return true;
        default:
            throw new AssertionError();
        }
    }

    /**
     * Send the next config hash packet (16 bytes)
     * 
     * @return
     *          TRUE if a packet was sent, FALSE otherwise
     */
    public final boolean sendNextHashPacket() {
        L.d("sendNextHashPacket");
        synchronized (ML) {
            // A missing configuration or a finished hash is logged as an assertion, and nothing is
            // sent.
            if (ML.displayConfiguration == null) {
                Log.assert_("sendNextHashPacket displayConfiguration null");
                return false;
            }
            if (ML.loadHelper.hashOffset == ML.loadHelper.hash.length) {
                Log.assert_("sendNextHashPacket hash finished");
                return false;
            }
            // 0 for the first hash packet, 1 for subsequent ones
            int subsequentPacket = 0;
            if (ML.loadHelper.hashOffset != 0) {
                subsequentPacket = 1;
            }
        
            ByteBuffer bb = ByteBuffer.allocate(18);
            bb.put((byte) 10);  // start of packet, 0
            bb.put((byte) subsequentPacket);
            for (int n = 0; n < 16; n++) {
                bb.put(ML.loadHelper.hash[ML.loadHelper.hashOffset + n]);
            }
            ML.loadHelper.hashOffset += 16;
            
            // Send the packet
            return executeWriteCommand(dtcpCh, bb.array(), 84).success();
        }
    }
    
    //
    // UTIL
    //

    
    /**
     * Move to the given state, stopping the state machine poller in READY and restarting it otherwise.
     */
    public final void setState(State state) {
        State stateOld;
        boolean changed = true;
        synchronized (ML) {
            stateOld = ML.state;
            // Only a real change touches the poller, so setting the current state again leaves a
            // running timeout alone, while moving between two busy states restarts the count.
            if (stateOld != state) {
                ML.state = state;    
            } else {
                changed = false;
            }   
        }
        
        if (changed) {
            L.i("setState", stateOld, ">>", state);
            // The log prefix shows the current state on later log lines.
            L.setPrefix(state.toString());
            if (state == State.READY) {
                mStateMachinePoller.stop();
            } else {
                mStateMachinePoller.restart();
            }
        }
    }
    
    /**
     * Determine the most preferred supported configuration.
     * 
     * @param productType - the ProductType currently connected (can be used if supportedVersions == null)
     */
    public static int preferredVersion(int[] supportedVersions, ProductType productType) {
        // Takes the highest reported version and uses it only if it is 1 to 3. Example: {1, 3}
        // gives 3. {4} is out of range, and an empty array leaves Integer.MIN_VALUE; both fall
        // back the same way as null. In the fallback, three product types get 1, two get 3, and
        // any other type gets 1.
        int supportedVersion = -1;
        if (supportedVersions != null) {
            supportedVersion = Integer.MIN_VALUE;
            for (int version : supportedVersions) {
                supportedVersion = Math.max(version, supportedVersion);
            }
        }
        
        if (supportedVersion >= 1 && supportedVersion <= 3) {
            return supportedVersion;
        }
        // Supported versions unknown or invalid, fall back on the product type
        L.i("preferredVersion supported config versions unknown or invalid. Using device name to determine version", supportedVersion);

        if(productType == ProductType.WAHOO_RFLKT || productType == ProductType.WAHOO_RFLKT_PLUS || productType == ProductType.TIMEX_M054) {
            return 1;
        }
        if (productType == ProductType.MAGELLAN_ECHO || productType == ProductType.MAGELLAN_BOISE){
            return 3;
        }
        return 1;
    }

    
    /**
     * Stops the flush poller, then empties every page's pending queue. Values already stored in
     * the elements and in allItems stay, and a later setProperty change queues the item again and
     * restarts polling.
     */
    public void clearUpdateQueue() {
        L.i("clearUpdateQueue");
        mUpdateElementPoller.stop();
        synchronized (ML) {
            for (PageQueue pageQueue : ML.pageQueues) {
                pageQueue.clearUpdateQueue();
            }
        }
    }
    
    /**
     * Sends packets for one page until its queue is empty, holding ML throughout so setProperty
     * can't add to it meanwhile. An index with no queue, such as any index before a configuration
     * is loaded, is only logged.
     */
    public final void sendAllPacketsForPageQueue(int pageIndex) {
        synchronized (ML) {
            PageQueue pageQueue = pageIndex >= 0 && pageIndex < ML.pageQueues.size()
                    ? ML.pageQueues.get(pageIndex) : null;
            if (pageQueue == null) {
                L.e("sendAllPacketsForPageQueue no page queue found", pageIndex);
                return;
            }
            
            while (sendNextPacketForPageQueue(pageQueue)) {
                L.i("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
            }
        }
        
    }

}
