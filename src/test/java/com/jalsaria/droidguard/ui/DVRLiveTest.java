/*
 * Runs live-view sessions in DVRLiveActivity against a StandInDvr and a StandInDdns that points at
 * it, via the LiveSite helpers connect, startStream and waitFor. The tests check the channel grid
 * and stream sizes, single-channel view and paging, the main/sub switch, stream info and audio,
 * and the Forcekick.set request on disconnect or screen off. They also check a lost session, and
 * the dialogs for a wrong password, a bad DDNS and an address typed with its port.
 */
package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.connect;
import static com.jalsaria.droidguard.ui.LiveSite.startStream;
import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalsaria.view.ChannelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInAudioTrack;
import standin.StandInDdns;
import standin.StandInDvr;

/** Connect to a DVR site and watch its live channels, against the stand-in DVR (and DDNS) and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DVRLiveTest {
    /**
     * A new DVR and DDNS are made before each test. The DDNS is given the DVR's port so it can
     * lead the app there.
     */
    private StandInDvr dvr;
    private StandInDdns ddns;

    @Before
    public void startDvr() throws Exception {
        dvr = new StandInDvr();
        ddns = new StandInDdns(dvr.port());
    }

    /**
     * The sessions are disconnected before both servers close, so the disconnect requests can
     * still reach the DVR.
     */
    @After
    public void stopDvr() throws Exception {
        LiveSite.disconnectAll();
        ddns.close();
        dvr.close();
    }

    @Test
    public void connectThroughDdnsWatchTheChannelsAndDisconnect() {
        // Connects through the DDNS port rather than the DVR's own, so the login has to be
        // forwarded to the DVR.
        DVRLiveActivity live = connect(ddns.port(), dvr.user, dvr.password).get();
        startStream(live);

        // The pager's first page is the grid. Each of its tiles is a DVRChannelView, with the
        // video at index 0 and the title at index 1.
        ViewGroup grid = (ViewGroup) ((ViewGroup) live.findViewById(R.id.viewPager)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        List<ChannelView> streams = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) { // a channel tile: its video, then its title
            streams.add((ChannelView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0));
            titles.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        assertEquals(List.of("Gate", "Yard", "---", "Hall"), titles);
        // Every tile must decode the DVR's sub-stream size before the test goes on.
        waitFor(() -> streams.stream().allMatch(s -> s.getDecodedWidth() == dvr.subWidth && s.getDecodedHeight() == dvr.subHeight));

        // The DVR received the device-info request while the DDNS never saw a login, so the DDNS
        // only led the app to the DVR.
        assertTrue(dvr.requests.contains("info.get?DeviceInfo") && !ddns.requests.contains("auth/login")); // DDNS found the DVR

        // tap the second channel: it is shown alone and the DVR sends it alone; swipe to the third
        grid.getChildAt(1).performClick();
        // dvr.shown is the DVR's per-channel record. The tap on the second tile must make it {0,
        // 2, 0, 0}, and paging to the third makes it {0, 0, 2, 0}.
        waitFor(() -> Arrays.equals(dvr.shown, new int[] { 0, 2, 0, 0 }));
        ((CustomViewPager) live.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        waitFor(() -> Arrays.equals(dvr.shown, new int[] { 0, 0, 2, 0 }));
        // main/sub stream switch, stream info, audio
        live.findViewById(R.id.dvr_dualstream).performClick();
        // Now that the third channel is alone, the dual-stream button must switch it to the main
        // stream's size.
        ChannelView third = streams.get(2);
        waitFor(() -> third.getDecodedWidth() == dvr.mainWidth && third.getDecodedHeight() == dvr.mainHeight);
        live.findViewById(R.id.dvr_info).performClick();
        waitFor(() -> ((TextView) live.findViewById(R.id.dvr_resolution)).getText().toString()
                .equals("Resolution: " + dvr.mainWidth + "x" + dvr.mainHeight));
        ImageButton audio = live.findViewById(R.id.dvr_audio);
        // The count of played audio buffers is taken before audio is turned on, so only new sound
        // counts.
        int before = StandInAudioTrack.played.size();
        audio.performClick();
        waitFor(() -> dvr.audioOn && StandInAudioTrack.played.size() > before); // the channel's sound reaches the player
        audio.performClick(); // off
        waitFor(() -> !dvr.audioOn && shadowOf(audio.getDrawable()).getCreatedFromResId() == R.drawable.audio_off);
        // After sound is off, a second more of video must arrive with no new audio buffer played.
        int heard = StandInAudioTrack.played.size();
        long off = System.currentTimeMillis();
        waitFor(() -> third.getLastFrameTime() > off + 1000); // a second more of the channel's video, without sound
        assertEquals(heard, StandInAudioTrack.played.size());

        // The session id is read before disconnecting, because the Forcekick.set request must
        // carry this id.
        String session = dvr.threadId;
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) live.findViewById(R.id.dvr_toolbar)).getChildAt(0);
        // The disconnect button is the last child of the toolbar's first child.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick(); // disconnect
        waitFor(live::isFinishing);
        assertTrue(dvr.requests.contains("Forcekick.set?ITSELF&THREAD_ID=" + session));
    }

    @Test
    public void theScreenGoingOffDisconnectsAndALostStreamIsTold() {
        DVRLiveActivity live = connect(dvr.port(), dvr.user, dvr.password).get();
        startStream(live);
        String session = dvr.threadId;
        // A screen-off broadcast alone must end the session with the same Forcekick.set as the
        // button.
        live.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(live::isFinishing);
        assertTrue(dvr.requests.contains("Forcekick.set?ITSELF&THREAD_ID=" + session));

        DVRLiveActivity second = connect(dvr.port(), dvr.user, dvr.password).get();
        startStream(second);
        waitFor(() -> dvr.shown.length > 0 && dvr.shown[0] != 0);
        // threadId is cleared under the dvr's lock. After that the app must show the
        // "DISCONNECTED." dialog.
        synchronized (dvr) {
            dvr.threadId = null; // the DVR ends the session: its stream closes
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "DISCONNECTED.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void aWrongPasswordShowsTheAuthError() {
        DVRLiveActivity live = connect(dvr.port(), dvr.user, "wrong").get();
        String expected = live.getString(R.string.Text_err_msg_2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void aDdnsThatLeadsToNoDvrOrAnswersAnErrorFailsTheLoginThereAndSendsItNoLogin() throws Exception {
        // With the DVR closed, the DDNS leads nowhere and gives the network error. A DDNS status
        // of 500 gives the unknown error. Neither case sends a login to the DDNS.
        dvr.close(); // the DDNS redirects to a DVR that is gone
        showsLoginError(connect(ddns.port(), dvr.user, dvr.password).get(), R.string.Text_err_msg_9); // network error
        ddns.status = 500;
        showsLoginError(connect(ddns.port(), dvr.user, dvr.password).get(), R.string.Text_err_msg_13); // unknown error
        assertTrue(!ddns.requests.contains("auth/login"));
    }

    @Test
    public void anAddressWithItsPortTypedInFailsTheLoginAsAnHttpError() {
        // The typed address already carries its port, which must end in the HTTP error message.
        showsLoginError(LiveSite.connect("127.0.0.1:" + dvr.port(), dvr.port(), dvr.user, dvr.password, 0).get(), R.string.Text_err_msg_8);
    }

    /**
     * Waits until the latest alert dialog shows the given string resource.
     */
    private static void showsLoginError(DVRLiveActivity live, int message) {
        String expected = live.getString(message);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
}
