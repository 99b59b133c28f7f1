/*
 * Drives the LAN search under Robolectric. Each test starts a StandInLan with two StandInIpCam
 * cameras, opens DeviceSearchListActivity from SelectionPage's Device search button, and waits for
 * the search to end. From a row's menu, tests follow the screens the list starts: quick connect,
 * the site editor and network setup. Each is built from the started intent, and its result is
 * handed back with receiveResult, with the list paused and resumed around it where the flow needs
 * that. Outcomes are checked in the rows, toasts, dialogs and saved bookmarks.
 */
package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.BookmarkHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInIpCam;
import standin.StandInLan;

/** Finding IP cameras on the LAN (SelectionPage → Device search) and what the list offers for each. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    /**
     * Closed in stopLan after its cameras, so each test gets a LAN of its own.
     */
    private StandInLan lan;
    private ActivityController<DeviceSearchListActivity> controller;
    /**
     * Set by openSearch or by the paused-search test; row, rows and choose all read it.
     */
    private DeviceSearchListActivity search;

    @Before
    public void startLan() throws Exception {
        lan = new StandInLan();
        // The property carries the StandInLan's port to the search, so discovery talks to this
        // LAN.
        System.setProperty("droidguard.search.port", "" + lan.port());
        // Two cameras, each with name, address, MAC, user and password; the row lists expect them
        // in this order.
        lan.cameras.add(new StandInIpCam("Lobby", "127.0.0.1", "00:11:22:33:44:55", "root", "secret"));
        lan.cameras.add(new StandInIpCam("Gate", "127.0.0.2", "00:11:22:33:44:66", "root", "secret"));
    }

    @After
    public void stopLan() throws Exception {
        for (StandInIpCam camera : lan.cameras) {
            camera.close();
        }
        lan.close();
    }

    @Test
    public void searchListsTheIpCamerasThatAnswer() {
        // Three more raw answers follow: one from a device of type DVR, one cut short after a
        // partial MAC, and one reusing the first camera's address. The assertion below shows that
        // none of them adds a row.
        lan.records.add("JalsaRia,02,DVR16,DVR,Office,127.0.0.4,80,255.0.0.0,127.0.0.1,127.0.0.1,00:11:22:33:44:77,eth0,dhcp");
        lan.records.add("JalsaRia,02,IPC100,IPCAM,Broken,127.0.0.5,80,255.0.0.0,127.0.0.1,127.0.0.1,00:11:22:33:44");
        lan.records.add("JalsaRia,02,IPC100,IPCAM,Again,127.0.0.1,80,255.0.0.0,127.0.0.1,127.0.0.1,00:11:22:33:44:88,eth0,dhcp");
        openSearch();

        assertEquals(asList("Lobby\n127.0.0.1", "Gate\n127.0.0.2"), rows());
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() {
        // With the LAN closed before the search, nothing answers, and the list reports that no
        // device was found.
        lan.close();
        openSearch();

        assertEquals(search.getString(R.string.Text_No_Device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFoundCameraIsSavedAsASiteWithItsAddressLocked() {
        openSearch();
        // Row 1 is the second camera, and item 1 adds it as a site.
        choose(1, 1);
        Intent intent = shadowOf(search).getNextStartedActivity();
        BookmarkEditActivity editor = Robolectric.buildActivity(BookmarkEditActivity.class, intent).setup().get();
        EditText address = editor.findViewById(R.id.bookmark_address);
        EditText port = editor.findViewById(R.id.bookmark_port);
        assertEquals("127.0.0.2", address.getText().toString());
        // Address and port come from the search and are locked, while user, password and type stay
        // editable.
        assertFalse(address.isEnabled());
        assertFalse(port.isEnabled());

        ((Spinner) editor.findViewById(R.id.device_type)).setSelection(1);
        ((EditText) editor.findViewById(R.id.bookmark_user)).setText("root");
        ((EditText) editor.findViewById(R.id.bookmark_pwd)).setText("secret");
        editor.onClickSave(null);
        // The editor's result is delivered to the paused list, which then resumes, in Android's
        // order; idling then runs whatever the result posted.
        controller.pause();
        shadowOf(search).receiveResult(intent, shadowOf(editor).getResultCode(), null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(search.getString(R.string.Text_Create_Bookmark_Success), ShadowToast.getTextOfLatestToast());
        // The saved camera's row now shows the check mark.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imagechecked).getVisibility());
    }

    @Test
    public void aNewStaticAddressReachesTheCameraAndShowsInTheNextSearch() {
        openSearch();
        // This chooses row 1 and network setup with the given password; the settings screen is
        // started only after the login is accepted.
        login("secret");
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent intent = shadowOf(search).getNextStartedActivity();
        NetworkSettingActivity settings = Robolectric.buildActivity(NetworkSettingActivity.class, intent).setup().get();
        CheckBox dhcp = settings.findViewById(R.id.checkBox_dhcp);
        // The camera reports DHCP, so the box starts checked.
        assertTrue(dhcp.isChecked());

        // Turning DHCP off lets a static address be typed and sent.
        dhcp.setChecked(false);
        ((EditText) settings.findViewById(R.id.device_setting_ip)).setText("127.0.0.3");
        settings.onClickOK(null);
        // Delivering the settings' result makes the list send the change and report success.
        shadowOf(search).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        assertEquals(search.getString(R.string.Text_SetIP_Success), ShadowToast.getTextOfLatestToast());

        // A new search lists the second camera at the address just set.
        search.findViewById(R.id.ds_list_refresh).performClick();
        assertEquals(asList("Lobby\n127.0.0.1", "Gate\n127.0.0.3"), rows());
    }

    @Test
    public void aWrongPasswordIsTold() {
        openSearch();
        login("wrong");
        // The refusal comes back over the network, so the toast has to be awaited.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(search.getString(R.string.Text_Fail_Auth), ShadowToast.getTextOfLatestToast());
        // No settings screen is started after a failed login.
        assertTrue(shadowOf(search).peekNextStartedActivity() == null);
    }

    @Test
    public void aStaticAddressIsChecked() {
        // The settings screen is built straight from extras, the same keys the list sends, with no
        // search run.
        Intent intent = new Intent().putExtra("ip", "127.0.0.2").putExtra("netmask", "255.0.0.0")
                .putExtra("gateway", "127.0.0.1").putExtra("dns", "127.0.0.1").putExtra("dhcp", false);
        NetworkSettingActivity settings = Robolectric.buildActivity(NetworkSettingActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.device_setting_ip)).setText("127.0.0.300");
        settings.onClickOK(null);

        assertEquals(settings.getString(R.string.Text_Invalid_Input), ShadowToast.getTextOfLatestToast());
        // The screen stays open so the input can be corrected.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void quickConnectStartsThePlayerWithTheEditedSiteWhichTellsAWrongPassword() {
        openSearch();
        // Row 0 is the first camera, and item 0 is quick connect.
        choose(0, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        QuickConnectActivity quick = Robolectric.buildActivity(QuickConnectActivity.class, intent).setup().get();
        EditText user = quick.findViewById(R.id.quick_connect_user);
        // The user field starts as Admin, not the camera's own user.
        assertEquals("Admin", user.getText().toString());
        user.setText("root");
        ((EditText) quick.findViewById(R.id.quick_connect_pwd)).setText("wrong");
        quick.onClickOK(null);
        controller.pause();
        // The result intent carries the edited site back to the list, which starts the player with
        // it.
        shadowOf(search).receiveResult(intent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        controller.resume();

        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(IPCamPlayerActivity.class.getName(), player.getComponent().getClassName());
        BookmarkData site = (BookmarkData) player.getSerializableExtra("serializeBookmark");
        // Name and address come from the search, user and password as typed, and device type 1.
        assertEquals("Lobby 127.0.0.1 root wrong 1",
                site.getName() + " " + site.getAddress() + " " + site.getUsername() + " " + site.getPassword() + " " + site.getDeviceType());
        Robolectric.buildActivity(IPCamPlayerActivity.class, player).setup();
        // The player logs in with the wrong password and shows a dialog titled Result.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Result".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Wrong user name or password.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aSearchThatEndsWhileTheListIsPausedStillMarksTheSavedCameras() {
        // The second camera is saved before the search, so its row must be marked.
        BookmarkHelper sites = new BookmarkHelper(RuntimeEnvironment.getApplication());
        sites.insert(new BookmarkData(0, "Gate", 1, "127.0.0.2", 80, "root", "secret", 0, 0, "", 0));
        sites.close();
        SelectionPage page = Robolectric.buildActivity(SelectionPage.class).setup().get();
        page.onClickDeviceSearchBtn(null);
        controller = Robolectric.buildActivity(DeviceSearchListActivity.class, shadowOf(page).getNextStartedActivity());
        // Pausing right after setup leaves the search running in the background.
        controller.setup().pause(); // the search lasts 1.5 s
        search = controller.get();
        // The search ends while the list is paused; after resume, the marks must still be right.
        waitFor(() -> search.findViewById(R.id.ds_list_refresh).isEnabled());
        controller.resume();

        // Only the saved camera's row is checked: the first row's mark is invisible and the second
        // row's is visible.
        assertEquals(asList(View.INVISIBLE, View.VISIBLE), asList(row(0).findViewById(R.id.imagechecked).getVisibility(),
                row(1).findViewById(R.id.imagechecked).getVisibility()));
    }

    /** the launcher's Device search button, then the search it starts (SelectionPage is never destroyed: it exits) */
    private void openSearch() {
        ReflectionHelpers.setStaticField(ErrorDefine.class, "instance", null); // a new process: no screen has loaded the error texts
        SelectionPage page = Robolectric.buildActivity(SelectionPage.class).setup().get();
        page.onClickDeviceSearchBtn(null);
        controller = Robolectric.buildActivity(DeviceSearchListActivity.class, shadowOf(page).getNextStartedActivity());
        search = controller.setup().get();
        // Waits for the search to end before any test reads the list.
        rows();
    }

    /** tap a row of the list, then an item of its menu: 0 quick connect, 1 add as a site, 2 network setup */
    private void choose(int row, int item) {
        ListView list = search.findViewById(R.id.ds_listview);
        // Tapping a row opens a dialog whose items are the three menu choices listed above.
        list.performItemClick(row(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void login(String password) {
        choose(1, 2);
        // The auth dialog is the latest dialog once network setup has been chosen.
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) auth.findViewById(R.id.auth_user)).setText("root");
        ((EditText) auth.findViewById(R.id.auth_pwd)).setText(password);
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** the rows the list shows once the running search is over */
    private List<String> rows() {
        // The refresh button being enabled again marks the end of the search.
        waitFor(() -> search.findViewById(R.id.ds_list_refresh).isEnabled());
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = ((ListView) search.findViewById(R.id.ds_listview)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's text is the name, a newline, then the address.
            rows.add(((TextView) row(i).findViewById(R.id.infotext)).getText().toString());
        }
        return rows;
    }

    private View row(int position) {
        ListView list = search.findViewById(R.id.ds_listview);
        // A fresh view for the position, built with no convert view.
        return list.getAdapter().getView(position, null, list);
    }
}
