/*
 * Checks BookmarkHelper against the SQLite database of the Robolectric test app. The tests cover
 * an insert read back both from a cursor and by id, an update of a row that does not exist, and
 * opening a database still at version 2. fields() joins every getter with '|' so that one string
 * compares all of them.
 */
package com.jalsaria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalsaria.model.BookmarkData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BookmarkHelper's storage rules: the saved sites in DroidGuard.db. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyFieldReadsBackByColumnAndAnUnsetNotificationIdAsEmpty() {
        BookmarkHelper helper = new BookmarkHelper(context);
        // After the leading 0, the arguments are in the same order fields() prints them, with a
        // null notification id as the ninth.
        BookmarkData site = new BookmarkData(0, "Shop", 1, "127.0.0.1", 8081, "admin", "pw", 1, 1, null, 1);
        assertEquals(BookmarkHelper.SAVE_SUCCESS, helper.insert(site));

        Cursor cur = helper.getAll();
        cur.moveToFirst();
        BookmarkData fromCursor = helper.getBookmarkFromCursor(cur);
        // The RID read from the cursor is the key getBookmark takes.
        BookmarkData byId = helper.getBookmark(fromCursor.getRID());
        for (BookmarkData read : new BookmarkData[] { fromCursor, byId }) {
            // Both ways of reading give the same fields, with the null notification id coming back
            // as an empty string.
            assertEquals("Shop|1|127.0.0.1|8081|admin|pw|1|1||1", fields(read));
        }
        // The cursor is closed before the helper that made it.
        cur.close();
        helper.close();
    }

    @Test
    public void aMissingRowFailsToUpdateAndReadsAsNoSite() {
        BookmarkHelper helper = new BookmarkHelper(context);
        // Row 42 does not exist, so the update returns SAVE_FAILED.
        assertEquals(BookmarkHelper.SAVE_FAILED,
                helper.update(42, new BookmarkData(0, "Shop", 0, "127.0.0.1", 80, "admin", "pw", 1, 0, "", 0)));
        // The failed update did not insert a row either.
        assertEquals(0, helper.totalCount());
        assertNull(helper.getBookmark(42));
        helper.close();
    }

    @Test
    public void aVersion2DatabaseKeepsItsSitesAndGainsTheNewColumns() {
        // The old schema is written straight into DroidGuard.db at version 2, with no notification
        // id column and no column for the last field, before any BookmarkHelper opens that file.
        SQLiteDatabase old = context.openOrCreateDatabase("DroidGuard.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE bookmark(_ID INTEGER PRIMARY KEY, name TEXT, deviceType INTEGER, address TEXT,"
                + " port INTEGER, username TEXT, password TEXT, dualstream INTEGER, notification INTEGER);");
        old.execSQL("INSERT INTO bookmark VALUES(7, 'Shop', 0, '127.0.0.1', 80, 'admin', 'pw', 1, 1);");
        old.setVersion(2);
        old.close();

        BookmarkHelper helper = new BookmarkHelper(context);
        // The old row keeps its id 7 and its values. The added columns read back as an empty
        // string and 0.
        assertEquals("Shop|0|127.0.0.1|80|admin|pw|1|1||0", fields(helper.getBookmark(7)));
        helper.close();
    }

    private static String fields(BookmarkData b) {
        return b.getName() + "|" + b.getDeviceType() + "|" + b.getAddress() + "|" + b.getPort() + "|" + b.getUsername()
                + "|" + b.getPassword() + "|" + b.getDualStream() + "|" + b.getNotification() + "|"
                + b.getNotificationID() + "|" + b.getFW_Lower_870i();
    }
}
