package com.jalsaria.droidguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.view.ChannelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInDdns;
import standin.StandInDvr;

/** Connect to a DVR site and watch its live channels, against the stand-in DVR (and DDNS) and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DVRLiveTest {
    private StandInDvr dvr;
    private StandInDdns ddns;

    @Before
    public void startDvr() throws Exception {
        dvr = new StandInDvr();
        ddns = new StandInDdns(dvr.port());
    }

    @After
    public void stopDvr() throws Exception {
        ddns.close();
        dvr.close();
    }

    @Test
    public void connectThroughDdnsWatchTheChannelsAndDisconnect() {
        DVRLiveActivity live = connect(ddns.port(), dvr.password);
        waitFor(() -> live.findViewById(R.id.dvr_dualstream).getVisibility() == View.VISIBLE); // logged in
        // the pager's size starts the stream: lay the screen out at a size it has not had yet
        View screen = live.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup grid = (ViewGroup) ((ViewGroup) live.findViewById(R.id.viewPager)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        List<ChannelView> streams = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) { // a channel tile: its video, then its title
            streams.add((ChannelView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0));
            titles.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        assertEquals(List.of("Gate", "Yard", "---", "Hall"), titles);
        waitFor(() -> streams.stream().allMatch(s -> s.getDecodedWidth() == dvr.subWidth && s.getDecodedHeight() == dvr.subHeight));

        assertTrue(dvr.requests.contains("info.get?DeviceInfo") && !ddns.requests.contains("auth/login")); // DDNS found the DVR

        // tap the second channel: it is shown alone and the DVR sends it alone; swipe to the third
        grid.getChildAt(1).performClick();
        waitFor(() -> Arrays.equals(dvr.shown, new int[] { 0, 2, 0, 0 }));
        ((CustomViewPager) live.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        waitFor(() -> Arrays.equals(dvr.shown, new int[] { 0, 0, 2, 0 }));
        // main/sub stream switch, stream info, audio
        live.findViewById(R.id.dvr_dualstream).performClick();
        ChannelView third = streams.get(2);
        waitFor(() -> third.getDecodedWidth() == dvr.mainWidth && third.getDecodedHeight() == dvr.mainHeight);
        live.findViewById(R.id.dvr_info).performClick();
        waitFor(() -> ((TextView) live.findViewById(R.id.dvr_resolution)).getText().toString()
                .equals("Resolution: " + dvr.mainWidth + "x" + dvr.mainHeight));
        live.findViewById(R.id.dvr_audio).performClick();
        waitFor(() -> dvr.audioOn);

        String session = dvr.threadId;
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) live.findViewById(R.id.dvr_toolbar)).getChildAt(0);
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick(); // disconnect
        waitFor(live::isFinishing);
        assertTrue(dvr.requests.contains("Forcekick.set?ITSELF&THREAD_ID=" + session));
    }

    @Test
    public void aWrongPasswordShowsTheAuthError() {
        DVRLiveActivity live = connect(dvr.port(), "wrong");
        String expected = live.getString(R.string.Text_err_msg_2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** the site list with one DVR site at 127.0.0.1:port → tap it → Connect: the live screen the list opens */
    private DVRLiveActivity connect(int port, String password) {
        BookmarkHelper sites = new BookmarkHelper(RuntimeEnvironment.getApplication());
        sites.insert(new BookmarkData(0, "Office", 0, "127.0.0.1", port, dvr.user, password, 0, 0, "", 0));
        sites.close();
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.bookmark_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0); // Connect
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(DVRLiveActivity.class, intent).setup().get();
    }

    /** idles the main looper until the condition holds, for at most 20 s */
    private static void waitFor(BooleanSupplier condition) {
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
