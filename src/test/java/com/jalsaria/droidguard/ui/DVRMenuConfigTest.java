/*
 * Drives DVRMenuConfigActivity under Robolectric. Each test connects DVRLiveActivity to a new
 * StandInDvr, waits until all four channels stream, and opens the menu through openMenu. openMenu
 * waits for the live streams to stop and moves the live screen to stopped, as Android does when
 * another screen covers it. Form fields are reached by child index in config_setup. Results are
 * checked both in alert messages and in the StandInDvr's options and request log. Refused input
 * must leave the DVR untouched, with no auth/config.set request sent.
 */
package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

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
    /**
     * These are the per-channel shown states the StandInDvr records: all four nonzero while the
     * grid streams, all zero while the menu has the streams stopped.
     */
    private static final int[] QUAD = { 2, 2, 2, 2 }, NONE = { 0, 0, 0, 0 };
    private StandInDvr dvr;
    /**
     * Kept as a controller so the tests can stop and restart the live screen around the menu.
     */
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
        // The session id before the menu is kept, to show that returning reuses it instead of
        // logging in again.
        String session = dvr.threadId;
        ActivityController<DVRMenuConfigActivity> menu = openMenu(0);
        // Children alternate label and field, so children 1 and 3 are the first two fields, Record
        // Mode and Pre-Alarm Time, as option() reads them below.
        ViewGroup form = menu.get().findViewById(R.id.config_setup); // label, view, label, view
        assertEquals(1, ((Spinner) form.getChildAt(1)).getSelectedItemPosition()); // Record Mode ON
        ((Spinner) form.getChildAt(1)).setSelection(0);
        ((EditText) form.getChildAt(3)).setText("30");
        menu.get().findViewById(R.id.menuconfig_submit).performClick();
        // The save goes over the network, so the confirmation has to be awaited.
        waitFor(() -> "Update complete.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // option returns the DVR's row for the name; index 1 is its value, the column row() fills
        // from its second argument.
        assertEquals("0", dvr.option("Record Mode")[1]);
        assertEquals("30", dvr.option("Pre-Alarm Time")[1]);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(menu.get()::isFinishing);
        // The menu is paused before the live screen restarts, and stopped after it resumes: the
        // order Android uses when a finishing activity returns to the one below it.
        menu.pause();
        live.restart().resume();
        menu.stop().destroy();
        waitFor(() -> Arrays.equals(dvr.shown, QUAD)); // the channels are streamed again, in the same session
        assertEquals(session, dvr.threadId);
        assertFalse(live.get().isFinishing());
    }

    @Test
    public void aValueOutOfRangeIsRefusedWithItsMessage() {
        ActivityController<DVRMenuConfigActivity> menu = openMenu(0);
        ViewGroup form = menu.get().findViewById(R.id.config_setup);
        ((EditText) form.getChildAt(3)).setText("61");
        menu.get().findViewById(R.id.menuconfig_submit).performClick();
        // Validation runs on submit without a network round trip, so the message can be read at
        // once; 61 is outside the field's range.
        assertEquals("the input for Pre-Alarm Time = 61 is out of range",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.getChildAt(3)).setText("3O"); // a letter O for a zero
        menu.get().findViewById(R.id.menuconfig_submit).performClick();
        assertEquals("the input for Pre-Alarm Time = 3O is not a number",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refusal sends a save request, so the DVR's value stays at 5.
        assertTrue(dvr.requests.stream().noneMatch(r -> r.startsWith("auth/config.set")));
        assertEquals("5", dvr.option("Pre-Alarm Time")[1]);
    }

    /** A form of time settings, seen in a zone that is not UTC: each is shown and saved in the DVR's own units (UTC). */
    @Test
    public void timeSettingsAreShownAndSavedAsTheDvrKeepsThem() {
        // The default zone is swapped for one with a half-hour offset, so any local-time
        // conversion would show in both hours and minutes. It is restored in finally so a failure
        // cannot leak it into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // These rows are appended to the StandInDvr's config; the MENU row heads the form that
            // openMenu(1) opens as the root list's second entry.
            dvr.config.addAll(List.of(row("[Time Setup]", "", "MENU", "1"), row(" [Time Zone]", "GMT+08:00", "TZ", "0"),
                    row(" [Backup Time]", "462600", "WEEKTIME", "1"), // Tue 08:30, days counted from Thursday
                    row(" [Holiday]", "1710028800", "DATEONLY", "1"), row(" [Last Update]", "1710028800", "DATEONLY", "0"),
                    row(" [DST Start]", "2066", "DST", "1"), // March, week 2, Sunday, 02:00
                    row(" [Day Time Start]", "28800", "HOUR_MIN", "1"), row(" [Day Time End]", "72000", "HOUR_MIN", "1"),
                    row(" [Night Time Start]", "72000", "HOUR_MIN", "1"), row(" [Night Time End]", "28800", "HOUR_MIN", "1")));
            ActivityController<DVRMenuConfigActivity> menu = openMenu(1);
            // 0 Time Zone's label alone, 1-3 Backup Time, 4-5 Holiday, 6-7 Last Update, 8-16 DST Start (a label before each field), 17-24 day/night
            ViewGroup form = menu.get().findViewById(R.id.config_setup);
            Spinner day = (Spinner) form.getChildAt(2);
            TimePicker weekTime = (TimePicker) form.getChildAt(3);
            // The time shows Tue 8:30 despite the zone's offset, so the week time is read in UTC:
            // 462600 = 5 × 86400 + 8 × 3600 + 30 × 60, with day 5 counted from Thursday.
            assertEquals("Tue 8:30", day.getSelectedItem() + " " + weekTime.getCurrentHour() + ":" + weekTime.getCurrentMinute());
            // Last Update, whose enable is 0, appears as text in an EditText, while Holiday, whose
            // enable is 1, is a DatePicker; both hold the same seconds value.
            assertEquals("2024-03-10", ((EditText) form.getChildAt(7)).getText().toString());
            day.setSelection(3); // Thu
            ((DatePicker) form.getChildAt(5)).updateDate(2024, 2, 11);
            ((TimePicker) form.getChildAt(16)).setCurrentMinute(30);
            TimePicker dayStart = (TimePicker) form.getChildAt(18);
            dayStart.setCurrentHour(6); // the day now overlaps the night
            menu.get().findViewById(R.id.menuconfig_submit).performClick();
            // The overlap is refused on submit and no request is sent, just as for a value out of
            // range.
            assertEquals("no overlapping between day time setup and night time setup",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertTrue(dvr.requests.stream().noneMatch(r -> r.startsWith("auth/config.set")));

            // Back to 8:00, exactly where the night ends at 28800, which is accepted.
            dayStart.setCurrentHour(8);
            menu.get().findViewById(R.id.menuconfig_submit).performClick();
            waitFor(() -> "Update complete.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            // Thursday is day 0, so Thu 08:30 is 8 × 3600 + 30 × 60 = 30600.
            assertEquals("30600", dvr.option("Backup Time")[1]); // Thu 08:30
            assertEquals("1710115200", dvr.option("Holiday")[1]); // 2024-03-11
            // The minutes sit from bit 15 up, so 30 minutes add 30 << 15 = 983040 to 2066.
            assertEquals(String.valueOf(2066 + (30 << 15)), dvr.option("DST Start")[1]); // at 02:30
            // The day start is saved as 8 × 3600 seconds from midnight UTC.
            assertEquals("28800", dvr.option("Day Time Start")[1]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** a row of the stand-in DVR's menu with no items nor range */
    private static String[] row(String name, String value, String type, String enable) {
        // Index 0 is the name, 1 the value, 4 the type and 8 the enable flag; every other column
        // is empty.
        return new String[] { name, value, "", "", type, "", "", "", enable, "", "", "" };
    }

    /** live view → menu → DVR configuration: the menu screen that covers the live view, at the form of its root entry */
    private ActivityController<DVRMenuConfigActivity> openMenu(int position) {
        // The config menu item makes the live screen read the DVR's config and then start the menu
        // activity.
        shadowOf(live.get()).clickMenuItem(R.id.dvr_config);
        waitFor(() -> shadowOf(live.get()).peekNextStartedActivity() != null); // config.get read
        waitFor(() -> Arrays.equals(dvr.shown, NONE)); // the streams are stopped while the menu is open
        Intent intent = shadowOf(live.get()).getNextStartedActivity();
        // Pausing and stopping the live screen here does what Android would do when the menu
        // covers it; the return in the first test depends on this.
        live.pause().stop();
        // The menu is built from the very intent the live screen started.
        ActivityController<DVRMenuConfigActivity> menu = Robolectric.buildActivity(DVRMenuConfigActivity.class, intent).setup();
        ListView list = menu.get().findViewById(R.id.menulist);
        assertEquals("Record Setup", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Opens the form of the root entry at position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return menu;
    }
}
