/*
 * Wraps one shared CmdQueue in static methods so ANT code can queue commands and report their
 * responses without holding a reference. start() must run before the other calls take effect:
 * while INSTANCE is null, add, isQueued and onCmdRsp only log an error, returning false or null
 * where a value is expected. stop() stops the queue and clears INSTANCE, so a later start()
 * creates a new one.
 */
package com.ralrevio.connector.conn.devices.ant;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;

public abstract class ANTCmdQueue {

    public static final Logger L = new Logger("ANTCmdQueue");

    public static CmdQueue INSTANCE;

    public static void start() {
        if (INSTANCE == null) {
            L.i("start");
            INSTANCE = new CmdQueue("ANTCmdQueue");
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

    public static void add(boolean addFirst, CmdQueue.Cmd cmd) {
        // Reading INSTANCE once into a local means the null check and the call use the same queue
        // even if stop() clears the field in between.
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("add queue not started");
        } else {
            queue.add(addFirst, cmd);
        }
    }

    public static void addP2(CmdQueue.Cmd cmd) {
        add(false, cmd);
    }

    /**
     * @param queueId
     * @param cmdTag
     * @return true if cmd with queueId and cmdTag is queued
     */
    public static boolean isQueued(Object queueId, Object cmdTag) {
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("containsTag queue not started");
            return false;
        } else {
            return queue.isQueued(queueId, cmdTag);
        }
    }

    /**
     * @param queueId
     * @param cmdTag
     * @param success
     * @return the cmd returned by the queue, or null if the queue is not started
     */
    public static CmdQueue.Cmd onCmdRsp(Object queueId, Object cmdTag, boolean success, Object obj) {
        final CmdQueue queue = INSTANCE;
        if (queue == null) {
            L.e("onCmdRsp not started", queueId);
            return null;
        } else {
            return queue.onCmdRsp(queueId, cmdTag, success, obj);
        }
    }

    /**
     * Convenience overload that passes null as the response object.
     */
    public static CmdQueue.Cmd onCmdRsp(Object deviceNumberQueue, Object cmdTag, boolean success) {
        return onCmdRsp(deviceNumberQueue, cmdTag, success, null);
    }

}
