/*
 * Copies ghost records between the app's ghosts database and a separate favourites database. A
 * ghost's main row is copied field by field, and its extra data goes one of two ways: as a
 * per-ghost effort table copied through an attached database, or as manual rows re-keyed to the
 * new id. After a copy into favourites, the source ghost row gets favourite_id set to the new
 * favourites id, and removal resets it to -1, so that column links the two databases. Each method
 * takes its database handles from the two singleton helpers and returns false or -1 when the
 * requested row is not found.
 */
package com.altaza.ghostracer.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altaza.ghostracer.shared.database.GhostsDatabaseHelper;
import com.altaza.ghostracer.shared.ghost.Ghost;

public class Favourites {

    /**
     * Copies a ghost's main row and every manual row whose ghost_key equals key into favourites.
     * It returns true after linking the source row through favourite_id, and false if no ghost has
     * _id key.
     */
    public static boolean AddToManual(int key, Context context){

        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(context).getWritableDatabase();
        SQLiteDatabase favourite = FavouritesDatabaseHelper.getInstance(context).getWritableDatabase();

        Cursor c = ghosts.rawQuery("SELECT * FROM main WHERE _id=" + key, null);

        //if there is anything in db
        if (c.getCount() > 0) {

            ContentValues values = new ContentValues();

            // Only the first row is read.
            c.moveToFirst();

            // Ghost columns 1 to 7 map one-to-one onto favourites columns. The favourites main
            // table has no counterparts for ghost columns 8 and 9, so start_lat onwards is read
            // here from indices 10 to 15 but sits at 8 to 13 in favourites.
            values.put("type", c.getInt(1));
            values.put("name", c.getString(2));
            values.put("distance", c.getDouble(3));
            values.put("elevation", c.getInt(4));
            values.put("cat", c.getInt(5));
            values.put("grade", c.getFloat(6));
            values.put("time", c.getInt(7));
            // columns 8 and 9 are not copied
            values.put("start_lat", c.getDouble(10));
            values.put("start_lng", c.getDouble(11));
            values.put("end_lat", c.getDouble(12));
            values.put("end_lng", c.getDouble(13));
            values.put("start_bearing", c.getInt(14));
            // SQLite column names are case-insensitive, so end_Bearing fills the end_bearing
            // column.
            values.put("end_Bearing", c.getInt(15));

            long new_ghost_key;

            // Every needed value is already in values, so the cursor can be closed before the
            // insert.
            c.close();

            new_ghost_key = favourite.insertOrThrow("main", null, values);

            if (new_ghost_key<0){
                return false;
            }

            // Rows are found by the source key and stored under new_ghost_key so they follow the
            // new favourites main row; indices 2 to 5 skip the _id and ghost_key columns.
            Cursor cs = ghosts.rawQuery("SELECT * FROM manual WHERE ghost_key=" + key, null);

            //copy manual entries to favourites database
            while (cs.moveToNext()){

                ContentValues miniValues = new ContentValues();
                miniValues.put("ghost_key", new_ghost_key);
                miniValues.put("name", cs.getString(2));
                miniValues.put("type", cs.getInt(3));
                miniValues.put("amount", cs.getInt(4));
                miniValues.put("target", cs.getFloat(5));

                favourite.insertOrThrow("manual", null, miniValues);
            }

            cs.close();

            if (new_ghost_key<0){
                return false;
            }

            ContentValues values1 = new ContentValues();
            values1.put("favourite_id", new_ghost_key);

            // Records the link back. For example, ghost 5 copied to favourites row 12 gets
            // favourite_id 12, which RemoveFromFav is later given to find row 12.
            ghosts.update("main", values1, "_id=?", new String[] { String.valueOf(key) });

            return true;
        }




        c.close();
        return false;
    }

    /**
     * Copies a recorded ghost: its main row, plus its whole effort<key> table into a new
     * effort<new id> table inside favourites.
     */
    public static boolean AddtoFav(int key, Context context){

        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(context).getWritableDatabase();
        SQLiteDatabase favourite = FavouritesDatabaseHelper.getInstance(context).getWritableDatabase();

        Cursor c = ghosts.rawQuery("SELECT * FROM main WHERE _id=" + key, null);

        //if there is anything in db
        if (c.getCount() > 0) {

            int count = c.getCount();
            ContentValues values = new ContentValues();

            c.moveToFirst();

            values.put("type", c.getInt(1));
            values.put("name", c.getString(2));
            values.put("distance", c.getDouble(3));
            values.put("elevation", c.getInt(4));
            values.put("cat", c.getInt(5));
            values.put("grade", c.getFloat(6));
            values.put("time", c.getInt(7));
            // columns 8 and 9 are not copied
            values.put("start_lat", c.getDouble(10));
            values.put("start_lng", c.getDouble(11));
            values.put("end_lat", c.getDouble(12));
            values.put("end_lng", c.getDouble(13));
            values.put("start_bearing", c.getInt(14));
            values.put("end_Bearing", c.getInt(15));

            long new_ghost_key;

            new_ghost_key = favourite.insertOrThrow("main", null, values);

            if (new_ghost_key<0){
                return false;
            }

            //copy complete effort table
            //create effort table
            favourite.execSQL("CREATE TABLE effort" + new_ghost_key + " (time INTEGER, latitude REAL, longitude REAL, distance REAL, velocity REAL, altitude REAL);");
            //attach ghosts database
            favourite.execSQL("attach database ? as db2",
                    new String[] { context.getApplicationContext().getDatabasePath("Ghosts").toString() + ".db"});

            // For key 5 and new id 12, this runs INSERT INTO effort12 SELECT * FROM db2.effort5.
            // SELECT * lines up only if the source table has the same column order as the one just
            // created. db2 exists only between the attach and the detach, and detaching frees the
            // alias for the next call, which reuses the same name.
            favourite.execSQL("INSERT INTO effort" + new_ghost_key + " SELECT * FROM db2.effort" + key);
            favourite.execSQL("detach database db2");
            // point the ghost entry at its favourite

            ContentValues values1 = new ContentValues();
            values1.put("favourite_id", new_ghost_key);

            ghosts.update("main", values1, "_id=?", new String[] { String.valueOf(key) });

            c.close();

            return true;
        }


        c.close();
        return false;
    }






    /**
     * Deletes the favourites copy identified by favourite_id and resets the ghost row's
     * favourite_id to -1. The ghost's type decides what else is removed: the effort table for
     * NORMAL or GUIDE, the manual rows for INTERVAL, and for any other type only the link is
     * reset. Returns false only when no ghost has _id key.
     */
    public static boolean RemoveFromFav(int key, int favourite_id, Context context){

        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(context).getWritableDatabase();
        SQLiteDatabase favourite = FavouritesDatabaseHelper.getInstance(context).getWritableDatabase();

        Cursor c = ghosts.rawQuery("SELECT type FROM main WHERE _id=" + key, null);

        if (c.getCount() > 0) {
            c.moveToFirst();

            // if its a loaded ghost
            if (c.getInt(0) == Ghost.NORMAL || c.getInt(0) == Ghost.GUIDE) {

                favourite.delete("main", "_id=?", new String[] {Integer.toString(favourite_id)});

                // Effort tables in favourites are named by the favourites id, matching the table
                // AddtoFav created.
                favourite.execSQL("DROP TABLE IF EXISTS effort" + favourite_id);

            }
            //if it is manual
            else{
                if (c.getInt(0) == Ghost.INTERVAL) {

                    favourite.delete("main", "_id=?", new String[]{Integer.toString(favourite_id)});
                    favourite.delete("manual", "ghost_key=?", new String[]{Integer.toString(favourite_id)});

                }
            }

            ContentValues values1 = new ContentValues();
            values1.put("favourite_id", -1);

            ghosts.update("main", values1, "_id=?", new String[] { String.valueOf(key) });

            c.close();

            return true;
        }

        c.close();
        return false;
    }

    /**
     * Copies favourite key back into the ghosts database as a new ghost and returns the new _id.
     * Returns -1 when no favourite matches or when its type is none of NORMAL, GUIDE or INTERVAL.
     */
    public static long AddFromFav(int key, Context context){

        SQLiteDatabase ghosts = GhostsDatabaseHelper.getInstance(context).getWritableDatabase();
        SQLiteDatabase favourite = FavouritesDatabaseHelper.getInstance(context).getWritableDatabase();

        Cursor c = favourite.rawQuery("SELECT * FROM main WHERE _id=" + key, null);

        //if there is anything in db
        if (c.getCount() > 0) {

            c.moveToFirst();

            //if it's a loaded ghost
            if (c.getInt(1) == Ghost.NORMAL || c.getInt(1) == Ghost.GUIDE) {

                ContentValues values = new ContentValues();

                values.put("type", c.getInt(1));
                values.put("name", c.getString(2));
                values.put("distance", c.getDouble(3));
                values.put("elevation", c.getInt(4));
                values.put("cat", c.getInt(5));
                values.put("grade", c.getDouble(6));
                values.put("time", c.getInt(7));
                // Favourites rows lack the two extra ghost columns, so indices 8 to 13 here hold
                // what the ghosts table keeps at 10 to 15.
                values.put("start_lat", c.getDouble(8));
                values.put("start_lng", c.getDouble(9));
                values.put("end_lat", c.getDouble(10));
                values.put("end_lng", c.getDouble(11));
                values.put("start_bearing", c.getInt(12));
                values.put("end_Bearing", c.getInt(13));
                // The row first goes in with downloaded 0 and enabled -1. They are set to 1 and
                // key only after the effort and point data have been copied.
                values.put("downloaded", 0);
                values.put("enabled", -1);

                long new_ghost_key;

                new_ghost_key = ghosts.insertOrThrow("main", null, values);

                final String insertPoints = "INSERT INTO points(key, time, latitude, longitude, distance, velocity, altitude) ";
                // Built after the insert because the new id is written as a literal key in every
                // copied point. For new id 30 and favourite 12, it selects 30, time, latitude and
                // the rest FROM db2.effort12.
                final String selectEffortPoints = "SELECT " + new_ghost_key + ", time, latitude, longitude, distance, velocity, altitude FROM db2.effort" + key + ";";
                final String stmt = insertPoints + selectEffortPoints;

                //create points from effort table

                //create effort table
                ghosts.execSQL("CREATE TABLE effort" + new_ghost_key + " (time INTEGER, latitude REAL, longitude REAL, distance REAL, velocity REAL, altitude REAL);");
                //attach favourites database
                ghosts.execSQL("attach database ? as db2",
                        new String[] { context.getApplicationContext().getDatabasePath("Favourites.db").toString()});

                // Both copies read from db2, so they must run between attach and detach. The
                // effort table is copied whole, and its rows are also added to points under the
                // new key.
                ghosts.execSQL("INSERT INTO effort" + new_ghost_key + " SELECT * FROM db2.effort" + key);
                ghosts.execSQL(stmt);
                ghosts.execSQL("detach database db2");



                // mark the new ghost entry as downloaded and set its enabled value

                ContentValues values1 = new ContentValues();
                values1.put("downloaded", 1);
                values1.put("enabled", key);

                ghosts.update("main", values1, "_id=?", new String[] { String.valueOf(new_ghost_key) });


                c.close();

                return new_ghost_key;
            }
            // Interval ghosts carry no effort data. They are inserted already marked downloaded 1
            // and enabled 1, and their manual rows follow.
            if (c.getInt(1) == Ghost.INTERVAL) {

                ContentValues values = new ContentValues();

                values.put("type", c.getInt(1));
                values.put("name", c.getString(2));
                values.put("distance", c.getDouble(3));
                values.put("elevation", c.getInt(4));
                values.put("cat", c.getInt(5));
                values.put("grade", c.getDouble(6));
                values.put("time", c.getInt(7));
                values.put("start_lat", c.getDouble(8));
                values.put("start_lng", c.getDouble(9));
                values.put("end_lat", c.getDouble(10));
                values.put("end_lng", c.getDouble(11));
                values.put("start_bearing", c.getInt(12));
                values.put("end_Bearing", c.getInt(13));
                values.put("downloaded", 1);
                values.put("enabled", 1);

                long new_ghost_key;

                new_ghost_key = ghosts.insertOrThrow("main", null, values);


                c.close();

                // Looked up by the favourites id and re-keyed to the new ghost id, the reverse of
                // AddToManual.
                Cursor cs = favourite.rawQuery("SELECT * FROM manual WHERE ghost_key=" + key, null);

                //copy manual entries to ghosts database
                while (cs.moveToNext()) {

                    ContentValues miniValues = new ContentValues();
                    miniValues.put("ghost_key", new_ghost_key);
                    miniValues.put("name", cs.getString(2));
                    miniValues.put("type", cs.getInt(3));
                    miniValues.put("amount", cs.getInt(4));
                    miniValues.put("target", cs.getFloat(5));

                    ghosts.insertOrThrow("manual", null, miniValues);
                }

                cs.close();

                return new_ghost_key;
            }
        }
        //if nothing in database
        c.close();
        return -1;
    }

}
