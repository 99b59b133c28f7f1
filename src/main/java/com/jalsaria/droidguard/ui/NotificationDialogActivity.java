/*
 * Shows an incoming notification's details from the intent extras and lets the user either connect
 * to its source or dismiss it. bindViews fills the address or account row, channel, type and time.
 * onClickConnect stores a NotificationInfo built from the same extras in the shared MyApp and
 * opens BookListActivity when no activity is running, unless the application object reports a
 * connection in progress. onClickStand strips those extras and closes.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.system.DebugMessage;

public class NotificationDialogActivity extends Activity {
	private LinearLayout accountLayout;
	private TextView accountText;
	private LinearLayout addressLayout;
	private TextView addressText;
	private TextView channelText;
	private TextView typeText;
	private TextView dateTimeText;
	private MyApp app;

	private void bindViews() {
		addressLayout = (LinearLayout) findViewById(R.id.linearLayout_address);
		addressText = (TextView) findViewById(R.id.notification_address_text);
		channelText = (TextView) findViewById(R.id.notification_channel_text);
		typeText = (TextView) findViewById(R.id.notification_type_text);
		dateTimeText = (TextView) findViewById(R.id.notification_dateTime_text);
		accountLayout = (LinearLayout) findViewById(R.id.linearLayout_account);
		accountText = (TextView) findViewById(R.id.notification_account_text);
		Bundle bundle = getIntent().getExtras();
		// An address takes precedence; the account row replaces the address row only when no
		// address extra is present.
		if (bundle.containsKey("address")) {
			addressText.setText(bundle.getCharSequence("address"));
		}
		else if (bundle.containsKey("account")) {
			addressLayout.setVisibility(View.GONE);
			accountText.setText(bundle.getCharSequence("account"));
			accountLayout.setVisibility(View.VISIBLE);
		}
		channelText.setText(bundle.getString("ch"));
		// The message has the form "<type> @ <date time>"
		String msg = bundle.getCharSequence("msg").toString();
		String[] strs = msg.split(" @ ");
		// Example: "Motion @ 12:00" gives type "Motion" and time "12:00". With no separator, or
		// only a trailing one such as "Motion @ ", the array has one element, because split drops
		// trailing empty strings. In that case all three fields show "None", including the channel
		// set above. Parts after the second one are ignored.
		if (strs.length < 2) {
			channelText.setText("None");
			typeText.setText("None");
			dateTimeText.setText("None");
		}
		else {
			typeText.setText(strs[0]);
			dateTimeText.setText(strs[1]);
		}
	}

	private void showWarning() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.Text_Warning));
		dialogBuilder.setMessage(getResources().getString(R.string.Text_Device_Connecting));
		dialogBuilder.setNegativeButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialogBuilder.show();
	}

	public void onClickConnect(View view) {
		// While another connection is under way, only a warning appears and this dialog stays
		// open.
		if (app.isConnecting()) {
			showWarning();
			return;
		}
		app.setIsConnectWithNotifcation(true);
		MyApp.NotificationInfo info = app.new NotificationInfo(getIntent().getStringExtra("address"), getIntent().getStringExtra("ch"), getIntent().getStringExtra("time"), getIntent().getStringExtra("msg"), getIntent().getStringExtra("account"), getIntent().getStringExtra("device_id"), getIntent().getStringExtra("company_id"));
		app.setNotificationInfo(info);
		// The flag and info set above stay on MyApp for a screen that is already running to pick
		// up. A new BookListActivity is started only when none is running.
		if (!app.isActivityRunning()) {
			Intent intent = new Intent(this, BookListActivity.class);
			startActivity(intent);
		}
		finish();
	}

	public void onClickStand(View view) {
		getIntent().removeExtra("address");
		getIntent().removeExtra("account");
		getIntent().removeExtra("company_id");
		getIntent().removeExtra("device_id");
		getIntent().removeExtra("ch");
		getIntent().removeExtra("time");
		getIntent().removeExtra("msg");
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugMessage.getInstance().debug(getClass().getName() + " : onCreate()", DebugMessage.DEBUG_ACTIVITY);
		// requestWindowFeature has to come before setContentView, and the left icon can be set
		// only after the content view exists.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.notification_dialog);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.notification);
		app = (MyApp) getApplication();
		// Registers the application object with GlobalSetting before bindViews reads the extras.
		GlobalSetting.getInstance().setAppSetting(app);
		bindViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}

}
