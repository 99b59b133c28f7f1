/*
 * Exercises QRcodeScanActivity as launched from BookmarkEditActivity's QR button. Setup opens the
 * editor from the list, grants the camera permission, starts the scanner and waits until its
 * camera previews. Tests feed a preview frame built from a real QR code, and a site code the
 * scanner accepts makes the Scan button visible. Tapping Scan asks the DVR for its MAC while a
 * progress dialog shows, and holding the DVR object's monitor keeps that reply back so the dialog
 * can be inspected first. On success, the scanner's result intent is handed to the editor, whose
 * fields are then read back.
 */
package com.jalsaria.droidguard.ui;

import static com.jalsaria.droidguard.ui.LiveSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInDvr;

/** Fill a site from its QR code: the editor's QR button, the camera's preview frames, the DVR's MAC, the result. */
@RunWith(RobolectricTestRunner.class)
public class QRcodeScanTest {
    /**
     * The preview frame size; the square QR code fills the left 240×240 of it.
     */
    private static final int WIDTH = 320, HEIGHT = 240;
    private StandInDvr dvr;
    private BookmarkEditActivity editor;
    private Intent scanIntent;
    private ActivityController<QRcodeScanActivity> scanController;
    private QRcodeScanActivity scan;

    @Before
    public void openTheScanner() throws Exception {
        dvr = new StandInDvr();
        dvr.user = "guard";
        dvr.password = "s3cret";
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        list.onClickAddBtn(null);
        editor = Robolectric.buildActivity(BookmarkEditActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        editor.findViewById(R.id.bm_editor_qrcode).performClick();
        scanIntent = shadowOf(editor).getNextStartedActivity();
        // The permission is granted before the scanner is built, because the scanner needs the
        // camera while it is being set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanController = Robolectric.buildActivity(QRcodeScanActivity.class, scanIntent).setup();
        scan = scanController.get();
        // The scanner's private camera field is read by reflection, since the test drives the
        // preview callbacks itself.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        waitFor(() -> shadowOf(camera).isPreviewing()); // the preview's surface, once made, starts the preview
    }

    @After
    public void stopDvr() throws Exception {
        dvr.close();
    }

    @Test
    public void aSiteQrCodeFillsTheEditor() throws Exception {
        View ok = scan.findViewById(R.id.scanButton);
        synchronized (dvr) { // the DVR holds its MAC reply until Scan is tapped
            showToCamera(dvr.qrCode());
            waitFor(() -> ok.getVisibility() == View.VISIBLE);
            ok.performClick(); // "Connecting…" until the DVR's MAC is in, then the scanner finishes by itself
            // While the MAC reply is held back, the latest dialog is the "Connecting…" progress
            // dialog.
            ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(connecting.isShowing());
            assertEquals(scan.getString(R.string.Text_Connecting), shadowOf(connecting).getMessage().toString());
        }
        // Leaving the synchronized block lets the reply through, after which the scanner finishes
        // by itself.
        waitFor(scan::isFinishing);
        assertTrue(dvr.requests.contains("info.get?MAC"));
        // The scanner's result reaches the editor the way onActivityResult would deliver it, with
        // the intent the editor started.
        shadowOf(editor).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("127.0.0.1", text(R.id.bookmark_address));
        assertEquals("" + dvr.port(), text(R.id.bookmark_port));
        assertEquals("guard", text(R.id.bookmark_user));
        assertEquals("s3cret", text(R.id.bookmark_pwd));
    }

    @Test
    public void aQrCodeOfAnotherFormIsRefused() throws Exception {
        showToCamera("just some text");
        // Plain text is no site URL, so a Text_Wrong_QRcode alert follows.
        assertEquals(scan.getString(R.string.Text_Wrong_QRcode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        showToCamera("http://127.0.0.1:80a/1234"); // a port that is no number
        assertEquals(scan.getString(R.string.Text_Wrong_QRcode),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Refused codes never reach the DVR.
        assertTrue(dvr.requests.isEmpty());
    }

    @Test
    public void theScannerScansAgainAfterBeingInTheBackground() throws Exception {
        // A full trip into the background and back.
        scanController.pause().stop().restart().start().resume();
        // The field is read again after the lifecycle cycle, not reused from setup.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        assertNotNull(camera);
        waitFor(() -> shadowOf(camera).isPreviewing());
        showToCamera(dvr.qrCode());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanButton).getVisibility());
    }

    @Test
    public void aCodeWhoseCredentialsTheDvrsMacDoesNotOpenIsTold() throws Exception {
        View ok = scan.findViewById(R.id.scanButton);
        synchronized (dvr) {
            // This URL carries the DVR's address and port but the path "/index.html".
            showToCamera("http://127.0.0.1:" + dvr.port() + "/index.html");
            waitFor(() -> ok.getVisibility() == View.VISIBLE);
            ok.performClick();
        }
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // not "Connecting…" for ever
        // This message is a literal string, not a string resource.
        assertEquals("Cannot connect to this site.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** one NV21 preview frame holding the QR code, handed over as the camera does */
    private void showToCamera(String content) throws Exception {
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        // The QR matrix is 240 × 240, HEIGHT on each side.
        BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, HEIGHT, HEIGHT);
        // NV21 holds a full-size luma plane plus half as many bytes of chroma: 320 × 240 × 3 / 2 =
        // 115,200 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // 128 is neutral chroma; the luma bytes are overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Columns from 240 to 319 lie outside the matrix, and the x < HEIGHT test keeps
                // them white; dark modules become luma 0 and light ones luma 255.
                frame[y * WIDTH + x] = (byte) (x < HEIGHT && code.get(x, y) ? 0 : 255);
            }
        }
        // The frame reaches the scanner's preview callback as a real camera would deliver it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private String text(int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }
}
