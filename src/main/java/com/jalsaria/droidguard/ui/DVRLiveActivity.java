/*
 * Runs the live-view screen for one saved recorder bookmark. It logs in directly, or with a cloud
 * login result passed in the intent, or through a cloud device lookup when opened from a
 * notification. It then streams into a channel pager and drives playback, event playback, dome
 * control, local recording, snapshots and push registration from toolbar clicks. Callbacks from
 * the HTTP commander, streamer and cloud connector only store data and post integer codes to
 * MessageHandler, which calls the matching UI method on the main thread where onCreate built it.
 * pbMode, loggedIn, frozen, audioOn and dualStreamOn are state shared between the click handlers
 * and the mode switches, which keep them in step with button visibility.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import receiver.ScreenReceiver;

import com.garvanex.nat.CloudConnector;
import com.garvanex.nat.CloudDevice;
import com.garvanex.nat.CloudDeviceInfo;
import com.garvanex.nat.CloudNotificationInfo;
import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.ModelID;
import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.DVRStreamer;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.view.ChannelView;
import com.google.android.gcm.GcmRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class DVRLiveActivity extends Activity implements IDVRLoginCallback, DVRStreamer.IDVRStreamListener, IEventListListener, ScreenReceiver.ScreenListener, ISDFullCallback, IChannelViewListener {
    /**
     * Created only on the notification path of connectDevice, and set back to null once login
     * succeeds.
     */
    CloudConnector cloudConnector;
    DVRMenuConfigActivity menuConfigActivity;
    private ImageButton snapshotButton;
    private ImageButton pauseButton;
    private ImageButton infoButton;
    private ImageButton dualStreamButton;
    private ImageButton audioButton;
    private ImageButton relayoutButton;
    private ImageButton recordButton;
    private ToggleButton notificationToggle;
    private LinearLayout domePanel;
    private ImageButton domeUpButton;
    private ImageButton domeDownButton;
    private ImageButton domeLeftButton;
    private ImageButton domeRightButton;
    private ImageButton domeZoomInButton;
    private ImageButton domeZoomOutButton;
    private Button autoFocusButton;
    private LinearLayout presetLayout;
    private TextView cameraInfoView;
    private TextView resolutionView;
    private TextView statusView;
    private LinearLayout pbLayout;
    private ImageButton pbPlayButton;
    private ImageButton pbPauseButton;
    private TextView pbSpeedView;
    private HorizontalScrollView toolbarScroll;
    private ImageButton playbackButton;
    private ImageButton liveButton;
    private ImageButton eventButton;
    private ImageButton domeButton;
    /**
     * Set in onCreate when the intent has an IsNotification key. It makes login continue with a
     * jump to the notified channel and time, and startPlaybackAtNotificationTime clears it after
     * one attempt.
     */
    private boolean fromNotification = false;
    private boolean helpOpened = false;
    private boolean menuOpened = false;
    private String notificationChannel;
    private String notificationTime;
    private String recordName;
    /**
     * Recording window returned by onGetPBTime. startPlaybackAtNotificationTime checks the
     * notified time against it.
     */
    private long pbStartTime;
    private long pbEndTime;
    /**
     * Click times in milliseconds that recordBtnOnClick compares to spot a stop that comes too
     * soon after a start. Both start at 0.
     */
    private long recordStartClickTime;
    private long recordStopClickTime;
    /**
     * While true, recordBtnOnClick ignores clicks. It is set when a recording is stopped too soon
     * and cleared only by the OK button of the too-short dialog.
     */
    private boolean recordLocked = false;
    private ProgressDialog progressDialog;
    private Handler handler;
    private BookmarkData bookmark;
    private DVRStreamer streamer;
    private DVRHttpCmder httpCommander;
    private BookmarkHelper bookmarkHelper;
    private MyApp app;
    private boolean loggedIn = false;
    /**
     * 0 while live, 1 in time-based playback (enterPlaybackMode), 2 in event playback
     * (enterEventMode). onStopPB resets it to 0 and uses the old value to pick which exit message
     * to post.
     */
    private int pbMode = 0;
    /**
     * Stays null until setupPlayerView runs after a successful login, so methods that may run
     * earlier, such as stopRecording from onPause, check it first.
     */
    private LiveChannelPager playerController = null;
    private ArrayList presetButtons = new ArrayList();
    /**
     * Ten preset button ids. findViews walks them with a loop bound of 10, and the list position
     * becomes the preset number.
     */
    private final int[] presetIds = {R.id.dvr_preset_1, R.id.dvr_preset_2, R.id.dvr_preset_3, R.id.dvr_preset_4, R.id.dvr_preset_5, R.id.dvr_preset_6, R.id.dvr_preset_7, R.id.dvr_preset_8, R.id.dvr_preset_9, R.id.dvr_preset_10};
    private CloudNotificationInfo notificationInfo;
    private ScreenReceiver screenReceiver = null;
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and records in the app object when the reason extra
     * equals "homekey". Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String reasonKey = "reason";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String reason;
            // The reason extra is read and null-checked inside the condition, so broadcasts
            // without a reason are ignored.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) && (reason = intent.getStringExtra(reasonKey)) != null && reason.equals(homeKeyValue)) {
                DVRLiveActivity.this.app.setPressHomeByActivity(true);
            }
        }
    };
    /**
     * When false, disconnect skips its logout progress dialog. onStop and the finish dialog clear
     * it because the screen is going away anyway.
     */
    private boolean showLogoutDialog = true;
    /**
     * True between onStop and onStart. Login callbacks that arrive in that window are dropped so
     * no UI work is posted for a hidden screen.
     */
    private boolean stopped = false;
    /**
     * Freeze state toggled by onClickPause. While set, audio clicks are ignored and recording
     * clicks only show a toast.
     */
    private boolean frozen = false;
    boolean audioOn = false;
    boolean dualStreamOn = false;
    /**
     * Both timers start in startStreaming and are cancelled in disconnect and onDestroy. A
     * cancelled java.util.Timer cannot schedule again, so streaming can be started only once per
     * activity instance.
     */
    private Timer timer = new Timer();
    private Timer cameraTitleTimer = new Timer();
    /**
     * Non-null when a cloud login result exists, either from the intent or from onGetLoginInfo.
     * That makes startStreaming use the NAT connection and keeps the progress dialog up until the
     * NAT result arrives.
     */
    private String cloudInfo = null;
    /**
     * Relay session and origin joined as "session;origin", handed to the streamer before the NAT
     * start.
     */
    private String sessionInfo = null;
    /**
     * Receives results of the cloud device lookup started in connectDevice. Failures become
     * handler messages, and success paths fill in the bookmark and continue the recorder login.
     */
    private CloudConnector.ICloudConnectCallback cloudCallback = new CloudConnector.ICloudConnectCallback() {
        @Override
        public void onGetDevice(ArrayList arrayList) {
        }

        @Override
        public void onGetDeviceFailed() {
            // Code 32 carries a string resource id in arg1, which showResourceDialog displays.
            Message msg = new Message();
            msg.what = 32;
            msg.arg1 = R.string.Text_Failed_DeviceList;
            DVRLiveActivity.this.handler.sendMessage(msg);
        }

        @Override
        public void onGetDetailFailed() {
            Message msg = new Message();
            msg.what = 33;
            DVRLiveActivity.this.handler.sendMessage(msg);
        }

        @Override
        public void onGetConnectionFullMsg() {
            Message msg = new Message();
            // Code -2 goes to showErrorResult with an ErrorEnum ordinal, here for a full
            // connection table or, below, another admin already online.
            msg.what = -2;
            msg.arg1 = ErrorEnum.ERROR_CONNFULL.ordinal();
            DVRLiveActivity.this.handler.sendMessage(msg);
        }

        @Override
        public void onGetAnotherAdmin() {
            Message msg = new Message();
            msg.what = -2;
            msg.arg1 = ErrorEnum.ERROR_ADMINONLINE.ordinal();
            DVRLiveActivity.this.handler.sendMessage(msg);
        }

        @Override
        public void onGetCompany(ArrayList arrayList) {
        }

        @Override
        public void onGetDirectlyAccount(CloudDeviceInfo cloudDeviceInfo, String id, String password) {
            // Direct-account path: host, port and credentials from the cloud replace those in the
            // bookmark, then a normal recorder login starts with them. The port string must parse
            // as an int or parseInt throws.
            DVRLiveActivity.this.bookmark.setAddress(cloudDeviceInfo.getHost());
            DVRLiveActivity.this.bookmark.setPort(Integer.parseInt(cloudDeviceInfo.getPort()));
            DVRLiveActivity.this.bookmark.setUsername(id);
            DVRLiveActivity.this.bookmark.setPassword(password);
            DVRLiveActivity.this.httpCommander.startDVRLogin(DVRLiveActivity.this.bookmark, DVRLiveActivity.this);
        }

        @Override
        public void onGetLoginInfo(CloudDeviceInfo cloudDeviceInfo, String loginInfo) {
            // Login-info path: the cloud already holds a login result, so the commander is given
            // the bookmark and callback and parses that result instead of logging in again.
            DVRLiveActivity.this.bookmark.setAddress(cloudDeviceInfo.getHost());
            DVRLiveActivity.this.bookmark.setPort(Integer.parseInt(cloudDeviceInfo.getPort()));
            DVRLiveActivity.this.cloudInfo = loginInfo;
            // For example a relay session "s1" and origin "o1" give "s1;o1", later passed to
            // streamer.setSessionInfo.
            DVRLiveActivity.this.sessionInfo = cloudDeviceInfo.getRelaySession() + ";" + cloudDeviceInfo.getRelayOrigin();
            DVRLiveActivity.this.httpCommander.setCallback(DVRLiveActivity.this.bookmark, DVRLiveActivity.this);
            DVRLiveActivity.this.httpCommander.dealWithLoginResult(loginInfo);
        }
    };
    /**
     * Handles the reply to the push-registration request sent by registerPushNotification. It
     * keeps the notification id the server returns and stores the cookies for later requests.
     */
    IHttpRequestCallback httpCallback = new IHttpRequestCallback() {
        @Override
        public void onSuccess(int http_instance, String response) {
            // Replies without a colon carry no id and are ignored.
            if (!response.contains(":")) {
                return;
            }
            // The id is the text between the first ':' and the next '<'. For "uid:4711<br>" start
            // is 4 and end is 8, giving "4711".
            int start = response.indexOf(':') + 1;
            int end = response.indexOf('<', start);
            String id = response.substring(start, end);
            // The bookmark is written to the database only when the returned id differs from the
            // stored one. The helper is recreated if onStop has already closed it.
            if (id.compareTo(DVRLiveActivity.this.bookmark.getNotificationID()) != 0) {
                DVRLiveActivity.this.bookmark.setNotificationID(id);
                if (DVRLiveActivity.this.bookmarkHelper == null) {
                    DVRLiveActivity.this.bookmarkHelper = new BookmarkHelper(DVRLiveActivity.this);
                }
                DVRLiveActivity.this.bookmarkHelper.update(DVRLiveActivity.this.bookmark.getRID(), DVRLiveActivity.this.bookmark);
            }
        }

        @Override
        public void onFailed(int http_instance, int http_rspCode) {
        }

        @Override
        public void onGetCookieStore(CookieStore store) {
            // Cookie slot 0 is shared with registerPushNotification, which sends the stored
            // cookies with the next registration, and onDestroy clears it.
            GlobalSetting.getInstance().setCookieStore(0, store);
        }

        @Override
        public void needToGetCompany() {
        }
    };
    private boolean closeRequested = false;
    /**
     * Maps a preset button to its 1-based preset number by its position in presetButtons. The
     * third button in the list, index 2, calls goToPreset(3).
     */
    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = DVRLiveActivity.this.presetButtons.indexOf(v);
            DVRLiveActivity.this.playerController.goToPreset(pos + 1);
        }
    };
    /**
     * Starts a dome move on finger down and stops it on finger up, so the camera moves only while
     * the button is held.
     */
    private View.OnTouchListener domeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    DVRLiveActivity.this.startDomeMove(v);
                    break;
                case MotionEvent.ACTION_UP:
                    DVRLiveActivity.this.stopDomeMove(v);
                    break;
            }
            // Returning true consumes every touch event on these buttons, including those the
            // switch does not handle.
            return true;
        }
    };
    /**
     * Built in onGetPBTime when not opened from a notification and shown by handlePbTime.
     * exitPlaybackMode drops it.
     */
    private PlaybackTimeDialog pbTimeDialog = null;
    private EventListDialog eventListHelper = null;
    /**
     * Set by the pause and play clicks so that the next speed result also swaps the play and pause
     * buttons. Fast forward and backward clear it so that only the speed text changes.
     */
    private boolean pbResumePending = false;
    /**
     * Latest speed text from onGetPBActionResult, such as "1X" or "32X". It is stored before code
     * 22 is posted so refreshPbSpeed can read it.
     */
    private String pbActionResult = null;
    private RelayoutDialog relayoutHelper = null;

    /**
     * Runs for code 22. It shows the speed text and restores the record button at normal speed.
     * When a pause or resume is pending, it flips which of play and pause is visible: pausing
     * hides the record button and resuming brings it back.
     */
    private void refreshPbSpeed() {
        this.pbSpeedView.setText(this.pbActionResult);
        if (this.pbActionResult.equals("1X")) {
            showRecordButton();
        }
        if (this.pbResumePending) {
            if (this.pbPauseButton.getVisibility() == View.VISIBLE) {
                this.pbPauseButton.setVisibility(View.GONE);
                this.pbPlayButton.setVisibility(View.VISIBLE);
                this.recordButton.setVisibility(View.GONE);
            } else {
                this.pbPauseButton.setVisibility(View.VISIBLE);
                this.pbPlayButton.setVisibility(View.GONE);
                showRecordButton();
            }
        }
        this.pbResumePending = false;
    }

    /**
     * Runs for code 10 after the playback window arrives. A normal request opens the time picker,
     * while a notification launch skips the picker and tries the notified time directly.
     */
    private void handlePbTime() {
        dismissProgressDialog();
        if (!this.fromNotification) {
            this.pbTimeDialog.show();
        } else {
            DebugMessage.getInstance().debug("Get notification pbTime success.", DebugMessage.DEBUG_NOTIFICATION);
            startPlaybackAtNotificationTime();
        }
    }

    /**
     * Runs for code 24 once onGetRelayoutStatus has built relayoutHelper, so the helper exists
     * before showDialog.
     */
    private void handleRelayoutStatus() {
        dismissProgressDialog();
        this.relayoutHelper.showDialog();
    }

    private void relayoutChannels() {
        this.playerController.applyLayout(true);
    }

    /**
     * Runs for code 3 after the device accepts the audio change. When audio is on, the audio
     * channel is pointed at the current channel before it is unpaused, so sound starts on the
     * channel being watched.
     */
    private void updateAudioState() {
        if (this.audioOn) {
            this.audioButton.setImageResource(R.drawable.audio_on);
            applyAudioChannel();
            this.streamer.pauseAudio(false);
            return;
        }
        this.audioButton.setImageResource(R.drawable.audio_off);
        this.streamer.pauseAudio(true);
    }

    /**
     * Runs for code 9 after a dual-stream change succeeds, and directly after a stream-type
     * switch. With dual stream on, playback and event buttons are hidden. With it off, they return
     * only in multi-channel view.
     */
    private void updateDualStreamState() {
        if (this.dualStreamOn) {
            this.dualStreamButton.setImageResource(R.drawable.dualstream_on);
            this.playbackButton.setVisibility(View.GONE);
            this.eventButton.setVisibility(View.GONE);
            return;
        }
        this.dualStreamButton.setImageResource(R.drawable.dualstream_off);
        if (!this.playerController.isSingleView()) {
            this.playbackButton.setVisibility(View.VISIBLE);
            this.eventButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs for code 20 after onStartEventSuccess. It sets pbMode to 2, shows the event's channel,
     * swaps the toolbar for a live button and status text, and places the playback bar.
     */
    private void enterEventMode() {
        this.pbMode = 2;
        this.playerController.showEventChannel(this.httpCommander.getCurrentEvent());
        this.playbackButton.setVisibility(View.GONE);
        this.eventButton.setVisibility(View.GONE);
        this.domeButton.setVisibility(View.GONE);
        if (!this.httpCommander.getLoginInfo().isSupportSwitchStreamType()) {
            this.dualStreamButton.setVisibility(View.GONE);
        }
        this.liveButton.setVisibility(View.VISIBLE);
        this.statusView.setText(getResources().getText(R.string.Text_In_Event));
        this.statusView.setVisibility(View.VISIBLE);
        dismissProgressDialog();
        resetPbControls();
        // Bar margin is 145 px, or a tenth of the screen height when either side exceeds 960 px. A
        // 1080 by 1920 screen gives 192 px.
        FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) this.pbLayout.getLayoutParams();
        rl.bottomMargin = 145;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        if (screenWidth > 960 || screenHeight > 960) {
            rl.bottomMargin = screenHeight / 10;
        }
        this.pbLayout.setLayoutParams(rl);
    }

    /**
     * Runs for code 12 after onStartPB. It sets pbMode to 1, replaces the playback and event
     * buttons with the live button, and lifts the playback bar 80 px, or height/10 on screens with
     * a side over 960 px.
     */
    private void enterPlaybackMode() {
        this.pbMode = 1;
        this.playbackButton.setVisibility(View.GONE);
        this.eventButton.setVisibility(View.GONE);
        if (!this.httpCommander.getLoginInfo().isSupportSwitchStreamType()) {
            this.dualStreamButton.setVisibility(View.GONE);
        }
        this.liveButton.setVisibility(View.VISIBLE);
        this.statusView.setText(getResources().getText(R.string.Text_In_PB));
        this.statusView.setVisibility(View.VISIBLE);
        dismissProgressDialog();
        FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) this.pbLayout.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        rl.bottomMargin = 80;
        if (screenWidth > 960 || screenHeight > 960) {
            rl.bottomMargin = screenHeight / 10;
        }
        this.pbLayout.setLayoutParams(rl);
        resetPbControls();
        if (this.fromNotification) {
            DebugMessage.getInstance().debug("Play back with notification success.", DebugMessage.DEBUG_NOTIFICATION);
        }
    }

    /**
     * Runs for code 21 when event playback stops. It restores the live toolbar, re-enables channel
     * paging, hides the playback bar and re-checks the dome button, because enterEventMode hid it.
     */
    private void exitEventMode() {
        this.statusView.setVisibility(View.GONE);
        this.liveButton.setVisibility(View.GONE);
        showRecordButton();
        // The dual-stream button returns only when both app and device support dual stream and the
        // OEM type is not the one excluded here. The same test appears in exitPlaybackMode and
        // setupPlayerView.
        if (this.app.isSupportDualStream() && this.httpCommander.getLoginInfo().isSupportDS() && this.app.getOEMType() != OEMID.OEM_AVERTX) {
            this.dualStreamButton.setVisibility(View.VISIBLE);
        }
        this.playerController.enablePaging();
        dismissProgressDialog();
        this.pbLayout.setVisibility(View.GONE);
        updateDomeButtonVisibility();
    }

    /**
     * Runs for code 14 when time-based playback stops. Multi-channel view regains the playback and
     * event buttons, and single view regains only the record button.
     */
    private void exitPlaybackMode() {
        this.pbTimeDialog = null;
        if (!this.playerController.isSingleView()) {
            this.playbackButton.setVisibility(View.VISIBLE);
            this.eventButton.setVisibility(View.VISIBLE);
        } else {
            showRecordButton();
        }
        this.liveButton.setVisibility(View.GONE);
        this.statusView.setVisibility(View.GONE);
        if (this.app.isSupportDualStream() && this.httpCommander.getLoginInfo().isSupportDS() && this.app.getOEMType() != OEMID.OEM_AVERTX) {
            this.dualStreamButton.setVisibility(View.VISIBLE);
        }
        dismissProgressDialog();
        this.pbLayout.setVisibility(View.GONE);
    }

    /**
     * Runs for code 18. If no event list dialog exists, it only clears the progress dialog.
     */
    private void refreshEventList() {
        dismissProgressDialog();
        if (this.eventListHelper == null) {
            return;
        }
        this.eventListHelper.refreshList();
    }

    /**
     * Runs every second through code 7 from RefreshTask. Nothing is updated while the camera info
     * line is hidden.
     */
    private void refreshCameraInfo() {
        String cameraStatusStr = this.playerController.getStatusText();
        if (this.cameraInfoView.getVisibility() == View.GONE) {
            return;
        }
        String cameraResolutionStr = this.playerController.getResolutionText();
        this.cameraInfoView.setText(cameraStatusStr);
        this.resolutionView.setText(cameraResolutionStr);
    }

    // Free space on the external storage in KB, 0 when it is not mounted.
    private long getSdFreeSpaceKb() {
        long blockSize;
        long availableBlocks;
        String sdStatus = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED. For any other state both factors
        // are 0 and the result is 0.
        if (sdStatus.equals("mounted")) {
            File SDFile = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(SDFile.getPath());
            blockSize = stat.getBlockSizeLong();
            long blockCount = stat.getBlockCountLong();
            availableBlocks = stat.getAvailableBlocksLong();
            Log.d("record", "block size:" + blockSize + ",block number:" + blockCount + ",total sd card size:" + ((blockCount * blockSize) / 1024) + "KB");
            Log.d("record", "available block number:" + availableBlocks + ",remain size:" + ((availableBlocks * blockSize) / 1024) + "KB");
        } else {
            blockSize = 0;
            availableBlocks = 0;
        }
        // Worked case: a block size of 4096 bytes and 25600 free blocks give 104857600 bytes,
        // which divided by 1024 is 102400 KB.
        return (availableBlocks * blockSize) / 1024;
    }

    /**
     * Routes audio to the pager's current channel for stream 0. An index of -1 means no current
     * channel, and the audio channel is then left as it was.
     */
    private void applyAudioChannel() {
        int currentCh = this.playerController.getCurrentChannelIndex();
        if (currentCh == -1) {
            return;
        }
        this.streamer.setAudioCH(0, currentCh);
    }

    /**
     * Used when the screen is wider than tall. Before login it does nothing. It hides the toolbar,
     * sets FLAG_FULLSCREEN and stops fitting to width. Open camera info is closed through
     * onClickInfo so its playback-bar margin shift is undone too.
     */
    private void enterFullScreen() {
        if (!this.loggedIn) {
            return;
        }
        this.toolbarScroll.setVisibility(View.GONE);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        this.playerController.setFitWidth(false);
        if (this.domePanel.getVisibility() == View.VISIBLE) {
            this.domePanel.setVisibility(View.GONE);
        }
        if (this.cameraInfoView.getVisibility() == View.VISIBLE) {
            onClickInfo(null);
        }
        if (this.pbLayout.getVisibility() == View.VISIBLE) {
            this.pbLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses enterFullScreen for portrait. The playback bar comes back only while the commander
     * is in playback, because enterFullScreen hid it regardless of mode.
     */
    private void exitFullScreen() {
        if (!this.loggedIn) {
            return;
        }
        this.toolbarScroll.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags = attrs.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        this.playerController.setFitWidth(true);
        if (this.httpCommander.isOnPlayback()) {
            this.pbLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every path that restores the record button goes through here, so it never appears when the
     * app does not support recording.
     */
    private void showRecordButton() {
        if (this.app.isSupportRecord()) {
            this.recordButton.setVisibility(View.VISIBLE);
        }
    }

    private void showForceStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Text_Warning));
        builder.setMessage(getResources().getString(R.string.Text_Force_Stop));
        builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Runs for code 5. It builds the channel views, registers view 0 for the first-frame callback
     * (onGetFirstImage), lays the views out and creates the streamer for stream index 0 with the
     * commander's URL.
     */
    private void startStreaming() {
        this.playerController.initChannelViews();
        ((ChannelView) this.playerController.getStreamViews().get(0)).setFirstFrameCallback(this);
        this.playerController.applyLayout(false);
        this.streamer = new DVRStreamer();
        String nvrUrl = this.httpCommander.getStartStreamerURL();
        DebugMessage.getInstance().debug(nvrUrl, DebugMessage.DEBUG_STREMER);
        this.streamer.setURL(nvrUrl, this, 0);
        this.streamer.setChannelViews(this.playerController.getStreamViews(), this.httpCommander.getLoginInfo().getNumOfIPCam());
        // Without cloud info the streamer connects directly. With it, a NAT connection is set up
        // with the login thread id and bookmark address, and startNAT reports to the handler.
        if (this.cloudInfo == null) {
            this.streamer.start();
        } else {
            this.streamer.initNATConnect(0, this.httpCommander.getLoginInfo().getThreadID(), this.bookmark.getAddress());
            if (this.sessionInfo != null) {
                this.streamer.setSessionInfo(this.sessionInfo);
            }
            // If startNAT refuses at once, the failure code is posted so onNatFailed falls back to
            // a direct start.
            if (!this.streamer.startNAT(this.handler)) {
                this.handler.sendEmptyMessage(DVRStreamer.HANDLER_NAT_CONNECT_FAIL);
            }
        }
        this.httpCommander.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);
        // Camera info refreshes after 1 s and then every 990 ms, and camera titles are fetched
        // every 90 s. The notification jump runs last, because it needs the pager and commander
        // that were set up above.
        this.timer.schedule(new RefreshTask(), 1000L, 990L);
        this.cameraTitleTimer.schedule(new CameraTitleTask(), 90000L, 90000L);
        applyNotificationIntent();
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way recordLocked is cleared
     * after a too-short recording.
     */
    private void showRecordTooShortDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getText(R.string.Text_Warning));
        builder.setMessage(getResources().getText(R.string.Text_Record_Time_Too_Short));
        builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DVRLiveActivity.this.recordLocked = false;
            }
        });
        builder.show();
    }

    /**
     * Sends the push on/off state for this device with an HTTP GET to the bookmark's host. It runs
     * only when the app supports push and the bookmark's device type is not 1.
     */
    private void registerPushNotification() {
        MyApp app = (MyApp) getApplication();
        if (app.getRegId() == null) {
            app.setRegId(GcmRegistrar.getRegistrationId(this));
        }
        if (app.isSupportGCM() && this.bookmark.getDeviceType() != 1) {
            StringBuffer regUrl = new StringBuffer();
            regUrl.append("http://" + this.bookmark.getAddress() + "/regPNS.set?");
            if (this.cloudInfo != null) {
                // Cloud path: the state comes from the toggle, and the cloud account and company
                // id identify the user. Direct path: the state comes from the bookmark, and the IP
                // identifies the device.
                regUrl.append(this.notificationToggle.isChecked() ? "ON" : "OFF");
                regUrl.append("&type=droidguard&AC=" + this.notificationInfo.natAccount);
                regUrl.append("&ID=" + app.getRegId());
                String companyID = this.notificationInfo.natCompanyID;
                if (companyID != null) {
                    regUrl.append("&CID=" + companyID);
                }
            } else {
                // A stored value of 1 sends ON and 0 sends OFF. Any other value adds neither word
                // to the query.
                if (this.bookmark.getNotification() == 1) {
                    regUrl.append("ON");
                } else if (this.bookmark.getNotification() == 0) {
                    regUrl.append("OFF");
                }
                regUrl.append("&type=droidguard&IP=" + this.bookmark.getAddress());
                regUrl.append("&ID=" + app.getRegId());
            }
            // A previously returned notification id is sent back as UID. httpCallback stores
            // whatever id the server answers with.
            String id = this.bookmark.getNotificationID();
            if (id != null && !id.isEmpty()) {
                regUrl.append("&UID=" + id);
            }
            AsynHttpRequest request = new AsynHttpRequest(this.httpCallback);
            // The request goes to the bookmark's host and port with cookie slot 0 and reports to
            // httpCallback.
            request.initWithArgs(new HttpHost(this.bookmark.getAddress(), this.bookmark.getPort()), null, new HttpGet(regUrl.toString()), GlobalSetting.getInstance().getCookieStore(0));
            request.start();
            DebugMessage.getInstance().debug("Send cmd to server for register.", DebugMessage.DEBUG_NOTIFICATION);
        }
    }

    /**
     * Registers the finished recording with the media scanner so it appears in galleries. The path
     * must match the record folder under Pictures and the name built in startRecording.
     */
    private void scanRecordedFile() {
        String[] paths = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/DroidGuard-Record/" + this.recordName + ".mp4"};
        MediaScannerConnection.scanFile(this, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("record", String.format("Scanned path %s -> URI = %s", path, uri));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.app = GlobalSetting.getInstance().getAppSetting();
        registerScreenReceiver();
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dvrplayer);
        // Pads the main frame by the status bar plus navigation bar insets on each side, so
        // controls stay clear of system bars. The insets are returned so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main_frame), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(
                systemBars.left + navigationBars.left,
                systemBars.top + navigationBars.top,
                systemBars.right + navigationBars.right,
                systemBars.bottom + navigationBars.bottom
            );
            return insets;
        });

        // Held in portrait while connecting. setupPlayerView switches to sensor orientation after
        // login.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The handler must exist before connectDevice, because login callbacks post to it.
        this.handler = new MessageHandler(this);
        Intent intent = getIntent();
        this.cloudInfo = intent.getStringExtra("CloudInfo");
        this.sessionInfo = intent.getStringExtra("SessionInfo");
        // The launching intent must carry extras with a serialized bookmark under
        // "serializeBookmark". findViews reads the bookmark's notification setting, so the
        // bookmark is loaded first.
        Bundle bundle = intent.getExtras();
        if (bundle.containsKey("IsNotification")) {
            this.fromNotification = true;
            DebugMessage.getInstance().debug("login DVR/NVR from notification.", DebugMessage.DEBUG_NOTIFICATION);
        }
        this.bookmark = (BookmarkData) bundle.getSerializable("serializeBookmark");
        // A NATDeviceID extra marks a cloud device. The account is the bookmark's username, and
        // connectDevice and registerPushNotification use these values.
        if (intent.hasExtra("NATDeviceID")) {
            this.notificationInfo = new CloudNotificationInfo();
            this.notificationInfo.natCompanyID = bundle.getString("NATCompanyID");
            this.notificationInfo.natDeviceID = bundle.getString("NATDeviceID");
            this.notificationInfo.natAccount = this.bookmark.getUsername();
        }
        if (this.bookmarkHelper == null) {
            this.bookmarkHelper = new BookmarkHelper(this);
        }
        findViews();
        try {
            // Progress dialog shown while connecting, cancelable by the user. Exceptions from show
            // are logged, not raised.
            this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Connecting), true, true);
        } catch (Exception ex) {
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
        this.app.setIsConnecting(true);
        connectDevice();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 34 the receiver is registered through the overload that takes an export flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(this.homeKeyReceiver, intentFilter);
        } else {
            registerReceiver(this.homeKeyReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dvrplayer_menu, menu);
        // The config item is removed when the app object is missing or menu config is unsupported.
        if (this.app == null || !this.app.isSupportMenuConfig()) {
            menu.removeItem(R.id.dvr_config);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.dvr_config) {
            requestMenuConfig();
        } else if (itemId == R.id.dvr_help) {
            openHelp();
        }
        return true;
    }

    /**
     * Same steps as onClickMenuConfiguration. All streams stop before the menu config request, and
     * releaseConfigActivity later restores the stream channel. menuOpened keeps onStop from
     * logging out while the config screen is in front.
     */
    private void requestMenuConfig() {
        this.menuOpened = true;
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, false);
        this.httpCommander.stopAllStream();
        this.httpCommander.getMenuConfig();
    }

    private void openHelp() {
        this.helpOpened = true;
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Runs for code 27. The config and this activity go into the shared app object for the next
     * screen, which must call releaseConfigActivity to clear them.
     */
    private void openMenuConfig(final DVRConfig config) {
        this.app.setDVRLiveActivity(this);
        this.app.setDVRConfig(config);
        dismissProgressDialog();
        Intent intent = new Intent();
        intent.setClass(this, DVRMenuConfigActivity.class);
        startActivity(intent);
    }

    private void showResourceDialog(int ResourceID) {
        showInfoDialog(getResources().getString(ResourceID), getResources().getString(R.string.Text_RESULT));
        dismissProgressDialog();
    }

    private void showInfoDialog(String msg, String title) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which) {
            }
        });
        try {
            dialog.show();
        } catch (Exception ex) {
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }

    private void showErrorResult(int errorID) {
        showInfoDialog(ErrorDefine.getInstance().getErrorMsg(errorID), getResources().getString(R.string.Text_RESULT));
        dismissProgressDialog();
    }

    private void showNoEvent() {
        dismissProgressDialog();
        showInfoDialog(getResources().getString(R.string.Text_No_Event), getResources().getString(R.string.Text_RESULT));
    }

    private void showOperationError() {
        dismissProgressDialog();
        showInfoDialog(ErrorDefine.getInstance().getErrorMsg(ErrorEnum.ERROR_NON_SUCCESS.ordinal()), getResources().getString(R.string.Text_RESULT));
    }

    /**
     * Runs for code 33 after a cloud detail lookup fails. The HTML message is chosen by OEM type
     * and is empty for other types. Its links become clickable after show, because the message
     * view exists only once the dialog is shown.
     */
    public void showEstablishFailed() {
        String msg = "";
        if (this.app.getOEMType() == OEMID.OEM_AVERTX) {
            msg = getString(R.string.Text_Failed_Establish_Video_AVERTX);
        } else if (this.app.getOEMType() == OEMID.OEM_PCO) {
            msg = getString(R.string.Text_Failed_Establish_Video_PCO);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Text_RESULT));
        builder.setMessage(Html.fromHtml(msg));
        builder.setPositiveButton(getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        try {
            AlertDialog alert = builder.show();
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) {
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }

    /**
     * Clears the connecting flag and shows a dialog whose OK finishes the activity. For the
     * brand-id error, loggedIn is set, so back key and onStop still run disconnect.
     */
    private void showLoginError(int errorID) {
        this.app.setIsConnecting(false);
        if (errorID == ErrorEnum.ERROR_BRANDID.ordinal()) {
            this.loggedIn = true;
        }
        showFinishDialog(ErrorDefine.getInstance().getErrorMsg(errorID), getResources().getString(R.string.Text_RESULT));
    }

    /**
     * Runs for code 26 when the commander reports a lost connection. OK sets closeRequested before
     * finish, so the disconnect that onStop then runs only stops the streamer and sends no logout.
     */
    private void showDisconnectedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("DISCONNECTED.");
        alertDialog.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DVRLiveActivity.this.loggedIn) {
                    DVRLiveActivity.this.closeRequested = true;
                    DVRLiveActivity.this.finish();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Safe to call repeatedly or before any dialog exists. Dismiss failures, for example from a
     * dialog whose window is gone, are logged.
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

    /**
     * Runs for code 0. With cloud info, the progress dialog stays up until the NAT outcome
     * (onNatSuccess or onNatFailed) dismisses it.
     */
    private void handleLoginSuccess() {
        if (this.cloudInfo == null) {
            dismissProgressDialog();
        }
        if (this.cloudConnector != null) {
            this.cloudConnector = null;
        }
        setupPlayerView();
    }

    /**
     * Ends the session: loggedIn is cleared, connecting is set and both timers are cancelled. A
     * user disconnect stops the streamer and logs out, and the logout callback (code 2) then
     * finishes the activity. Exceptions on the way are logged.
     */
    private void disconnect() {
        this.app.setIsConnecting(true);
        this.loggedIn = false;
        try {
            this.timer.cancel();
            this.cameraTitleTimer.cancel();
            if (!this.closeRequested) {
                if (this.showLogoutDialog) {
                    this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting_For_Logout), true, true);
                }
                if (this.streamer != null) {
                    this.streamer.stopStreamer();
                }
                this.httpCommander.logout();
            } else {
                if (this.streamer != null) {
                    this.streamer.stopStreamer();
                }
            }
        } catch (Exception ex) {
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }

    /**
     * Runs for code 2, posted by both onLogoutSuccess and onLogoutFailed, so the activity finishes
     * whether or not the logout succeeded.
     */
    private void handleLogoutSuccess() {
        this.app.setIsConnecting(false);
        dismissProgressDialog();
        finish();
    }

    public void onClickRelayout(View view) {
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
        this.httpCommander.getRelayoutStatus();
    }

    /**
     * Toggles the dome panel. If either the dome panel or the preset panel is showing, both close;
     * otherwise the dome panel opens.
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
     * Swaps between the preset panel and the dome panel, so only one of them is visible.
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

    public void onClickMenuConfiguration(View v) {
        this.menuOpened = true;
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, false);
        this.httpCommander.stopAllStream();
        this.httpCommander.getMenuConfig();
    }

    /**
     * Device type 9 keeps its notification setting in the global cloud notification store. Other
     * types save it in the bookmark. Either way, registration is then sent again with the new
     * state.
     */
    public void onClickNotification(View view) {
        if (this.bookmark.getDeviceType() == 9) {
            GlobalSetting.getInstance().updateNATNotification(this, this.notificationInfo.getKey(), this.notificationToggle.isChecked());
        } else {
            this.bookmark.setNotification(this.notificationToggle.isChecked() ? 1 : 0);
            this.bookmarkHelper.update(this.bookmark.getRID(), this.bookmark);
        }
        registerPushNotification();
    }

    /**
     * Asks the commander to stop playback. onStopPB then posts the exit message that matches
     * pbMode.
     */
    public void onClickLive(View view) {
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
        this.httpCommander.stopPB();
    }

    public void onClickPB(View view) {
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
        this.httpCommander.getPBTime(false);
    }

    public void onClickEvent(View view) {
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
        this.httpCommander.setEventListListener(this);
        // EVENT_START loads the first page. onGetEventList or onGetEventListFailed then posts the
        // result.
        this.httpCommander.getEventList(DVRHttpCmder.EVENT_START);
    }

    public void onClickEventPrev(View view) {
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
        this.httpCommander.getEventList(DVRHttpCmder.EVENT_PRE);
    }

    public void onClickEventNext(View view) {
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
        this.httpCommander.getEventList(DVRHttpCmder.EVENT_NEXT);
    }

    public void onClickPBFastBackward(View view) {
        if (this.playerController.isChannelRecording()) {
            stopRecording();
        }
        this.recordButton.setVisibility(View.GONE);
        // At "-32X" no further fast-backward request is sent. Recording stops first in any case,
        // and the record button stays hidden until normal speed.
        if (this.pbSpeedView.getText().equals("-32X")) {
            return;
        }
        this.pbResumePending = false;
        this.httpCommander.sendPBAction(DVRHttpCmder.PB_FASTBACKWARD);
    }

    public void onClickPBFastForward(View view) {
        if (this.playerController.isChannelRecording()) {
            stopRecording();
        }
        this.recordButton.setVisibility(View.GONE);
        // At "32X" no further fast-forward request is sent.
        if (this.pbSpeedView.getText().equals("32X")) {
            return;
        }
        this.pbResumePending = false;
        this.httpCommander.sendPBAction(DVRHttpCmder.PB_FASTFORWARD);
    }

    public void onClickPBPause(View view) {
        if (this.playerController.isChannelRecording()) {
            stopRecording();
        }
        this.recordButton.setVisibility(View.GONE);
        this.pbResumePending = true;
        this.httpCommander.sendPBAction(DVRHttpCmder.PB_PAUSE);
    }

    public void onClickPBPlay(View view) {
        this.pbResumePending = true;
        this.httpCommander.sendPBAction(DVRHttpCmder.PB_RESUME);
    }

    public void startEventPlayback(EventInfo info) {
        this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
        this.httpCommander.startEvent(info);
    }

    public void startPlaybackAt(long date) {
        try {
            this.progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Waiting), true, true);
            this.httpCommander.startPB(date);
        } catch (Exception ex) {
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }

    /**
     * Plays from the notified time only if it lies in the recording window with at least 120 units
     * left before its end. With a window of 1000 to 5000, a time of 4900 fails because 5020
     * reaches 5000, while 3000 plays. fromNotification is cleared after either outcome.
     */
    public void startPlaybackAtNotificationTime() {
        long time = Long.parseLong(this.notificationTime);
        DebugMessage.getInstance().debug("start play back time from:" + time, DebugMessage.DEBUG_NOTIFICATION);
        if (time < this.pbStartTime || 120 + time >= this.pbEndTime) {
            DebugMessage.getInstance().debug("Play back fail.(unavalible pbTime)", DebugMessage.DEBUG_NOTIFICATION);
        } else {
            DebugMessage.getInstance().debug("Play back success.", DebugMessage.DEBUG_NOTIFICATION);
            startPlaybackAt(time);
        }
        this.fromNotification = false;
    }

    /**
     * Disconnects unless a recording is running now, in which case a warning is shown instead.
     * Exceptions, such as a null pager before login, are ignored.
     */
    public void onClickDisconnect(View view) {
        try {
            if (this.playerController.isChannelRecordingNow()) {
                showRecordingWarning();
            } else {
                disconnect();
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    public void showRecordingWarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.Text_Warning));
        dialog.setMessage(getResources().getText(R.string.Text_Recording));
        dialog.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println(keyCode);
        // Back while logged in disconnects rather than leaving at once; logout completion finishes
        // the activity. Other keys, and back before login, use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.loggedIn) {
            if (this.playerController.isChannelRecordingNow()) {
                showRecordingWarning();
                return true;
            }
            System.out.println("KEYCODE_BACK");
            disconnect();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the stopped flag and the flags that marked the menu or help screen as covering
        // this one.
        this.stopped = false;
        this.menuOpened = false;
        this.helpOpened = false;
        DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.stopped = true;
        if (this.menuOpened || this.helpOpened) {
            return; // the DVR's setup menu or Help covers the live view: the session stays (releaseConfigActivity resumes the streams)
        }
        // The bookmark helper and screen receiver are released here and taken again in onRestart.
        // A logged-in session is ended without the logout dialog.
        if (this.bookmarkHelper != null) {
            this.bookmarkHelper.close();
            this.bookmarkHelper = null;
        }
        if (this.screenReceiver != null) {
            unregisterReceiver(this.screenReceiver);
            this.screenReceiver = null;
        }
        DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
        if (this.loggedIn) {
            this.showLogoutDialog = false;
            disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
        // Any recording in progress is stopped when the activity loses the foreground.
        stopRecording();
        this.app.isActivityRunning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
        // When the app reports a connection made through a notification, the session is ended on
        // resume.
        if (this.app.isConnectWithNotification()) {
            disconnect();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugMessage.getInstance().debug(getClass().getName() + " : onNewIntent()", DebugMessage.DEBUG_ACTIVITY);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
        // back from onStop while still connecting: what it released is taken again
        if (this.bookmarkHelper == null) {
            this.bookmarkHelper = new BookmarkHelper(this);
        }
        if (this.screenReceiver == null) {
            registerScreenReceiver();
        }
    }

    /**
     * Screen on and off broadcasts go to onScreenOff through the listener. onStop unregisters the
     * receiver and sets the field to null, and onRestart checks that null before registering
     * again.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.screenReceiver = new ScreenReceiver();
        this.screenReceiver.setListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(this.screenReceiver, filter);
        } else {
            registerReceiver(this.screenReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
        // Pairs with the home key receiver registered in onCreate. The timers are cancelled again
        // in case disconnect never ran, and cookie slot 0 is cleared.
        unregisterReceiver(this.homeKeyReceiver);
        this.timer.cancel();
        this.cameraTitleTimer.cancel();
        GlobalSetting.getInstance().setCookieStore(0, null);
    }

    /**
     * Callbacks from here on only post codes to the handler, which does the UI work on the main
     * thread. A failed login posts code 1 with the error id.
     */
    @Override
    public void onLoginFailed(int Error) {
        if (this.stopped) {
            return;
        }
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = Error;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onLoginSuccess() {
        if (this.stopped) {
            return;
        }
        // loggedIn is set here, before the handler runs handleLoginSuccess, so a back key in
        // between already leads to disconnect.
        this.loggedIn = true;
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onLogoutSuccess() {
        this.handler.sendEmptyMessage(2);
    }

    @Override
    public void onLogoutFailed(int Error) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = Error;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onDisconnected() {
        this.handler.sendEmptyMessage(26);
    }

    @Override
    public void onOperationFailed() {
        Message msg = new Message();
        msg.what = -1;
        msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
        this.handler.sendMessage(msg);
    }

    /**
     * The dialog is built here from the loaded list, so onEventListReady (code 16) can show it.
     */
    @Override
    public void onGetEventList(EventList eventList) {
        this.eventListHelper = new EventListDialog(this, eventList, this.app.isSupportEventFilter());
        this.handler.sendEmptyMessage(16);
    }

    @Override
    public void onGetUpdateEventList(EventList eventList) {
        // An updated page with no open dialog only clears the progress dialog (code 19).
        if (this.eventListHelper == null) {
            this.handler.sendEmptyMessage(19);
            return;
        }
        this.eventListHelper.setEventList(eventList);
        this.handler.sendEmptyMessage(18);
    }

    @Override
    public void onGetEventListFailed(int Error) {
        if (this.eventListHelper != null) {
            this.eventListHelper.dismissProgress();
        }
        Message msg = new Message();
        // An empty list gives the no-event dialog (code 17). Any other error gives the generic
        // failure dialog.
        if (Error != EventList.ERROR_NO_ITEM) {
            msg.what = -1;
            msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
        } else {
            msg.what = 17;
        }
        this.handler.sendMessage(msg);
    }

    @Override
    public void onStartEventFailed() {
        Message msg = new Message();
        msg.what = -1;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onStartEventSuccess() {
        // Stream 0 is marked as playback before the UI switches into event mode.
        this.streamer.setInPB(0, true);
        this.handler.sendEmptyMessage(20);
    }

    /**
     * Picks the exit message from the mode that was active: 14 for playback, 21 for event. It then
     * resets pbMode, returns stream 0 to live and reapplies the current channel and view type.
     */
    @Override
    public void onStopPB() {
        Message msg = new Message();
        if (this.pbMode == 1) {
            msg.what = 14;
        } else if (this.pbMode == 2) {
            msg.what = 21;
        }
        this.pbMode = 0;
        this.streamer.setInPB(0, false);
        this.handler.sendMessage(msg);
        this.httpCommander.setStreamChannel(this.playerController.getCurrentChannelIndex(), this.playerController.isSingleView());
    }

    @Override
    public void onGetPBTime(long startTime, long endTime) {
        // When opened from a notification no picker is built, because handlePbTime plays the
        // notified time directly.
        if (!this.fromNotification) {
            this.pbTimeDialog = new PlaybackTimeDialog(this, startTime, endTime);
        }
        this.pbStartTime = startTime;
        this.pbEndTime = endTime;
        this.handler.sendEmptyMessage(10);
    }

    @Override
    public void onGetNoPB() {
        // From a notification a missing recording is only logged; otherwise the user sees the
        // no-data error.
        if (this.fromNotification) {
            DebugMessage.getInstance().debug("Get notification pbTime fail.", DebugMessage.DEBUG_NOTIFICATION);
            return;
        }
        Message msg = new Message();
        msg.what = 11;
        msg.arg1 = ErrorEnum.ERROR_NO_PB_DATA.ordinal();
        this.handler.sendMessage(msg);
    }

    @Override
    public void onStartPB() {
        this.handler.sendEmptyMessage(12);
        this.streamer.setInPB(0, true);
        this.httpCommander.setStreamChannel(this.playerController.getCurrentChannelIndex(), this.playerController.isSingleView());
    }

    @Override
    public void onSDCardFull() {
        this.handler.sendEmptyMessage(29);
    }

    @Override
    public void onGetPBActionResult(String actionResult) {
        this.pbActionResult = actionResult;
        this.handler.sendEmptyMessage(22);
    }

    @Override
    public void onGetEndFrame() {
        if (!this.httpCommander.isOnPlayback()) {
            return;
        }
        this.handler.sendEmptyMessage(23);
    }

    @Override
    public void onGetMenuConfig(DVRConfig config) {
        Message msg = new Message();
        msg.obj = config;
        msg.what = 27;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onGetRelayoutFailed(int Error) {
        Message msg = new Message();
        msg.what = 25;
        msg.arg1 = Error;
        // Only the unsupported error reaches the user as it is. Every other relayout error is
        // shown as the generic failure.
        if (Error != ErrorEnum.ERROR_UNSUPPORT.ordinal()) {
            msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
        }
        this.handler.sendMessage(msg);
    }

    @Override
    public void onGetRelayoutStatus(ArrayList relayoutList) {
        this.relayoutHelper = new RelayoutDialog(this, this.httpCommander, relayoutList);
        this.handler.sendEmptyMessage(24);
    }

    /**
     * Runs when the NAT connection fails. It explains the relay step and starts the streamer the
     * ordinary way as a fallback.
     */
    public void onNatFailed() {
        DebugMessage.getInstance().debug("onNATFailed", DebugMessage.DEBUG_STREMER);
        showInfoDialog(getString(R.string.Text_Before_Relay), "");
        this.streamer.start();
        dismissProgressDialog();
    }

    public void onNatSuccess() {
        DebugMessage.getInstance().debug("onNATSuccess", DebugMessage.DEBUG_STREMER);
        dismissProgressDialog();
    }

    /**
     * Dispatches posted codes to the activity's UI methods. It keeps only a weak reference, so
     * queued messages do not keep a finished activity alive.
     */
    static class MessageHandler extends Handler {
        WeakReference activityRef;

        MessageHandler(DVRLiveActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DVRLiveActivity theActivity = (DVRLiveActivity) this.activityRef.get();
            switch (msg.what) {
                // These codes all carry an ErrorEnum ordinal in arg1 and show the matching error
                // text.
                case -2:
                case 4:
                case 8:
                case 11:
                case 25:
                    theActivity.showErrorResult(msg.arg1);
                    return;
                case -1:
                    theActivity.showOperationError();
                    return;
                case 0:
                    theActivity.handleLoginSuccess();
                    return;
                case 1:
                    theActivity.dismissProgressDialog();
                    theActivity.showLoginError(msg.arg1);
                    return;
                case 2:
                    theActivity.handleLogoutSuccess();
                    return;
                case 3:
                    theActivity.updateAudioState();
                    return;
                case 5:
                    theActivity.startStreaming();
                    return;
                case 6:
                    theActivity.relayoutChannels();
                    return;
                case 7:
                    theActivity.refreshCameraInfo();
                    return;
                case 9:
                    theActivity.updateDualStreamState();
                    return;
                case 10:
                    theActivity.handlePbTime();
                    return;
                case 12:
                    theActivity.enterPlaybackMode();
                    return;
                case 14:
                    theActivity.exitPlaybackMode();
                    return;
                case 16:
                    theActivity.onEventListReady();
                    return;
                case 17:
                    theActivity.showNoEvent();
                    return;
                case 18:
                    theActivity.refreshEventList();
                    return;
                case 19:
                    theActivity.dismissProgressDialog();
                    return;
                case 20:
                    theActivity.enterEventMode();
                    return;
                case 21:
                    theActivity.exitEventMode();
                    return;
                case 22:
                    theActivity.refreshPbSpeed();
                    return;
                case 23:
                    theActivity.resetPlayPauseIcon();
                    return;
                case 24:
                    theActivity.handleRelayoutStatus();
                    return;
                case 26:
                    theActivity.showDisconnectedDialog();
                    return;
                case 27:
                    theActivity.openMenuConfig((DVRConfig) msg.obj);
                    return;
                case 29:
                    theActivity.showForceStopDialog();
                    return;
                // NAT outcomes use the streamer's own constants, and startNAT is given this
                // handler to post them.
                case DVRStreamer.HANDLER_NAT_CONNECT_FAIL:
                    theActivity.onNatFailed();
                    return;
                case DVRStreamer.HANDLER_NAT_CONNECT_SUCCESS:
                    theActivity.onNatSuccess();
                    return;
                case 32:
                    theActivity.showResourceDialog(msg.arg1);
                    return;
                case 33:
                    theActivity.showEstablishFailed();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs for code 23 at the end of playback data. The play button is shown so the user can
     * resume, and recording is hidden.
     */
    private void resetPlayPauseIcon() {
        if (this.pbPauseButton.getVisibility() == View.VISIBLE) {
            this.pbPauseButton.setVisibility(View.GONE);
            this.pbPlayButton.setVisibility(View.VISIBLE);
            this.recordButton.setVisibility(View.GONE);
        }
    }

    /**
     * With event filtering supported, the dialog is given the commander so it can request filtered
     * lists.
     */
    private void onEventListReady() {
        dismissProgressDialog();
        if (this.app.isSupportEventFilter()) {
            this.eventListHelper.attach(this.httpCommander);
        }
        this.eventListHelper.showEventList();
    }

    /**
     * Runs after a successful login. It unlocks orientation, builds the channel pager around the
     * view pager and applies the orientation's layout. It shows the dual-stream and relayout
     * buttons only for capable devices and registers push when the device came from the cloud.
     */
    private void setupPlayerView() {
        this.app.setIsConnecting(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        boolean portrait = isPortraitScreen();
        this.playerController = new LiveChannelPager(this, (CustomViewPager) findViewById(R.id.viewPager));
        this.playerController.setCommander(this.httpCommander);
        bindDomeListeners();
        if (portrait) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
        if (this.app.isSupportDualStream() && this.httpCommander.getLoginInfo().isSupportDS() && this.app.getOEMType() != OEMID.OEM_AVERTX) {
            this.dualStreamButton.setVisibility(View.VISIBLE);
        }
        // A device that can switch stream type also gets the dual-stream button, which
        // onClickDualStream then uses for the switch.
        if (this.httpCommander.getLoginInfo().isSupportSwitchStreamType() && this.app.getOEMType() != OEMID.OEM_AVERTX) {
            this.dualStreamButton.setVisibility(View.VISIBLE);
        }
        if (this.app.isSupportRelayout() && this.httpCommander.getLoginInfo().getModelID() != ModelID.VSS) {
            this.relayoutButton.setVisibility(View.VISIBLE);
        }
        if (this.notificationInfo != null) {
            registerPushNotification();
        }
    }

    /**
     * All seven dome controls share one touch listener, which tells them apart by view identity in
     * startDomeMove and stopDomeMove.
     */
    private void bindDomeListeners() {
        this.domeUpButton.setOnTouchListener(this.domeTouchListener);
        this.domeDownButton.setOnTouchListener(this.domeTouchListener);
        this.domeLeftButton.setOnTouchListener(this.domeTouchListener);
        this.domeRightButton.setOnTouchListener(this.domeTouchListener);
        this.domeZoomInButton.setOnTouchListener(this.domeTouchListener);
        this.domeZoomOutButton.setOnTouchListener(this.domeTouchListener);
        this.autoFocusButton.setOnTouchListener(this.domeTouchListener);
    }

    /**
     * Puts the playback bar into its start state: visible, pause shown, speed "1X".
     */
    private void resetPbControls() {
        this.pbLayout.setVisibility(View.VISIBLE);
        this.pbPauseButton.setVisibility(View.VISIBLE);
        this.pbPlayButton.setVisibility(View.GONE);
        this.pbSpeedView.setText("1X");
    }

    /**
     * Must run after setContentView and after the bookmark is loaded, because the notification
     * toggle is set from the bookmark. The loop registers all ten preset buttons and fills
     * presetButtons in the same order as presetIds.
     */
    private void findViews() {
        this.toolbarScroll = (HorizontalScrollView) findViewById(R.id.dvr_toolbar);
        this.playbackButton = (ImageButton) findViewById(R.id.dvr_playback);
        this.liveButton = (ImageButton) findViewById(R.id.dvr_live);
        this.eventButton = (ImageButton) findViewById(R.id.dvr_event);
        this.domeButton = (ImageButton) findViewById(R.id.dvr_dome);
        this.snapshotButton = (ImageButton) findViewById(R.id.dvr_snapshot);
        this.pauseButton = (ImageButton) findViewById(R.id.dvr_pause);
        this.infoButton = (ImageButton) findViewById(R.id.dvr_info);
        this.dualStreamButton = (ImageButton) findViewById(R.id.dvr_dualstream);
        this.audioButton = (ImageButton) findViewById(R.id.dvr_audio);
        this.relayoutButton = (ImageButton) findViewById(R.id.dvr_relayout);
        this.recordButton = (ImageButton) findViewById(R.id.dvr_record);
        this.notificationToggle = (ToggleButton) findViewById(R.id.dev_notification);
        this.notificationToggle.setChecked(this.bookmark.getNotification() == 1);
        this.domePanel = (LinearLayout) findViewById(R.id.dvr_domePanel);
        this.cameraInfoView = (TextView) findViewById(R.id.dvr_cameraInfo);
        this.resolutionView = (TextView) findViewById(R.id.dvr_resolution);
        this.statusView = (TextView) findViewById(R.id.status_show);
        this.domeUpButton = (ImageButton) findViewById(R.id.dvr_DomeUp);
        this.domeDownButton = (ImageButton) findViewById(R.id.dvr_DomeDown);
        this.domeLeftButton = (ImageButton) findViewById(R.id.dvr_DomeLeft);
        this.domeRightButton = (ImageButton) findViewById(R.id.dvr_DomeRight);
        this.domeZoomInButton = (ImageButton) findViewById(R.id.dvr_DomeZoomIn);
        this.domeZoomOutButton = (ImageButton) findViewById(R.id.dvr_DomeZoomOut);
        this.autoFocusButton = (Button) findViewById(R.id.autofocus);
        this.presetLayout = (LinearLayout) findViewById(R.id.dvr_presetLayout);
        for (int i = 0; i < 10; i++) {
            Button btn = (Button) findViewById(this.presetIds[i]);
            btn.setOnClickListener(this.presetClickListener);
            this.presetButtons.add(btn);
        }
        this.pbLayout = (LinearLayout) findViewById(R.id.pb_ui);
        this.pbPlayButton = (ImageButton) findViewById(R.id.pb_play);
        this.pbPauseButton = (ImageButton) findViewById(R.id.pb_pause);
        this.pbSpeedView = (TextView) findViewById(R.id.pb_speed);
        if (this.app.getOEMType() == OEMID.OEM_AVERTX) {
            findViewById(R.id.main_frame).setBackgroundResource(R.drawable.background);
        }
        if (this.app.getOEMType() == OEMID.OEM_PCO || this.app.getOEMType() == OEMID.OEM_AVERTX) {
            this.notificationToggle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies a notification's channel and time once streaming has started. A non-empty channel is
     * parsed as an int and selected. A non-empty time requests the playback window, and
     * handlePbTime then plays from that time.
     */
    private void applyNotificationIntent() {
        if (!this.fromNotification) {
            return;
        }
        MyApp.NotificationInfo info = this.app.getNotificationInfo();
        this.notificationChannel = info.getCh();
        this.notificationTime = info.getTime();
        if (this.notificationChannel != null && !this.notificationChannel.equals("")) {
            this.playerController.selectChannel(Integer.parseInt(this.notificationChannel));
        }
        if (this.notificationTime != null && !this.notificationTime.equals("")) {
            this.httpCommander.getPBTime(false);
        }
    }

    /**
     * Picks one of three login paths. With no cloud info and no notification info, it runs a plain
     * recorder login. For a notification launch, it runs a cloud lookup by device id, naming the
     * site account "user..companyId" when a company id exists. Otherwise it parses the cloud login
     * result passed in the intent.
     */
    private void connectDevice() {
        this.httpCommander = new DVRHttpCmder(0);
        this.httpCommander.setApp(this.app);
        if (this.cloudInfo == null && this.notificationInfo == null) {
            this.httpCommander.startDVRLogin(this.bookmark, this);
        } else if (this.fromNotification) {
            this.cloudConnector = new CloudConnector();
            if (this.notificationInfo.natCompanyID != null) {
                BookmarkData companySite = new BookmarkData(this.bookmark);
                companySite.setUsername(this.bookmark.getUsername() + ".." + this.notificationInfo.natCompanyID);
                this.cloudConnector.setSite(0, companySite);
            } else {
                this.cloudConnector.setSite(0, this.bookmark);
            }
            CloudDevice device = new CloudDevice();
            device.setID(this.notificationInfo.natDeviceID);
            this.cloudConnector.loginCloudServerViaDeviceID(device, this.cloudCallback);
        } else {
            this.httpCommander.setCallback(this.bookmark, this);
            this.httpCommander.dealWithLoginResult(this.cloudInfo);
        }
    }

    /**
     * Toggles audio optimistically. onSetAudioFailed flips audioOn back, and onSetAudioSuccess
     * applies it to the streamer. Any recording stops because the audio setting changes.
     */
    public void onClickAudio(View v) {
        if (this.frozen) {
            return;
        }
        this.audioOn = !this.audioOn;
        this.httpCommander.setAudioEnable(this.audioOn);
        if (this.playerController.isChannelRecording()) {
            stopRecording();
        }
        this.playerController.setAudio(this.audioOn);
    }

    /**
     * Devices that can switch stream type change it locally. The current channel is reapplied at
     * middle bandwidth in single view or low in multi view, and the UI updates at once. Other
     * devices ask for dual stream, and the result arrives by callback.
     */
    public void onClickDualStream(View v) {
        if (this.httpCommander.getLoginInfo().isSupportSwitchStreamType()) {
            this.httpCommander.setIsOnMainStreamStatus();
            this.httpCommander.setStreamChannel(this.playerController.getCurrentChannelIndex(), this.playerController.isSingleView());
            if (this.playerController.isSingleView()) {
                this.httpCommander.setBandWidth(DVRHttpCmder.BANDWIDTH_MIDDLE);
            } else {
                this.httpCommander.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);
            }
            this.dualStreamOn = !this.dualStreamOn;
            updateDualStreamState();
            return;
        }
        this.dualStreamOn = !this.dualStreamOn;
        this.httpCommander.setDualStream(this.dualStreamOn);
    }

    /**
     * Freezes or unfreezes all channel views, pausing audio only if it was on, so unfreezing does
     * not start audio the user had off. Any recording stops.
     */
    public void onClickPause(View v) {
        this.frozen = !this.frozen;
        this.playerController.setAllPaused(this.frozen);
        if (this.frozen) {
            if (this.audioOn) {
                this.streamer.pauseAudio(true);
            }
            this.pauseButton.setImageResource(R.drawable.freeze_on);
        } else {
            if (this.audioOn) {
                this.streamer.pauseAudio(false);
            }
            this.pauseButton.setImageResource(R.drawable.freeze_off);
        }
        if (this.playerController.isChannelRecording()) {
            stopRecording();
        }
    }

    /**
     * Start and stop share one button. Two clicks 1000 ms apart (start at 10000, stop at 11000)
     * give an interval of 1000 ≤ 1500, so recording stops and clicks lock until the too-short
     * dialog. A stop 3000 ms after the start stops and scans the file. Before any stop, the stop
     * time is older than the start time, so the first branch is skipped.
     */
    public void recordBtnOnClick(View v) {
        if (this.frozen) {
            Toast.makeText(this, "Stream has been paused.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.recordLocked) {
            return;
        }
        if (this.playerController.isChannelRecording()) {
            this.recordStopClickTime = System.currentTimeMillis();
        } else {
            this.recordStartClickTime = System.currentTimeMillis();
        }
        // Stopping within 1.5 s of starting counts as a too short recording.
        long clickInterval = this.recordStopClickTime - this.recordStartClickTime;
        if (clickInterval <= 1500 && this.recordStopClickTime >= this.recordStartClickTime) {
            this.recordLocked = true;
            stopRecording();
        } else if (this.playerController.isChannelRecording()) {
            stopRecording();
            scanRecordedFile();
        } else {
            this.recordButton.setImageResource(R.drawable.norecord);
            this.playerController.startRecording(this);
            // Free space decides what happens. Above 51200 KB recording starts. From 10241 to
            // 51200 KB a warning lets the user continue or cancel. At 10240 KB or less recording
            // is refused. For example, 30000 KB brings the warning.
            long remainSize = getSdFreeSpaceKb();
            if (remainSize <= 51200 && remainSize > 10240) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getText(R.string.Text_Warning));
                builder.setMessage(getResources().getText(R.string.Text_SDSize_Insufficient));
                builder.setPositiveButton(getResources().getText(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DVRLiveActivity.this.playerController.setRecording(false);
                    }
                });
                builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DVRLiveActivity.this.startRecording();
                    }
                });
                builder.show();
            } else if (remainSize <= 10240) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(getResources().getText(R.string.Text_Warning));
                builder2.setMessage(getResources().getText(R.string.Text_SDSize_Stop));
                builder2.setPositiveButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DVRLiveActivity.this.playerController.setRecording(false);
                    }
                });
                builder2.show();
            } else {
                startRecording();
            }
        }
    }

    /**
     * Does nothing before login or when no channel records. Otherwise it ends the recording,
     * writes the current stream and warns when the pager judges the recording too short.
     */
    private void stopRecording() {
        if (this.playerController == null || !this.playerController.isChannelRecording()) {
            return;
        }
        this.recordButton.setImageResource(R.drawable.record);
        Toast.makeText(this, "Stop Record!", Toast.LENGTH_SHORT).show();
        this.playerController.setRecording(false);
        this.playerController.recordCurrentStream();
        if (this.playerController.isRecordTimeTooShort()) {
            showRecordTooShortDialog();
        }
    }

    /**
     * The file name is the bookmark name, the channel index and a 14-digit local timestamp, such
     * as "Front_3-" followed by those digits. The recording channel is set on the streamer before
     * recording is enabled.
     */
    private void startRecording() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        this.recordName = this.bookmark.getName() + "_" + this.playerController.getCurrentChannelIndex() + "-" + sdf.format(date);
        DebugMessage.getInstance().debug(this.recordName, DebugMessage.DEBUG_IO);
        this.playerController.setRecordFile(this.recordName);
        this.streamer.setRecordChannel(this.playerController.getCurrentChannelIndex());
        this.playerController.setRecording(true);
        Toast.makeText(this, "Start Record!", Toast.LENGTH_SHORT).show();
    }

    /**
     * From API 23, write permission to external storage is requested first with request code 1.
     * The snapshot is then taken in onRequestPermissionsResult.
     */
    public void onClickSnapshot(View v) {
        if (supportsRuntimePermission() && !hasStoragePermission(this.storagePermission)) {
            ActivityCompat.requestPermissions(this, this.storagePermissions, 1);
            return;
        }
        this.playerController.saveSnapshot();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.playerController.saveSnapshot();
                    return;
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Shows or hides camera info and moves the playback bar by a screen height/18 to make room. On
     * a 1800 px tall screen the bar moves up 100 px when info is shown and back down 100 px when
     * hidden.
     */
    public void onClickInfo(View view) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int marginShift = screenHeight / 18;
        if (this.cameraInfoView.getVisibility() == View.VISIBLE) {
            this.cameraInfoView.setVisibility(View.GONE);
            this.resolutionView.setVisibility(View.GONE);
            marginShift *= -1;
        } else {
            this.cameraInfoView.setVisibility(View.VISIBLE);
            this.resolutionView.setVisibility(View.VISIBLE);
        }
        FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) this.pbLayout.getLayoutParams();
        rl.bottomMargin += marginShift;
        this.pbLayout.setLayoutParams(rl);
    }

    /**
     * Rotation switches between full screen in landscape and the toolbar layout in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isPortraitScreen()) {
            exitFullScreen();
        } else {
            enterFullScreen();
        }
    }

    private boolean isPortraitScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        DebugMessage.getInstance().debug("After Rotate: width is " + screenWidth, DebugMessage.DEBUG_VIEW_RECT);
        DebugMessage.getInstance().debug("After Rotate: height is " + screenHeight, DebugMessage.DEBUG_VIEW_RECT);
        // A square screen counts as portrait.
        return screenWidth <= screenHeight;
    }

    /**
     * Shows snapshot, freeze, info and, when supported, audio. It hides playback, event and
     * relayout, and keeps the live button only outside playback. In a playback mode it re-places
     * the bar at 145 px or height/10, as enterEventMode does.
     */
    public void applyLiveToolbar() {
        updateDomeButtonVisibility();
        this.snapshotButton.setVisibility(View.VISIBLE);
        this.pauseButton.setVisibility(View.VISIBLE);
        this.infoButton.setVisibility(View.VISIBLE);
        if (this.app.isSupportAudio()) {
            this.audioButton.setVisibility(View.VISIBLE);
        }
        this.playbackButton.setVisibility(View.GONE);
        if (this.pbMode == 0) {
            this.liveButton.setVisibility(View.GONE);
        }
        this.eventButton.setVisibility(View.GONE);
        this.relayoutButton.setVisibility(View.GONE);
        showRecordButton();
        if (this.pbMode == 1 || this.pbMode == 2) {
            FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) this.pbLayout.getLayoutParams();
            rl.bottomMargin = 145;
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            if (screenWidth > 960 || screenHeight > 960) {
                rl.bottomMargin = screenHeight / 10;
            }
            this.pbLayout.setLayoutParams(rl);
        }
    }

    public void releaseRelayoutHelper() {
        this.relayoutHelper = null;
        this.httpCommander.setRelayoutListener(null);
    }

    /**
     * Undoes openMenuConfig and reapplies the stream channel, since requestMenuConfig stopped all
     * streams.
     */
    public void releaseConfigActivity() {
        this.app.setDVRLiveActivity(null);
        this.app.setDVRConfig(null);
        this.menuConfigActivity = null;
        this.httpCommander.setStreamChannel(this.playerController.getCurrentChannelIndex(), this.playerController.isSingleView());
    }

    /**
     * Hides the live-only controls and returns freeze, info and audio to off through their click
     * handlers so their flags follow. Freeze is undone before audio because onClickAudio does
     * nothing while frozen. In playback the live button replaces event, and dual stream hides both
     * playback entries.
     */
    public void applyPlaybackToolbar() {
        if (this.playerController.isChannelRecording()) {
            stopRecording();
        }
        this.domeButton.setVisibility(View.GONE);
        this.snapshotButton.setVisibility(View.GONE);
        this.pauseButton.setVisibility(View.GONE);
        this.infoButton.setVisibility(View.GONE);
        this.audioButton.setVisibility(View.GONE);
        if (this.domePanel.getVisibility() == View.VISIBLE) {
            this.domePanel.setVisibility(View.GONE);
        }
        if (this.frozen) {
            onClickPause(null);
        }
        if (this.cameraInfoView.getVisibility() == View.VISIBLE) {
            onClickInfo(null);
        }
        if (this.audioOn) {
            onClickAudio(null);
        }
        if (this.httpCommander.isOnPlayback()) {
            this.liveButton.setVisibility(View.VISIBLE);
            this.eventButton.setVisibility(View.GONE);
        } else {
            this.playbackButton.setVisibility(View.VISIBLE);
            this.eventButton.setVisibility(View.VISIBLE);
        }
        if (this.dualStreamOn) {
            this.playbackButton.setVisibility(View.GONE);
            this.eventButton.setVisibility(View.GONE);
        }
        if (this.pbMode == 1) {
            FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) this.pbLayout.getLayoutParams();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            rl.bottomMargin = 80;
            if (screenWidth > 960 || screenHeight > 960) {
                rl.bottomMargin = screenHeight / 10;
            }
            this.pbLayout.setLayoutParams(rl);
        }
        if (!this.app.isSupportRelayout() || this.httpCommander.getLoginInfo().getModelID() == ModelID.VSS) {
            this.relayoutButton.setVisibility(View.GONE);
        } else {
            this.relayoutButton.setVisibility(View.VISIBLE);
        }
        if (this.recordButton.getVisibility() == View.VISIBLE) {
            this.recordButton.setVisibility(View.GONE);
        }
    }

    public DVRHttpCmder getHttpCommander() {
        return this.httpCommander;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Posts code 7 so camera info is refreshed on the main thread.
     */
    private class RefreshTask extends TimerTask {
        private RefreshTask() {
        }

        @Override
        public void run() {
            DVRLiveActivity.this.handler.sendEmptyMessage(7);
        }
    }

    /**
     * Runs on the timer thread and asks the commander for camera titles directly, without going
     * through the handler.
     */
    private class CameraTitleTask extends TimerTask {
        private CameraTitleTask() {
        }

        @Override
        public void run() {
            DVRLiveActivity.this.httpCommander.getCameraTitle();
        }
    }

    @Override
    public void onSetAudioSuccess() {
        this.handler.sendEmptyMessage(3);
    }

    @Override
    public void onSetAudioFailed(int errorID) {
        // The optimistic toggle from onClickAudio is reverted before the error is shown.
        this.audioOn = !this.audioOn;
        Message msg = new Message();
        msg.what = 4;
        msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
        this.handler.sendMessage(msg);
    }

    @Override
    public void onSetDualStreamSuccess() {
        this.handler.sendEmptyMessage(9);
    }

    @Override
    public void onSetDualStreamFailed(int errorID) {
        // The optimistic toggle from onClickDualStream is reverted, and the device's error id is
        // shown.
        this.dualStreamOn = !this.dualStreamOn;
        Message msg = new Message();
        msg.what = 8;
        msg.arg1 = errorID;
        this.handler.sendMessage(msg);
    }

    /**
     * Turning the screen off is treated like the disconnect button.
     */
    @Override
    public void onScreenOff() {
        onClickDisconnect(null);
    }

    /**
     * Saves the first decoded frame once per bookmark as a private PNG named by its RID. RID 7
     * gives "site_7.png", and an existing file is never overwritten. The quality value has no
     * effect for PNG.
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
     * Before API 23 permissions are granted at install, so the check passes.
     */
    private boolean hasStoragePermission(String permission) {
        return !supportsRuntimePermission() || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean supportsRuntimePermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Dismissing through OK finishes the activity without showing the logout progress dialog.
     */
    private void showFinishDialog(String msg, String title) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which) {
                DVRLiveActivity.this.showLogoutDialog = false;
                DVRLiveActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Maps the pressed view to its dome action, starting from MOVE_UP, and tints image buttons red
     * at alpha 150 while held. The autofocus control is a plain Button, so it is skipped for the
     * ImageButton cast.
     */
    private void startDomeMove(View v) {
        DomeActionEnum action = DomeActionEnum.DOME_MOVE_UP;
        if (v == this.domeUpButton) {
            action = DomeActionEnum.DOME_MOVE_UP;
        } else if (v == this.domeDownButton) {
            action = DomeActionEnum.DOME_MOVE_DOWN;
        } else if (v == this.domeLeftButton) {
            action = DomeActionEnum.DOME_MOVE_LEFT;
        } else if (v == this.domeRightButton) {
            action = DomeActionEnum.DOME_MOVE_RIGHT;
        } else if (v == this.domeZoomInButton) {
            action = DomeActionEnum.DOME_ZOOM_IN;
        } else if (v == this.domeZoomOutButton) {
            action = DomeActionEnum.DOME_ZOOM_OUT;
        } else if (v == this.autoFocusButton) {
            action = DomeActionEnum.DOME_AUTO_FOCUS;
        }
        if (v != this.autoFocusButton) {
            ((ImageButton) v).setColorFilter(Color.argb(150, 255, 0, 0));
        }
        this.playerController.startDomeMove(action);
    }

    /**
     * Uses the same mapping as startDomeMove so the stop matches the action that was started, and
     * removes the tint from image buttons.
     */
    private void stopDomeMove(View v) {
        DomeActionEnum action = DomeActionEnum.DOME_MOVE_UP;
        if (v != this.domeUpButton) {
            if (v == this.domeDownButton) {
                action = DomeActionEnum.DOME_MOVE_DOWN;
            } else if (v == this.domeLeftButton) {
                action = DomeActionEnum.DOME_MOVE_LEFT;
            } else if (v == this.domeRightButton) {
                action = DomeActionEnum.DOME_MOVE_RIGHT;
            } else if (v == this.domeZoomInButton) {
                action = DomeActionEnum.DOME_ZOOM_IN;
            } else if (v == this.domeZoomOutButton) {
                action = DomeActionEnum.DOME_ZOOM_OUT;
            } else if (v == this.autoFocusButton) {
                action = DomeActionEnum.DOME_AUTO_FOCUS;
            }
        }
        if (v != this.autoFocusButton) {
            ((ImageButton) v).setColorFilter(null);
        }
        this.playerController.stopDomeMove(action);
    }

    /**
     * Without dome support the button is left as it is. Otherwise it shows only when the pager
     * reports dome control and pbMode is 0.
     */
    private void updateDomeButtonVisibility() {
        if (!this.app.isSupportDome()) {
            return;
        }
        if (this.playerController.hasDomeControl() && this.pbMode == 0) {
            this.domeButton.setVisibility(View.VISIBLE);
        } else {
            this.domeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a channel change to the commander. Multi-channel view uses low bandwidth. Single
     * view uses middle bandwidth, moves audio to that channel and re-checks the dome button.
     */
    public void switchChannelStream(int index, boolean singleView) {
        if (!singleView) {
            this.httpCommander.setStreamChannel(index, singleView);
            this.httpCommander.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);
            return;
        }
        this.httpCommander.setStreamChannel(index, singleView);
        this.httpCommander.setBandWidth(DVRHttpCmder.BANDWIDTH_MIDDLE);
        applyAudioChannel();
        updateDomeButtonVisibility();
    }
}
