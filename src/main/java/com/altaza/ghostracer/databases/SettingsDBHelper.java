/*
 * Stores sensors and upload-service accounts in a SQLite database built on SensorsDatabase at
 * schema version 4, and hands out one shared helper through getInstance. onCreate builds both
 * tables in their current layout. onUpgrade moves an older file forward step by step: it moves
 * account tokens out of shared preferences and fills in wheel sizes. The remaining methods each
 * open the writable or readable database themselves and insert, update, delete or query rows of
 * the accounts table by _id or site code. Booleans are stored as 1 or 0 and expiry dates as
 * seconds since the epoch. A missing row is reported as null, an empty string or -1, depending on
 * the method.
 */
package com.altaza.ghostracer.databases;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.altaza.ghostracer.accounts.Accounts;
import com.altaza.ghostracer.shared.database.SensorsDatabase;
import com.altaza.ghostracer.shared.sensors.Device;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Settings Database for storing list of sensors and accounts.
 *
 */
 
public class SettingsDBHelper extends SensorsDatabase {

    /**
     * Raising this makes the framework call onUpgrade with the stored version as oldVersion, and
     * each step there must then handle the new number.
     */
    private static final int DBVERSION = 4;
    public static final String TABLE_NAME_ACCOUNTS = "accounts";
    /**
     * Shared by onCreate and by the version 1 to 2 upgrade, so a fresh install and a migrated one
     * get the same accounts columns.
     */
    private static final String CREATE_TABLE_ACCOUNTS =
            "create table " + TABLE_NAME_ACCOUNTS
                    + " ( _id integer primary key autoincrement"
                    + ", site integer"
                    + ", name text" // a display name for account
                    + ", token text"
                    + ", refresh_token text"
                    + ", expiry_date integer" // UNIX timestamp of expiry date
                    + ", auto_upload integer" // 0 = off, 1= on
                    + ", enabled integer" // 0 = inactive, 1 = active
                    + ", athlete integer" // strava specific
                    + ", athlete_name text" // strava specific
                    + ")";

    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static SettingsDBHelper sInstance;

    public static synchronized SettingsDBHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // does not hold on to an Activity.
            sInstance = new SettingsDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public SettingsDBHelper(Context context) {
        super(context, DBVERSION);
    }

    /**
     * Called only once, first time the DB is created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get wheel_size here, which is why the upgrade steps add it only for older
        // files.
        db.execSQL("create table sensors ( _id integer primary key autoincrement, name text, protocol integer, address text, type integer, profiles integer, enabled integer, wheel_size integer)");
        db.execSQL(CREATE_TABLE_ACCOUNTS);
    }

    /**
     * When one or several columns are to be added. Note that, SQLite does not allow multiple columns to be added in one statement.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Used by the first two steps: the 1 to 2 step moves tokens out of these preferences, and
        // the 2 to 3 step reads the stored wheel size.
        SharedPreferences prefs  =  PreferenceManager.getDefaultSharedPreferences(context);

        // Each step runs when the stored version is below its target, so a version 1 file passes
        // through every block in order; oldVersion 0 is left to onCreate.
        if (oldVersion > 0 && oldVersion < 2 && newVersion >= 2) {
            db.execSQL(CREATE_TABLE_ACCOUNTS);

            // An empty string means no Strava login was saved, and then no row is inserted.
            String access_token = prefs.getString("access_token", "");
            if (access_token.length() > 0) {
                boolean auto_upload = prefs.getBoolean("pref_strava_auto_upload", false);
                // Stored as the athlete column; it is 0 when the key was never written.
                int stravaID = prefs.getInt("strava_id", 0);
                addAccount(db, Accounts.Strava.site_code, Accounts.Strava.name, access_token, auto_upload, true, stravaID);
            }

            String access_token_runkeeper = prefs.getString("access_token_runkeeper", "");
            if (access_token_runkeeper.length() > 0) {
                boolean auto_upload = prefs.getBoolean("pref_runkeeper_auto_upload", false);
                addAccount(db, Accounts.RunKeeper.site_code, Accounts.RunKeeper.name, access_token_runkeeper, auto_upload, true);
            }

            // The keys are removed whether or not a row was made, so the migration does not repeat
            // from preferences; apply writes them in the background.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("access_token");
            editor.remove("strava_id");
            editor.remove("pref_strava_auto_upload");
            editor.remove("access_token_runkeeper");
            editor.remove("pref_runkeeper_auto_upload");
            editor.apply();
        }
        // Runs for versions 1 and 2; a version 1 file has already gained the accounts table in the
        // step above.
        if (oldVersion > 0 && oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE sensors ADD COLUMN wheel_size INTEGER");
            String query = "SELECT * FROM sensors";
            Cursor cursor = db.rawQuery(query, null);
            // Used when pref_wheel_size is absent; the preference is kept as a string and parsed
            // on the next lines.
            int size = 2096;
            String wheel_size = prefs.getString("pref_wheel_size", String.valueOf(size));
            size = Integer.valueOf(wheel_size);
            if (cursor.getCount() > 0) {
                // Column 4 is type and column 0 is _id in the sensors layout onCreate defines.
                // Every speed or speed-cadence row gets the same size: a stored "2100" writes 2100
                // to each such row, while other rows keep the NULL the new column starts with.
                while (cursor.moveToNext()) {
                    // only sensor types 2 and 3 use a wheel size
                    if (cursor.getInt(4) == Device.SPEED || cursor.getInt(4) == Device.SPEEDCADENCE) {
                        ContentValues values = new ContentValues();
                        values.put("wheel_size", size);
                        db.update("sensors", values, "_id" + "=?", new String[]{String.valueOf(cursor.getLong(0))});
                    }
                }
            }
            cursor.close();
        }
        // Only a version 3 file reaches this step. It reads the column index from an unfiltered
        // query and adds wheel_size only when the index is -1, because ADD COLUMN on an existing
        // column raises an error in SQLite.
        if (oldVersion > 2 && oldVersion < 4 && newVersion >= 4) {
            Cursor cursor = db.query("sensors", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("wheel_size");
            Timber.d("wheel size index =%d", columnIndex);
            cursor.close();
            if (columnIndex == -1) {
                db.execSQL("ALTER TABLE sensors ADD COLUMN wheel_size INTEGER");
            }
        }

    }

    /**
     * Add an account/service.
     */
    public long addAccount(SQLiteDatabase db, int site, String name, String token, boolean auto_upload, boolean enabled) {
        // Writes through the passed database handle, which lets onUpgrade use it on the database
        // it is in the middle of upgrading.
        ContentValues accountVal = new ContentValues();
        accountVal.put("site", site);
        accountVal.put("name", name);
        // A null token is left out of the values, so the column stays NULL.
        if (token != null) {
            accountVal.put("token", token);
        }
        accountVal.put("auto_upload", auto_upload);
        accountVal.put("enabled", enabled);
        // insertOrThrow throws SQLException on failure instead of returning -1; on success it
        // returns the new row's _id.
        return db.insertOrThrow(TABLE_NAME_ACCOUNTS, null, accountVal);
    }

    /**
     * Same as the six-argument form, but it also sets athlete and always puts the token, even when
     * it is null.
     */
    public long addAccount(SQLiteDatabase db, int site, String name, String token, boolean auto_upload, boolean enabled, int athlete) {
        ContentValues accountVal = new ContentValues();
        accountVal.put("site", site);
        accountVal.put("name", name);
        accountVal.put("token", token);
        accountVal.put("auto_upload", auto_upload);
        accountVal.put("enabled", enabled);
        accountVal.put("athlete", athlete);
        return db.insertOrThrow(TABLE_NAME_ACCOUNTS, null, accountVal);
    }

    // Account Add shortcut methods
    public long addAccountStrava(String name, String token, boolean auto_upload, boolean enabled, int athlete, String refresh_token, long expiry_date) {
        // Opens the helper's own writable database, so unlike addAccount it is not meant for use
        // inside onUpgrade; the site is fixed to the Strava code.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues accountVal = new ContentValues();
        accountVal.put("site", Accounts.Strava.site_code);
        accountVal.put("name", name);
        accountVal.put("token", token);
        accountVal.put("auto_upload", auto_upload);
        accountVal.put("enabled", enabled);
        accountVal.put("athlete", athlete);
        accountVal.put("refresh_token", refresh_token);
        accountVal.put("expiry_date", expiry_date);
        return db.insertOrThrow(TABLE_NAME_ACCOUNTS, null, accountVal);
    }

    /**
     * Same columns as addAccountStrava without athlete, and the caller chooses the site.
     */
    public long addAccountSmash(int site, String name, String token, boolean auto_upload, boolean enabled, String refresh_token, long expiry_date) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues accountVal = new ContentValues();
        accountVal.put("site", site);
        accountVal.put("name", name);
        accountVal.put("token", token);
        accountVal.put("auto_upload", auto_upload);
        accountVal.put("enabled", enabled);
        accountVal.put("refresh_token", refresh_token);
        accountVal.put("expiry_date", expiry_date);
        return db.insertOrThrow(TABLE_NAME_ACCOUNTS, null, accountVal);
    }

    /**
     * Remove an account that is no longer wanted to be uploaded.
     *
     * @param ids the _id of account
     */
    public void removeAccounts(long[] ids) {
        // The ids become a comma list placed in the IN clause; for example, {3, 7} gives "DELETE
        // FROM accounts WHERE _id IN (3, 7);".
        String[] StringArray = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            StringArray[i] = String.valueOf(ids[i]);
        }
        String finalString = TextUtils.join(", ", StringArray);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s);", TABLE_NAME_ACCOUNTS, "_id", finalString));
    }

    /**
     * Matches by _id; an unknown id updates no row and raises no error.
     */
    public void editAccountAutoUpload(long id, boolean toAutoUpload) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues editVal = new ContentValues();
        editVal.put("auto_upload", toAutoUpload);
        db.update(TABLE_NAME_ACCOUNTS, editVal, "_id=?", new String[]{String.valueOf(id)});
    }

    public void changeEnabled(long id, boolean isActive) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues enableVal = new ContentValues();
        // Written explicitly as 1 or 0, the same values getAccountList tests against 0.
        enableVal.put("enabled", isActive ? 1 : 0);
        db.update(TABLE_NAME_ACCOUNTS, enableVal, "_id=?", new String[]{String.valueOf(id)});
        Timber.d("change enabled to %b", isActive);
    }

    public void changeName(long id, String name) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues namVal = new ContentValues();
        namVal.put("name", name);
        db.update(TABLE_NAME_ACCOUNTS, namVal, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Leaves refresh_token as it is; expiryDate is expected in seconds, the unit the
     * getExpiryTokenNeeded methods compare against.
     */
    public void updateToken(long id, long expiryDate, String token) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues tokVal = new ContentValues();
        tokVal.put("token", token);
        tokVal.put("expiry_date", expiryDate);
        db.update(TABLE_NAME_ACCOUNTS, tokVal, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Used when a new refresh token comes with the access token; all three columns change together
     * in one update.
     */
    public void updateToken(long id, long expiryDate, String token, String refresh_token) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues tokVal = new ContentValues();
        tokVal.put("token", token);
        tokVal.put("expiry_date", expiryDate);
        tokVal.put("refresh_token", refresh_token);
        db.update(TABLE_NAME_ACCOUNTS, tokVal, "_id=?", new String[]{String.valueOf(id)});
        Timber.i("updated token");
    }

    /**
     * Returns null when no row has that _id.
     */
    public String getAccountName(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT name FROM accounts WHERE _id = " + id;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() >= 1) {
            cursor.moveToFirst();
            String name = cursor.getString(0);
            cursor.close();
            return name;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Get the access token for a site if it exists. If it doesn't exist then return an empty string
     *
     * @param siteCode the site code for the token
     * @return the token
     */
    public String getToken(int siteCode) {
        // When several accounts share a site, the first row the query yields is used; a stored
        // NULL token comes back as null rather than the empty default.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT token FROM accounts WHERE site=" + siteCode;
        String access_token = "";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            access_token = cursor.getString(0);
        }
        cursor.close();

        return access_token;
    }

    /**
     * Returns the _id of the first Strava row, or -1 when there is none, so callers can test
     * whether such an account exists.
     */
    public long getFirstStrava() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT _id FROM accounts WHERE site=" + Accounts.Strava.site_code;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            long firstId = cursor.getLong(0);
            cursor.close();
            return firstId;
        }
        cursor.close();

        return -1;
    }

    /**
     * Check if the access token stored for this account has already expired. If it has
     * then return the refresh token to be used for getting a new access token, else return null.
     *
     * @param siteCode the site to check
     * @return the refresh token
     */
    public String getExpiryTokenNeeded(int siteCode) {
        // Only the first row for the site is checked. It returns the refresh token only when one
        // is stored and expiry_date is earlier than now. For example, an expiry of 1000 with the
        // clock at 1500 seconds returns the token, while a row without a refresh token always
        // gives null.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT expiry_date, refresh_token FROM accounts WHERE site=" + siteCode;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            long expiryDate = cursor.getLong(0); // Should be a UNIX Timestamp e.g 1568201287
            String refreshToken =  cursor.getString(1);
            if (refreshToken == null || refreshToken.isEmpty())
            {
                cursor.close();
                return null;
            }
            // currentTimeMillis is divided by 1000 to match the seconds stored in expiry_date.
            if (expiryDate < System.currentTimeMillis() / 1000) {
                cursor.close();
                return refreshToken;
            }
        }
        cursor.close();

        return null;
    }

    /**
     * Check if the access token stored for this account has already expired. If it has
     * then return the refresh token to be used for getting a new access token, else return null.
     *
     * @param id the account's id to check
     * @return the refresh token
     */
    public String getExpiryTokenNeeded(long id) {
        // Same check as the site version, but keyed by _id, so it looks at one exact account.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT expiry_date, refresh_token FROM accounts WHERE _id=" + id;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            long expiryDate = cursor.getLong(0); // Should be a UNIX Timestamp e.g 1568201287
            String refreshToken =  cursor.getString(1);
            Timber.d("refresh token present = %b", refreshToken != null);
            if (refreshToken == null || refreshToken.isEmpty())
            {
                cursor.close();
                return null;
            }
            if (expiryDate < (System.currentTimeMillis() / 1000)) {
                cursor.close();
                return refreshToken;
            }
        }
        cursor.close();

        return null;
    }

    /**
     * Get a list of account summaries i.e id, site_code, token, auto upload, enabled
     *
     * @return the list of accounts
     */
    public List<Accounts.UploadClass> getAccountList() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT _id, site, token, auto_upload, enabled FROM accounts";
        Cursor cursor = db.rawQuery(sql, null);
        List<Accounts.UploadClass> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            // auto_upload and enabled are turned back into booleans by testing against 0.
            list.add(new Accounts.UploadClass(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3) != 0, cursor.getInt(4) != 0));
        }
        cursor.close();

        return list;
    }

    /**
     * Get all of the accounts in the db. Include name for display purposes
     *
     * @return A cursor containing (_id, site_code, name) of accounts
     */
    public Cursor getAllAccounts() {
        // The cursor is returned open, so the caller must close it.
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT _id,  site, name FROM accounts";
        return db.rawQuery(sql, null);
    }

    /**
     * Returns -1 when the site has no account row; otherwise it returns the athlete value of the
     * first row.
     */
    public int getAthlete(int siteCode) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT athlete FROM accounts WHERE site=" + siteCode;
        Cursor cursor = db.rawQuery(sql, null);
        int athlete = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            athlete = cursor.getInt(0);
        }
        cursor.close();
        return athlete;
    }
}
