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

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the DVR tests share: open a DVR site from the site list, and wait for the app's worker threads. */
final class DvrSite {
    private DvrSite() {
    }

    /**
     * the site list with one DVR site at 127.0.0.1:port → tap it → Connect → the live screen, logged in and laid out
     * (the pager's size starts the streams)
     */
    static ActivityController<DVRLiveActivity> connect(int port, String user, String password) {
        BookmarkHelper sites = new BookmarkHelper(RuntimeEnvironment.getApplication());
        sites.insert(new BookmarkData(0, "Office", 0, "127.0.0.1", port, user, password, 0, 0, "", 0));
        sites.close();
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.bookmark_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0); // Connect
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<DVRLiveActivity> live = Robolectric.buildActivity(DVRLiveActivity.class, intent).setup();
        waitFor(() -> live.get().findViewById(R.id.dvr_dualstream).getVisibility() == View.VISIBLE); // logged in
        View screen = live.get().getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return live;
    }

    /** idles the main looper until the condition holds, for at most 20 s */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
