/*
 * Stores recorded activities in SQLite, with one row per recording in the "key" table whose _id is
 * written into the key column of track_history, ghosts_history and laps_all. A recording starts
 * with startNewTrack, which creates the summary row. Its points are appended with
 * newLocationEntry, and saveTrack, saveLaps and insertGhostSummaryTable fill in the rest. The
 * track_live and ghosts_live tables have no key column, and the private copy methods move their
 * rows into the history tables under a given id. Readers return open Cursors that the caller must
 * close. getInstance shares one helper, and onUpgrade brings any older schema up to the current
 * definitions in steps.
 */
package com.altaza.ghostracer.shared.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.altaza.ghostracer.shared.Constants
import com.altaza.ghostracer.shared.Conversions
import com.altaza.ghostracer.shared.R
import com.altaza.ghostracer.shared.components.LapManager

import org.maplibre.geojson.Point

/**
 * Callers obtain the shared helper through getInstance. Every method opens the database on demand
 * through writableDatabase or readableDatabase.
 */
class TrackingDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        private const val DATABASE_NAME = "Tracks.db"
        /**
         * onUpgrade has steps for every version up to this one, so raising it needs a matching
         * step there.
         */
        private const val DATABASE_VERSION = 10

        // live recording tables
        const val TABLE_TRACK_LIVE = "track_live"
        const val TABLE_GHOSTS_LIVE = "ghosts_live"

        // history tables
        const val TABLE_TRACK_HISTORY = "track_history"
        /**
         * Most queries below spell the table name as the literal "key" instead of using this
         * constant, so renaming the table means changing both.
         */
        private const val TABLE_NAME_KEY = "key"
        private const val TABLE_NAME_GHOSTS_HISTORY = "ghosts_history"
        const val TABLE_LAPS_ALL = "laps_all"
        val RECORDING_TRACK_ID_DEFAULT = -1L
        private var sInstance: TrackingDatabaseHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TrackingDatabaseHelper {
            // The synchronized check ensures only one helper is created. Passing
            // applicationContext keeps the singleton from holding on to a shorter-lived context.
            if (sInstance == null) {
                sInstance = TrackingDatabaseHelper(
                    context.applicationContext
                )
            }
            return sInstance!!
        }
    }

    /**
     * Column order matters because copyTrackLiveToHistory reads these columns by position 0 to 8.
     */
    private val TABLE_CREATE_TRACK_LIVE: String =
        "(" +
                "timeStamp" +
                " INTEGER," +
                "latitude DOUBLE, " +
                "longitude DOUBLE," +
                "distance INTEGER, " +
                "altitude FLOAT," +
                "speed FLOAT," +
                "cadence INTEGER," +
                "heartRate INTEGER," +
                "power INTEGER" +
                " )"
    /**
     * Adds _id and key to the live columns; key holds the _id of the recording's row in the key
     * table.
     */
    private val TABLE_CREATE_TRACK_HISTORY: String =
        "(" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                "key INTEGER," +
                "timeStamp" +
                " INTEGER," +
                "latitude DOUBLE, " +
                "longitude DOUBLE," +
                "distance INTEGER, " +
                "altitude FLOAT," +
                "speed FLOAT," +
                "cadence INTEGER," +
                "heartRate INTEGER," +
                "power INTEGER" +
                " )"
    /**
     * In the version-8 upgrade, old key rows are read by position 0 to 8 in this same leading
     * order. strava, runkeeper and smashrun hold the upload value written by updateUploaded.
     */
    private val TABLE_CREATE_KEY: String =
        (" ('_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "date INTEGER," +
                "time INTEGER, " +
                "distance INTEGER, " +
                "activity INTEGER, " +
                "strava INTEGER," +
                "runkeeper INTEGER, " +
                "smashrun INTEGER , " +
                "calories INTEGER , " +
                "elevation_gain INTEGER)")
    /**
     * copyGhostsLiveToHistory reads these five columns by position 0 to 4.
     */
    private val TABLE_CREATE_GHOST_SUMMARY: String =
        (" (name TEXT," +
                "distance INTEGER, " +
                "time INTEGER," +
                "speed FLOAT, " +
                "split INTEGER" +
                ")")
    /**
     * Same as the ghost summary plus key, startTime and endTime, which only
     * insertGhostSummaryTable fills in.
     */
    private val TABLE_CREATE_GHOST_HISTORY: String =
            (" ('_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "key INTEGER," +
                    "name TEXT," +
                    "distance INTEGER, " +
                    "time INTEGER," +
                    "speed FLOAT, " +
                    "split INTEGER, " +
                    "startTime INTEGER, " +
                    "endTime INTEGER" +
                    ")")
    /**
     * Every lap of a recording is one row, tied to it through key.
     */
    private val TABLE_CREATE_LAP_ALL: String =
            (" ('_id' INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "key INTEGER," +
                    "lap INTEGER, " +
                    "distance INTEGER, " +
                    "time INTEGER, " +
                    "total_distance INTEGER, " +
                    "total_time INTEGER, " +
                    "type INTEGER," +
                    "timestamp INTEGER" +
                    ")")

    /**
     * Runs only when no database file exists, so it must produce the same schema that onUpgrade
     * reaches from any older version.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // TABLE_CREATE_KEY, TABLE_CREATE_LAP_ALL, TABLE_CREATE_GHOST_HISTORY and
        // TABLE_CREATE_GHOST_SUMMARY begin with a space. The track definitions do not, so their
        // statements add the space themselves.
        sqLiteDatabase.execSQL("CREATE TABLE $TABLE_NAME_KEY$TABLE_CREATE_KEY")
        sqLiteDatabase.execSQL("CREATE TABLE $TABLE_TRACK_HISTORY $TABLE_CREATE_TRACK_HISTORY")
        sqLiteDatabase.execSQL("CREATE TABLE $TABLE_LAPS_ALL$TABLE_CREATE_LAP_ALL")
        sqLiteDatabase.execSQL("CREATE TABLE $TABLE_NAME_GHOSTS_HISTORY$TABLE_CREATE_GHOST_HISTORY")
        sqLiteDatabase.execSQL("CREATE TABLE $TABLE_TRACK_LIVE $TABLE_CREATE_TRACK_LIVE")
        sqLiteDatabase.execSQL("CREATE TABLE $TABLE_GHOSTS_LIVE$TABLE_CREATE_GHOST_SUMMARY")
    }

    /**
     * Each step checks a range of old versions, so a device several versions behind runs every
     * step it missed, in order. For example, going from 7 to 10 runs the version-8 rebuild and the
     * version-9 laps timestamp step. The calories step is skipped there, because the rebuilt key
     * table already has those columns.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion in 1..2 && newVersion >= 3) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN runkeeper INTEGER")
        }
        if (oldVersion in 1..3 && newVersion >= 4) {
            // Uses the current laps definition, which already includes total_distance, total_time,
            // type and timestamp. That is why the later laps steps start at old version 4.
            sqLiteDatabase.execSQL("CREATE TABLE $TABLE_LAPS_ALL $TABLE_CREATE_LAP_ALL")
        }
        if (oldVersion in 1..4 && newVersion >= 5) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN smashrun INTEGER")
        }
        if (oldVersion in 4..6 && newVersion >= 7) {
            val ltCursor =
                sqLiteDatabase.query(TABLE_LAPS_ALL, null, null, null, null, null, null)
            // A query with a null projection reports every column even when the table is empty.
            // getColumnIndex returns -1 if total_distance is missing.
            val columnExists = ltCursor.getColumnIndex("total_distance")
            ltCursor.close()
            if (columnExists == -1) {
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_LAPS_ALL ADD COLUMN total_distance INTEGER")
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_LAPS_ALL ADD COLUMN total_time INTEGER")
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_LAPS_ALL ADD COLUMN type INTEGER")
            }
        }
        if (oldVersion in 1..7 && newVersion >= 8) {
            // Rebuilds the key table with the current definition. Each old row is copied into
            // TEMP_TABLE and gets a new AUTOINCREMENT _id.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TEMP_TABLE $TABLE_CREATE_KEY")
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_TRACK_HISTORY $TABLE_CREATE_TRACK_HISTORY")
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME_GHOSTS_HISTORY $TABLE_CREATE_GHOST_HISTORY")
            // This cursor walks the old key table while TEMP_TABLE is filled, reading its columns
            // by position.
            val cursor = sqLiteDatabase.query(TABLE_NAME_KEY, null, null, null, null, null, null)
            while (cursor.moveToNext()) {
                val cv = ContentValues()
                cv.put("name", cursor.getString(1))
                cv.put("date", cursor.getLong(2))
                cv.put("time", cursor.getLong(3))
                cv.put("distance", cursor.getLong(4))
                // The old schema stored the activity as text. "run" becomes Constants.RUNNING, and
                // any other value, including null, becomes Constants.CYCLING.
                cv.put("activity", if ("run" == cursor.getString(5)) Constants.RUNNING else Constants.CYCLING)
                cv.put("strava", cursor.getInt(6))
                cv.put("runkeeper", cursor.getInt(7))
                cv.put("smashrun", cursor.getInt(8))
                // newKey is the recording's new _id. The points, laps and ghosts of old key oldKey
                // are re-tagged with it.
                val newKey = sqLiteDatabase.insertOrThrow("TEMP_TABLE", null, cv)
                val oldKey = cursor.getLong(0)
                // Older versions kept one point table per recording. For example, old key 12 used
                // table track12.
                val oldTrackTable = "track$oldKey"
                // A table exists if sqlite_master returns a row for that name.
                val sSelect = "select DISTINCT tbl_name from sqlite_master where tbl_name = '$oldTrackTable'"
                val mCursor = sqLiteDatabase.rawQuery(sSelect, null)
                var exists = false
                if (mCursor.count > 0) {
                    exists = true
                    mCursor.close()
                }
                mCursor.close()
                if (exists) {
                    sqLiteDatabase.execSQL(
                        "INSERT INTO $TABLE_TRACK_HISTORY(key, timeStamp, latitude, longitude, distance, altitude, speed, cadence, heartRate,power) " +
                                "SELECT " + newKey + ", " +
                                "timeStamp" + ", " +
                                "latitude, longitude, distance, altitude, speed, cadence, heartRate,power" +
                                " FROM " +
                                "track" + oldKey + ";"
                    )
                }
                // The per-recording table is dropped whether or not it existed, after its rows
                // have moved into track_history.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $oldTrackTable")
                val cv2 = ContentValues()
                cv2.put("key", newKey)
                // Lap rows already live in the shared laps table, so only their key is changed
                // from the old id to the new one.
                sqLiteDatabase.update(TABLE_LAPS_ALL, cv2, "key=?", arrayOf(oldKey.toString()))
                // Ghost results follow the same pattern, in a table named ghosts<oldKey>.
                // startTime and endTime stay null for rows copied this way.
                val oldGhostTable = "ghosts$oldKey"
                val sSelect2 = "select DISTINCT tbl_name from sqlite_master where tbl_name = '$oldGhostTable'"
                val cursorG = sqLiteDatabase.rawQuery(sSelect2, null)
                var existsG = false
                if (cursorG.count > 0) {
                    existsG = true
                    cursorG.close()
                }
                cursorG.close()
                if (existsG) {
                    sqLiteDatabase.execSQL(
                        "INSERT INTO $TABLE_NAME_GHOSTS_HISTORY(key, name, distance, time, speed, split) " +
                                "SELECT " + newKey + ", " +
                                "name, distance, time, speed, split" +
                                " FROM " +
                                "ghosts" + oldKey + ";"
                    )
                }
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $oldGhostTable")
            }
            // Replaces the old key table with the rebuilt one under the same name, so queries
            // using "key" keep working.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS key")
            sqLiteDatabase.execSQL("ALTER TABLE TEMP_TABLE RENAME TO key")
            cursor.close()
            // The live tables are dropped here and recreated by the unconditional statements at
            // the end of onUpgrade.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_TRACK_LIVE")
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_GHOSTS_LIVE")
        }
        // Databases older than version 4 got laps_all already holding this column.
        if (oldVersion in 4..8 && newVersion >= 9) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_LAPS_ALL ADD COLUMN ${DB.LAP.TIMESTAMP} INTEGER")
        }
        // Before version 8, ghosts_history is created by the rebuild step with startTime and
        // endTime already present, so only exactly version 8 needs them added.
        if (oldVersion == 8 && newVersion >= 9) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_NAME_GHOSTS_HISTORY ADD COLUMN startTime INTEGER")
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_NAME_GHOSTS_HISTORY ADD COLUMN endTime INTEGER")
        }
        // Versions below 8 get calories and elevation_gain from the key rebuild.
        if (oldVersion in 8..9 && newVersion >= 10) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN calories INTEGER")
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN elevation_gain INTEGER")
        }
        // Runs after every upgrade. IF NOT EXISTS makes it a no-op when the live tables survived,
        // and restores them after the version-8 drop.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_TRACK_LIVE $TABLE_CREATE_TRACK_LIVE")
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_GHOSTS_LIVE$TABLE_CREATE_GHOST_SUMMARY")
    }

    fun doesFieldExist(tableName: String?, fieldName: String?): Boolean {
        val database: SQLiteDatabase = this.writableDatabase
        val cursor = database.rawQuery("PRAGMA table_info($tableName)", null)
        var found = false
        if (cursor.moveToFirst()) {
            do {
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex != -1) {
                    val existingFieldName = cursor.getString(nameIndex)
                    if (existingFieldName == fieldName) {
                        found = true
                    }
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return found
    }

    /**
     * Creates the summary row when recording starts. The name is formatted from the start time in
     * milliseconds, while date stays in seconds. strava and runkeeper are set to -1, and smashrun,
     * time and distance stay null. insertOrThrow throws a SQLException on failure, so the returned
     * value is the new _id.
     */
    fun startNewTrack(startTimeSeconds: Long, activity: Int): Long {
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put("name", Conversions.timeToDateShort(startTimeSeconds * 1000))
        cv.put("date", startTimeSeconds)
        cv.put("activity", activity)
        cv.put("strava", -1)
        cv.put("runkeeper", -1)
        return db.insertOrThrow("key", null, cv)
    }

    /**
     * Overwrites the summary of an existing recording. It returns the number of rows updated,
     * which is 1 for a stored id and 0 for an id with no row. A negative id returns -1 without
     * touching the database.
     */
    fun saveTrack(
        trackID: Long,
        startTime: Long,
        distance: Long,
        time: Long,
        activity: Int,
        calories: Int,
        elevationGain: Int
    ): Int {
        return if (trackID >= 0) {
            val db = this.writableDatabase
            val cv = ContentValues()
            cv.put("name", Conversions.timeToDateShort(startTime * 1000))
            cv.put("date", startTime)
            cv.put("time", time)
            cv.put("distance", distance)
            cv.put("activity", activity)
            // Calories and elevation gain are written only if the key table has the newer columns.
            if (doesFieldExist("key", "elevation_gain")) {
                cv.put("calories", calories)
                cv.put("elevation_gain", elevationGain)
            }
            db.update("key", cv, "_id =" + trackID, null)
        } else {
            -1
        }
    }

    /**
     * Same as the overload above, but leaves calories and elevation_gain unchanged.
     */
    fun saveTrack(trackID: Long, startTime: Long, distance: Long, time: Long, activity: Int): Int {
        return if (trackID >= 0) {
            val db = this.writableDatabase
            val cv = ContentValues()
            cv.put("name", Conversions.timeToDateShort(startTime * 1000))
            cv.put("date", startTime)
            cv.put("time", time)
            cv.put("distance", distance)
            cv.put("activity", activity)
            db.update("key", cv, "_id =$trackID", null)
        } else {
            -1
        }
    }

    /**
     * Copies every live point into track_history under _id, reading by position in the
     * TABLE_CREATE_TRACK_LIVE order. The live table itself is left as it is.
     */
    private fun copyTrackLiveToHistory(dbTracking: SQLiteDatabase, _id: Long) {
        val cursor = dbTracking.query(TABLE_TRACK_LIVE, null, null, null, null, null, null)
        while (cursor.moveToNext()) {
            val cv = ContentValues()
            cv.put("key", _id)
            cv.put("timeStamp", cursor.getLong(0))
            cv.put("latitude", cursor.getDouble(1))
            cv.put("longitude", cursor.getDouble(2))
            cv.put("distance", cursor.getInt(3))
            cv.put("altitude", cursor.getFloat(4))
            cv.put("speed", cursor.getFloat(5))
            cv.put("cadence", cursor.getInt(6))
            cv.put("heartRate", cursor.getInt(7))
            cv.put("power", cursor.getInt(8))
            dbTracking.insertOrThrow(TABLE_TRACK_HISTORY, null, cv)
        }
        cursor.close()
    }

    /**
     * Copies every live ghost row into ghosts_history under _id. startTime and endTime stay null.
     */
    private fun copyGhostsLiveToHistory(db: SQLiteDatabase, _id: Long) {
        val cursor = db.query(TABLE_GHOSTS_LIVE, null, null, null, null, null, null)
        while (cursor.moveToNext()) {
            val cv = ContentValues()
            cv.put("key", _id)
            cv.put("name", cursor.getString(0))
            cv.put("distance", cursor.getInt(1))
            cv.put("time", cursor.getInt(2))
            cv.put("speed", cursor.getFloat(3))
            cv.put("split", cursor.getInt(4))
            db.insertOrThrow(TABLE_NAME_GHOSTS_HISTORY, null, cv)
        }
        cursor.close()
    }

    /**
     * Rebuilds a summary from a recording's stored points and returns the update count. It returns
     * -1 for a negative id and -2 when there are fewer than two points. It uses the first and last
     * rows as the query returns them, with no ORDER BY. For example, timestamps 100 and 220 with a
     * last distance of 300 give time 120 and distance 300.
     */
    fun saveTrackRecovery(context: Context, trackID: Long, activity: Int): Int {
        return if (trackID >= 0) {
            val db = this.writableDatabase
            val cv = ContentValues()
            val tracks = db.query(
                TABLE_TRACK_HISTORY,
                arrayOf("timeStamp", "distance"),
                "key=?",
                arrayOf(trackID.toString()),
                null,
                null,
                null
            )
            if (tracks.count < 2) {
                tracks.close()
                -2
            } else {
                //tracks have at least two entries
                tracks.moveToFirst()
                val firstTime = tracks.getLong(0)
                tracks.moveToLast()
                val lastTime = tracks.getLong(0)
                val time = (lastTime - firstTime)
                // The cursor is still on the last row, so this is the distance stored with the
                // final point.
                val dist = tracks.getLong(1).toFloat()
                tracks.close()
                cv.put("name", context.getString(R.string.recovered)
                        + Conversions.timeToDateShort(firstTime * 1000))
                cv.put("date", firstTime)
                cv.put("time", time)
                cv.put("distance", dist)
                cv.put("activity", activity)
                db.update("key", cv, "_id =" + trackID, null)
            }
        } else {
            -1
        }
    }

    /**
     * Inserts a complete summary row in one step and returns its _id. Calories and elevation gain
     * are stored only when positive, and otherwise stay null.
     */
    fun saveTrackKey(name: String?, startTime: Long, distance: Long, time: Long, activity: Int, calories: Int, elevationGain: Int): Long {
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("date", startTime)
        cv.put("time", time)
        cv.put("distance", distance)
        cv.put("activity", activity)
        cv.put("strava", -1)
        cv.put("runkeeper", -1)
        if (calories > 0) {
            cv.put("calories", calories)
        }
        if (elevationGain > 0) {
            cv.put("elevation_gain", elevationGain)
        }
        val newKey = db.insertOrThrow("key", null, cv)
        return if (newKey < 0) {
            -1L
        } else newKey
    }

    /**
     * Removes the summary row and all points, ghost results and laps tagged with the same id.
     */
    fun deleteTrack(_id: Long) {
        val db = this.writableDatabase
        val ids = arrayOf(_id.toString())
        db.delete("key", "_id=?", ids)
        db.delete(TABLE_NAME_GHOSTS_HISTORY, "key = ?", ids)
        db.delete(TABLE_TRACK_HISTORY, "key = ?", ids)
        db.delete(TABLE_LAPS_ALL, "key = ?", ids)
    }

    /**
     * Empties the summary, live and laps tables. It then drops every other table not listed in
     * tablesToKeep, so track_history and ghosts_history are dropped rather than emptied.
     */
    fun clearDatabase() {
        val db = this.writableDatabase
        db.delete("key", null, null)
        db.delete(TABLE_TRACK_LIVE, null, null)
        db.delete(TABLE_GHOSTS_LIVE, null, null)
        db.delete(TABLE_LAPS_ALL, null, null)
        // android_metadata and sqlite_sequence are tables kept by Android and by SQLite for
        // AUTOINCREMENT, so they are never dropped.
        val tablesToKeep = listOf("android_metadata", "sqlite_sequence", "key", TABLE_TRACK_LIVE, TABLE_GHOSTS_LIVE, TABLE_LAPS_ALL)
        val tableNames = mutableListOf<String>()

        // Get all table names
        val cursor: Cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            // Column 1 of sqlite_master is the object name.
            val tableName = cursor.getString(1)
            if (!tablesToKeep.contains(tableName)) {
                tableNames.add(tableName)
            }
            cursor.moveToNext()
        }
        cursor.close()

        // Drop all tables except the ones to keep
        for (table in tableNames) {
            db.execSQL("DROP TABLE IF EXISTS $table")
        }
    }

    /**
     * Empties all recording-history tables but keeps their schema. The live tables are not
     * touched.
     */
    fun clearSavedDatabases() {
        val db = this.writableDatabase
        db.delete("key", null, null)
        db.delete(TABLE_LAPS_ALL, null, null)
        db.delete(TABLE_NAME_GHOSTS_HISTORY, null, null)
        db.delete(TABLE_TRACK_HISTORY, null, null)
    }

    /**
     * Returns the highest _id in the key table, or -1 when it is empty. use closes the cursor even
     * on the early return.
     */
    fun getLastTrackId(): Long {
        val db: SQLiteDatabase = this.writableDatabase
        val cursor: Cursor = db.rawQuery("SELECT _id from key order by _id DESC limit 1", null)

        cursor.use {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0)
            }
        }
        return -1L
    }

    /**
     * newValues must carry the key and point columns of track_history. insert returns -1 on
     * failure instead of throwing. Observers of the TrackContract points URI are notified either
     * way.
     */
    fun newLocationEntry(context: Context, newValues: ContentValues?) {
        val db = this.writableDatabase
        db.insert(TABLE_TRACK_HISTORY, null, newValues)
        val cr = context.contentResolver
        cr.notifyChange(TrackContract.TrackPoints.CONTENT_URI, null)
    }

    /**
     * Returns all summaries, newest _id first.
     */
    fun getHistory(): Cursor {
        val db = this.readableDatabase
        return db.rawQuery("SELECT * FROM key ORDER BY _id DESC", null)
    }

    /**
     * Returns every ghost result stored for one recording, with all columns.
     */
    fun getGhostResults(rowId: Long): Cursor {
        val db = this.readableDatabase
        return db.query(
            TABLE_NAME_GHOSTS_HISTORY,
            null,
            "key = ?", arrayOf(
                rowId.toString()
            ), null, null, null
        )
    }

    /**
     * Returns the points of one recording in this fixed column order, so callers can read them by
     * index.
     */
    fun getTrackingRows(rowId: Long): Cursor {
        val db = this.readableDatabase
        return db.query(
            TABLE_TRACK_HISTORY,
            arrayOf(
                "timeStamp",
                "latitude",
                "longitude",
                "distance",
                "altitude",
                "speed",
                "cadence",
                "heartRate",
                "power"
            ),
            "key = ?", arrayOf(
                rowId.toString()
            ), null, null, null
        )
    }

    fun getSummary(rowId: Long): Cursor {
        val db = this.readableDatabase
        // rowId is a Long, so the interpolated value is always a plain number.
        return db.rawQuery("SELECT * FROM key WHERE _id=$rowId"
            , null)
    }

    /**
     * Returns Constants.CYCLING when no summary row exists for rowId.
     */
    fun getActivityTypeForRow(rowId: Long): Int {
        val db = this.readableDatabase
        val summaryRow: Cursor = db.rawQuery("SELECT activity FROM key WHERE _id=$rowId", null)
        var activityType = Constants.CYCLING
        if (summaryRow.count > 0) {
            summaryRow.moveToFirst()
            activityType = summaryRow.getInt(0)
        }
        summaryRow.close()
        return activityType
    }

    /**
     * Adds one ghost result row for recording id. insert returns -1 on failure without throwing.
     */
    fun insertGhostSummaryTable(id: Long, name: String?, distance: Long,
                                time: Int, speed: Float, split: Int, startTime: Long, endTime: Long) {
        val db = this.writableDatabase
        val cv = ContentValues()
        cv.put("key", id)
        cv.put("name", name)
        cv.put("distance", distance)
        cv.put("speed", speed)
        cv.put("time", time)
        cv.put("split", split)
        cv.put("startTime", startTime)
        cv.put("endTime", endTime)
        db.insert(TABLE_NAME_GHOSTS_HISTORY, null, cv)
    }

    /**
     * site_code 0 sets strava, 1 sets smashrun and 2 sets runkeeper. Any other code leaves cv
     * empty, and SQLiteDatabase.update rejects empty values with an IllegalArgumentException.
     */
    fun updateUploaded(rowId: Long, site_code: Int, value: Long) {
        val db = this.writableDatabase
        val cv = ContentValues()
        when (site_code) {
            0 -> {
                cv.put("strava", value)
            }
            1 -> {
                cv.put("smashrun", value)
            }
            2 -> {
                cv.put("runkeeper", value)
            }
        }
        db.update("key", cv, "_id=?", arrayOf(rowId.toString()))
    }

    /**
     * Returns only the columns needed to replay a recording as a ghost.
     */
    fun getTrackingHistoryForGhost(rowId: Long): Cursor {
        val db = this.readableDatabase
        return db.rawQuery("SELECT timeStamp,latitude, longitude, distance, altitude, speed FROM $TABLE_TRACK_HISTORY WHERE key = $rowId",
                null
        )
    }

    /**
     * Returns the stored date, which startNewTrack writes in seconds, or -1 when there is no such
     * row.
     */
    fun getStartTime(rowId: Long): Long {
        val db = this.readableDatabase
        val cursor: Cursor = db.rawQuery("SELECT date FROM key WHERE _id = $rowId", null)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            val rv = cursor.getLong(0)
            cursor.close()
            return rv
        }
        cursor.close()
        return -1
    }

    /**
     * distance is cumulative, so the last returned row gives the recording's total. It returns 0
     * when there are no points.
     */
    fun getDistance(rowId: Long): Int {
        val db = this.readableDatabase
        val cursor: Cursor =
            db.rawQuery("SELECT distance FROM $TABLE_TRACK_HISTORY WHERE key = $rowId", null)
        if (cursor.count > 0) {
            cursor.moveToLast()
            val rv = cursor.getInt(0)
            cursor.close()
            return rv
        }
        cursor.close()
        return 0
    }

    /**
     * One ContentValues is reused, but every field is overwritten on each pass, so no lap inherits
     * values from the previous one. Each lap becomes its own row.
     */
    fun saveLaps(key: Long, laps: ArrayList<LapManager.Lap>) {
        val db = this.writableDatabase
        val cv = ContentValues()
        for (l in laps) {
            cv.put("key", key)
            cv.put(DB.LAP.LAP_NUMBER, l.lap)
            cv.put(DB.LAP.DISTANCE, l.distance)
            cv.put(DB.LAP.TIME, l.time)
            cv.put(DB.LAP.TOTAL_DISTANCE, l.totalDistance)
            cv.put(DB.LAP.TOTAL_TIME, l.totalTime)
            cv.put(DB.LAP.TYPE, l.type)
            cv.put(DB.LAP.TIMESTAMP, l.timestamp)
            db.insert(TABLE_LAPS_ALL, null, cv)
        }
    }

    /**
     * In "lap INTEGER" the word INTEGER acts as a column alias, so every result column is named
     * INTEGER. Callers must read by index 0 to 6. timeStamp matches the timestamp column because
     * SQLite column names ignore case.
     */
    fun getLaps(key: Long): Cursor {
        val db = this.readableDatabase
        return db.rawQuery(
            "SELECT lap INTEGER, distance INTEGER, time INTEGER," +
                    "total_distance INTEGER, total_time INTEGER, type INTEGER , timeStamp INTEGER FROM $TABLE_LAPS_ALL WHERE key = $key",
            null
        )
    }

    /*
    * Calculate the pace over the last unit of distance of a track.
    */
    fun getLastUnit(trackId: Long, metric: Boolean, distance: Int): Float {
        // Keeps rows whose distance is at least this far back: the last km, or the last mile. For
        // example, distance 5000 with metric true gives 4000.
        var lastUnit = if (metric) {
            distance - 1000
        } else {
            distance - 1609
        }
        // 0 is returned when fewer than two points lie inside the last unit.
        var pace = 0f
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_TRACK_HISTORY, arrayOf(
                "timeStamp",
                "distance"
            ),
            "distance>= ? AND key =?", arrayOf(
                "" + lastUnit, "" + trackId
            ), null, null, null
        )
        // Pace is distance covered per stored time unit between the first and last matching rows.
        // For example, 4000 to 5000 metres over timestamps 1000 to 1300 gives 1000 / 300 ≈ 3.33.
        // Equal timestamps make the float division give Infinity, or NaN when dist is also 0.
        if (cursor.count > 1) {
            cursor.moveToFirst()
            val firstDistance = cursor.getInt(1)
            val firstTime = cursor.getLong(0)
            cursor.moveToLast()
            val lastDistance = cursor.getInt(1)
            val lastTime = cursor.getLong(0)
            cursor.close()
            val dist = lastDistance - firstDistance
            val time = (lastTime - firstTime).toInt()
            pace = dist.toFloat() / time
        }
        cursor.close()
        return pace
    }

    /*
    * Get a list of gps points from specific track
    */
    suspend fun getTrackPoints(recordingID: Long): List<Point> {
        // Reads one recording's coordinates in the order the query returns them.
        val db = this.readableDatabase
        val c = db.rawQuery(
            "SELECT latitude , longitude FROM $TABLE_TRACK_HISTORY WHERE key = $recordingID",
            null
        )
        return c.use {
            val trackPoints: MutableList<Point> = ArrayList()
            if (c.moveToFirst()) {
                do {
                    val latitude = c.getDouble(0)
                    // Rows whose latitude equals the pause or resume marker value are skipped, so
                    // only real positions are returned. Point.fromLngLat takes longitude first.
                    if (latitude != DB.Track.PAUSE_LATITUDE && latitude != DB.Track.RESUME_LATITUDE) {
                        trackPoints.add(Point.fromLngLat(c.getDouble(1), latitude))
                    }
                } while (c.moveToNext())
            }
            // Returning from inside use exits the function, and use still closes the cursor.
            return trackPoints
        }
    }
}
