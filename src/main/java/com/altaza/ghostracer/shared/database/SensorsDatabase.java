/*
 * Keeps the sensor list in a single SQLite table, "sensors", through a process-wide
 * SQLiteOpenHelper singleton. The first time getInstance finds the preference flag unset, it
 * records the phone's built-in sensors as disabled rows; onUpgrade wipes every table and records
 * them again. The other methods add, edit, delete and filter rows, and build each Device by
 * reading columns 0 to 7 by position, so they depend on the column order in the CREATE statement.
 * addSensorsFromDataMap brings the table in line with a list received as a DataMap and announces
 * each change by local broadcast.
 */
package com.altaza.ghostracer.shared.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.sensors.Device;
import com.altaza.ghostracer.shared.sensors.SensorItem;
import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.List;

public class SensorsDatabase extends SQLiteOpenHelper{

    private static final String TAG = "SensorDatabase";
    protected static final String DATABASE_NAME = "sensors.db";

    public static final String TABLE_NAME_SENSORS = "sensors";

    /**
     * This column order fixes the positions 0 to 7 that every Device built from SELECT * relies
     * on: _id, name, protocol, address, type, profiles, enabled, wheel_size. A new column must go
     * at the end.
     */
    protected static final String CREATE_TABLE_SENOSRS = "create table " + TABLE_NAME_SENSORS + " ( "
            + "_id" + " integer primary key autoincrement, "
            + DB.Sensors.NAME + " text, "
            + DB.Sensors.PROTOCOL + " integer, "
            + DB.Sensors.ADDRESS + " text, "
            + DB.Sensors.TYPE + " integer, "
            + DB.Sensors.PROFILES + " integer, "
            + DB.Sensors.ENABLED + " integer, "
            + DB.Sensors.WHEEL_SIZE + " integer)";

    protected Context context;

    /**
     * Shared by every caller of getInstance; set once and never cleared.
     */
    private static SensorsDatabase sInstance;

    // Set only while onUpgrade adds the inbuilt sensors, so addSensor writes to the open database.
    private SQLiteDatabase upgradingDb;

    /**
     * Synchronized so that concurrent first calls cannot build two helpers. The application
     * context keeps the singleton from holding an Activity. The first addSensor call in the
     * inbuilt scan opens the database, so that scan is also what triggers onCreate on a fresh
     * install.
     */
    public static synchronized SensorsDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SensorsDatabase(context.getApplicationContext(), 1);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if(!sharedPref.getBoolean("SensorsInbuiltSearched", false)){
                sInstance.addInBuiltSensors(sharedPref);
            }
        }
        return sInstance;
    }

    /** Construct a new database **/
    public SensorsDatabase(Context context, int version) {
        // A version higher than the one on disk makes SQLiteOpenHelper call onUpgrade on first
        // open, which deletes all stored sensors.
        super(context, DATABASE_NAME, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SENOSRS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        List<String> tables = new ArrayList<>();

        // Column 1 of sqlite_master is the object name; with type='table' this lists every table
        // in the file.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String name = cursor.getString(1);
                // These tables are maintained by Android and SQLite themselves, and SQLite refuses
                // to drop sqlite_sequence.
                if (!name.equals("android_metadata")
                        && !name.equals("sqlite_sequence")) {
                    tables.add(name);

            }
            cursor.moveToNext();
        }
        cursor.close();

        // Every user table is dropped, so any version increase loses all sensor rows, not just the
        // old schema.
        for(String table : tables){
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(sqLiteDatabase);
        // Calling getWritableDatabase from inside onUpgrade makes SQLiteOpenHelper throw because
        // an open is already in progress. For that reason addSensor must use this handle.
        upgradingDb = sqLiteDatabase;
        try {
            addInBuiltSensors(PreferenceManager.getDefaultSharedPreferences(context));
        } finally {
            upgradingDb = null;
        }
    }

    /**
     * Each feature present adds one disabled row (enable 0) with an empty address. For example, a
     * phone with only a step detector and a barometer gets two rows, typed Device.STEP_CADENCE and
     * Device.ELEVATION. A phone with none still sets the flag.
     */
    private void addInBuiltSensors(SharedPreferences sharedPref){
        boolean hasStepDetector, hasBarometer, hasHeartRate, hasAmbientTemp;

        PackageManager packageManager = context.getPackageManager();
        hasStepDetector    = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
        hasBarometer       = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
        hasHeartRate       = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE);
        hasAmbientTemp     = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE);

        // inbuilt sensors use protocol 2
        if (hasStepDetector) {
            SensorItem device = new SensorItem(context.getString(R.string.inbuilt_step_detection), Device.INBUILT, "",
                    Device.STEP_CADENCE);
            addSensor(device, 0);
        }

        if (hasBarometer) {
            SensorItem device = new SensorItem(context.getString(R.string.inbuilt_barometer), Device.INBUILT, "",
                    Device.ELEVATION);
            addSensor(device, 0);
        }

        if (hasHeartRate) {
            SensorItem device = new SensorItem(context.getString(R.string.heart_rate), Device.INBUILT, "",
                    DB.Sensors.HEARTRATE);
            addSensor(device, 0);
        }

        if (hasAmbientTemp) {
            SensorItem device = new SensorItem(context.getString(R.string.inbuilt_ambient_temp), Device.INBUILT, "",
                    Device.AMBIENT_TEMPERATURE);
            addSensor(device, 0);
        }

        // The flag is written only after all the inserts. If an insert throws, the flag stays
        // false and the scan is retried the next time the singleton is built.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("SensorsInbuiltSearched", true);
        editor.apply();
    }

    /**
     * Inserts with profiles 0 and leaves wheel_size null except for speed types. insertOrThrow
     * throws SQLException instead of returning -1, so a returned value is the new _id.
     */
    public long addSensor(SensorItem device, int enable){
        SQLiteDatabase db = upgradingDb != null ? upgradingDb : getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DB.Sensors.NAME, device.name);
        values.put(DB.Sensors.PROTOCOL, device.protocol);
        values.put(DB.Sensors.ADDRESS, device.address);
        values.put(DB.Sensors.TYPE, device.type);
        values.put(DB.Sensors.PROFILES, 0);
        values.put(DB.Sensors.ENABLED, enable);
        // For example, a SPEED (2) or SPEEDCADENCE (3) row gets 2096, while a heart-rate row (1)
        // gets no wheel size.
        if(device.type == DB.Sensors.SPEED || device.type == DB.Sensors.SPEEDCADENCE)
            values.put(DB.Sensors.WHEEL_SIZE, 2096);
        return db.insertOrThrow(TABLE_NAME_SENSORS, null, values);
    }

    /**
     * For example, ids {3, 7} become "3, 7", giving DELETE ... WHERE _id IN (3, 7) AND protocol <>
     * 2. Inbuilt rows with protocol 2 are therefore kept even when their id is listed.
     */
    public void removeSensors(long[] ids){
        String[] strarray=new String[ids.length];
        for(int i=0;i<ids.length;i++){
            strarray[i]= String.valueOf(ids[i]);
        }
        String joined = TextUtils.join(", ", strarray);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("DELETE FROM " + TABLE_NAME_SENSORS + " WHERE " + "_id" + " IN (%s) AND " + DB.Sensors.PROTOCOL + "<> 2;", joined));
    }

    /**
     * Updates by _id with a bound argument; an id with no row changes nothing.
     */
    public void editSensorName(long id, String name){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DB.Sensors.NAME, name);
        db.update(TABLE_NAME_SENSORS, values, "_id" + "=?", new String[]{String.valueOf(id)});
    }

    public void editSensorWheelSize(long id, int wheelSize){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DB.Sensors.WHEEL_SIZE, wheelSize);
        db.update(TABLE_NAME_SENSORS, values, "_id" + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * ContentValues binds the boolean as 1 or 0, which matches the "enabled = 1" filters in the
     * queries below.
     */
    public void updateSensorEnabled(long id, boolean enable) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "_id"+"="+id;
        ContentValues values = new ContentValues();
        values.put(DB.Sensors.ENABLED, enable);
        db.update(TABLE_NAME_SENSORS, values, whereClause, null);
    }

    public void updateSensorProfile(long id, int profile) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "_id"+"="+id;
        ContentValues values = new ContentValues();
        values.put(DB.Sensors.PROFILES, profile);
        db.update(TABLE_NAME_SENSORS, values, whereClause, null);
    }

    /**
     * Enabled rows with protocol 2 only; an empty match gives an empty list, never null.
     */
    public ArrayList<Device> getInbuiltSensors(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_SENSORS + " WHERE "+DB.Sensors.PROTOCOL+"=2 AND " + DB.Sensors.ENABLED +" = 1", null);

        ArrayList<Device> sensors = new ArrayList<>();
        while(cursor.moveToNext()){
            Device device = new Device(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
            sensors.add(device);
        }
        cursor.close();
        return sensors;
    }

    /**
     * Enabled rows of any protocol.
     */
    public ArrayList<Device> getAllEnabledSensors(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_SENSORS + " WHERE " + DB.Sensors.ENABLED +" = 1", null);

        ArrayList<Device> sensors = new ArrayList<>();
        while(cursor.moveToNext()){
            Device device = new Device(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
            sensors.add(device);
        }
        cursor.close();
        return sensors;
    }

    /**
     * Every row, enabled or not; addSensorsFromDataMap uses this as its local snapshot.
     */
    public ArrayList<Device> getAllSensors(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_SENSORS, null);

        ArrayList<Device> sensors = new ArrayList<>();
        while(cursor.moveToNext()){
            Device device = new Device(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
            sensors.add(device);
        }
        cursor.close();
        return sensors;
    }

    /**
     * Returns null when no row has this _id; otherwise builds the Device from the first row.
     */
    public Device getDevice(long id){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_SENSORS + " WHERE " + "_id" + " = " + id, null);
        if (cursor.getCount() <1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Device device = new Device(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
        cursor.close();
        return device;
    }

    /**
     * Enabled rows with protocol 1 (ANT).
     */
    public ArrayList<Device> getAntSensors(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_SENSORS + " WHERE "+DB.Sensors.PROTOCOL+"=1 AND " + DB.Sensors.ENABLED +" = 1", null);

        ArrayList<Device> sensors = new ArrayList<>();
        while(cursor.moveToNext()){
            Device device = new Device(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
            sensors.add(device);
        }
        cursor.close();
        return sensors;
    }

    /**
     * Protocol 0 rows whether enabled or not, unlike the ANT and inbuilt queries.
     */
    public ArrayList<Device> getBTLESensors(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_SENSORS + " WHERE "+DB.Sensors.PROTOCOL+"=0", null);

        ArrayList<Device> sensors = new ArrayList<>();
        while(cursor.moveToNext()){
            Device device = new Device(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
            sensors.add(device);
        }
        cursor.close();
        return sensors;
    }

    /**
     * Protocol 0 rows with type DISPLAY (6), whether enabled or not.
     */
    public ArrayList<Device> getRFLKT(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_SENSORS + " WHERE "+DB.Sensors.PROTOCOL+"=0 AND "
                + DB.Sensors.TYPE + " = " + DB.Sensors.DISPLAY, null);

        ArrayList<Device> sensors = new ArrayList<>();
        while(cursor.moveToNext()){
            Device device = new Device(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7));
            sensors.add(device);
        }
        cursor.close();
        return sensors;
    }

    /**
     * Removes every row, inbuilt ones included. Nothing in this class clears the
     * SensorsInbuiltSearched flag, so getInstance will not add the inbuilt rows again.
     */
    public void deleteAllSensors() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME_SENSORS, null, null);
    }

    /**
     * Linear match on address; address must not be null because equals is called on it.
     */
    public  boolean inDatabase(String address, ArrayList<Device> devices){
         for (int i = 0; i<devices.size(); i++){
             if (address.equals(devices.get(i).address))
                 return true;
         }
        return false;
    }

    /**
     * A null list counts as every sensor removed, so a DataMap with no "sensors" entry causes all
     * local Bluetooth rows to be deleted.
     */
    public boolean beenRemoved(String address, ArrayList<DataMap> sensors){
            if (sensors == null)
                return true;
            for (int i = 0; i<sensors.size(); i++){
                if (address.equals(sensors.get(i).getString("address")))
                    return false;
            }
        return true;
    }

    /**
     * Example: local Bluetooth rows A and B, remote list A and C. C is inserted and "sensorAdded"
     * is broadcast with its new id, then B is deleted and "sensorRemoved" is broadcast with B's
     * id.
     */
    public void addSensorsFromDataMap(DataMap dataMap){
        //create a local list of sensors to compare too
        ArrayList<Device> sensors = getAllSensors();

        //get list of remote sensors to check for changes
        ArrayList<DataMap> sensorList = dataMap.getDataMapArrayList("sensors");
        // if there are sensors
        if (sensorList != null) {
            for (DataMap sensor : sensorList) {
                // A missing address reads as "", so inDatabase never calls equals on null.
                if(!inDatabase(sensor.getString("address", ""), sensors)) {
                    Device device = new Device(0, sensor.getString("name"), sensor.getInt("protocol"),
                            sensor.getString("address"), sensor.getInt("type"), sensor.getInt("profiles"),
                            sensor.getInt("enabled"), sensor.getInt("wheel_size"));
                    // addSensor(Device) stores the remote profiles, enabled and wheel_size values
                    // as sent, with no default wheel size.
                    long id = addSensor(device);
                    if(id>=0){
                        Intent intent = new Intent("sensorAdded");
                        intent.putExtra("id", id);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
        } // else sensor list must be null
        // delete local bluetooth sensors that are no longer in the remote list
        for (Device sensor : sensors) {
            // Only Bluetooth rows are pruned, so ANT and inbuilt rows stay whatever the remote
            // list holds. The loop walks the snapshot taken before the inserts, so rows just added
            // are not rechecked.
            if(sensor.protocol == Device.BLUETOOTH && beenRemoved(sensor.address, sensorList)) {
                removeSensors(new long[]{sensor.id});
                Intent intent = new Intent("sensorRemoved");
                intent.putExtra("id", sensor.id);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }
        }
    }

    /**
     * Unlike addSensor(SensorItem, int), this always calls getWritableDatabase, so it must not be
     * called from inside onUpgrade. It copies every field as given, including wheel_size.
     */
    public long addSensor(Device device){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DB.Sensors.NAME, device.name);
        values.put(DB.Sensors.PROTOCOL, device.protocol);
        values.put(DB.Sensors.ADDRESS, device.address);
        values.put(DB.Sensors.TYPE, device.type);
        values.put(DB.Sensors.PROFILES, device.profiles);
        values.put(DB.Sensors.ENABLED, device.enabled);
        values.put(DB.Sensors.WHEEL_SIZE, device.wheel_size);
        return db.insertOrThrow(TABLE_NAME_SENSORS, null, values);
    }

}
