/*
 * Shows the live stream of one IP camera. onCreate copies the bookmark's address, port and
 * credentials into an IPCamInfo, shows a progress dialog and starts a login: through OnvifUtility
 * when the app setting allows ONVIF, else by an HTTP GET of the camera's CGI parameters. Login
 * results arrive through the IHttpRequestCallback methods and are posted to MessageHandler, which
 * then runs startStreaming, the CGI fallback or the error dialog on the UI thread. While
 * streaming, an RTSPClient thread feeds the ChannelView, and a one-second MSG_CHECK_STREAM loop
 * ends the session when frames stop. The connected flag is shared by that loop, stopStream,
 * disconnect and onStop.
 */
package com.jalsaria.droidguard.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import receiver.ScreenReceiver;
import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.IPCamInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.AudioPlayer;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.ipcam.IPCamDomeAction;
import com.jalsaria.utils.ipcam.OnvifDomeAction;
import com.jalsaria.utils.ipcam.OnvifUtility;
import com.jalsaria.utils.ipcam.RTSPClient;
import com.jalsaria.view.ChannelView;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

/**
 * The live view of an IP camera (a site of device type 1): ONVIF login through OnvifUtility, else the camera's CGI
 * login; the stream through RTSPClient into one ChannelView; snapshot, freeze, audio, PTZ and presets; disconnect.
 */
public class IPCamPlayerActivity extends Activity implements IHttpRequestCallback, IPCamDomeAction.IIPCamDomeCallback, ScreenReceiver.ScreenListener, IChannelViewListener {
    /**
     * Message codes dispatched by MessageHandler; MSG_LOGIN_FAILED carries the error code in arg1.
     */
    private static final int MSG_LOGIN_SUCCESS = 0;
    private static final int MSG_LOGIN_FAILED = 1;
    private static final int MSG_CGI_LOGIN = 2;
    private static final int MSG_CHECK_STREAM = 3;
    private static final int MSG_PTZ_FAILED = 4;
    /**
     * Milliseconds. Because checkStream runs once a second, a stall is noticed between 10 and
     * about 11 seconds after the last frame.
     */
    private static final long STREAM_TIMEOUT = 10000;
    /**
     * Relative path sent to the camera host; it lists the PTZ property, product number and RTSP
     * port groups. A successful reply is handed to info.setInfoByLoginResult.
     */
    private static final String CGI_LOGIN = "cgi-bin/admin/param.cgi?action=list&group=Properties.PTZ.PTZ,Brand.ProdNbr,Network.RTSP.Port";

    private MyApp app;
    private BookmarkData bookmark;
    /**
     * Filled from the bookmark in onCreate and then by the login result; RTSPClient and the dome
     * actions read it.
     */
    private IPCamInfo info = new IPCamInfo();
    /**
     * Stays null on the CGI path. The ONVIF dome and preset actions are only built when info
     * reports an ONVIF connection, and that flag is set only in the ONVIF branch of onSuccess.
     */
    private OnvifUtility onvif = null;
    private RTSPClient rtspClient = null;
    private AudioPlayer audioPlayer;
    private ChannelView channelView;
    private ImageButton domeButton;
    private ImageButton pauseButton;
    private ImageButton audioButton;
    private LinearLayout domePanel;
    private LinearLayout presetLayout;
    /**
     * The action of the dome button currently held; each press replaces it, and a release stops
     * it.
     */
    private IPCamDomeAction domeAction = null;
    private ProgressDialog progressDialog;
    private Handler handler;
    private ScreenReceiver screenReceiver = null;
    /**
     * True from startStreaming until stopStream; checkStream and onStop read it.
     */
    private boolean connected = false;
    /**
     * While frozen, onClickAudio ignores taps and audio stays muted.
     */
    private boolean frozen = false;
    private boolean audioOn = false;
    /**
     * Requested with request code 1, which onRequestPermissionsResult checks.
     */
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Records in the app setting that the home key was pressed while this screen was up.
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason;
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) && (reason = intent.getStringExtra("reason")) != null && reason.equals("homekey")) {
                IPCamPlayerActivity.this.app.setPressHomeByActivity(true);
            }
        }
    };
    /**
     * Down starts a dome move, and up or cancel stops it. Returning true for ACTION_DOWN is what
     * lets the later up event reach this listener.
     */
    private View.OnTouchListener domeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    IPCamPlayerActivity.this.startDomeMove(v);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    IPCamPlayerActivity.this.stopDomeMove(v);
                    break;
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while the stream is watched.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.app = GlobalSetting.getInstance().getAppSetting();
        // Registered here and unregistered in onStop; a screen-off broadcast reaches onScreenOff,
        // which disconnects.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.screenReceiver = new ScreenReceiver();
        this.screenReceiver.setListener(this);
        // From API 34, a receiver registered at runtime must state whether it is exported, so the
        // flag form is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(this.screenReceiver, filter);
        } else {
            registerReceiver(this.screenReceiver, filter, RECEIVER_EXPORTED);
        }
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ipcam_player);
        // Created on the UI thread before any login starts, because every login callback posts to
        // it.
        this.handler = new MessageHandler(this);
        // The launching intent must carry a BookmarkData under "serializeBookmark".
        this.bookmark = (BookmarkData) getIntent().getExtras().getSerializable("serializeBookmark");
        this.info.setNetAddr(this.bookmark.getAddress());
        this.info.setNetPort(this.bookmark.getPort());
        this.info.setUsername(this.bookmark.getUsername());
        this.info.setPassword(this.bookmark.getPassword());
        findViews();
        this.channelView.init(null);
        // The first decoded frame goes to onGetFirstImage, which saves it as the site thumbnail.
        this.channelView.setFirstFrameCallback(this);
        this.audioPlayer = new AudioPlayer();
        // If the dialog cannot be shown, the failure is logged and progressDialog stays null,
        // which dismissProgressDialog tolerates.
        try {
            this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Connecting), true, true);
        } catch (Exception ex) {
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
        // Cleared again by startStreaming, showLoginError or disconnect.
        this.app.setIsConnecting(true);
        // ONVIF success comes back as HTTP_GET_ONVIF_STREAMURI in onSuccess, and ONVIF failure
        // falls back to the CGI login through onFailed.
        if (this.app.isSupportConnectByOnvif()) {
            this.onvif = new OnvifUtility(this);
            this.onvif.SetHostInfo(this.info.getUsername(), this.info.getPassword(), this.info.getNetAddr(), this.info.getNetPort());
            this.onvif.Login();
        } else {
            loginByCGI();
        }
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(this.homeKeyReceiver, intentFilter);
        } else {
            registerReceiver(this.homeKeyReceiver, intentFilter, RECEIVER_EXPORTED);
        }
    }

    private void findViews() {
        this.channelView = (ChannelView) findViewById(R.id.ipcam_view);
        this.domeButton = (ImageButton) findViewById(R.id.ipcam_dome);
        this.pauseButton = (ImageButton) findViewById(R.id.ipcam_pause);
        this.audioButton = (ImageButton) findViewById(R.id.ipcam_audio);
        this.domePanel = (LinearLayout) findViewById(R.id.ipcam_domePanel);
        this.presetLayout = (LinearLayout) findViewById(R.id.ipcam_presetLayout);
        int[] domeIds = {R.id.ipcam_DomeUp, R.id.ipcam_DomeDown, R.id.ipcam_DomeLeft, R.id.ipcam_DomeRight, R.id.ipcam_DomeZoomIn, R.id.ipcam_DomeZoomOut};
        for (int id : domeIds) {
            findViewById(id).setOnTouchListener(this.domeTouchListener);
        }
        // Without audio support, the button keeps the visibility its layout gives it.
        if (this.app.isSupportAudio()) {
            this.audioButton.setVisibility(View.VISIBLE);
        }
    }

    /** the camera's own login: its PTZ and RTSP port parameters, with Basic auth */
    private void loginByCGI() {
        // The reply or failure comes back through this activity's IHttpRequestCallback methods.
        AsynHttpRequest request = new AsynHttpRequest(this);
        request.initWithArgs(new HttpHost(this.info.getNetAddr(), this.info.getNetPort()), new UsernamePasswordCredentials(this.info.getUsername(), this.info.getPassword()), new HttpGet(CGI_LOGIN));
        request.start();
    }

    /**
     * Reached through MSG_LOGIN_SUCCESS, so it runs on the UI thread.
     */
    private void startStreaming() {
        dismissProgressDialog();
        this.app.setIsConnecting(false);
        this.connected = true;
        this.rtspClient = new RTSPClient(this.channelView, this.audioPlayer, 0);
        this.rtspClient.initWithInfo(this.info);
        // The client runs on its own thread; stopStream stops it and drops the reference.
        new Thread(this.rtspClient).start();
        // The dome button needs both the app setting and the camera's PTZ support, taken from the
        // ONVIF or CGI login result.
        if (this.app.isSupportDome() && this.info.isSupportPTZ()) {
            this.domeButton.setVisibility(View.VISIBLE);
        }
        // This is the first check; checkStream then reschedules itself each second while the
        // stream is healthy.
        this.handler.sendEmptyMessageDelayed(MSG_CHECK_STREAM, 1000);
    }

    /** no frame for STREAM_TIMEOUT: the camera is gone */
    private void checkStream() {
        // A check still queued after stopStream ends here without rescheduling.
        if (!this.connected) {
            return;
        }
        // For example, a last frame stamped 5,000 and a clock of 15,001 give a gap of 10,001,
        // which is above STREAM_TIMEOUT, so the session ends.
        if (System.currentTimeMillis() - this.channelView.getLastFrameTime() > STREAM_TIMEOUT) {
            stopStream();
            showFinishDialog(ErrorDefine.getInstance().getErrorMsg(ErrorEnum.ERROR_DISCONNECTED.ordinal()));
            return;
        }
        this.handler.sendEmptyMessageDelayed(MSG_CHECK_STREAM, 1000);
    }

    /**
     * errorID is looked up in ErrorDefine; the dialog's OK button finishes the activity.
     */
    private void showLoginError(int errorID) {
        dismissProgressDialog();
        this.app.setIsConnecting(false);
        showFinishDialog(ErrorDefine.getInstance().getErrorMsg(errorID));
    }

    private void showFinishDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Text_RESULT));
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IPCamPlayerActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * A null dialog means it never showed. Exceptions from dismiss are logged instead of thrown.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog == null) {
            return;
        }
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception ex) {
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }

    private void stopStream() {
        // The flag is cleared and queued checks are removed first, so checkStream cannot report a
        // timeout for a stream stopped on purpose.
        this.connected = false;
        this.handler.removeMessages(MSG_CHECK_STREAM);
        if (this.rtspClient != null) {
            this.rtspClient.stop();
            this.rtspClient = null;
        }
        // The player is closed even when no client was started.
        this.audioPlayer.close();
    }

    /**
     * Always finishes the activity; the stream is stopped only if one is running.
     */
    private void disconnect() {
        if (this.connected) {
            stopStream();
        }
        this.app.setIsConnecting(false);
        finish();
    }

    public void onClickDisconnect(View view) {
        disconnect();
    }

    /**
     * Above API 22, storage access needs a runtime grant. Without it, the permission is requested
     * and the snapshot is taken later in onRequestPermissionsResult.
     */
    public void onClickSnapshot(View v) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, this.storagePermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, this.storagePermissions, 1);
            return;
        }
        // The name is "ipcam-" plus the current time in milliseconds.
        this.channelView.saveSnapShot("ipcam-" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, from onClickSnapshot, is handled.
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.channelView.saveSnapShot("ipcam-" + System.currentTimeMillis() + ".jpg");
        } else {
            Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Freezing mutes the stream's audio and unfreezing restores it; audioOn itself is left
     * unchanged, so the audio button keeps its state.
     */
    public void onClickPause(View v) {
        this.frozen = !this.frozen;
        this.channelView.setPause(this.frozen);
        if (this.audioOn && this.rtspClient != null) {
            this.rtspClient.enableAudio(!this.frozen, 0);
        }
        this.pauseButton.setImageResource(this.frozen ? R.drawable.freeze_on : R.drawable.freeze_off);
    }

    /**
     * Ignored while frozen or before streaming starts.
     */
    public void onClickAudio(View v) {
        if (this.frozen || this.rtspClient == null) {
            return;
        }
        this.audioOn = !this.audioOn;
        this.rtspClient.enableAudio(this.audioOn, 0);
        this.audioButton.setImageResource(this.audioOn ? R.drawable.audio_on : R.drawable.audio_off);
    }

    /**
     * If either panel is showing, both are hidden; otherwise the dome panel opens.
     */
    public void onClickDome(View v) {
        if (this.domePanel.getVisibility() != View.VISIBLE && this.presetLayout.getVisibility() != View.VISIBLE) {
            this.domePanel.setVisibility(View.VISIBLE);
        } else {
            this.domePanel.setVisibility(View.GONE);
            this.presetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps between the preset list and the dome panel.
     */
    public void onClickPresetBtn(View view) {
        if (this.presetLayout.getVisibility() == View.VISIBLE) {
            this.presetLayout.setVisibility(View.GONE);
            this.domePanel.setVisibility(View.VISIBLE);
            return;
        }
        this.presetLayout.setVisibility(View.VISIBLE);
        this.domePanel.setVisibility(View.GONE);
    }

    public void onClickPreset(View view) {
        // The preset number is the button's label, which must parse as an integer. Each tap builds
        // a new action without a callback.
        int index = Integer.parseInt(((Button) view).getText().toString());
        if (this.info.isConnectByOnvif()) {
            new OnvifDomeAction(index, this.info, this.onvif).sendGoPreset();
        } else {
            new IPCamDomeAction(index, this.info).sendGoPreset();
        }
    }

    /**
     * Maps a dome button id to its action; any other id, including ipcam_DomeUp, gives
     * DOME_MOVE_UP.
     */
    private DomeActionEnum domeActionOf(View v) {
        int id = v.getId();
        if (id == R.id.ipcam_DomeDown) {
            return DomeActionEnum.DOME_MOVE_DOWN;
        } else if (id == R.id.ipcam_DomeLeft) {
            return DomeActionEnum.DOME_MOVE_LEFT;
        } else if (id == R.id.ipcam_DomeRight) {
            return DomeActionEnum.DOME_MOVE_RIGHT;
        } else if (id == R.id.ipcam_DomeZoomIn) {
            return DomeActionEnum.DOME_ZOOM_IN;
        } else if (id == R.id.ipcam_DomeZoomOut) {
            return DomeActionEnum.DOME_ZOOM_OUT;
        }
        return DomeActionEnum.DOME_MOVE_UP;
    }

    /**
     * The pressed button is tinted translucent red while held. A new action is built for each
     * press, using the ONVIF variant when the login went through ONVIF.
     */
    private void startDomeMove(View v) {
        ((ImageButton) v).setColorFilter(Color.argb(150, 255, 0, 0));
        if (this.info.isConnectByOnvif()) {
            this.domeAction = new OnvifDomeAction(domeActionOf(v), this.info, this, this.onvif);
        } else {
            this.domeAction = new IPCamDomeAction(domeActionOf(v), this.info, this);
        }
        this.domeAction.sendStart();
    }

    /**
     * Clears the tint and stops the most recently started action, if there is one.
     */
    private void stopDomeMove(View v) {
        ((ImageButton) v).setColorFilter(null);
        if (this.domeAction != null) {
            this.domeAction.sendStop();
        }
    }

    @Override
    public void onSuccessStop() {
    }

    /**
     * A PTZ failure is posted so the toast is shown from the handler.
     */
    @Override
    public void onFailed() {
        this.handler.sendEmptyMessage(MSG_PTZ_FAILED);
    }

    /**
     * An ONVIF stream URI supplies the codec, PTZ support and camera time zone from onvif;
     * HTTP_NO_NEED_TO_MARK carries the CGI parameter reply. Any other request type is ignored.
     */
    @Override
    public void onSuccess(int requestType, String responseStr) {
        if (requestType == HTTP_GET_ONVIF_STREAMURI) {
            this.info.SetConnectByOnvif(true);
            this.info.SetStreamUri(responseStr, this.onvif.GetCurrentStreamCodec());
            this.info.SetSupportPTZ(this.onvif.isSupportPTZ());
            this.channelView.setTimeZoneOffset(this.onvif.GetTimeZoneOffset());
            this.handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
        } else if (requestType == HTTP_NO_NEED_TO_MARK) {
            this.info.setInfoByLoginResult(responseStr);
            this.handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
        }
    }

    @Override
    public void onFailed(int requestType, int errorCode) {
        // a failed ONVIF login falls back to the CGI one; that one failing ends the connection
        if (requestType >= HTTP_GET_ONVIF_IPCAM_DATE) {
            this.handler.sendEmptyMessage(MSG_CGI_LOGIN);
        } else {
            this.handler.obtainMessage(MSG_LOGIN_FAILED, errorCode, 0).sendToTarget();
        }
    }

    /**
     * Required by IHttpRequestCallback; this screen uses neither hook.
     */
    @Override
    public void needToGetCompany() {
    }

    @Override
    public void onGetCookieStore(CookieStore store) {
    }

    /**
     * Turning the screen off ends the session and closes this screen.
     */
    @Override
    public void onScreenOff() {
        onClickDisconnect(null);
    }

    /**
     * Saves the first frame once as the site's thumbnail in app-private storage, named from the
     * row id; row 7 gives "site_7.png". An existing file is kept. The quality value has no effect
     * on PNG output. Failures are printed and do not touch the stream.
     */
    @Override
    public void onGetFirstImage(Bitmap bitmap) {
        String filename = "site_" + this.bookmark.getRID() + ".png";
        if (getBaseContext().getFileStreamPath(filename).exists()) {
            return;
        }
        try {
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the app setting isConnectWithNotification is set, resuming closes this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
        if (this.app.isConnectWithNotification()) {
            disconnect();
        }
    }

    /**
     * The null check keeps the screen receiver from being unregistered twice. Leaving the screen
     * while connected stops the stream and finishes the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.screenReceiver != null) {
            unregisterReceiver(this.screenReceiver);
            this.screenReceiver = null;
        }
        DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
        if (this.connected) {
            disconnect();
        }
    }

    /**
     * Matches the home key registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
        unregisterReceiver(this.homeKeyReceiver);
    }

    /**
     * Static, holding the activity only weakly, so delayed messages do not keep a closed activity
     * alive. Messages that arrive after finishing are dropped.
     */
    static class MessageHandler extends Handler {
        WeakReference<IPCamPlayerActivity> activityRef;

        MessageHandler(IPCamPlayerActivity activity) {
            this.activityRef = new WeakReference<IPCamPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IPCamPlayerActivity theActivity = this.activityRef.get();
            if (theActivity == null || theActivity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                    theActivity.startStreaming();
                    return;
                case MSG_LOGIN_FAILED:
                    theActivity.showLoginError(msg.arg1);
                    return;
                case MSG_CGI_LOGIN:
                    theActivity.loginByCGI();
                    return;
                case MSG_CHECK_STREAM:
                    theActivity.checkStream();
                    return;
                case MSG_PTZ_FAILED:
                    Toast.makeText(theActivity, ErrorDefine.getInstance().getErrorMsg(ErrorEnum.ERROR_NON_SUCCESS.ordinal()), Toast.LENGTH_SHORT).show();
                    return;
            }
        }
    }
}
