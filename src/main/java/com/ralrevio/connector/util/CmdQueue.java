package com.ralrevio.connector.util;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * A queue of tasks which is processed in a separate thread so commands can be sent from one thread but
 * received on another
 * 
 */
public final class CmdQueue {
	
	public final String TAG;
	
	public CmdQueue(String logPrefix) {
		TAG = "CmdQueue-" + logPrefix;
	}
	
	/**
	 * Every field of ML is read and written only while holding the ML monitor. The worker thread
	 * and callers' threads share it.
	 */
	public final MustLock ML = new MustLock();
	
	/**
	 * cmd is the Cmd in progress. A Cmd stays in its queue while in progress and leaves it only
	 * when the worker removes it or a clear removes it.
	 */
	public static class MustLock {
		public Cmd cmd;
		
		public final List<Cmd> queueP1 = new ArrayList<Cmd>();
		
		public final List<Cmd> queueP2 = new ArrayList<Cmd>();
		
		public final Set<Object> blacklistedClients = new HashSet<Object>();
		
		public boolean stopRequested = false;
		
		private MustLock() {
		}
	}
	
	/**
	 * @return The Cmd currently being processed (or <code>null</code> if there is none)
	 */
	public Cmd getCmd() {
		synchronized (ML) {
			return ML.cmd;
		}
	}
	
	/**
	 * @return <code>true</code> if the matching Cmd is either currently in progress or still waiting in the
	 *         queue
	 */
	public boolean isQueued(Object clientId, Object cmdId) {
		synchronized (ML) {
			if (ML.cmd != null && ML.cmd.matches(clientId, cmdId))
				return true;
			for (Cmd cmd : ML.queueP1) {
				if (cmd.matches(clientId, cmdId))
					return true;
			}
			for (Cmd cmd : ML.queueP2) {
				if (cmd.matches(clientId, cmdId))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans queueP1 fully before queueP2 and skips Cmds whose client is blacklisted. The chosen
	 * Cmd is recorded as in progress but stays queued.
	 */
	public final Cmd getNextCmd() {
		synchronized (ML) {
			if (!ML.queueP1.isEmpty() || !ML.queueP2.isEmpty()) {
				for (Cmd cmd : ML.queueP1) {
					if (!ML.blacklistedClients.contains(cmd.clientId)) {
						ML.cmd = cmd;
						return cmd;
					}
				}
				for (Cmd cmd : ML.queueP2) {
					if (!ML.blacklistedClients.contains(cmd.clientId)) {
						ML.cmd = cmd;
						return cmd;
					}
				}
				
				// every queued client is blacklisted, so start over with a clean blacklist
				ML.blacklistedClients.clear();
				// Recurses at most once: the blacklist is now empty and a queue is non-empty, so
				// the first queued Cmd is picked.
				ML.cmd = getNextCmd();
				return ML.cmd;
			}
			
			ML.cmd = null;
		}
		return null;
	}
	
	public final boolean stopRequested() {
		synchronized (ML) {
			return ML.stopRequested;
		}
	}
	
	/**
	 * Adds a command to the queue for processing
	 * 
	 * @param priority1
	 *            if the Cmd is more important than other queued up items
	 * @param cmd
	 *            the Cmd to be added
	 */
	public void add(boolean priority1, Cmd cmd) {
		synchronized (ML) {
			// A replacement is searched for only within the chosen priority queue.
			List<Cmd> queue = priority1 ? ML.queueP1 : ML.queueP2;
			int index = -1;
			if (cmd.uniqueId != null) {
				for (int i = 0, ii = queue.size(); i < ii; ++i) {
					Cmd that = queue.get(i);
					if (that.matches(cmd)) {
						index = i;
						break;
					}
				}
				// The new Cmd takes the replaced one's position instead of going to the end. If
				// the replaced Cmd was in progress, the worker keeps handling the old object.
				if (index >= 0)
					queue.remove(index);
			}
			if (index >= 0) {
				queue.add(index, cmd);
				Log.v(TAG, "add", cmd, queue.size(), "replace", index);
			} else {
				queue.add(cmd);
				Log.v(TAG, "add", cmd, queue.size());
			}
		}
		// Wakes the worker from safeSleep, so a new Cmd need not wait out the one-second sleep.
		mThread.interrupt();
	}
	
	/**
	 * Cmds with a null tag never match. The in-progress Cmd is still queued, so it can be removed
	 * too, although its current attempt runs on.
	 */
	public int clearTag(Object clientId, Object tag) {
		int clearCount = 0;
		synchronized (ML) {
			for (Iterator<Cmd> iter = ML.queueP1.iterator(); iter.hasNext();) {
				Cmd cmd = iter.next();
				if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
					iter.remove();
					++clearCount;
				}
			}
			for (Iterator<Cmd> iter = ML.queueP2.iterator(); iter.hasNext();) {
				Cmd cmd = iter.next();
				if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
					iter.remove();
					++clearCount;
				}
			}
		}
		
		return clearCount;
	}
	
	/**
	 * Covers the in-progress Cmd as well, because it stays queued until finished.
	 */
	public boolean containsTag(Object clientId, Object tag) {
		synchronized (ML) {
			for (Iterator<Cmd> iter = ML.queueP1.iterator(); iter.hasNext();) {
				Cmd cmd = iter.next();
				if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
					return true;
				}
			}
			for (Iterator<Cmd> iter = ML.queueP2.iterator(); iter.hasNext();) {
				Cmd cmd = iter.next();
				if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Clears everything from queue waiting for client to be processed
	 * 
	 * @return count of cmds cleared for client
	 */
	public int clearClient(Object clientId) {
		int clearCount = 0;
		synchronized (ML) {
			for (Iterator<Cmd> iter = ML.queueP1.iterator(); iter.hasNext();) {
				Cmd cmd = iter.next();
				if (cmd.clientId.equals(clientId)) {
					iter.remove();
					++clearCount;
				}
			}
			for (Iterator<Cmd> iter = ML.queueP2.iterator(); iter.hasNext();) {
				Cmd cmd = iter.next();
				if (cmd.clientId.equals(clientId)) {
					iter.remove();
					++clearCount;
				}
			}
		}
		
		return clearCount;
	}
	
	/**
	 * @return the Cmd being processed (or <code>null</code> if no match could be found)
	 */
	public Cmd onCmdRsp(Object clientId, Object cmdId, boolean ok) {
		return onCmdRsp(clientId, cmdId, ok, null);
	}
	
	/**
	 * @return the Cmd being processed (or <code>null</code> if no match could be found)
	 */
	public Cmd onCmdRsp(Object clientId, Object cmdId, boolean ok, Object rspObject) {
		Cmd cmd = null;
		synchronized (ML) {
			cmd = ML.cmd;
			if (cmd == null || !cmd.clientId.equals(clientId) || !cmd.cmdId.equals(cmdId)) {
				Log.e(TAG, "confirmCmd unexpected " + clientId, cmdId, "expecting", cmd);
				cmd = null;
			} else {
				cmd.setRspInfo(ok, rspObject);
			}
		}
		// Cuts short the worker's WAIT_RSP sleep so the response is handled promptly.
		mThread.interrupt();
		return cmd;
	}
	
	public void start() {
		Log.i(TAG, "start");
		mThread.start();
	}
	
	/**
	 * Clears the queue and stops the processor thread
	 */
	public void stop() {
		Log.i(TAG, "stop");
		synchronized (ML) {
			ML.stopRequested = true;
			ML.queueP1.clear();
			ML.queueP2.clear();
		}
		mThread.interrupt();
	}
	
	public final Thread mThread = new Thread() {
		@Override
		public void run() {
			while (!stopRequested()) {
				Cmd cmd = getNextCmd();
				if (cmd == null) {
					safeSleep("nothing to do");
					continue;
				}
				
				// Start time for this attempt's response timeout.
				final long attemptStartMs = TimePeriod.upTimeMs();
				
				CmdSendResult result = cmd.sendReq();
				// Attempts are counted after sending. With maxAttempts 3, the third send is the
				// last one.
				int attempts = cmd.incAttempts();
				boolean wasLastAttempt = attempts >= cmd.maxAttempts;
				boolean wasSent = true;
				switch (result) {
					case SENT_OK_DONE:
						Log.v(TAG, ">>", cmd, attempts, "done");
						synchronized (ML) {
							ML.queueP1.remove(cmd);
							ML.queueP2.remove(cmd);
						}
						break;
					case SENT_OK:
					case SEND_OK_BUT_REPEAT:
						// SEND_OK_BUT_REPEAT waits like SENT_OK, then always stays queued without
						// blacklisting, so its attempt count never removes it.
						wasSent = result == CmdSendResult.SENT_OK;
						Log.v(TAG, ">>", cmd, attempts);
						// Polls about once a second, or sooner when interrupted, so the wait can
						// overrun rspTimeoutMs by up to a second.
						while (cmd.isRspOk() == null && !TimePeriod.upTimeHasElapsed(attemptStartMs, cmd.rspTimeoutMs))
							safeSleep("WAIT_RSP");
						
						final String timeElapsedMs = TimePeriod.upTimeElapsedMs(attemptStartMs) + "ms";
						final Boolean responseOk = cmd.isRspOk();
						if (wasSent) {
							if (responseOk != null && responseOk) {
								Log.v(TAG, "<<", cmd, timeElapsedMs);
								cmd.onCmdRspOk(cmd.rspObject);
								synchronized (ML) {
									ML.queueP1.remove(cmd);
									ML.queueP2.remove(cmd);
								}
							} else {
								if (responseOk != null)
									Log.w(TAG, "<< RSP_FAIL", cmd, timeElapsedMs, wasLastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
								else
									Log.w(TAG, "<< TIMEOUT", cmd, timeElapsedMs, wasLastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
								synchronized (ML) {
									// Blacklisting lets other clients' Cmds run before this one is
									// retried. The blacklist is cleared once only blacklisted
									// clients remain.
									ML.blacklistedClients.add(cmd.clientId);
									if (wasLastAttempt) {
										cmd.onCmdFail();
										ML.queueP1.remove(cmd);
										ML.queueP2.remove(cmd);
									} else
										cmd.resetRspInfo();
								}
							}
						} else
						// ! wasSent
						{
							Log.w(TAG, "<< SEND_OK_BUT_REPEAT", cmd, timeElapsedMs, "TRY_AGAIN");
							cmd.resetRspInfo();
						}
						break;
					case SEND_FAIL:
						Log.w(TAG, ">> SEND_FAIL", cmd, wasLastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
						synchronized (ML) {
							ML.blacklistedClients.add(cmd.clientId);
							if (wasLastAttempt) {
								cmd.onCmdFail();
								ML.queueP1.remove(cmd);
								ML.queueP2.remove(cmd);
							}
						}
						break;
					// Removed after the first such result, whatever the attempt count, and the
					// client is still blacklisted.
					case SEND_FAIL_DONE:
						Log.w(TAG, ">> SEND_FAIL_DONE", cmd);
						synchronized (ML) {
							ML.blacklistedClients.add(cmd.clientId);
							ML.queueP1.remove(cmd);
							ML.queueP2.remove(cmd);
						}
						break;
				}
			} // while
		} // run
		
		// A pending interrupt clears the flag and returns at once. Otherwise the thread sleeps up
		// to one second, and an interrupt ends the sleep early.
		public final void safeSleep(String reason) {
			try {
				if (!Thread.interrupted())
					Thread.sleep(1000);
			} catch (InterruptedException ignored) {
			}
		}
	};
	
	public static enum CmdSendResult {
		SENT_OK,
		
		SEND_FAIL,
		
		/**
		 * The request was sent but has to be sent again: after waiting for the response, the Cmd stays
		 * queued and is retried.
		 */
		SEND_OK_BUT_REPEAT,
		
		SEND_FAIL_DONE,
		
		SENT_OK_DONE
	}
	
	public static abstract class Cmd {
		
		public final Object clientId;
		public final Object cmdId;
		public final Object uniqueId;
		public final Object tag;
		public final int rspTimeoutMs;
		public final int maxAttempts;
		
		public int attempts;
		public Boolean rspOk;
		public Object rspObject;
		
		/**
		 * @param clientId
		 *            an id to identify the client of this request
		 * @param cmdId
		 *            an unique cmd id for the client
		 * @param uniqueId
		 *            if not <code>null</code>, a queued matching Cmd is replaced by this one
		 * @param tag
		 *            a tag used to find or clear queued Cmds of a client
		 * @param rspTimeoutMs
		 *            time to wait for response before trying again
		 * @param maxAttempts
		 *            number of send attempts before the Cmd is dropped
		 */
		public Cmd(Object clientId, Object cmdId, Object uniqueId, Object tag, int rspTimeoutMs, int maxAttempts) {
			this.clientId = clientId;
			this.cmdId = cmdId;
			this.uniqueId = uniqueId;
			this.tag = tag;
			this.rspTimeoutMs = rspTimeoutMs;
			this.maxAttempts = maxAttempts;
		}
		
		/**
		 * Called by the command thread to send the cmd to the accessory
		 * 
		 * @return the result of the send, which decides whether the Cmd is resent or removed
		 */
		public abstract CmdSendResult sendReq();
		
		/**
		 * Called if max attempts was reached
		 */
		public void onCmdFail() {
		}
		
		/**
		 * Called when a successful response was received
		 */
		public void onCmdRspOk(Object rspObject) {
		}
		
		/**
		 * Identity equality, so List.remove(cmd) removes exactly this instance and never a
		 * look-alike.
		 */
		@Override
		public final boolean equals(Object obj) {
			return super.equals(obj);
		}
		
		@Override
		public final int hashCode() {
			return super.hashCode();
		}
		
		/**
		 * True for the same object, or when clientId, cmdId and uniqueId are all equal, with two
		 * null uniqueIds counting as equal. clientId and cmdId must be non-null.
		 */
		public boolean matches(Cmd that) {
			if (that == null)
				return false;
			if (this.equals(that))
				return true;
			if (!this.clientId.equals(that.clientId))
				return false;
			if (!this.cmdId.equals(that.cmdId))
				return false;
			if (this.uniqueId != null ? !this.uniqueId.equals(that.uniqueId) : that.uniqueId != null)
				return false;
			return true;
		}
		
		/**
		 * The response fields are written from the caller's thread and polled by the worker, so
		 * they are guarded by this Cmd's own monitor.
		 */
		public synchronized int incAttempts() {
			return ++attempts;
		}
		
		public boolean matches(Object otherClientId, Object otherCmdId) {
			return this.clientId.equals(otherClientId) && this.cmdId.equals(otherCmdId);
		}
		
		public final synchronized void resetRspInfo() {
			this.rspOk = null;
			this.rspObject = null;
		}
		
		@Override
		public String toString() {
			return clientId.toString() + ':' + cmdId.toString();
		}
		
		public final synchronized Boolean isRspOk() {
			return rspOk;
		}
		
		public final synchronized void setRspInfo(boolean ok, Object rspObject) {
			this.rspOk = ok;
			this.rspObject = rspObject;
		}
	}
}
