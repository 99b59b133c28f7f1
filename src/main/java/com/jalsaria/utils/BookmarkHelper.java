/*
 * Keeps device bookmarks in a single SQLite table and converts rows to and from BookmarkData. The
 * nested DataOpener creates the table on first use and adds columns when it finds an older schema,
 * and the constructor opens a writable database at once. Reads rely on column positions: queries
 * ask for all columns, and the SQL_INDEX constants index both the result and queryAllString, so
 * the table's column order, the array order and the constants must agree. Deleting a bookmark also
 * removes that bookmark's PNG file from the app's private files.
 */
package com.jalsaria.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.io.File;

public class BookmarkHelper {
    private SQLiteDatabase db;
    /**
     * Column names in table order; position i matches SQL_INDEX constant i.
     */
    private static final String[] queryAllString = { "_ID", "name", "deviceType",
            "address", "port", "username", "password", "dualstream", "notification", "notification_id", "fw_lower_870i" };

    /**
     * Return codes of insert and update.
     */
    public static final int SAVE_FAILED = 0;
    public static final int SAVE_SUCCESS = 1;
    public static final int SQL_INDEX_ROW_ID = 0;
    public static final int SQL_INDEX_NAME = 1;
    public static final int SQL_INDEX_DEVICE_TYPE = 2;
    public static final int SQL_INDEX_ADDRESS = 3;
    public static final int SQL_INDEX_PORT = 4;
    public static final int SQL_INDEX_USERNAME = 5;
    public static final int SQL_INDEX_PASSWORD = 6;
    public static final int SQL_INDEX_DUALSTREAM = 7;
    public static final int SQL_INDEX_NOTIFICATION = 8;
    public static final int SQL_INDEX_NOTIFICATION_ID = 9;
    public static final int SQL_INDEX_FW_LOWER_870i_ID = 10;

    private Context context;
    private static final String DATABASE_NAME = "DroidGuard.db";
    /**
     * Raising this runs onUpgrade on existing databases. Each new version needs a case there that
     * brings every older schema up to the same columns as onCreate.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE_NAME = "bookmark";

    private static class DataOpener extends SQLiteOpenHelper {
        DataOpener(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order here fixes the positions read through the SQL_INDEX constants.
            db.execSQL("CREATE TABLE "
                    + TABLE_NAME
                    + "("
                    + "_ID INTEGER PRIMARY KEY,"
                    + "name TEXT,"
                    + "deviceType INTEGER,"
                    + "address TEXT,"
                    + "port INTEGER,"
                    + "username TEXT,"
                    + "password TEXT,"
                    + "dualstream INTEGER,"
                    + "notification INTEGER,"
                    + "notification_id TEXT,"
                    + "fw_lower_870i INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Example",
                    "Upgrading database, this will drop tables and recreate.");

            DebugMessage.getInstance().debug(
                    "db old ver: " + oldVersion + "- db new ver: " + newVersion,
                    DebugMessage.DEBUG_NORMAL);

            if (newVersion > oldVersion) {
                DebugMessage.getInstance().debug("Database version has changed.",
                        DebugMessage.DEBUG_NORMAL);

                db.beginTransaction();

                // Version 1 gets all three later columns and version 2 gets the two it lacks.
                // ALTER TABLE appends them at the end in onCreate's order, so positional reads
                // still line up. Old rows get notification 0, an empty notification_id and
                // fw_lower_870i 0.
                switch (oldVersion) {
                    case 1:
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN notification integer DEFAULT 0");
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN notification_id TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN fw_lower_870i integer DEFAULT 0");
                        db.setTransactionSuccessful();
                        break;
                    case 2:
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN notification_id TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN fw_lower_870i integer DEFAULT 0");
                        db.setTransactionSuccessful();
                        break;
                    // Any other old version leaves the schema unchanged. Without
                    // setTransactionSuccessful, endTransaction rolls back, which here undoes
                    // nothing.
                    default:
                        break;
                }

                db.endTransaction();
            } else {
                DebugMessage.getInstance().debug("Same Database Version.",
                        DebugMessage.DEBUG_NORMAL);
            }

        }
    }

    public BookmarkHelper(Context c) {
        context = c;
        DataOpener cdo = new DataOpener(context);
        // Opening here creates or upgrades the database on the calling thread before any query
        // runs.
        db = cdo.getWritableDatabase();
    }

    /**
     * Returns every row with all columns, in no stated order; the caller owns the cursor and must
     * close it.
     */
    public Cursor getAll() {
        return db.query(TABLE_NAME, null, null, null, null, null, null, null);
    }

    /**
     * Counts by fetching all rows, then closes the cursor.
     */
    public int totalCount() {
        Cursor cursor = getAll();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public BookmarkData getBookmark(long rowID) {
        DebugMessage.getInstance().debug("RID: " +  rowID, DebugMessage.DEBUG_NORMAL);
        BookmarkData resultBookmarkData = null;
        // rowID is a long, so concatenating it into the selection needs no quoting.
        Cursor resultCursor = db.query(TABLE_NAME, null, queryAllString[SQL_INDEX_ROW_ID] + "=" + rowID, null, null, null, null, null);

        // Returns null when no row has this id.
        if (resultCursor != null && resultCursor.moveToFirst()) {
            resultBookmarkData = new BookmarkData(rowID);
            resultBookmarkData.setName(resultCursor
                    .getString(SQL_INDEX_NAME));
            resultBookmarkData.setDeviceType(resultCursor
                    .getInt(SQL_INDEX_DEVICE_TYPE));
            resultBookmarkData.setAddress(resultCursor
                    .getString(SQL_INDEX_ADDRESS));
            resultBookmarkData.setPort(resultCursor
                    .getInt(SQL_INDEX_PORT));
            resultBookmarkData.setUsername(resultCursor
                    .getString(SQL_INDEX_USERNAME));
            resultBookmarkData.setPassword(resultCursor
                    .getString(SQL_INDEX_PASSWORD));
            resultBookmarkData.setDualStream(resultCursor
                    .getInt(SQL_INDEX_DUALSTREAM));
            resultBookmarkData.setNotification(resultCursor
                    .getInt(SQL_INDEX_NOTIFICATION));
            resultBookmarkData.setNotificationID(resultCursor
                    .getString(SQL_INDEX_NOTIFICATION_ID));
            resultBookmarkData.setFW_Lower_870i(resultCursor
                    .getInt(SQL_INDEX_FW_LOWER_870i_ID));
        }
        if (resultCursor != null) {
            resultCursor.close();
        }

        return resultBookmarkData;
    }

    /**
     * Reads the row the cursor is positioned on, so the cursor must already be on a row; a null
     * cursor gives null.
     */
    public BookmarkData getBookmarkFromCursor(Cursor cursor) {
        BookmarkData resultBookmarkData = null;

        if (cursor != null) {
            resultBookmarkData = new BookmarkData(cursor.getLong(SQL_INDEX_ROW_ID));
            resultBookmarkData.setName(cursor.getString(SQL_INDEX_NAME));
            resultBookmarkData.setDeviceType(cursor.getInt(SQL_INDEX_DEVICE_TYPE));
            resultBookmarkData.setAddress(cursor.getString(SQL_INDEX_ADDRESS));
            resultBookmarkData.setPort(cursor.getInt(SQL_INDEX_PORT));
            resultBookmarkData.setUsername(cursor.getString(SQL_INDEX_USERNAME));
            resultBookmarkData.setPassword(cursor.getString(SQL_INDEX_PASSWORD));
            resultBookmarkData.setDualStream(cursor.getInt(SQL_INDEX_DUALSTREAM));
            resultBookmarkData.setNotification(cursor.getInt(SQL_INDEX_NOTIFICATION));
            resultBookmarkData.setNotificationID(cursor.getString(SQL_INDEX_NOTIFICATION_ID));
            resultBookmarkData.setFW_Lower_870i(cursor.getInt(SQL_INDEX_FW_LOWER_870i_ID));
        }

        return resultBookmarkData;
    }

    //return SAVE_SUCCESS or SAVE_FAILED
    public int insert(BookmarkData bookmarkData) {
        // _ID is left out so that SQLite assigns the row id; the id itself is not returned, only
        // the success code.
        ContentValues newRow = new ContentValues();
        newRow.put(queryAllString[SQL_INDEX_NAME], bookmarkData.getName());
        newRow.put(queryAllString[SQL_INDEX_DEVICE_TYPE],
                bookmarkData.getDeviceType());
        newRow.put(queryAllString[SQL_INDEX_ADDRESS],
                bookmarkData.getAddress());
        newRow.put(queryAllString[SQL_INDEX_PORT], bookmarkData.getPort());
        newRow.put(queryAllString[SQL_INDEX_USERNAME],
                bookmarkData.getUsername());
        newRow.put(queryAllString[SQL_INDEX_PASSWORD],
                bookmarkData.getPassword());
        newRow.put(queryAllString[SQL_INDEX_DUALSTREAM], bookmarkData.getDualStream());
        newRow.put(queryAllString[SQL_INDEX_NOTIFICATION], bookmarkData.getNotification());
        newRow.put(queryAllString[SQL_INDEX_NOTIFICATION_ID], bookmarkData.getNotificationID());
        newRow.put(queryAllString[SQL_INDEX_FW_LOWER_870i_ID], bookmarkData.getFW_Lower_870i());

        long rowId = db.insert(TABLE_NAME, null, newRow);
        // SQLiteDatabase.insert reports an error as -1.
        return rowId == -1 ? SAVE_FAILED : SAVE_SUCCESS;
    }

    public int update(long rowID, BookmarkData bookmarkData) {
        ContentValues newRow = new ContentValues();
        newRow.put(queryAllString[SQL_INDEX_NAME], bookmarkData.getName());
        newRow.put(queryAllString[SQL_INDEX_DEVICE_TYPE],
                bookmarkData.getDeviceType());
        newRow.put(queryAllString[SQL_INDEX_ADDRESS],
                bookmarkData.getAddress());
        newRow.put(queryAllString[SQL_INDEX_PORT],
                bookmarkData.getPort());
        newRow.put(queryAllString[SQL_INDEX_USERNAME],
                bookmarkData.getUsername());
        newRow.put(queryAllString[SQL_INDEX_PASSWORD],
                bookmarkData.getPassword());
        newRow.put(queryAllString[SQL_INDEX_DUALSTREAM],
                bookmarkData.getDualStream());
        newRow.put(queryAllString[SQL_INDEX_NOTIFICATION],
                bookmarkData.getNotification());
        newRow.put(queryAllString[SQL_INDEX_NOTIFICATION_ID],
                bookmarkData.getNotificationID());
        newRow.put(queryAllString[SQL_INDEX_FW_LOWER_870i_ID],
                bookmarkData.getFW_Lower_870i());
        // Zero affected rows means no bookmark has that id, which gives SAVE_FAILED.
        return db.update(TABLE_NAME, newRow,
                queryAllString[SQL_INDEX_ROW_ID] + "=" + rowID, null) == 0 ? SAVE_FAILED
                : SAVE_SUCCESS;
    }

    public void delete(long rowID) {
        // A missing row is only logged; the file cleanup below runs either way.
        if (db.delete(TABLE_NAME, queryAllString[SQL_INDEX_ROW_ID] + "="
                + rowID, null) == 0) {
            DebugMessage.getInstance().debug(
                    "Delete Failed at rID:" + rowID,
                    DebugMessage.DEBUG_NORMAL);
        }

        // For rowID 7 this removes site_7.png from the app's private files directory, if that file
        // exists.
        String filename = "site_" + rowID;
        File pngFile = context.getFileStreamPath(filename + ".png");
        if (pngFile.exists())
            pngFile.delete();
    }

    /**
     * Closes the database opened in the constructor.
     */
    public void close() {
        db.close();
    }
}
