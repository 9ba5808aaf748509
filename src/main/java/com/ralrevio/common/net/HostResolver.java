/*
 * Resolves a host name ahead of use, retrying up to five times with a one-second pause after each
 * UnknownHostException. The uptime of each success is stored in a shared map. isRecentlyResolved
 * reads that map, so a host resolved within the last 20 seconds is skipped entirely. Failures are
 * never recorded, so a failing host goes through every attempt again on the next call. Both
 * methods lock on sCache around map access.
 */
package com.ralrevio.common.net;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.ThreadChecker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public abstract class HostResolver {
    private static final String TAG = "HostResolver";

    private static final int CACHE_MS = 20 * 1000;
    private static final int RETRY_MS = 1 * 1000;

    // No need to resolve the same host names over and over again
    public static final Map<String, Long> sCache = new HashMap<>();

    /**
     * <p>
     * Attempts to resolve the hostname to an IP address several times.
     * </p>
     */
    public static void resolveHost(String hostname) {
        ThreadChecker.assertWorker();
        if (isRecentlyResolved(hostname)) {
            Log.v(TAG, "resolveHost", hostname, "resolved recently");
            return;
        }

        final int maxAttempts = 5;

        // attempt is advanced inside the body, so attemptNum runs from 1 to 5. After five failures
        // the loop ends without caching anything, having slept about five seconds in total.
        for (int attempt = 0; attempt < maxAttempts; ) {
            int attemptNum = ++attempt;
            try {
                InetAddress inetAddress = InetAddress.getByName(hostname);
                if (attemptNum == 1)
                    Log.v(TAG, "resolveHost", hostname, "resolved to", inetAddress, "on first attempt");
                else
                    Log.w(TAG, "resolveHost " + hostname + " resolved to", inetAddress, "on attempt", attemptNum);

                synchronized (sCache) {
                    sCache.put(hostname, TimePeriod.upTimeMs());
                }
                return;

            } catch (UnknownHostException e) {
                Log.w(TAG, "resolveHost UnknownHostException", hostname, "resolution failed on attempt", attemptNum);
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    // Restores the interrupt flag and gives up, so the calling thread can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // Has this host been resolved recently?
    public static boolean isRecentlyResolved(String host) {
        synchronized (sCache) {
            Long resolvedMs = sCache.get(host);
            // A missing entry gives false; otherwise the stored uptime is checked against the
            // CACHE_MS window through TimePeriod.upTimeHasElapsed.
            return ((resolvedMs != null) && (!TimePeriod.upTimeHasElapsed(resolvedMs, CACHE_MS)));
        }
    }
}
