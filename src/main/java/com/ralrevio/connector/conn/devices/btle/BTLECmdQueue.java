/*
 * Wraps a static CmdQueue so BTLE code can queue commands, match responses and clear pending
 * commands without holding the queue itself. Call start before add, the tag queries or onCmdRsp;
 * before start and after stop, each of them only logs an error and returns false, 0 or null
 * instead of throwing.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;

/**
 * Static holder for one process-wide CmdQueue for all BTLE devices, so only one GATT command is in
 * progress at a time. Calling start or stop a second time only logs an error.
 */
public abstract class BTLECmdQueue {

    public static final Logger L = new Logger("BTLECmdQueue");

    /**
     * Null means the queue is not started; start creates it and stop sets it back to null.
     */
    public static CmdQueue INSTANCE;

    public static void start() {
        if (INSTANCE == null) {
            L.i("start");
            INSTANCE = new CmdQueue("BTLECmdQueue");
            INSTANCE.start();
        } else {
            L.e("start already started");
        }
    }

    public static void stop() {
        if (INSTANCE != null) {
            L.i("stop");
            INSTANCE.stop();
            INSTANCE = null;
        } else {
            L.e("stop already stopped");
        }
    }

    public static void add(boolean priority1, CmdQueue.Cmd cmd) {
        // INSTANCE is read once into a local, so the null check and the call use the same queue
        // even if stop clears the field in between.
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("add queue not started", cmd);
        } else {
            queue.add(priority1, cmd);
        }
    }

    /**
     * addP1 and addP2 differ only in the priority1 flag they pass to CmdQueue.add.
     */
    public static void addP1(CmdQueue.Cmd cmd) {
        add(true, cmd);
    }

    public static void addP2(CmdQueue.Cmd cmd) {
        add(false, cmd);
    }

    public static boolean containsTag(Object clientId, Object tag) {
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("containsTag queue not started");
            return false;
        }
        return queue.containsTag(clientId, tag);
    }

    /**
     * @return the number of cmds removed, 0 if the queue is not started
     */
    public static int clearTag(Object clientId, Object tag) {
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("clearTag queue not started");
            return 0;
        }
        return queue.clearTag(clientId, tag);
    }

    public static int clearClient(Object clientId) {
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("clearClient queue not started");
            return 0;
        }
        return queue.clearClient(clientId);
    }

    /**
     * Returns the Cmd that CmdQueue.onCmdRsp returns, or null when the queue is not started.
     */
    public static CmdQueue.Cmd onCmdRsp(Object clientId, Object cmdId, boolean ok, Object rspObject) {
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("onCmdRsp queue not started", clientId, cmdId);
            return null;
        }
        return queue.onCmdRsp(clientId, cmdId, ok, rspObject);
    }

    /**
     * Passes null as rspObject, for responses that carry no object.
     */
    public static CmdQueue.Cmd onCmdRsp(Object clientId, Object cmdId, boolean ok) {
        return onCmdRsp(clientId, cmdId, ok, null);
    }
}
