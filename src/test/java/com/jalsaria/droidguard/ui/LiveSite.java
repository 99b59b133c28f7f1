package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The steps the live-view tests share: connect to a DVR site from the site list, start its stream, wait. */
final class LiveSite {
    /**
     * This is static, so it outlives one test; disconnectAll empties it at each test's end.
     */
    private static final List<DVRLiveActivity> streaming = new ArrayList<>();

    private LiveSite() {
    }

    /** at a test's end, each live screen it streamed on disconnects, as its button does: no session, stream or refresh
     *  timer of it runs on into the next tests (the timer's refresh calls System.gc() every few seconds), and its
     *  logout's reply lands while the screen is still held (the screen's handler holds it weakly) */
    static void disconnectAll() {
        for (DVRLiveActivity live : streaming) {
            // Screens that already finished, for example by their own disconnect, are skipped.
            if (!live.isFinishing()) {
                live.onClickDisconnect(null);
                waitFor(live::isFinishing);
            }
        }
        streaming.clear();
    }

    static ActivityController<DVRLiveActivity> connect(int port, String user, String password) {
        return connect(port, user, password, 0);
    }

    static ActivityController<DVRLiveActivity> connect(int port, String user, String password, int notification) {
        return connect("127.0.0.1", port, user, password, notification);
    }

    /** the site list with one DVR site at address:port, its push alerts on (1) or off (0) → tap it → Connect: the live screen the list opens */
    static ActivityController<DVRLiveActivity> connect(String address, int port, String user, String password, int notification) {
        BookmarkHelper sites = new BookmarkHelper(RuntimeEnvironment.getApplication());
        // Type 0 marks a DVR site; the ninth field carries the push-alert switch.
        sites.insert(new BookmarkData(0, "Office", 0, address, port, user, password, 0, notification, "", 0));
        sites.close();
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.bookmark_list);
        // Row 0 is the only site, since a single site is inserted above.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0); // Connect
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(DVRLiveActivity.class, intent).setup();
    }

    /** waits for the login, then lays the screen out at a size it has not had yet: the pager's size starts the stream */
    static void startStream(DVRLiveActivity live) {
        // The screen is added before the wait, so even a timed-out login is disconnected at the
        // test's end.
        streaming.add(live);
        waitFor(() -> live.findViewById(R.id.dvr_dualstream).getVisibility() == View.VISIBLE); // logged in
        View screen = live.getWindow().getDecorView();
        // An exact 480×800 layout is a size the screen has not had yet, and that new size starts
        // the stream.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // Runs the work the new layout posted, which starts the stream.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** idles the main looper until the condition holds, for at most 20 s */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 000 ms. At 50 ms sleeps plus idle time, that is at most about 400
        // polls.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives the socket and decoder threads time to move between idles.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
