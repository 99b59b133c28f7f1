/*
 * Drives DVRLiveActivity under Robolectric against a StandInDvr to check the live view's tools end
 * to end. Each test first sets the StandInDvr's channels, recordings, events, relays or push
 * state. It then connects through LiveSite, taps views, and waits with waitFor until both the
 * screen and the StandInDvr's request log and fields show the effect. A new StandInDvr is made
 * before each test, and LiveSite.disconnectAll then dvr.close run after it, so tests share no
 * connection or recorded request. Views are reached by child index in the grid, dialogs and lists,
 * so the indexes asserted here follow the layouts' order. savedSite reads back the bookmark the
 * connection writes, for the thumbnail and push checks.
 */
package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.connect;
import static com.jalsaria.droidguard.ui.LiveSite.startStream;
import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.view.ChannelView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import standin.StandInDvr;
import standin.StandInSurfaceView;

/** The live view's tools against the stand-in DVR: PTZ, snapshot, playback, events and their filter, relays, push. */
@RunWith(RobolectricTestRunner.class)
public class DVRLiveToolsTest {
    /**
     * Recording bounds, event times and the StartTime, Start and End values expected in requests
     * are all offsets from this.
     */
    private static final long T0 = 1700000000L; // 2023-11-14 22:13:20, the DVR's local time as UTC
    private StandInDvr dvr;

    @Before
    public void startDvr() throws Exception {
        // A new StandInDvr for each test, so its flags, events and request log never carry over
        // from one test to the next.
        dvr = new StandInDvr();
    }

    @After
    public void stopDvr() throws Exception {
        // Connections are dropped before the StandInDvr closes, so the app's sessions end before
        // the server they talk to goes away.
        LiveSite.disconnectAll();
        dvr.close();
    }

    @Test
    public void aDomeChannelsButtonOpensThePanelWhoseArrowMovesTheDomeUntilReleasedAndAPresetIsCalled() {
        // These arrays are per channel index: only the second channel, CH2 in the DVR's commands,
        // which count from 1, has a dome, with protocol 3 and id 7, and both reappear in the
        // dome.set request checked at the end.
        dvr.domeProtocol = new int[] { 0, 3, 0, 0 };
        dvr.domeId = new int[] { 0, 7, 0, 0 };
        DVRLiveActivity live = connected();
        // Channel 0 alone comes first, to show that the dome button stays hidden for a channel
        // whose protocol is 0.
        showAlone(live, 0);
        View dome = live.findViewById(R.id.dvr_dome);
        assertTrue(dome.getVisibility() != View.VISIBLE); // protocol 0: no dome
        ((CustomViewPager) live.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        waitFor(() -> Arrays.equals(dvr.shown, new int[] { 0, 2, 0, 0 }));
        assertEquals(View.VISIBLE, dome.getVisibility());
        dome.performClick();
        View up = live.findViewById(R.id.dvr_DomeUp);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. The arrow
        // moves the dome on touch down and stops it on touch up, so UP is awaited before the
        // release is sent, and STOP after it.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> dvr.dome.contains("CH2 UP"));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> dvr.dome.contains("CH2 STOP"));
        ((ViewGroup) live.findViewById(R.id.dvr_domePanel)).getChildAt(7).performClick(); // Preset
        live.findViewById(R.id.dvr_preset_3).performClick();
        // Waiting for exactly three commands and then comparing the whole list checks their order
        // as well as their presence.
        waitFor(() -> dvr.dome.size() == 3);
        assertEquals(List.of("CH2 UP", "CH2 STOP", "CH2 GO_PRESET=3"), dvr.dome);
        // The move request carries the channel counted from 1, the dome id and protocol set for
        // index 1, a speed of 50 percent and the session's THREAD_ID.
        assertTrue(dvr.requests.contains("dome.set?UP&PERCENTAGE=50&CH=2&DOME_ID=7&DOME_PROTOCOL=3&THREAD_ID=" + dvr.threadId));
    }

    @Test
    public void aSnapshotOfTheChannelShownAloneCarriesItsPictureAndIsSavedInTheCameraFolder() {
        snapshotOfTheFirstChannelShownAlone();
    }

    @Test
    public void anMjpegChannelOfFourByThreeShowsItsSizeAndItsSnapshotIsSaved() {
        dvr.mjpeg = true;
        // The Info check at the end of the helper expects subWidth x subHeight, so this value
        // changes the resolution text it waits for.
        dvr.subHeight = 132; // 4:3, the snapshot's own shape
        snapshotOfTheFirstChannelShownAlone();
    }

    @Test
    public void playbackFromAChosenTimeWithItsControlsToTheEndAndBackToLive() {
        // A 20-second recording, T0 to T0 + 20: the picker shows it as its range, and playback
        // stops at its end.
        dvr.recordStart = T0;
        dvr.recordEnd = T0 + 20;
        DVRLiveActivity live = connected();
        live.findViewById(R.id.dvr_playback).performClick();
        AlertDialog picker = waitForDialog(R.id.pb_time_range);
        assertEquals("2023-11-14 22:13:20 ~ 2023-11-14 22:13:40", ((TextView) picker.findViewById(R.id.pb_time_range)).getText().toString());
        // The seconds field starts at the range's start, so five taps on its plus give T0 + 5, the
        // StartTime asserted below.
        for (int i = 0; i < 5; i++) {
            picker.findViewById(R.id.pb_second).findViewById(R.id.time_plus).performClick();
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ViewGroup controls = live.findViewById(R.id.pb_ui); // rewind, pause, play, fast forward, speed
        waitFor(() -> controls.getVisibility() == View.VISIBLE);
        assertTrue(dvr.requests.contains("Playback.set?START&StartTime=" + (T0 + 5) + "&THREAD_ID=" + dvr.threadId));
        assertEquals(live.getString(R.string.Text_In_PB), ((TextView) live.findViewById(R.id.status_show)).getText().toString());

        TextView speed = live.findViewById(R.id.pb_speed);
        View pause = live.findViewById(R.id.pb_pause);
        View play = live.findViewById(R.id.pb_play);
        // Children follow the order in the pb_ui comment: 3 is fast forward, giving 2X, and 0 is
        // rewind, giving -2X. Both the label and the StandInDvr's pbSpeed must agree each time.
        controls.getChildAt(3).performClick();
        waitFor(() -> speed.getText().toString().equals("2X") && dvr.pbSpeed == 2);
        controls.getChildAt(0).performClick();
        waitFor(() -> speed.getText().toString().equals("-2X") && dvr.pbSpeed == -2);
        pause.performClick();
        // Pausing swaps the buttons, leaving play visible and pause gone.
        waitFor(() -> dvr.paused && play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
        play.performClick();
        // Play resumes at normal speed and resets the label to 1X, whatever speed was set before
        // the pause.
        waitFor(() -> speed.getText().toString().equals("1X") && pause.getVisibility() == View.VISIBLE);
        // the DVR plays on to the end of its recording, and its end record turns the pause button back to play
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        // The position ends at recordEnd, T0 + 20.
        assertEquals(T0 + 20, dvr.pbPosition);

        live.findViewById(R.id.dvr_live).performClick();
        // Back at live, a showch.set is the latest request and the playback controls are hidden.
        waitFor(() -> controls.getVisibility() == View.GONE && dvr.requests.get(dvr.requests.size() - 1).startsWith("showch.set?"));
        assertTrue(!dvr.playback && live.findViewById(R.id.dvr_playback).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutARecordingPlaybackSaysThereIsNoData() {
        DVRLiveActivity live = connected();
        live.findViewById(R.id.dvr_playback).performClick();
        // No recordStart or recordEnd is set in this test. The expected text is read once, before
        // waiting, so the lambda compares against a fixed string.
        String expected = live.getString(R.string.Text_err_msg_12);
        // String.valueOf turns a missing message into the text "null", so the comparison simply
        // fails until the dialog shows.
        waitFor(() -> expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void pageThroughTheEventListAndPlayAnEvent() {
        dvr.recordStart = T0;
        dvr.recordEnd = T0 + 3600;
        dvr.events.add(new StandInDvr.Event(T0 + 60, 1, 'M'));
        dvr.events.add(new StandInDvr.Event(T0 + 120, 2, 'A'));
        dvr.events.add(new StandInDvr.Event(T0 + 180, 4, 'L'));
        // Two events per page splits the three events into a page of two and a page of one, which
        // exercises Next.
        dvr.eventsPerPage = 2;
        DVRLiveActivity live = connected();
        ListView rows = openEventList(live);
        // Each row shows the event's seconds read as UTC, the first being T0 + 60, one minute
        // after T0. The channel is shown as stored, counting from 1.
        assertEquals(List.of("2023-11-14 22:14:20 CH 1", "2023-11-14 22:15:20 CH 2"), rowTexts(rows));
        ((ViewGroup) ((ViewGroup) rows.getParent()).getChildAt(0)).getChildAt(1).performClick(); // Next
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(List.of("2023-11-14 22:16:20 CH 4"), rowTexts(rows));

        // The only row on page two is the third event, so the request names Index=2, counting
        // events from 0 across all pages.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        waitFor(() -> live.getString(R.string.Text_In_Event).equals(((TextView) live.findViewById(R.id.status_show)).getText().toString()));
        assertTrue(dvr.requests.contains("event.set?Index=2&THREAD_ID=" + dvr.threadId) && dvr.playback);
        // The event's channel 4 is index 3 in shown, which counts from 0; every other channel must
        // be off.
        waitFor(() -> dvr.shown[3] != 0 && dvr.shown[0] + dvr.shown[1] + dvr.shown[2] == 0); // the event's channel alone
    }

    @Test
    public void theEventFilterRefusesAWrongTimeRangeAndNarrowsTheListToAChannel() {
        dvr.recordStart = T0; // the filter offers the recording span: 22:13 - 23:14
        dvr.recordEnd = T0 + 3600;
        dvr.events.add(new StandInDvr.Event(T0 + 60, 1, 'M'));
        dvr.events.add(new StandInDvr.Event(T0 + 120, 2, 'M'));
        dvr.events.add(new StandInDvr.Event(T0 + 180, 2, 'A'));
        DVRLiveActivity live = connected();
        ListView rows = openEventList(live);
        View filterButton = ((ViewGroup) rows.getParent()).findViewById(R.id.eventFilter);

        filterButton.performClick();
        AlertDialog filter = waitForDialog(R.id.EventFilter_TimeCheck);
        ((CheckBox) filter.findViewById(R.id.EventFilter_TimeCheck)).setChecked(true);
        filter.findViewById(R.id.EventFilter_StartTime).performClick();
        AlertDialog start = waitForDialog(R.id.EventFilter_time);
        TimePicker time = start.findViewById(R.id.EventFilter_time);
        // A start of 23:14, the end of the span, leaves no interval after it, so the filter's OK
        // shows the refusal instead of running a new query.
        time.setCurrentHour(23);
        time.setCurrentMinute(14); // the start at the end of the span
        click(start, AlertDialog.BUTTON_POSITIVE);
        click(filter, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please select correct time interval.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        filterButton.performClick();
        AlertDialog filter2 = waitForDialog(R.id.EventFilter_ChannelCheck);
        ((CheckBox) filter2.findViewById(R.id.EventFilter_ChannelCheck)).setChecked(true);
        filter2.findViewById(R.id.EventFilter_CHBtn).performClick();
        AlertDialog channels = waitForDialog(R.id.EventFilter_ChSelector);
        ((Spinner) channels.findViewById(R.id.EventFilter_ChSelector)).setSelection(1);
        click(channels, AlertDialog.BUTTON_POSITIVE);
        click(filter2, AlertDialog.BUTTON_POSITIVE);
        // this DVR's SW_VER (8860) filters on the DVR
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals(List.of("2023-11-14 22:15:20 CH 2", "2023-11-14 22:16:20 CH 2"), rowTexts(rows));
        assertTrue(dvr.requests.contains("event.get?START&CH=1&THREAD_ID=" + dvr.threadId));
    }

    @Test
    public void aRelayToggledInTheStatusDialogSwitchesTheDvrsOutput() {
        // Relay 0 starts off and relay 1 on; the dialog's adapter items are these states as
        // Integers.
        dvr.relays = new int[] { 0, 1 };
        DVRLiveActivity live = connected();
        live.findViewById(R.id.dvr_relayout).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "RELAYOUT STATUS".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ListView relays = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(List.of(0, 1), List.of(relays.getAdapter().getItem(0), relays.getAdapter().getItem(1)));
        // getView builds a fresh row with its own toggle, and clicking it sends the change for
        // relay 0 alone.
        relays.getAdapter().getView(0, null, relays).findViewById(R.id.relay_toggle).performClick();
        waitFor(() -> dvr.relays[0] == 1 && Integer.valueOf(1).equals(relays.getAdapter().getItem(0)));
        // Relay 1 must keep its state, so only the tapped relay is written.
        assertTrue(dvr.requests.contains("RelayOut.set?RELAYOUT[0]=1&THREAD_ID=" + dvr.threadId) && dvr.relays[1] == 1);
    }

    @Test
    public void thePushToggleShowsTheSitesSettingUnregistersItKeepsItsIdAndRegistersIt() {
        DVRLiveActivity live = connect(dvr.port(), dvr.user, dvr.password, 1).get(); // a site saved with its alerts on
        startStream(live);
        ToggleButton toggle = live.findViewById(R.id.dev_notification);
        assertTrue(toggle.isChecked());
        toggle.performClick(); // off
        // push maps each registration id to whether it is registered, so a false value marks the
        // id just unregistered.
        waitFor(() -> dvr.push.containsValue(false));
        String uid = dvr.push.entrySet().stream().filter(e -> !e.getValue()).findFirst().get().getKey();
        // The unregistered id is written back to the saved site, so that the same id can be named
        // again later.
        waitFor(() -> uid.equals(savedSite().getNotificationID()));
        assertEquals(0, savedSite().getNotification());
        toggle.performClick(); // on, naming the id it has
        // Turning alerts on again registers that same id rather than a new one.
        waitFor(() -> Boolean.TRUE.equals(dvr.push.get(uid)));
        assertEquals(1, savedSite().getNotification());
    }

    @Test
    public void theFilterTimePickerKeepsToTheRecordingSpanAndACancelledPickChangesNothing() {
        dvr.recordStart = T0; // the span the filter offers: 2023-11-14 22:13 - 11-16 22:14
        // Two days of recording give the date picker more than one day to offer.
        dvr.recordEnd = T0 + 2 * 86400;
        dvr.events.add(new StandInDvr.Event(T0 + 60, 1, 'M'));
        DVRLiveActivity live = connected();
        ((ViewGroup) openEventList(live).getParent()).findViewById(R.id.eventFilter).performClick();
        AlertDialog filter = waitForDialog(R.id.EventFilter_TimeCheck);
        ((CheckBox) filter.findViewById(R.id.EventFilter_TimeCheck)).setChecked(true);
        filter.findViewById(R.id.EventFilter_StartTime).performClick();
        AlertDialog start = waitForDialog(R.id.EventFilter_date);
        ((DatePicker) start.findViewById(R.id.EventFilter_date)).updateDate(2023, 10, 15);
        click(start, AlertDialog.BUTTON_NEGATIVE);
        filter.findViewById(R.id.EventFilter_StartTime).performClick();
        AlertDialog again = waitForDialog(R.id.EventFilter_date);
        DatePicker date = again.findViewById(R.id.EventFilter_date);
        assertEquals(14, date.getDayOfMonth()); // the span's first day still
        date.updateDate(2023, 10, 1); // before the span: back to its first day
        assertEquals(List.of(10, 14), List.of(date.getMonth(), date.getDayOfMonth()));
        click(again, AlertDialog.BUTTON_POSITIVE);
        click(filter, AlertDialog.BUTTON_POSITIVE);
        // Waits for the filtered query, the one that carries a Start parameter.
        waitFor(() -> dvr.requests.stream().anyMatch(r -> r.startsWith("event.get?START&") && r.contains("Start=")));
        // Start is T0 - 20, the start of T0's minute. End is recordEnd + 40, the next whole minute
        // after the recording ends. So the minute-grained picker rounds the span outward.
        assertTrue(dvr.requests.stream().anyMatch(r -> r.contains("&Start=1699999980&End=1700172840&")));
    }

    @Test
    public void leftWhileConnectingAndBackThePushToggleIsSavedAndTheScreenGoingOffDisconnects() {
        ActivityController<DVRLiveActivity> screen;
        // Holding the StandInDvr's monitor keeps the login reply back until the block exits, so
        // pause, stop, restart and resume all run while the login is still pending.
        synchronized (dvr) { // the DVR holds its login reply while the user leaves the screen and comes back
            screen = connect(dvr.port(), dvr.user, dvr.password);
            screen.pause().stop();
            screen.restart().resume();
        }
        DVRLiveActivity live = screen.get();
        startStream(live);
        // The push setting must still be saved after the screen was left and resumed mid-connect.
        live.findViewById(R.id.dev_notification).performClick(); // on
        waitFor(() -> dvr.push.containsValue(true));
        assertEquals(1, savedSite().getNotification());
        // The screen going off must make the live activity finish.
        live.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(live::isFinishing);
    }

    /** connected to the stand-in DVR, its channels streaming in the grid */
    private DVRLiveActivity connected() {
        // connect returns an ActivityController; startStream then starts the channels in the grid.
        DVRLiveActivity live = connect(dvr.port(), dvr.user, dvr.password).get();
        startStream(live);
        return live;
    }

    /** the first channel alone: its picture fills its surface, its first frame becomes the site's thumbnail, Info shows
     *  its size, its snapshot its picture */
    private void snapshotOfTheFirstChannelShownAlone() {
        // The snapshot is written to external storage, which needs this permission and a mounted
        // state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric's default is "removed"
        DVRLiveActivity live = connected();
        // Shadow.extract gets the StandInSurfaceView shadow of the channel's view, and shown()
        // reads what was drawn on its surface.
        StandInSurfaceView surface = Shadow.extract(showAlone(live, 0));
        int c = StandInDvr.colour(0); // the DVR's colour for the channel (the rest of its picture: a moving white bar)
        // A one-slot array lets the lambda store the frame it read, because lambdas can only read
        // effectively final locals.
        Bitmap[] shown = new Bitmap[1]; // the picture fills the channel's surface, its time text at the foot; its white
                                        // bar tells it from the view's no-image fill, of a random colour
        waitFor(() -> (shown[0] = surface.shown()) != null && near(shown[0], c, 0) > shown[0].getWidth() * shown[0].getHeight() * 3 / 4
                && near(shown[0], Color.WHITE, 0) > shown[0].getHeight() * 4);
        // The yellow count from 20 rows above the foot must equal the count from the top, which
        // puts all the text in the bottom 20 rows; more than 50 such pixels shows there is text at
        // all.
        int text = near(shown[0], Color.YELLOW, shown[0].getHeight() - 20);
        assertTrue(text > 50 && text == near(shown[0], Color.YELLOW, 0));
        // The first frame is saved in the app's files directory as site_<RID>.png, named from the
        // saved site's RID.
        waitFor(() -> live.getFileStreamPath("site_" + savedSite().getRID() + ".png").exists());
        live.findViewById(R.id.dvr_info).performClick();
        // The Info view shows the substream size the StandInDvr sends.
        waitFor(() -> ((TextView) live.findViewById(R.id.dvr_resolution)).getText().toString()
                .equals("Resolution: " + dvr.subWidth + "x" + dvr.subHeight));
        live.findViewById(R.id.dvr_snapshot).performClick();
        assertEquals(live.getString(R.string.Text_Snapshot_Success), ShadowToast.getTextOfLatestToast());
        // The snapshot's path is the first one handed to the media scanner.
        File scanned = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(scanned.isFile() && scanned.getName().startsWith("dvr-ch0-"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), scanned.getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(scanned.getPath());
        // The decoded file must be mostly the channel's colour, by the same three-quarters test as
        // the frame on screen.
        assertTrue(near(picture, c, 0) > picture.getWidth() * picture.getHeight() * 3 / 4);
    }

    /** the picture's pixels near the colour, in its rows from top down */
    private static int near(Bitmap picture, int c, int top) {
        int near = 0;
        // Rows run from top to the bottom edge, so a top of 0 counts the whole picture.
        for (int y = top; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int p = picture.getPixel(x, y);
                // A pixel counts when the sum of its red, green and blue distances to c is under
                // 48, with alpha ignored. For example, (250, 250, 10) against yellow (255, 255, 0)
                // sums 5 + 5 + 10 = 20 and counts, while (128, 128, 128) against white sums 381
                // and does not.
                near += Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 48 ? 1 : 0;
            }
        }
        return near;
    }

    /** taps the channel in the grid: it is shown alone and the DVR sends it alone */
    private ChannelView showAlone(DVRLiveActivity live, int index) {
        // The pager's first child holds the grid, and its child at index is that channel's tile;
        // the tile's first child is the ChannelView returned below.
        ViewGroup tile = (ViewGroup) ((ViewGroup) ((ViewGroup) live.findViewById(R.id.viewPager)).getChildAt(0)).getChildAt(index);
        tile.performClick();
        // Exactly one channel may be nonzero, and it must be the tapped one.
        waitFor(() -> dvr.shown[index] != 0 && Arrays.stream(dvr.shown).filter(s -> s != 0).count() == 1);
        return (ChannelView) tile.getChildAt(0);
    }

    private static ListView openEventList(DVRLiveActivity live) {
        live.findViewById(R.id.dvr_event).performClick();
        // waitForDialog returns only once the dialog holds the list, so the ListView found here is
        // not null.
        return waitForDialog(R.id.eventlist).findViewById(R.id.eventlist);
    }

    private static List<String> rowTexts(ListView rows) {
        List<String> texts = new ArrayList<>();
        // Each row is built by getView with no convert view, then read as time, a space, then
        // channel: the form the tests compare.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            texts.add(((TextView) row.findViewById(R.id.event_time)).getText() + " " + ((TextView) row.findViewById(R.id.event_ch)).getText());
        }
        return texts;
    }

    /** the latest dialog, once one holding the view id is showing */
    private static AlertDialog waitForDialog(int id) {
        // Requiring isShowing and the view id keeps an older dialog, still the latest one, from
        // matching before the new one appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, so any dialog it opens is there when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BookmarkData savedSite() {
        BookmarkHelper sites = new BookmarkHelper(RuntimeEnvironment.getApplication());
        // The first bookmark row is read; the cursor and the helper are both closed before the
        // site is returned.
        Cursor all = sites.getAll();
        all.moveToFirst();
        BookmarkData site = sites.getBookmarkFromCursor(all);
        all.close();
        sites.close();
        return site;
    }
}
