/*
 * Wraps a native counterpart object and gives Java a place to collect values the native side
 * reports back. Each instance holds the native handle in mCppObj, which a subclass constructor
 * sets through initCppObj; when the garbage collector finalizes the instance, finalize hands that
 * handle to onDestroyCppObj. Each instance also owns a map from request id to CruxResponse, which
 * the add and put methods fill and getCruxResponse drains. Subclass encode methods call a native
 * encode and then read request id 0 from this map. Loading the native library happens once, in the
 * static initializer, and its outcome is kept in CRUX_OK.
 */
package com.ralrevio.crux;

import android.util.SparseArray;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.LogCounter;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.PairNonNull;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for objects which have a C++ (Crux) counterpart
 * 
 */
abstract public class CruxObject {

    private final static String TAG = "CruxObject";

    /**
     * Shared by every instance across all subclasses: the base constructor increments it and
     * finalize decrements it, so it counts Java wrappers that have been created but not yet
     * finalized.
     */
    private static LogCounter sAllocCounter = new LogCounter(TAG, 500);

    //
    // validity
    //
    // false if the native library could not be loaded
    //

    protected static final boolean CRUX_OK;
    static {
        boolean crux_ok = false;
        // An UnsatisfiedLinkError is caught so the class still loads without the library; CRUX_OK
        // then stays false, and subclasses such as CruxBoltRadarCfg test it before making native
        // calls.
        try {
            System.loadLibrary("CruxAndroid");
            crux_ok = true;
        } catch (UnsatisfiedLinkError e) {
        }
        CRUX_OK = crux_ok;
    }

    public static LogCounter getAllocCounter() {
        return sAllocCounter;
    }

    /**
     * Native handle passed as the first argument to the subclasses' native methods; it stays 0
     * until initCppObj runs, and finalize passes whatever value it holds to onDestroyCppObj.
     */
    protected long mCppObj;

    abstract public String TAG();

    abstract public void onDestroyCppObj(long cppObj);

    public void initCppObj(long cppObj) {
        mCppObj = cppObj;
    }

    /**
     * Runs before the subclass constructor body, so the counter goes up even when a subclass never
     * calls initCppObj, as CruxBoltRadarCfg does when CRUX_OK is false.
     */
    public CruxObject() {
        sAllocCounter.increment();
    }

    /**
     * super.finalize runs first, then the native object is destroyed, then the counter drops; if
     * onDestroyCppObj throws, the decrement is skipped.
     */
    @Override
    public void finalize()
            throws Throwable {
        super.finalize();
        onDestroyCppObj(mCppObj);
        sAllocCounter.decrement();
    }

    /**
     * Starts at 1 and is read with incrementAndGet, so the first id handed out is 2, then 3, and
     * so on.
     */
    private final AtomicInteger mNextRequestId = new AtomicInteger(1);

    /**
     * @return the next ID to use for a crux request (automatically incremented).
     */
    public int nextRequestId() {
        return mNextRequestId.incrementAndGet();
    }

    /**
     * Holds the values appended under one key by addCruxResponseValue; each typed getter returns
     * null when the element's type does not match, instead of throwing.
     */
    public class CruxResponseArray extends Array {

        public Boolean getBoolean(int position) {
            Object obj = get(position);
            return (obj instanceof Boolean) ? (Boolean) obj : null;
        }

        /**
         * Only a stored Double counts: if an Integer 5 sits at the position, getDouble(position)
         * gives null and defaultValue is returned.
         */
        public double getDouble(int position, double defaultValue) {
            Double retVal = getDouble(position);
            return (retVal != null) ? retVal : defaultValue;
        }

        public Double getDouble(int position) {
            Object obj = get(position);
            return (obj instanceof Double) ? (Double) obj : null;
        }

        public Integer getInteger(int position) {
            Object obj = get(position);
            return (obj instanceof Integer) ? (Integer) obj : null;
        }

        public String getString(int position) {
            Object obj = get(position);
            return (obj instanceof String) ? (String) obj : null;
        }

        /**
         * Each Integer element is narrowed to its low 8 bits, and any other element becomes 0; for
         * example [18, 300, 255, "x"] gives {18, 44, -1, 0}. The result always has size() bytes.
         */
        public byte[] asByteArray() {
            final int size = size();
            final byte[] retVal = new byte[size];
            for (int i = 0; i < size; i++) {
                Integer value = getInteger(i);
                retVal[i] = (value != null) ? (byte) value.intValue() : (byte) 0;
            }
            return retVal;
        }

    }

    /**
     * Maps each key to the value for one request: a single object stored by put, or a
     * CruxResponseArray built by add. getInteger matches only Integer, so a value stored through
     * putCruxResponseLong comes back as null here.
     */
    public class CruxResponse extends HashMap<String, Object> {

        public Boolean getBoolean(String key) {
            Object obj = get(key);
            return (obj instanceof Boolean) ? (Boolean) obj : null;
        }

        public Double getDouble(String key) {
            Object obj = get(key);
            return (obj instanceof Double) ? (Double) obj : null;
        }

        public Integer getInteger(String key) {
            Object obj = get(key);
            return (obj instanceof Integer) ? (Integer) obj : null;
        }

        /**
         * Returns defaultRetVal when the key is missing or its value is not an Integer, for
         * example a Long or a CruxResponseArray.
         */
        public int getInteger(String key, int defaultRetVal) {
            Object obj = get(key);
            return (obj instanceof Integer) ? (Integer) obj : defaultRetVal;
        }

        public String getString(String key) {
            Object obj = get(key);
            return (obj instanceof String) ? (String) obj : null;
        }

        public CruxResponseArray getArray(String key) {
            Object obj = get(key);
            return (obj instanceof CruxResponseArray) ? (CruxResponseArray) obj : null;
        }

    }

    public class CruxResponseMap extends SparseArray<CruxResponse> {

    };

    /**
     * Entries stay here until getCruxResponse removes them.
     */
    private final CruxResponseMap mCruxResponseMap = new CruxResponseMap();

    public int addCruxResponseBoolean(int requestId, String key, boolean value) {
        return addCruxResponseValue(requestId, key, Boolean.valueOf(value));
    }

    public int addCruxResponseDouble(int requestId, String key, double value) {
        return addCruxResponseValue(requestId, key, Double.valueOf(value));
    }

    public int addCruxResponseInteger(int requestId, String key, int value) {
        return addCruxResponseValue(requestId, key, Integer.valueOf(value));
    }

    public int addCruxResponseLong(int requestId, String key, long value) {
        return addCruxResponseValue(requestId, key, Long.valueOf(value));
    }

    public int addCruxResponseString(int requestId, String key, String value) {
        return addCruxResponseValue(requestId, key, value);
    }

    /**
     * A null key becomes "", which is the key the subclass encode methods read. The response and
     * the array are created on first use. If the key already holds a plain value from a put
     * method, an error is logged and that value is replaced by a new one-element array. Example:
     * adding 0x12 and then 0x34 under request 0 with a null key gives the array [18, 52], and
     * asByteArray turns it into {18, 52}. Always returns 0.
     */
    public int addCruxResponseValue(int requestId, String key, Object value) {
        if (key == null)
            key = "";

        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }

        final Object obj = cruxResponse.get(key);
        if (obj == null) {
            CruxResponseArray array = new CruxResponseArray();
            cruxResponse.put(key, array);
            array.add(value);
        } else if (obj instanceof CruxResponseArray) {
            ((CruxResponseArray) obj).add(value);
        } else {
            Log.e(TAG(), "addCruxResponseValue key", key, "exists but is not an Array");
            CruxResponseArray array = new CruxResponseArray();
            cruxResponse.put(key, array);
            array.add(value);
        }
        return 0;
    }

    public int putCruxResponseBoolean(int requestId, String key, boolean value) {
        return putCruxResponseValue(requestId, key, Boolean.valueOf(value));
    }

    public int putCruxResponseDouble(int requestId, String key, double value) {
        return putCruxResponseValue(requestId, key, Double.valueOf(value));
    }

    /**
     * Stores a PairNonNull; CruxResponse has no typed getter for it, so a reader must call get and
     * cast.
     */
    public int putCruxResponseDouble2(int requestId, String key, double value1, double value2) {
        return putCruxResponseValue(requestId, key, new PairNonNull<Double, Double>(value1, value2));
    }

    public int putCruxResponseDouble4(int requestId, double v1, double v2, double v3, double v4) {
        Log.assert_("Forgot to implement " + "putCruxResponseDouble4");
        return 0;
    }

    public int putCruxResponseInteger(int requestId, String key, int value) {
        return putCruxResponseValue(requestId, key, Integer.valueOf(value));
    }

    public int putCruxResponseLong(int requestId, String key, long value) {
        return putCruxResponseValue(requestId, key, Long.valueOf(value));
    }

    public int putCruxResponseString(int requestId, String key, String value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * Decodes the bytes as UTF-8 and then goes through putCruxResponseString, so a subclass
     * override of that method also sees these strings.
     */
    public final int putCruxResponseStringUtf8(int requestId, String key, byte[] bytes) {
        String string = new String(bytes, StandardCharsets.UTF_8);
        return putCruxResponseString(requestId, key, string);
    }

    public int putCruxResponseBytes(int requestId, String key, byte[] value) {
        return putCruxResponseValue(requestId, key, value);
    }

    /**
     * Stores a fresh plain Object so the key is present; every typed getter returns null for it,
     * but containsKey(key) is true.
     */
    public int putCruxResponseVoid(int requestId, String key) {
        return putCruxResponseValue(requestId, key, new Object());
    }

    /**
     * A null key becomes "". Replaces any earlier value under the key, including an array built by
     * add. Always returns 0.
     */
    public int putCruxResponseValue(int requestId, String key, Object value) {
        if (key == null)
            key = "";

        CruxResponse cruxResponse = mCruxResponseMap.get(requestId);
        if (cruxResponse == null) {
            cruxResponse = new CruxResponse();
            mCruxResponseMap.put(requestId, cruxResponse);
        }
        cruxResponse.put(key, value);
        return 0;
    }

    /**
     * Removes the entry as it returns it, so each response can be read once: a second call with
     * the same id logs a warning and returns null.
     */
    public CruxResponse getCruxResponse(int requestId) {
        CruxResponse requestResult = mCruxResponseMap.get(requestId);
        if (requestResult == null) {
            Log.w(TAG(), "getCruxResponseValue no CruxResponse for requestId", requestId);
            return null;
        }
        mCruxResponseMap.remove(requestId);
        return requestResult;
    }

    public double getJavaDouble(int requestId) {
        return 0;
    }

    public static native void crux_free(long native_ptr);
}
