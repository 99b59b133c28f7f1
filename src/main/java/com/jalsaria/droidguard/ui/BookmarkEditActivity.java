/*
 * Lets the user create a device bookmark or edit a stored one. onCreate builds the form and sets
 * up the device-type and dual-stream spinners. loadBookmarkFields then fills the form from the
 * intent extras: either a discovered device's fixed address and port, or a stored bookmark looked
 * up by "rID". onClickSave validates the form through readForm, then inserts or updates through
 * BookmarkHelper, and the result code decides the activity result and whether it finishes. It then
 * sends the device an HTTP request to switch push notifications on or off. A QR scan started with
 * request code 1 can prefill the connection fields.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.google.android.gcm.GcmRegistrar;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class BookmarkEditActivity extends Activity implements
		IHttpRequestCallback {

	/**
	 * Assigned in loadBookmarkFields, which onCreate calls only after both spinners are set up.
	 */
	private EditText nameInput = null, addressInput = null, portInput = null,
			userInput = null, pwdInput = null;

	private CheckBox notificationCb = null;
	private Button qrcodeBtn;

	/**
	 * Null means a new bookmark; onClickSave uses this to choose between insert and update.
	 */
	private BookmarkData bookmark = null;

	private Spinner deviceTypeSp, dualStreamSp;
	private BookmarkHelper bookmarkHelper = null;
	private MyApp app;
	private TextView deviceTypeTv;
	private CheckBox firmwareCb;

	/**
	 * For the two OEM types in the first branches, the label and spinner are hidden and the
	 * spinner gets no adapter or listener.
	 */
	private void setupDeviceType() {
		app = (MyApp) getApplication();
		deviceTypeSp = (Spinner) this.findViewById(R.id.device_type);
		if (app.getOEMType() == OEMID.OEM_AVERTX) {

			deviceTypeTv = (TextView) this.findViewById(R.id.device_type_text);
			deviceTypeTv.setVisibility(View.GONE);
			deviceTypeSp.setVisibility(View.GONE);

		} else if (app.getOEMType() == OEMID.OEM_PCO) {

			deviceTypeTv = (TextView) this.findViewById(R.id.device_type_text);
			deviceTypeTv.setVisibility(View.GONE);
			deviceTypeSp.setVisibility(View.GONE);
		} else {
			ArrayAdapter<CharSequence> deviceTypeAdapter = new ArrayAdapter<CharSequence>(
					this, android.R.layout.simple_spinner_item,
					BookmarkData.DeviceTypeNames);
			deviceTypeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			deviceTypeSp.setAdapter(deviceTypeAdapter);
			// When only IP cameras are supported, position 1 is selected and hidden, so readForm
			// stores device type 1 for every bookmark.
			if (!app.isOnlyIPCam()) {
				deviceTypeSp.setSelection(0);
			} else {

				deviceTypeTv = (TextView) this
						.findViewById(R.id.device_type_text);
				deviceTypeTv.setVisibility(View.GONE);
				deviceTypeSp.setSelection(1);
				deviceTypeSp.setVisibility(View.GONE);

			}
			deviceTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Device type 1 cannot take notifications, so the checkbox is cleared, made
					// unclickable and greyed; registerForPush also skips type 1.
					if (deviceTypeSp.getSelectedItemPosition() == 1) {
						if (notificationCb.isChecked()) {
							notificationCb.setChecked(false);
						}
						notificationCb.setClickable(false);
						notificationCb.setTextColor(Color.GRAY);
					} else {

						notificationCb.setClickable(true);
						notificationCb.setTextColor(Color.BLACK);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
		}
	}

	private void setupDualStream() {
		dualStreamSp = (Spinner) this.findViewById(R.id.dual_stream);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item,
				BookmarkData.DualStreamOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dualStreamSp.setAdapter(adapter);
		// New bookmarks default to option 1; loadBookmarkFields overrides this only for stored
		// bookmarks of device type 0.
		dualStreamSp.setSelection(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 is the QR scan from onClickQRcodeBtn; data is read only on RESULT_OK, so a
		// cancelled scan leaves the form unchanged.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String address = data.getStringExtra("qrAddress");
				String port = data.getStringExtra("qrPort");
				String username = data.getStringExtra("qrUsername");
				String password = data.getStringExtra("qrPassword");

				fillFromQrCode(address, port, username, password);
			}
		}

	}

	public void onClickBack(View v) {
		// RESULT_CANCELED tells the caller nothing was saved; onKeyDown also routes the back key
		// here.
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onClickQRcodeBtn(View v) {
		Intent intent = new Intent(BookmarkEditActivity.this,
				QRcodeScanActivity.class);
		startActivityForResult(intent, 1);

	}

	public void onClickSave(View v) {
		final BookmarkData bm = readForm();
		// readForm has already shown the empty-field message when it returns null.
		if (bm == null) {
			return;
		}

		if (bookmark != null) {
			updateBookmark(bm);
			// registerForPush is called after either kind of save, whatever result
			// handleSaveResult received.
			registerForPush(bm);

		} else {
			// isNew true selects the create-failed text and RESULT_FIRST_USER.
			saveBookmark(bm, true);

			registerForPush(bm);
		}
	}

	// //////////////////////Activity Life Cycle//////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		{
			setContentView(R.layout.bookmark_editor);
			// Pads the root by the sum of status bar and navigation bar insets on each side so the
			// form is not drawn under them; the insets are returned unconsumed.
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bookmark_editor_activity), (v, windowInsets) -> {
				Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
				Insets gesture = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

				v.setPadding(systemBars.left + gesture.left, systemBars.top + gesture.top, systemBars.right
						+ gesture.right, systemBars.bottom + gesture.bottom);
				return windowInsets;
			});
		}

		// The helper must exist before loadBookmarkFields, which reads a stored bookmark through
		// it.
		bookmarkHelper = new BookmarkHelper(this);
		app = (MyApp) getApplication();

		// Order matters: loadBookmarkFields sets selections on both spinners and assigns
		// notificationCb and qrcodeBtn, which the checks below use.
		setupDeviceType();
		setupDualStream();
		loadBookmarkFields();
		// Hidden under the same app-level conditions that make registerForPush return early.
		if (!app.isSupportGCM() || app.getOEMType() == OEMID.OEM_AVERTX || app.getOEMType() == OEMID.OEM_PCO) {
			notificationCb.setVisibility(View.GONE);
		}
		if (!app.isSupportQRcode()) {
			qrcodeBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onDestroy()",
				DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("KEYCODE_BACK");
			onClickBack(null);
			// Returning true stops default back handling from running after onClickBack has
			// already finished the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onPause()",
				DebugMessage.DEBUG_ACTIVITY);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onRestart()",
				DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onResume()",
				DebugMessage.DEBUG_ACTIVITY);

		// While this setting is on, the editor closes on every resume without setting a result.
		if (GlobalSetting.getInstance().getAppSetting()
				.isConnectWithNotification()) {
			finish();
			return;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onStart()",
				DebugMessage.DEBUG_ACTIVITY);

		// Recreates the helper that onStop closed, so saves work after the activity returns to the
		// foreground.
		if (bookmarkHelper == null) {
			bookmarkHelper = new BookmarkHelper(this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		DebugMessage.getInstance().debug(
				getClass().getName() + " : onStop()",
				DebugMessage.DEBUG_ACTIVITY);

		// The helper is null from here until the next onStart.
		bookmarkHelper.close();
		bookmarkHelper = null;

	}

	private void loadBookmarkFields() {
		nameInput = (EditText) findViewById(R.id.bookmark_name);
		addressInput = (EditText) findViewById(R.id.bookmark_address);
		portInput = (EditText) findViewById(R.id.bookmark_port);
		userInput = (EditText) findViewById(R.id.bookmark_user);
		pwdInput = (EditText) findViewById(R.id.bookmark_pwd);

		notificationCb = (CheckBox) findViewById(R.id.bookmark_notification);

		qrcodeBtn = (Button) findViewById(R.id.bm_editor_qrcode);
		
		firmwareCb=(CheckBox)findViewById(R.id.bm_firmware_check);
		if(app.getOEMType() == OEMID.OEM_PCO){firmwareCb.setVisibility(View.VISIBLE);}

		Bundle bundle = getIntent().getExtras();
		// With no extras the form stays empty and bookmark stays null, so saving inserts a new
		// entry.
		if (bundle == null)
			return;

		// A discovered device passes its address and port, which stay fixed
		String ip = bundle.getString("ip");
		if (ip != null) {
			nameInput.setText(bundle.getString("name"));
			addressInput.setText(ip);
			String port = bundle.getString("port");
			portInput.setText(port);

			// Address and port of a discovered device cannot be edited.
			addressInput.setEnabled(false);
			portInput.setEnabled(false);

		} else {
			// The rID must name an existing bookmark, because the result is dereferenced right
			// away.
			long rId = bundle.getLong("rID");
			bookmark = bookmarkHelper.getBookmark(rId);

			nameInput.setText(bookmark.getName());
			addressInput.setText(bookmark.getAddress());
			portInput.setText("" + bookmark.getPort());
			userInput.setText(bookmark.getUsername());
			pwdInput.setText(bookmark.getPassword());

			deviceTypeSp.setSelection(bookmark.getDeviceType());
			// Only device type 0 keeps the dual-stream spinner usable; other types keep the
			// default option 1, disabled.
			if (!(bookmark.getDeviceType() == 0)) {
				dualStreamSp.setEnabled(false);
			} else {
				dualStreamSp.setSelection(bookmark.getDualStream());
			}
			if (bookmark.getNotification() == 1)
				notificationCb.setChecked(true);
			else
				notificationCb.setChecked(false);
			
			if(app.getOEMType() == OEMID.OEM_PCO)
			{
				firmwareCb.setChecked(bookmark.isFW_Lower_870i());
			}

		}

	}

	/**
	 * Passes the insert result code straight to handleSaveResult.
	 */
	private void saveBookmark(BookmarkData bm, boolean isNew) {
		handleSaveResult(bookmarkHelper.insert(bm), isNew);
	}

	private void updateBookmark(BookmarkData bm) {
		// readForm builds bm fresh, so the row id comes from the stored bookmark.
		long rID = bookmark.getRID();
		handleSaveResult(bookmarkHelper.update(rID, bm), false);
	}

	private BookmarkData readForm() {
		// All five fields are required, but the check runs on untrimmed text: a field holding " "
		// passes and is then stored trimmed as "".
		if (nameInput.getText().toString().length() == 0
				|| addressInput.getText().toString().length() == 0
				|| portInput.getText().toString().length() == 0
				|| userInput.getText().toString().length() == 0
				|| pwdInput.getText().toString().length() == 0) {
			showMessage(getResources().getString(R.string.Text_Empty_Field));
			return null;
		}

		BookmarkData bm = new BookmarkData(0);
		bm.setName(nameInput.getText().toString().trim());
		bm.setDeviceType(deviceTypeSp.getSelectedItemPosition());
		bm.setAddress(addressInput.getText().toString().trim());
		// Falls back to 80 when the port text does not parse; for example, "8o8o" saves port 80.
		Integer port = Integer.valueOf(80);
		try {
			port = Integer.valueOf(portInput.getText().toString().trim());
		} catch (Exception e) {
		}
		bm.setPort(port);
		bm.setUsername(userInput.getText().toString().trim());
		bm.setPassword(pwdInput.getText().toString().trim());
		bm.setDualStream(dualStreamSp.getSelectedItemPosition());

		if (notificationCb.isChecked()) {
			bm.setNotification(1);
		} else {
			bm.setNotification(0);
		}
		// Stored as 1 or 0 whether or not the checkbox is visible.
		bm.setFW_Lower_870i(firmwareCb.isChecked()?1:0);

		return bm;
	}

	/**
	 * Modal notice whose OK button only dismisses it.
	 */
	private void showMessage(String message) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		alertbox.setTitle(R.string.app_name);
		alertbox.setMessage(message);
		alertbox.setPositiveButton(getResources().getText(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});

		alertbox.show();

	}

	/**
	 * SAVE_FAILED keeps the activity open so the user can retry. SAVE_SUCCESS returns
	 * RESULT_FIRST_USER for a create or RESULT_FIRST_USER + 1 for an update, so the caller can
	 * tell them apart. Any other code does nothing.
	 */
	private void handleSaveResult(int n, boolean isNew) {
		switch (n) {
		case BookmarkHelper.SAVE_FAILED:
			showMessage(isNew ? getResources()
					.getText(R.string.Text_Create_Bookmark_Failed).toString()
					: getResources()
							.getText(R.string.Text_Update_Bookmark_Failed)
							.toString());
			break;
		case BookmarkHelper.SAVE_SUCCESS:
			if (isNew)
				setResult(RESULT_FIRST_USER);
			else
				setResult(RESULT_FIRST_USER + 1);
			finish();
			break;
		}
	}

	// Tells the device to switch push notifications for this app on or off
	private void registerForPush(BookmarkData bm) {
		MyApp application = (MyApp) getApplication();

		// The registration id is cached on the application before the early return, so it is
		// filled even for devices that are skipped.
		if (application.getRegId() == null) {
			String regId = GcmRegistrar.getRegistrationId(this);
			application.setRegId(regId);
		}
		if (application.isSupportGCM() == false || bm.getDeviceType() == 1
				|| application.getOEMType() == OEMID.OEM_AVERTX || application.getOEMType() == OEMID.OEM_PCO)
			return;

		StringBuffer cmd = new StringBuffer("http://" + bm.getAddress()
				+ "/regPNS.set?");
		if (bm.getNotification() == 1)
			cmd.append("ON");
		else if (bm.getNotification() == 0)
			cmd.append("OFF");

		cmd.append("&type=droidguard&IP=" + bm.getAddress());
		cmd.append("&ID=" + application.getRegId());

		AsynHttpRequest asynHttpRequest = new AsynHttpRequest(this);
		// The bookmark's port goes into the HttpHost, not into the URL.
		asynHttpRequest.initWithArgs(new HttpHost(bm.getAddress(),
				bm.getPort()), null, new HttpGet(cmd.toString()), null);
		asynHttpRequest.start();

		DebugMessage.getInstance().debug(
				"Send cmd to server for register.",
				DebugMessage.DEBUG_NOTIFICATION);
	}

	/**
	 * This and the callbacks below are empty, so the result of the push request is ignored.
	 */
	@Override
	public void onFailed(int command, int errorCode) {

	}

	@Override
	public void onSuccess(int command, String result) {

	}

	@Override
	public void onGetCookieStore(CookieStore cookieStore) {

	}

	private void fillFromQrCode(String address, String port, String username,
			String password) {
		// Only the connection fields are replaced; name, device type and checkboxes keep their
		// values.
		addressInput.setText(address);
		portInput.setText(port);
		userInput.setText(username);
		pwdInput.setText(password);
	}

	@Override
	public void needToGetCompany() {
		
	}

}
