/*
 * Follows a push alert from registration through to playback. The list registers with GCM, an
 * alert handed to GCMIntentService becomes a posted notification, and that notification's intent
 * opens NotificationDialogActivity. The dialog's Connect hands control back to the list, which
 * opens DVRLiveActivity at the alert's channel and time. Setup saves one DVR site with its
 * notification flag on, backed by a DVR object whose recording runs from RECORDED to RECORDED +
 * 3600. Teardown disconnects every live screen before closing the DVR, and receive is the shared
 * step that injects one alert and returns the intent its notification carries.
 */
package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GcmRegistrar;
import com.jalsaria.droidguard.main.GCMIntentService;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInDvr;

/** Push alerts: the app registers, an alert becomes a notification, its dialog opens the site at the alert's channel and time. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
    /**
     * The start of the DVR's recording; the alert below is timed at RECORDED + 600, inside the
     * recording window.
     */
    private static final long RECORDED = 1700000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDvr dvr;
    private ActivityController<BookListActivity> list;

    @Before
    public void startTheList() throws Exception {
        dvr = new StandInDvr();
        dvr.recordStart = RECORDED;
        dvr.recordEnd = RECORDED + 3600;
        BookmarkHelper sites = new BookmarkHelper(app);
        // The ninth argument is the push-alert flag, set to 1 here, so connecting to this site
        // registers the device with the DVR.
        sites.insert(new BookmarkData(0, "Office", 0, "127.0.0.1", dvr.port(), dvr.user, dvr.password, 0, 1, "", 0));
        sites.close();
        // The list is built after the insert, so its first load already shows the site.
        list = Robolectric.buildActivity(BookListActivity.class).setup();
    }

    @After
    public void stopDvr() throws Exception {
        // Live screens are disconnected first, so their logout replies still find the DVR open.
        LiveSite.disconnectAll();
        dvr.close();
    }

    @Test
    public void anAlertOpensItsSiteOnItsChannelAndPlaysBackFromItsTime() {
        // the app registers for alerts: the id is kept on the device and handed to the app's push service
        waitFor(() -> !GcmRegistrar.getRegistrationId(app).isEmpty());
        String regId = GcmRegistrar.getRegistrationId(app);
        // The registration id also reaches GCMIntentService as the registration_id extra of a
        // started service.
        Intent registered = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registered.getComponent().getClassName());
        assertEquals(regId, registered.getStringExtra("registration_id"));
        // connecting to the site registers the id with its DVR
        ListView rows = list.get().findViewById(R.id.bookmark_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Connect
        // The live-screen intent from this Connect is taken and dropped, so the queue holds only
        // the one the notification leads to later.
        shadowOf(list.get()).getNextStartedActivity();
        // The DVR sees this exact request only if the id sent is the one stored on the device.
        waitFor(() -> dvr.requests.contains("regPNS.set?ON&type=droidguard&IP=127.0.0.1&ID=" + regId));

        Intent open = receive("127.0.0.1", "2", RECORDED + 600);
        NotificationDialogActivity dialog = Robolectric.buildActivity(NotificationDialogActivity.class, open).setup().get();
        assertEquals("127.0.0.1", ((TextView) dialog.findViewById(R.id.notification_address_text)).getText().toString());
        assertEquals("Motion", ((TextView) dialog.findViewById(R.id.notification_type_text)).getText().toString());
        // Connect finishes the dialog and leaves the site for the list to open when it next
        // resumes.
        dialog.onClickConnect(null);
        assertTrue(dialog.isFinishing());

        // Opening the site happens on resume, so the intent checked on the next line exists only
        // after this cycle.
        list.pause().resume();
        Intent liveIntent = shadowOf(list.get()).getNextStartedActivity();
        assertTrue(liveIntent.getBooleanExtra("IsNotification", false));
        LiveSite.startStream(Robolectric.buildActivity(DVRLiveActivity.class, liveIntent).setup().get());
        waitFor(() -> dvr.playback);
        // The playback start is the alert's time, RECORDED + 600 = 1700000600.
        assertTrue(dvr.requests.contains("Playback.set?START&StartTime=" + (RECORDED + 600) + "&THREAD_ID=" + dvr.threadId));
        waitFor(() -> dvr.shown[1] != 0);
        // Channel "2" lands at index 1 of the four shown slots, and every other slot stays 0.
        assertArrayEquals(new int[] { 0, dvr.shown[1], 0, 0 }, dvr.shown);
    }

    @Test
    public void standDismissesAndAnAlertForNoSavedSiteOpensNothing() {
        // Stand only dismisses the dialog, without opening anything.
        NotificationDialogActivity stand = Robolectric.buildActivity(NotificationDialogActivity.class, receive("127.0.0.1", "1", RECORDED)).setup().get();
        stand.onClickStand(null);
        assertTrue(stand.isFinishing());

        // "dvr.example" matches no saved site, so Connect here has nothing to open.
        NotificationDialogActivity other = Robolectric.buildActivity(NotificationDialogActivity.class, receive("dvr.example", "1", RECORDED)).setup().get();
        other.onClickConnect(null);
        list.pause().resume();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    /** an alert reaches the push service, which posts a notification; the intent that opening it starts */
    private Intent receive(String address, String ch, long time) {
        // Every extra is sent as a String, including the time.
        Intent alert = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("address", address).putExtra("ch", ch)
                .putExtra("time", "" + time).putExtra("msg", "Motion @ 2023-11-14 22:33:20");
        // handleIntent runs the service's onHandleIntent synchronously, so the notification is
        // already posted when the next line reads it.
        Robolectric.buildIntentService(GCMIntentService.class, alert).handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The last notification in the list is the one this alert posted.
        Notification posted = shadowOf(manager).getAllNotifications().get(shadowOf(manager).getAllNotifications().size() - 1);
        assertEquals("guardchannel", posted.getChannelId());
        assertEquals(address + " @ CH" + ch, shadowOf(posted).getContentTitle().toString());
        // The saved intent is what the notification's PendingIntent starts when it is opened.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }
}
