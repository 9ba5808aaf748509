/*
 * Stores ghosts in a SQLite database with four tables: main holds one row per ghost, points holds
 * each ghost's recorded samples keyed by the main row's _id, manual holds interval rows keyed by
 * ghost_key, and leaderboard is created alongside them. Callers get the single shared helper
 * through getInstance, which also records whether the device is a watch; onUpgrade reads that flag
 * when moving a version 8 file to the current schema. Readers either hand back raw cursors, which
 * the caller must close, or walk one ghost's points into lists, arrays or map features. Deleting a
 * ghost clears its main, points and manual rows together, and two AsyncTask subclasses run the
 * point queries off the calling thread.
 */
package com.altaza.ghostracer.shared.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.os.AsyncTask
import android.util.SparseArray

import com.altaza.ghostracer.shared.Utils.SystemUtils
import com.altaza.ghostracer.shared.geographic.Position
import com.altaza.ghostracer.shared.ghost.Ghost
import com.altaza.ghostracer.shared.ghost.GhostInterval
import com.google.android.gms.maps.model.LatLng

import java.util.ArrayList
import java.util.Arrays

import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

import timber.log.Timber

/**
 * Opens the Ghosts.db file at schema version 10; SQLiteOpenHelper calls onCreate for a new file
 * and onUpgrade when the stored version is lower.
 */
class GhostsDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "Ghosts.db", null, 10) {
    /**
     * Shared by the main table and the TEMP_TABLE built during the version 8 migration, which
     * reads old rows by position 0 to 17 and so depends on these first columns keeping this order.
     */
    private val TABLE_CREATE_KEY = " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT, distance REAL, elevation INTEGER, cat INTEGER, grade REAL,time INTEGER,effort_id INTEGER,downloaded INTEGER,start_lat REAL,start_lng REAL,end_lat REAL,end_lng REAL,start_bearing INTEGER,end_bearing INTEGER,enabled INTEGER,auto_cancel INTEGER,strava_segment_id INTEGER, activity INTEGER, leaderboard_id INTEGER, leaderboard_ajust INTEGER)"
    private val DATABASE_CREATE_MAIN = "CREATE TABLE " + TABLE_NAME_KEY + TABLE_CREATE_KEY
    private val DATABASE_CREATE_MANUAL_GHOST_TABLE =
        "CREATE TABLE " + MANUAL_TABLE_NAME + " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, ghost_key INTEGER," + "name TEXT, type INTEGER, amount INTEGER, target REAL)"

    /**
     * Only logs the schema version and each user table name; it changes nothing in the database.
     */
    override fun onOpen(db: SQLiteDatabase) {
        Timber.d("db version = %d", db.version)
        val cursor = db.rawQuery(
            "SELECT * FROM sqlite_master WHERE type='table';",
            null
        )
        // With no rows, moveToFirst leaves the cursor after the last row, so the loop body never
        // runs.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val tableName = cursor.getString(1)
            // Skips android_metadata, which Android creates, and sqlite_sequence, which SQLite
            // keeps for AUTOINCREMENT counters.
            if (tableName != "android_metadata" && tableName != "sqlite_sequence") {
                Timber.d("has table %s", tableName)
            }
            cursor.moveToNext()
        }
        cursor.close()
    }

    override fun onCreate(db: SQLiteDatabase) {
        createTable(db)
    }

    /**
     * Creates all four tables at the current schema; none declares a foreign key, so the order of
     * the four statements does not matter.
     */
    private fun createTable(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE_MAIN)
        sqLiteDatabase.execSQL(DATABASE_CREATE_MANUAL_GHOST_TABLE)
        sqLiteDatabase.execSQL(TABLE_CREATE_POINTS)
        sqLiteDatabase.execSQL(TABLE_CREATE_LEADERBOARD)
    }

    /**
     * Each block is chosen by a range check on oldVersion, so one call can run more than one
     * block. From 9 to 10 only the last block runs. From 8 to 10 the middle block builds the full
     * current schema and the last block is skipped because oldVersion is not 9. Below 8 every
     * table is dropped and recreated empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 8) {
            removeTables(db)
            onCreate(db)
        }
        // Rebuild the main table and move every effortN table into the shared points table
        if (oldVersion in 8..8 && newVersion >= 9) {
            // On a watch the old data is discarded rather than migrated, and return skips the
            // blocks that follow.
            if (watch) {
                Timber.d( "device = watch")
                removeTables(db)
                onCreate(db)
                return
            }
            // TEMP_TABLE already has every current column, so copied rows get nulls in the columns
            // that are not put below.
            db.execSQL("CREATE TABLE IF NOT EXISTS TEMP_TABLE $TABLE_CREATE_KEY")
            db.execSQL(TABLE_CREATE_POINTS)
            db.execSQL(TABLE_CREATE_LEADERBOARD)
            // Reads every row of the old main table, which still uses the version 8 layout.
            val cursor = db.query(
                TABLE_NAME_KEY,
                null,
                null,
                null,
                null,
                null,
                null
            )
            while (cursor.moveToNext()) {
                val values = ContentValues().apply {
                    put("type", cursor.getInt(1))
                    put("name", cursor.getString(2))
                    put("distance", cursor.getFloat(3))
                    put("elevation", cursor.getInt(4))
                    put("cat", cursor.getInt(5))
                    put("grade", cursor.getFloat(6))
                    put("time", cursor.getInt(7))
                    put("effort_id", cursor.getInt(8))
                    put("downloaded", cursor.getInt(9))
                    put("start_lat", cursor.getDouble(10))
                    put("start_lng", cursor.getDouble(11))
                    put("end_lat", cursor.getDouble(12))
                    put("end_lng", cursor.getDouble(13))
                    put("start_bearing", cursor.getInt(14))
                    put("end_bearing", cursor.getInt(15))
                    // Written as 1 instead of being copied from column 16, so every migrated ghost
                    // comes out enabled.
                    put("enabled", 1)
                    put("auto_cancel", cursor.getInt(17))
                }
                // The copied row gets a fresh _id in TEMP_TABLE, and its points and manual rows
                // are re-keyed to this value because the old key does not carry over.
                val segment_id = db.insertOrThrow("TEMP_TABLE", null, values)
                val key = cursor.getLong(0)
                // For these two types the samples live in a separate table named effort followed
                // by the old key; for any other type the related rows are in manual under the old
                // key.
                if (cursor.getInt(1) == Ghost.NORMAL || cursor.getInt(1) == Ghost.GUIDE) {
                    val table_name_effort = "effort$key"
                    // Looks the effort table up in sqlite_master first, so the INSERT ... SELECT
                    // below runs only when the source table exists.
                    val effortTableCursor = db.rawQuery(
                        "select DISTINCT tbl_name from sqlite_master where tbl_name = '$table_name_effort'",
                        null
                    )
                    var tableExists = false
                    if (effortTableCursor.count > 0) {
                        tableExists = true
                        effortTableCursor.close()
                    }
                    effortTableCursor.close()
                    if (tableExists) {
                        // Copies all samples in one statement and stamps each with the new id. For
                        // example, old key 5 receiving new id 3 copies every row of effort5 into
                        // points with key 3.
                        db.execSQL("INSERT INTO points(key, time, latitude, longitude, distance, velocity, altitude) SELECT $segment_id, time, latitude, longitude, distance, velocity, altitude FROM effort$key;")
                    }
                    db.execSQL("DROP TABLE IF EXISTS effort$key")
                } else {
                    // Re-points the manual rows from the old main _id to the new TEMP_TABLE _id.
                    var values = ContentValues()
                    values.put("ghost_key", segment_id)
                    db.update(
                        MANUAL_TABLE_NAME,
                        values,
                        "ghost_key=?",
                        arrayOf(key.toString())
                    )
                }
            }
            // Runs only after the loop has copied every row, then TEMP_TABLE takes over the name
            // main.
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME_KEY")
            db.execSQL("ALTER TABLE TEMP_TABLE RENAME TO $TABLE_NAME_KEY")
            cursor.close()
        }
        // ALTER TABLE leaves the four new columns null on existing rows, and the leaderboard table
        // is created here as well.
        if ((oldVersion in 9..9) && newVersion >= 10) {
            db.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN strava_segment_id INTEGER")
            db.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN activity INTEGER")
            db.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN leaderboard_id INTEGER")
            db.execSQL("ALTER TABLE $TABLE_NAME_KEY ADD COLUMN leaderboard_ajust INTEGER")
            db.execSQL(TABLE_CREATE_LEADERBOARD)
        }
    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
     * newer file opens with its schema unchanged.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    /**
     * Collects the names first and drops them only after the cursor over sqlite_master is closed,
     * so the schema does not change while it is being read.
     */
    private fun removeTables(db: SQLiteDatabase) {
        val data = ArrayList<String>()
        val cursor = db.rawQuery(
            "SELECT * FROM sqlite_master WHERE type='table';",
            null
        )
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val tableName = cursor.getString(1)
            if (tableName != "android_metadata" && tableName != "sqlite_sequence") {
                data.add(tableName)
            }
            cursor.moveToNext()
        }
        cursor.close()
        for (d in data) {
            db.execSQL("DROP TABLE IF EXISTS $d")
        }
    }

    /**
     * Empties all four tables but keeps them; AUTOINCREMENT counters in sqlite_sequence are not
     * reset, so ids given later keep rising.
     */
    fun clearDatabase() {
        val database = writableDatabase
        database.execSQL("delete from main")
        database.execSQL("delete from manual")
        database.execSQL("delete from points")
        database.execSQL("delete from leaderboard")
    }

    /**
     * Returns every main column in schema order, and the caller owns the cursor and must close it.
     */
    fun getGhosts(): Cursor {
        val database = readableDatabase
        return database.rawQuery("SELECT * FROM main", null)
    }

    fun getEnabledGhosts(): Cursor {
        val database = readableDatabase
        return database.rawQuery(
            "SELECT * FROM main WHERE enabled = 1",
            null
        )
    }

    /**
     * Unlike getEnabledGhosts, this also requires downloaded = 1.
     */
    fun getDisabledGhosts(): Cursor {
        val database = readableDatabase
        return database.rawQuery(
            "SELECT * FROM main WHERE downloaded = 1 AND enabled = 0",
            null
        )
    }

    /**
     * Selects the samples of one ghost by its main _id, with columns in the order listed here;
     * there is no ORDER BY.
     */
    fun getEffort(rowId: Long): Cursor {
        val db = readableDatabase
        return db.query(
            TABLE_NAME_POINTS,
            arrayOf("time", "latitude", "longitude", "distance", "velocity", "altitude"),
            "key = ?", arrayOf(rowId.toString()), null, null, null
        )
    }


    /**
     * Returns null instead of an empty array when nothing matches. The index starts at -1 and is
     * raised before each write, so the first id lands in slot 0 and the last in slot count - 1.
     */
    fun ghostIdList(): IntArray? {
        val database = readableDatabase
        val cursor = database.rawQuery(
            "SELECT _id FROM main WHERE downloaded = 1 AND enabled = 1 AND (type = 0 OR type = 1)",
            null
        )
        return if (cursor.count > 0) {
            val idList =
                IntArray(cursor.count)
            var i = -1
            while (cursor.moveToNext()) {
                i++
                idList[i] = cursor.getInt(0)
            }
            cursor.close()
            idList
        } else {
            cursor.close()
            null
        }
    }

    fun GetPolyline(context: Context?, ghostId: Int): List<LatLng>? {
        val database = readableDatabase
        val line: MutableList<LatLng> = ArrayList()
        // Binds the id as a query argument; a ghost with no points yields null rather than an
        // empty list.
        val cursor = database.rawQuery("SELECT latitude, longitude FROM points WHERE key = ?", arrayOf(ghostId.toString()))
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val lat = cursor.getDouble(0)
                val lon = cursor.getDouble(1)
                line.add(LatLng(lat, lon))
            }
            cursor.close()
            return line
        } else {
            cursor.close()
            return null
        }
    }

    /**
     * Builds one LineString feature per downloaded, enabled ghost of the given type. It calls no
     * suspending function, so both queries run on whatever thread or dispatcher the caller uses.
     */
    suspend fun getAllGhostLines(ghostType: Int): List<Feature> {
        val database = readableDatabase
        val ghostLines: MutableList<Feature> = ArrayList()
        val cursor = database.rawQuery(
            "SELECT _id FROM main WHERE downloaded = 1 AND enabled = 1 AND type = $ghostType",
            null
        )
        Timber.d("ghost count = %d", cursor.count)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val pointCursor = database.rawQuery(
                    "SELECT latitude, longitude FROM points WHERE key = ${cursor.getLong(0)}",
                    null
                )
                // A ghost with no points adds no feature, so the list can be shorter than the
                // ghost count logged above.
                if (pointCursor.count > 0) {
                    val points = ArrayList<Point>()
                    while (pointCursor.moveToNext()) {
                        // GeoJSON points take longitude first, so the columns are swapped:
                        // latitude 51.5 and longitude -0.1 become Point.fromLngLat(-0.1, 51.5).
                        points.add(Point.fromLngLat(pointCursor.getDouble(1), pointCursor.getDouble(0)))
                    }
                    ghostLines.add(Feature.fromGeometry(LineString.fromLngLats(points)))
                }
                pointCursor.close()
            }
        }
        cursor.close()
        return ghostLines
    }

    fun getManualTable(): Cursor {
        val database = readableDatabase
        return database.rawQuery("SELECT * FROM manual", null)
    }

    /**
     * The array is sized to the row count and each slot is filled in turn, so a ghost without
     * manual rows gives a zero-length array, not null.
     */
    fun getIntervalArray(id: Int): Array<GhostInterval.Interval?> {
        val database = readableDatabase
        val cursor = database.rawQuery(
            "SELECT name,type,amount,target FROM manual WHERE ghost_key = $id",
            null
        )
        val intervals = arrayOfNulls<GhostInterval.Interval>(cursor.count)
        if (cursor.count > 0) {
            for (i in 0 until cursor.count) {
                cursor.moveToNext()
                intervals[i] = GhostInterval.Interval()
                intervals[i]!!.name = cursor.getString(0)
                intervals[i]!!.type = cursor.getInt(1)
                intervals[i]!!.amount = cursor.getInt(2)
                intervals[i]!!.target = cursor.getFloat(3)
            }
        }
        cursor.close()
        return intervals
    }

    /**
     * Returns enabled and downloaded ghosts keyed by _id. An empty result gives an empty map, and
     * both branches return the same object.
     */
    fun GetGhosts(): SparseArray<Ghost> {
        val ghosts = SparseArray<Ghost>()
        val database = writableDatabase
        val cursor = database.rawQuery(
            "SELECT _id ,type, name , distance , elevation , cat , grade ,time ," +
                    "downloaded ,start_lat ,start_lng ,end_lat ,end_lng ,start_bearing ,end_bearing, auto_cancel FROM main WHERE enabled= 1",
            null
        )
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                //select only downloaded ghosts
                if (cursor.getInt(8) == 1) {
                    val ghost = Ghost()
                    ghost.id = cursor.getInt(0)
                    ghost.type = cursor.getInt(1)
                    ghost.name = cursor.getString(2)
                    // distance is stored as REAL and read with getLong, so the fraction is
                    // dropped: 1234.7 becomes 1234.
                    ghost.distance = cursor.getLong(3)
                    ghost.elevation = cursor.getInt(4)
                    ghost.cat = cursor.getInt(5)
                    ghost.grade = cursor.getFloat(6)
                    ghost.time = cursor.getInt(7)
                    // Start uses columns 9 and 10 with bearing 13, finish uses 11 and 12 with
                    // bearing 14; both lines are built only after both locations are set.
                    var location = Location("start")
                    location.latitude = cursor.getDouble(9)
                    location.longitude = cursor.getDouble(10)
                    location.bearing = cursor.getInt(13).toFloat()
                    ghost.startLocation = location
                    location = Location("finish")
                    location.latitude = cursor.getDouble(11)
                    location.longitude = cursor.getDouble(12)
                    location.bearing = cursor.getInt(14).toFloat()
                    ghost.autoCancel = cursor.getInt(15)
                    ghost.finishLocation = location
                    ghost.startLine = Position.createLine(ghost.startLocation)
                    ghost.finishLine = Position.createLine(ghost.finishLocation)
                    ghosts.put(ghost.id, ghost)
                }
            }
            cursor.close()
            return ghosts
        } else {
            cursor.close()
            return ghosts
        }
    }

    /**
     * Does not filter on enabled or downloaded. An unknown id gives a new default Ghost instead of
     * null, so callers see only default fields.
     */
    fun GetGhost(id: Int): Ghost {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT _id , type , name , distance , elevation , cat , grade ,time ," +
                    "downloaded ,start_lat ,start_lng ,end_lat ,end_lng ,start_bearing ,end_bearing,auto_cancel" +
                    " FROM main WHERE _id=$id", null
        )
        return if (cursor.moveToFirst()) {
            val ghost = Ghost()
            ghost.id = cursor.getInt(0)
            ghost.type = cursor.getInt(1)
            ghost.name = cursor.getString(2)
            ghost.distance = cursor.getLong(3)
            ghost.elevation = cursor.getInt(4)
            ghost.cat = cursor.getInt(5)
            ghost.grade = cursor.getFloat(6)
            ghost.time = cursor.getInt(7)
            var location = Location("start")
            location.latitude = cursor.getDouble(9)
            location.longitude = cursor.getDouble(10)
            location.bearing = cursor.getInt(13).toFloat()
            ghost.startLocation = location
            location = Location("finish")
            location.latitude = cursor.getDouble(11)
            location.longitude = cursor.getDouble(12)
            location.bearing = cursor.getInt(14).toFloat()
            ghost.finishLocation = location
            ghost.startLine = Position.createLine(ghost.startLocation)
            ghost.finishLine = Position.createLine(ghost.finishLocation)
            ghost.autoCancel = cursor.getInt(15)
            cursor.close()
            ghost
        } else {
            cursor.close()
            Ghost()
        }
    }

    /**
     * Same lookup as GetPolyline, but fills a fixed-size array through the same index pattern as
     * ghostIdList and returns null when there are no points.
     */
    fun GetRoute(context: Context?, ghostId: Int): Array<LatLng?>? {
        val database = readableDatabase
        val cursor = database.rawQuery("SELECT latitude, longitude FROM points WHERE key = ?", arrayOf(ghostId.toString()))
        if (cursor.count > 0) {
            val route =
                arrayOfNulls<LatLng>(cursor.count)
            var i = -1
            while (cursor.moveToNext()) {
                i++
                val position = LatLng(cursor.getDouble(0), cursor.getDouble(1))
                route[i] = position
            }
            cursor.close()
            return route
        }
        cursor.close()
        return null
    }

    /**
     * Returns the time column of every sample for the ghost, or null when it has none.
     */
    fun GetTimes(context: Context?, ghostId: Int): IntArray? {
        val database = readableDatabase
        val cursor = database.rawQuery("SELECT time FROM points WHERE key=$ghostId", null)
        if (cursor.count > 0) {
            val time = IntArray(cursor.count)
            var i = -1
            while (cursor.moveToNext()) {
                i++
                time[i] = cursor.getInt(0)
            }
            cursor.close()
            return time
        }
        cursor.close()
        return null
    }

    /**
     * The caller must close this cursor; columns come back in the order distance, velocity,
     * altitude.
     */
    fun getGhostRealTimeValues(ghostId: Int): Cursor {
        val database = readableDatabase
        return database.rawQuery(
            "SELECT distance, velocity, altitude FROM points WHERE key=$ghostId",
            null
        )
    }

    /**
     * Counts by loading every main row and reading the cursor count.
     */
    fun getGhostCount(): Int {
        val database = readableDatabase
        val cursor = database.rawQuery("SELECT  * FROM main", null)
        val count = cursor.count
        cursor.close()
        return count
    }

    /**
     * insertOrThrow raises SQLException on failure instead of returning -1; the returned row id is
     * the key that points and manual rows use.
     */
    fun insertGhost(values: ContentValues?): Long {
        val database = writableDatabase
        return database.insertOrThrow(TABLE_NAME_KEY, null, values)
    }

    fun insertManualTable(values: ContentValues?): Long {
        val database = writableDatabase
        return database.insertOrThrow(MANUAL_TABLE_NAME, null, values)
    }

    /**
     * Removes the ghost row and the points and manual rows whose key matches its id.
     */
    fun deleteGhost(_id: Long) {
        val database = writableDatabase
        database.delete("main", "_id=?", arrayOf(_id.toString()))
        database.delete("points", "key = ?", arrayOf(_id.toString()))
        database.delete("manual", "ghost_key = ?", arrayOf(_id.toString()))
    }

    /**
     * Applies the same three deletes to each id in turn.
     */
    fun deleteGhosts(selected: LongArray) {
        val database = writableDatabase
        for (id in selected) {
            database.delete(
                "main",
                "_id=?",
                arrayOf(id.toString())
            )
            database.delete(
                "points",
                "key = ?",
                arrayOf(id.toString())
            )
            database.delete(
                "manual",
                "ghost_key = ?",
                arrayOf(id.toString())
            )
        }
    }

    /**
     * Sets enabled to 1 or 0; an id with no row changes nothing.
     */
    fun changeEnabled(id: Long, value: Boolean) {
        val database = writableDatabase
        val values = ContentValues()
        values.put("enabled", if (value) 1 else 0)
        database.update(
            TABLE_NAME_KEY, values, "_id=?", arrayOf(id.toString())
        )
        Timber.d( "change enabled to %b", value)
    }

    /**
     * The helper and readable database are resolved in the constructor, on the thread that creates
     * the task. On success the result holds three lists: index 0 is the track, 1 the start line
     * and 2 the finish line; a ghost with no points gives an empty list.
     */
    open class GetGhostTrackAsync(
        context: Context,
        var value: Int
    ) : AsyncTask<String?, Int?, @JvmSuppressWildcards List<List<LatLng>>?>() {
        var dbHelper: GhostsDatabaseHelper = getInstance(context)

        var db: SQLiteDatabase

        init {
            db = dbHelper.readableDatabase
        }

        var cursor: Cursor? = null
        @JvmField
        var type = 0

        override fun doInBackground(vararg params: String?): List<List<LatLng>>? {
            val line: MutableList<List<LatLng>> =
                ArrayList(3)
            val ghost = dbHelper.GetGhost(value)
            type = ghost.type
            // Clones the ghost's arrays before wrapping them, so the returned fixed-size lists
            // share no storage with the Ghost.
            val startLine = Arrays.asList(*ghost.startLine.clone())
            val finishLine = Arrays.asList(*ghost.finishLine.clone())
            val latLngs: MutableList<LatLng> =
                ArrayList()
            cursor = db.rawQuery("SELECT latitude, longitude FROM points WHERE key = $value", null)
            return if (cursor!!.count > 0) {
                while (cursor!!.moveToNext()) {
                    val latLng =
                        LatLng(cursor!!.getDouble(0), cursor!!.getDouble(1))
                    latLngs.add(latLng)
                }
                cursor!!.close()
                line.add(0, latLngs)
                line.add(1, startLine)
                line.add(2, finishLine)
                line
            } else {
                cursor!!.close()
                line
            }
        }
    }

    /**
     * Unlike GetGhostTrackAsync, it resolves the helper and database inside doInBackground, so
     * that work also runs on the background thread; it returns null when the ghost has no points.
     */
    open class GetPolylineAsync(var context: Context, var value: Int) :
        AsyncTask<String?, Int?, @JvmSuppressWildcards List<LatLng>?>() {
        var dbHelper: GhostsDatabaseHelper? = null
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        override fun doInBackground(vararg params: String?): List<LatLng>? {
            dbHelper = getInstance(context)
            db = dbHelper!!.readableDatabase
            val pLatLng: MutableList<LatLng> =
                ArrayList()
            cursor = db!!.rawQuery("SELECT latitude, longitude FROM points WHERE key = $value", null)
            return if (cursor!!.count > 0) {
                while (cursor!!.moveToNext()) {
                    val latLng =
                        LatLng(cursor!!.getDouble(0), cursor!!.getDouble(1))
                    pLatLng.add(latLng)
                }
                cursor!!.close()
                pLatLng
            } else {
                cursor!!.close()
                null
            }
        }
    }

    companion object {
        private const val DATABASE_NAME = "Ghosts.db"
        private const val TAG = "GhostDatabaseHelper"
        private const val TABLE_NAME_KEY = "main"
        private const val MANUAL_TABLE_NAME = "manual"
        private const val TABLE_NAME_POINTS = "points"
        private const val TABLE_NAME_LEADERBOARD = "leaderboard"
        /**
         * Holds the application context's helper, so the shared instance does not keep a
         * shorter-lived context alive.
         */
        private var sInstance: GhostsDatabaseHelper? = null
        /**
         * Set only on the first getInstance call. The constructor does not open the database, so
         * this is set before any onUpgrade can read it.
         */
        private var watch = false
        /**
         * key holds the main table _id that each sample belongs to.
         */
        private const val TABLE_CREATE_POINTS = "CREATE TABLE $TABLE_NAME_POINTS" +
                " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, time INTEGER," +
                " latitude REAL, longitude REAL, distance REAL, velocity REAL, altitude REAL)"
        /**
         * effort_id is declared without a type, so SQLite gives that column no type affinity.
         */
        private const val TABLE_CREATE_LEADERBOARD = "CREATE TABLE $TABLE_NAME_LEADERBOARD" +
                " ('_id' INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, position INTEGER," +
                " name TEXT, time INTEGER, effort_id)"

        /**
         * Synchronized so that concurrent first calls still create a single helper.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GhostsDatabaseHelper {
            if (sInstance == null) {
                sInstance = GhostsDatabaseHelper(context.applicationContext)
                watch = SystemUtils.isWatch(context)
            }
            return sInstance!!
        }
    }
}
