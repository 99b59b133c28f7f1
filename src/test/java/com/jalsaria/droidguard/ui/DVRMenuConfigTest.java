package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInDvr;

/** The DVR's setup menu, opened from the live view: read, change and save its options, against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class DVRMenuConfigTest {
    private static final int[] QUAD = { 2, 2, 2, 2 }, NONE = { 0, 0, 0, 0 };
    private StandInDvr dvr;
    private ActivityController<DVRLiveActivity> live;

    @Before
    public void connect() throws Exception {
        dvr = new StandInDvr();
        live = LiveSite.connect(dvr.port(), dvr.user, dvr.password);
        LiveSite.startStream(live.get());
        waitFor(() -> Arrays.equals(dvr.shown, QUAD));
    }

    @After
    public void stopDvr() throws Exception {
        LiveSite.disconnectAll();
        dvr.close();
    }

    @Test
    public void changeTwoOptionsSaveThemAndGoBackToTheLiveView() {
        String session = dvr.threadId;
        ActivityController<DVRMenuConfigActivity> menu = openRecordSetup();
        ViewGroup form = menu.get().findViewById(R.id.config_setup); // label, view, label, view
        assertEquals(1, ((Spinner) form.getChildAt(1)).getSelectedItemPosition()); // Record Mode ON
        ((Spinner) form.getChildAt(1)).setSelection(0);
        ((EditText) form.getChildAt(3)).setText("30");
        menu.get().findViewById(R.id.menuconfig_submit).performClick();
        waitFor(() -> "Update complete.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("0", dvr.option("Record Mode")[1]);
        assertEquals("30", dvr.option("Pre-Alarm Time")[1]);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(menu.get()::isFinishing);
        menu.pause();
        live.restart().resume();
        menu.stop().destroy();
        waitFor(() -> Arrays.equals(dvr.shown, QUAD)); // the channels are streamed again, in the same session
        assertEquals(session, dvr.threadId);
        assertFalse(live.get().isFinishing());
    }

    @Test
    public void aValueOutOfRangeIsRefusedWithItsMessage() {
        ActivityController<DVRMenuConfigActivity> menu = openRecordSetup();
        ViewGroup form = menu.get().findViewById(R.id.config_setup);
        ((EditText) form.getChildAt(3)).setText("61");
        menu.get().findViewById(R.id.menuconfig_submit).performClick();
        assertEquals("the input for Pre-Alarm Time = 61 is out of range",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.getChildAt(3)).setText("3O"); // a letter O for a zero
        menu.get().findViewById(R.id.menuconfig_submit).performClick();
        assertEquals("the input for Pre-Alarm Time = 3O is not a number",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dvr.requests.stream().noneMatch(r -> r.startsWith("auth/config.set")));
        assertEquals("5", dvr.option("Pre-Alarm Time")[1]);
    }

    /** live view → menu → DVR configuration: the menu screen that covers the live view, at its "Record Setup" form */
    private ActivityController<DVRMenuConfigActivity> openRecordSetup() {
        shadowOf(live.get()).clickMenuItem(R.id.dvr_config);
        waitFor(() -> shadowOf(live.get()).peekNextStartedActivity() != null); // config.get read
        waitFor(() -> Arrays.equals(dvr.shown, NONE)); // the streams are stopped while the menu is open
        Intent intent = shadowOf(live.get()).getNextStartedActivity();
        live.pause().stop();
        ActivityController<DVRMenuConfigActivity> menu = Robolectric.buildActivity(DVRMenuConfigActivity.class, intent).setup();
        ListView list = menu.get().findViewById(R.id.menulist);
        assertEquals("Record Setup", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return menu;
    }
}
