/*
 * Covers the site-management screens of BookListActivity: adding and editing through
 * BookmarkEditActivity, deleting through the row menu, list thumbnails, About and Help.
 * Robolectric only records the activities the list starts, so the helpers take each started
 * intent, build the target activity, and return its result to the list in the lifecycle order a
 * covered screen sees. Every site points at closedPort, a port found free in setUp. Row ids are
 * read through BookmarkHelper, which also backs the checks on what was stored.
 */
package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The saved-site jobs from the launcher: list, add, edit, delete, About and Help. */
@RunWith(RobolectricTestRunner.class)
public class SavedSitesTest {

    private ActivityController<BookListActivity> listController;
    private BookListActivity list;
    private ListView rows;
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the system pick a free port, which is then released.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        listController = Robolectric.buildActivity(BookListActivity.class).setup();
        list = listController.get();
        rows = list.findViewById(R.id.bookmark_list);
    }

    @Test
    public void twoSitesAddedOneEditedOtherDeletedShowInTheListOnResume() throws Exception {
        // The editor's result code is 1 (RESULT_FIRST_USER) after an add; after an edit it is 2,
        // as checked below.
        assertEquals(1, saveFromEditor(addIntent(), "Shop", "admin"));
        assertEquals(list.getString(R.string.Text_Create_Bookmark_Success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saveFromEditor(addIntent(), "Home", "admin"));
        // Rows keep the order in which the sites were added.
        assertEquals("Shop,Home", siteNames());

        // Edit "Shop": the editor gets its row id, the new name and user go into that row
        Intent edit = siteMenu(0, 1);
        // A missing rID extra gives -1, which then fails against the real row id.
        long shopId = edit.getLongExtra("rID", -1);
        assertEquals(siteId(0), shopId);
        assertEquals(2, saveFromEditor(edit, "Shop front", "guard"));
        assertEquals(list.getString(R.string.Text_Update_Bookmark_Success), ShadowToast.getTextOfLatestToast());

        // Delete "Home" (and its thumbnail)
        File homeThumbnail = list.getFileStreamPath("site_" + siteId(1) + ".png");
        writePng(homeThumbnail);
        // Menu item 2 is Delete; it starts no activity, so the returned intent is ignored.
        siteMenu(1, 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home", shadowOf(confirm).getTitle().toString());
        assertEquals(list.getString(R.string.Text_Delete_Site), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm button posted, including removal of the thumbnail.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(homeThumbnail.exists());
        // Pausing and resuming rereads the table, so the deleted row disappears from the list.
        listController.pause().resume();
        assertEquals("Shop front", siteNames());
        BookmarkHelper helper = new BookmarkHelper(list);
        BookmarkData shop = helper.getBookmark(shopId);
        assertEquals("guard", shop.getUsername());
        assertEquals("127.0.0.1", shop.getAddress());
        // The edit kept the address and port that fill entered, alongside the new user.
        assertEquals(closedPort, shop.getPort());
        assertEquals(1, helper.totalCount());
        helper.close();
    }

    @Test
    public void anEmptyFieldSavesNothing() {
        BookmarkEditActivity editor = Robolectric.buildActivity(BookmarkEditActivity.class, addIntent()).setup().get();
        // The last value, the password, is left empty.
        fill(editor, "Shop", "127.0.0.1", "" + closedPort, "admin", "");
        editor.onClickSave(null);

        assertEquals(list.getString(R.string.Text_Empty_Field),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
        // No result was set, so the code stays at its default, RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        BookmarkHelper helper = new BookmarkHelper(list);
        assertEquals(0, helper.totalCount());
        helper.close();
    }

    @Test
    public void listShowsTheSavedThumbnailElseTheDefaultImage() throws Exception {
        BookmarkHelper helper = new BookmarkHelper(list);
        // These rows are inserted directly, bypassing the editor.
        helper.insert(new BookmarkData(0, "Shop", 0, "127.0.0.1", closedPort, "admin", "pw", 1, 0, "", 0));
        helper.insert(new BookmarkData(0, "Home", 0, "127.0.0.1", closedPort, "admin", "pw", 1, 0, "", 0));
        helper.close();
        // Only Shop gets a thumbnail, so Home must fall back to the default image.
        writePng(list.getFileStreamPath("site_" + siteId(0) + ".png"));
        listController.pause().resume();

        ImageView shopIcon = rows.getAdapter().getView(0, null, rows).findViewById(R.id.default_img);
        ImageView homeIcon = rows.getAdapter().getView(1, null, rows).findViewById(R.id.default_img);
        assertEquals(R.drawable.default_image, shadowOf(homeIcon.getDrawable()).getCreatedFromResId());
        // A width of 4 matches the 4 × 3 bitmap that writePng stores.
        assertEquals(4, ((BitmapDrawable) shopIcon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        list.onClickAboutBtn(null);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DroidGuard:", shadowOf(about).getTitle().toString());
        // This version string is a literal, not a string resource.
        assertEquals("Version: 1.0.32\n", shadowOf(about).getMessage().toString());
    }

    @Test
    public void helpShowsItsPagesFromTheListAndFromTheLiveViewMenu() {
        list.onClickHelpBtn(null);
        Intent help = shadowOf(list).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The help gallery has six pages.
        assertEquals(6, ((Gallery) helpActivity.findViewById(R.id.gallery)).getAdapter().getCount());

        Intent live = new Intent(list, DVRLiveActivity.class);
        // The live screen takes its site from the serializeBookmark extra.
        live.putExtra("serializeBookmark", new BookmarkData(0, "Shop", 0, "127.0.0.1", closedPort, "admin", "pw", 1, 0, "", 0));
        DVRLiveActivity liveActivity = Robolectric.buildActivity(DVRLiveActivity.class, live).setup().get();
        shadowOf(liveActivity).clickMenuItem(R.id.dvr_help);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(liveActivity).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent addIntent() {
        list.onClickAddBtn(null);
        Intent it = shadowOf(list).getNextStartedActivity();
        assertEquals(BookmarkEditActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    /** taps row {@code position}, picks the menu's item {@code item}, returns the activity it starts (if any) */
    private Intent siteMenu(int position, int item) {
        // populateItems creates the row views that performItemClick needs.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Returns null when the chosen menu item starts no activity.
        return shadowOf(list).getNextStartedActivity();
    }

    /** the editor the list started covers it: filled in and saved, its result goes back to the list, which resumes */
    private int saveFromEditor(Intent it, String name, String user) {
        // Pausing and stopping the list mirrors the editor covering it.
        listController.pause().stop();
        BookmarkEditActivity editor = Robolectric.buildActivity(BookmarkEditActivity.class, it).setup().get();
        fill(editor, name, "127.0.0.1", "" + closedPort, user, "pw");
        editor.onClickSave(null);
        assertTrue(editor.isFinishing());
        int result = shadowOf(editor).getResultCode();
        // Restart, then the result, then resume: the list receives its onActivityResult before
        // onResume, as on a device.
        listController.restart();
        shadowOf(list).receiveResult(it, result, shadowOf(editor).getResultIntent());
        listController.resume();
        shadowOf(Looper.getMainLooper()).idle(); // the list is drawn again before the next tap
        return result;
    }

    /**
     * Values go to the fields in the order of ids (name, address, port, user, password); fewer
     * than five values throw ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity editor, String... values) {
        int[] ids = { R.id.bookmark_name, R.id.bookmark_address, R.id.bookmark_port, R.id.bookmark_user, R.id.bookmark_pwd };
        for (int i = 0; i < ids.length; i++) {
            ((EditText) editor.findViewById(ids[i])).setText(values[i]);
        }
    }

    private String siteNames() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each item's string form is appended, comma-joined, for example "Shop,Home".
            names.append(i == 0 ? "" : ",").append(rows.getAdapter().getItem(i));
        }
        return names.toString();
    }

    private long siteId(int position) {
        BookmarkHelper helper = new BookmarkHelper(list);
        Cursor cur = helper.getAll();
        // The test relies on getAll returning rows in the order the list shows them.
        cur.moveToPosition(position);
        long id = cur.getLong(0);
        cur.close();
        helper.close();
        return id;
    }

    static void writePng(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 × 3 bitmap is stored as PNG; PNG is lossless, so the quality value of 100 has no
            // effect.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
