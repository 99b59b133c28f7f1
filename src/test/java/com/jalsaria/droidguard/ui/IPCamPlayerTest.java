/*
 * Drives the IP-camera path end to end under Robolectric: each test saves one type-1 site pointing
 * at a local test camera, opens it from BookListActivity through the row menu's Connect item, and
 * starts IPCamPlayerActivity with the intent the list made. The camera object records each stream
 * path it served, how far it is panning, how many sessions are streaming and how many stop
 * requests failed. The tests poll those values through LiveSite.waitFor, which idles the main
 * looper between checks so the player's posted work keeps running. setUp builds the camera and the
 * list before any helper runs, because save and connect both read them, and tearDown closes the
 * camera after every test.
 */
package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.view.ChannelView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInIpCam;

/** Watching an IP-camera site: BookList → site → Connect → IPCamPlayerActivity, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class IPCamPlayerTest {
    private StandInIpCam camera;
    private ActivityController<BookListActivity> listController;
    private BookListActivity list;

    @Before
    public void setUp() throws Exception {
        // The saved sites use this same address and user, with either this password or "wrong", so
        // only the password decides whether a login can succeed.
        camera = new StandInIpCam("Lobby", "127.0.0.2", "00:11:22:33:44:55", "root", "secret");
        listController = Robolectric.buildActivity(BookListActivity.class).setup();
        list = listController.get();
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
    }

    @Test
    public void theSmallestOnvifProfileIsWatchedItsFirstFrameKeptAndThePtzMovesTheCamera() {
        // The row id is kept because the player names the thumbnail file after it.
        long rid = save("secret");
        IPCamPlayerActivity player = connect();
        // The player writes its first decoded frame to site_<rid>.png in the app's files
        // directory, so this file appearing shows that the first frame was kept.
        waitFor(() -> list.getFileStreamPath("site_" + rid + ".png").exists());
        // played grows by one entry for each stream the camera serves, so exactly one "/sub" entry
        // means a single stream was opened, on that path.
        assertEquals(asList("/sub"), camera.played);
        assertEquals(ChannelView.CODEC_MJPEG, ((ChannelView) player.findViewById(R.id.ipcam_view)).getCodecType());

        holdAndReleaseRight(player);

        // Disconnecting finishes the activity at once, but the camera ends its session later on
        // its own side, which is why the streaming count is polled and not asserted.
        player.findViewById(R.id.ipcam_disconnect).performClick();
        assertTrue(player.isFinishing());
        waitFor(() -> camera.streaming() == 0);
        // Pausing and resuming makes the list rebuild its rows, so the thumbnail written during
        // playback is read from disk.
        listController.pause().resume();
        ListView rows = list.findViewById(R.id.bookmark_list);
        ImageView icon = rows.getAdapter().getView(0, null, rows).findViewById(R.id.default_img);
        // The saved thumbnail is 320 pixels wide, the same width the "/sub" stream decodes to in
        // the clock test below.
        assertEquals(320, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aCameraWithoutOnvifIsWatchedAfterItsCgiLoginAndMovedByCgi() {
        // With ONVIF off, the player has to log in through CGI, and the camera then serves "/" at
        // a decoded width of 640.
        camera.onvif = false;
        save("secret");
        IPCamPlayerActivity player = connect();
        ChannelView view = player.findViewById(R.id.ipcam_view);
        waitFor(() -> view.getDecodedWidth() == 640);
        assertEquals(asList("/"), camera.played);

        holdAndReleaseRight(player);
    }

    @Test
    public void aWrongPasswordIsToldAndClosesTheView() {
        save("wrong");
        IPCamPlayerActivity player = connect();
        String wrong = player.getString(R.string.Text_err_msg_2);
        // getMessage returns a CharSequence, so String.valueOf turns it into a String before it is
        // compared with equals.
        waitFor(() -> wrong.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the finish it triggers has taken effect before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isFinishing());
        // With a failed login the camera never served a stream path.
        assertTrue(camera.played.isEmpty());
    }

    /** the camera as the one saved site (an IP camera, type 1), shown in the list; its row id */
    private long save(String password) {
        // The default address is the camera's own, 127.0.0.2.
        return save("127.0.0.2", password);
    }

    private long save(String address, String password) {
        BookmarkHelper helper = new BookmarkHelper(list);
        // The camera's own port is stored, so the player connects to this test camera and not to a
        // fixed port.
        helper.insert(new BookmarkData(0, "Lobby", 1, address, camera.port(), "root", password, 1, 0, "", 0));
        Cursor cur = helper.getAll();
        // Each test starts with an empty table, so the first row of getAll is the site just
        // inserted, and column 0 holds its id.
        cur.moveToFirst();
        long rid = cur.getLong(0);
        cur.close();
        helper.close();
        // The list reloads its rows on resume, so the new site has a row to tap.
        listController.pause().resume();
        return rid;
    }

    /** taps the site, then Connect, and starts the player with the intent the list made */
    private IPCamPlayerActivity connect() {
        ListView rows = list.findViewById(R.id.bookmark_list);
        // populateItems creates the row views that performItemClick needs; item 0 of the menu that
        // opens is Connect.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The list's startActivity is only recorded here, so the player is built from that intent,
        // after checking that it names IPCamPlayerActivity.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(IPCamPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IPCamPlayerActivity.class, intent).setup().get();
    }

    /** the PTZ panel's right arrow, held (the camera pans) then released (it stops) */
    private void holdAndReleaseRight(IPCamPlayerActivity player) {
        // The dome button shows the PTZ panel, which holds the arrow views.
        player.findViewById(R.id.ipcam_dome).performClick();
        View right = player.findViewById(R.id.ipcam_DomeRight);
        // A press (ACTION_DOWN) starts the pan and a release (ACTION_UP) stops it; each change
        // reaches the camera asynchronously, so pan() is polled after each event.
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> camera.pan() > 0);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> camera.pan() == 0);
    }

    @Test
    public void theOnvifLoginCopesWithTheCameraClockNoPtzAndProfilesWithoutVideo() {
        // The camera's clock runs 2 × 86,400,000 = 172,800,000 ms ahead of the device.
        camera.clockAhead = 2 * 86400000L;
        camera.ptz = false;
        camera.ptzFaultAsReply = true; // "NotSupported", and no PTZ service address
        save("secret");
        IPCamPlayerActivity player = connect();
        ChannelView shown = player.findViewById(R.id.ipcam_view);
        waitFor(() -> shown.getDecodedWidth() == 320);
        assertEquals(asList("/sub"), camera.played); // the profiles were read with the camera's time
        player.findViewById(R.id.ipcam_disconnect).performClick();
        waitFor(() -> camera.streaming() == 0);

        camera.noVideoEncoder = true; // no profile to watch: the CGI login takes over
        // A second connect on the same saved site asks the list for a new intent and builds a
        // fresh player.
        ChannelView view = connect().findViewById(R.id.ipcam_view);
        waitFor(() -> view.getDecodedWidth() == 640);
        // played keeps every path served across both sessions: "/sub" from the ONVIF session, then
        // "/" from the CGI one.
        assertEquals(asList("/sub", "/"), camera.played);
    }

    @Test
    public void aFailingStopIsSentThreeTimesThenTold() {
        // The camera rejects every stop request, so each release ends in a run of failed stops
        // followed by a Text_err_msg_11 toast.
        camera.failStop = true;
        save("secret");
        IPCamPlayerActivity player = connect();
        waitFor(() -> camera.streaming() > 0); // logged in by ONVIF
        player.findViewById(R.id.ipcam_dome).performClick();
        View right = player.findViewById(R.id.ipcam_DomeRight);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> camera.pan() > 0);
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(player.getString(R.string.Text_err_msg_11), ShadowToast.getTextOfLatestToast());
        // One release produced exactly three stop attempts before the toast.
        assertEquals(3, camera.failedStops);

        // pressed and released at once: as a rule the stop waits for the start's reply
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The second release adds three more failed stops, for six in total, together with a
        // second toast.
        assertEquals(6, camera.failedStops);
        player.findViewById(R.id.ipcam_disconnect).performClick();
    }

    @Test
    public void aSiteWhoseAddressMakesNoUrlIsToldItsLoginFailed() {
        // An address of "::1" stored as it is yields no usable URL, and the player must report
        // this as Text_err_msg_13.
        save("::1", "secret");
        IPCamPlayerActivity player = connect();
        String failed = player.getString(R.string.Text_err_msg_13);
        waitFor(() -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
