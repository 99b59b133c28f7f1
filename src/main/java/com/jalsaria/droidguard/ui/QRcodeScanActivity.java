/*
 * Scans a QR code with the camera, parses it as "<scheme>://<host>:<port>/<path>", asks that host
 * for its MAC address over HTTP, and derives a username and password from the MAC and the path.
 * Frames flow from the camera preview into a ZBar scanner in previewCallback, then into
 * handleQrCode. handleQrCode resets per-code state, cancels earlier requests and sends the MAC
 * request. onSuccess and onFailed record the outcome in flags that the scan button reads, and the
 * result returns as address, port, username and password extras. The camera is released in onPause
 * and reopened with a new preview in onResume.
 */
package com.jalsaria.droidguard.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.StringParser;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.view.CameraPreview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class QRcodeScanActivity extends Activity implements IHttpRequestCallback {

	private static final int REQUEST_CAMERA_PERMISSION = 1;
	private Camera camera;
	private CameraPreview cameraPreview;
	private Handler handler;
	TextView resultText;
	Button scanButton;
	Vibrator vibrator;
	ImageScanner scanner;
	/**
	 * Text of the last code handled. A repeat of it is ignored, so a code held in view triggers
	 * only one request.
	 */
	private String lastQrText;
	private String address;
	private String port;
	private String username;
	private String password;
	private String path;
	private String deviceMac;
	private ProgressDialog progressDialog;
	private Handler resultHandler;
	/**
	 * Gates the auto-focus loop. releaseCamera clears it, and onResume or the wrong-code dialog
	 * sets it again.
	 */
	private boolean scanning = true;
	private boolean checked = false;
	/**
	 * credentialsReady, requestDone and connectFailed are reset for each new code. requestDone
	 * becomes true only when a callback dismisses a showing progress dialog, which means the user
	 * already pressed the scan button. Only then does a callback finish or warn on its own;
	 * otherwise the next button press reads the flags.
	 */
	private boolean credentialsReady = false;
	private boolean requestDone = false;
	private boolean connectFailed = false;
	/**
	 * Holds every AsynHttpRequest started, so handleQrCode can cancel any that are still alive
	 * when a new code arrives.
	 */
	private ArrayList requests = new ArrayList<>();
	protected Camera openedCamera = null;

	static {
		System.loadLibrary("iconv");
	}

	@Override
	public void needToGetCompany() {
	}

	@Override
	public void onGetCookieStore(CookieStore cookieStore) {
	}

	/**
	 * Holds the activity weakly so a queued message does not keep it alive. Message what 0 shows
	 * the connection-failed dialog on the looper of the creating thread, which is the main thread
	 * in onCreate.
	 */
	static class ResultHandler extends Handler {
		WeakReference activityRef;

		ResultHandler(QRcodeScanActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			QRcodeScanActivity activity = (QRcodeScanActivity) activityRef.get();
			if (msg.what == 0) {
				activity.showConnectFailed();
			}
		}
	}

	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// "Y800" is single-channel 8-bit grey, so the scanner reads the luminance plane at the
			// start of the preview frame bytes.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			int result = scanner.scanImage(barcode);
			// scanImage returns the number of symbols found; zero leaves this frame without
			// effect.
			if (result != 0) {
				SymbolSet ret = scanner.getResults();
				if (ret.size() != 1) {
					resultText.setText("There is more than 1 QRcode in view, please retry.");
					return;
				}
				else {
					String qrText = null;
					for (Symbol sym : ret) {
						qrText = sym.getData();
					}
					// The address is shown and the button revealed only for a newly accepted code;
					// a false result leaves the previous text in place.
					if (handleQrCode(qrText)) {
						vibrator.vibrate(500);
						if (address == null || port == null || path == null) {
							resultText.setText("Scanning...");
						}
						else {
							resultText.setText("http://" + address + ":" + port);
							scanButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}

		}
	};

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Each focus completion schedules the next attempt one second later. This forms a loop
			// that runs while scanning is true, and releaseCamera breaks it by removing the
			// pending runnable.
			handler.postDelayed(autoFocusRunnable, 1000L);

		}
	};

	private Runnable autoFocusRunnable = new Runnable() {

		@Override
		public void run() {
			if (scanning)
				camera.autoFocus(autoFocusCallback);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_scan);
		View mainView = findViewById(R.id.qrcode_scan_activity);
		ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, windowInsets) -> {
			Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
			Insets navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
			v.setPadding(systemBars.left + navigationBars.left, systemBars.top + navigationBars.top, systemBars.right + navigationBars.right, systemBars.bottom + navigationBars.bottom);
			return windowInsets;
		});
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		handler = new Handler();
		resultHandler = new ResultHandler(this);
		// Below API 23, permissions are granted at install, so the camera opens at once. From API
		// 23 without CAMERA granted, the camera and views are set up only in
		// onRequestPermissionsResult after a grant.
		if (!hasRuntimePermissions()) {
			camera = openCamera();
			setupViews();
			return;
		} else if (!hasPermission(Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
		} else {
			camera = openCamera();
			setupViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onFailed(int requestId, int errorCode) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			requestDone = true;
		}
		// A failed MAC request sets connectFailed. The scan button checks that before
		// credentialsReady, so pressing it shows the failure dialog.
		if (requestId == HTTP_GET_DEVICE_MAC) {
			credentialsReady = true;
			connectFailed = true;
			if (requestDone) {
				Message msg = new Message();
				msg.what = 0;
				resultHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("onNewIntent!!!!");
		DebugMessage.getInstance().debug(getClass().getName() + " : onNewIntent()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
		releaseCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CAMERA_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					camera = openCamera();
					setupViews();
				}
				else {
					Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
		// A connection started from a notification takes priority, so this scanner closes when it
		// returns to the foreground.
		if (GlobalSetting.getInstance().getAppSetting().isConnectWithNotification()) {
			finish();
		} else if (camera == null && cameraPreview != null) { // the camera released on pause: open it again, in a new preview
			camera = openCamera();
			scanning = true;
			((FrameLayout) findViewById(R.id.cameraPreview)).removeView(cameraPreview);
			setupPreview();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onSuccess(int requestId, String results) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			requestDone = true;
		}
		if (requestId == HTTP_GET_DEVICE_MAC) {
			deviceMac = results;
			Log.d("QRcode", "deviceMAC = " + deviceMac);
			String[] userAndPassword = StringParser.getUserAndPWFromMD5(deviceMac, path);
			if (userAndPassword != null && userAndPassword.length == 2) {
				username = userAndPassword[0];
				password = userAndPassword[1];
				credentialsReady = true;
				if (requestDone) {
					returnResult();
				}
			}
			else {
				credentialsReady = false;
				connectFailed = true;
				if (requestDone) {
					resultHandler.sendEmptyMessage(0);
				}
			}
		}
	}

	private Camera openCamera() {
		openCameraDevice();
		return openedCamera;
	}

	private void sendInfoRequest() {
		String port;
		// DDNS hosts are always queried on port 80
		if (!address.toLowerCase(Locale.getDefault()).contains(".ddns.vendor-a.example")
				&& !address.toLowerCase(Locale.getDefault()).contains(".ddns3.vendor-b.example")
				&& !address.toLowerCase(Locale.getDefault()).contains(".ddns-c.example")
				&& !address.toLowerCase(Locale.getDefault()).contains(".dns.vendor-d.example")
				&& !address.toLowerCase(Locale.getDefault()).contains(".ddns.vendor-e.example")) {
			port = this.port;
		} else {
			port = "80";
		}

		StringBuffer url = new StringBuffer("http://").append(this.address + ":" + port + "/info.get?MAC");
		AsynHttpRequest req = new AsynHttpRequest(this);
		req.initWithArgs(new HttpHost(address, Integer.parseInt(port)), null, new HttpGet(url.toString()), HTTP_GET_DEVICE_MAC, null);
		req.start();
		requests.add(req);
	}

	private void setupViews() {
		setupScanner();
		setupPreview();
		resultText = (TextView) findViewById(R.id.scanText);
		scanButton = (Button) findViewById(R.id.scanButton);
		vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters here. A failure takes precedence, then ready credentials return at
				// once; otherwise a progress dialog waits and the pending callback finishes the
				// job.
				if (connectFailed) {
					showConnectFailed();
					return;
				}
				if (credentialsReady) {
					returnResult();
				} else {
					showConnecting();
				}
			}
		});
		scanButton.setVisibility(View.GONE);
	}

	private void setupPreview() {
		cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback, false);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(cameraPreview);
	}

	private void setupScanner() {
		scanner = new ImageScanner();
		// Symbol type 0 applies the setting to all symbologies. A density of 3 scans every third
		// pixel line in each direction, trading accuracy for speed.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
	}

	private void releaseCamera() {
		if (camera != null) {
			// Clearing scanning first stops the auto-focus runnable from touching the camera after
			// release. Both camera references are nulled so onResume sees that it must reopen the
			// camera.
			scanning = false;
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			openedCamera = null;
			handler.removeCallbacks(autoFocusRunnable);
		}
	}

	private void returnResult() {
		// showConnectFailed also calls this after a failed lookup, so the result is still
		// RESULT_OK, with username and password null.
		Intent intent = new Intent();
		intent.putExtra("qrAddress", address);
		intent.putExtra("qrPort", port);
		intent.putExtra("qrUsername", username);
		intent.putExtra("qrPassword", password);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void showConnectFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage("Cannot connect to this site.");
		builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				returnResult();
			}
		});
		builder.show();
	}

	private void showConnecting() {
		progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.Text_Connecting), true, false);
	}

	/**
	 * True from API 23 upward, where dangerous permissions are requested at runtime.
	 */
	public boolean hasRuntimePermissions() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	public void openCameraDevice() {
		try {
			// If Camera.open throws, openedCamera keeps its previous value, which is null after
			// releaseCamera, and openCamera returns that.
			openedCamera = Camera.open();
		} catch (Exception e) {
			Log.d("QRcode", "Create camera object fail.");
		}
	}

	// Expects "<scheme>://<address>:<port>/<path>"; returns true when a new code was accepted
	private boolean handleQrCode(String qrText) {
		// lastQrText is updated before validation, so rescanning the same malformed code does not
		// show the warning again.
		if (qrText.equals(lastQrText)) {
			return false;
		}
		lastQrText = qrText;
		address = null;
		port = null;
		username = null;
		password = null;
		credentialsReady = false;
		requestDone = false;
		connectFailed = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Stops callbacks from earlier codes so their results cannot overwrite state for this one.
		for (int i = 0; i < requests.size(); i++) {
			AsynHttpRequest request = (AsynHttpRequest) requests.get(i);
			if (request != null && request.isAlive()) {
				request.cancelCallback();
				request.stopRequest();
			}
		}
		String[] strs = qrText.split("://");
		if (strs.length != 2) {
			showWrongQrDialog();
			return false;
		}
		String[] pathSegs = strs[1].split("/");
		if (pathSegs.length < 2) {
			showWrongQrDialog();
			return false;
		}
		String hostPort = pathSegs[0];
		path = "";
		for (int j = 1; j < (pathSegs.length - 1); j++) {
			path += pathSegs[j];
			path += "/";
		}
		path += pathSegs[pathSegs.length - 1];
		// The host part must hold exactly one colon followed by a one- to five-digit port.
		// "cam.example" alone or "cam.example:80:1" is rejected.
		String[] hostPortSegs = hostPort.split(":");
		if (hostPortSegs.length != 2 || !hostPortSegs[1].matches("\\d{1,5}")) {
			showWrongQrDialog();
			return false;
		}
		address = hostPortSegs[0];
		port = hostPortSegs[1];
		sendInfoRequest();
		return true;
	}

	private boolean hasPermission(String permission) {
		return !hasRuntimePermissions() || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private void showWrongQrDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Wrong_QRcode));
		builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-arms scanning and reattaches the preview callback before restarting the
				// preview, so frames reach the scanner again.
				scanning = true;
				camera.setPreviewCallback(previewCallback);
				camera.startPreview();
			}
		});
		builder.show();
	}
}
