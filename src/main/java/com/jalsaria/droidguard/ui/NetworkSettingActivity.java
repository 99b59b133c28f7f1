/*
 * Shows one device's network settings, taken from the launching intent's extras, and turns the
 * user's choice into one comma-separated setting command. onCreate copies the extras into a
 * OneDevice, fills the views, then sets the DHCP box, whose listener locks or unlocks the static
 * address fields. onClickOK builds the command from either the stored values or the edited ones,
 * passes it to a DeviceSearchThread created here, and finishes with result code 1. onClickBack
 * finishes with RESULT_CANCELED.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DeviceSearchThread;

public class NetworkSettingActivity extends Activity {

	/**
	 * Holds the values received in the extras. The DHCP branch of onClickOK sends these unchanged,
	 * and port, MAC and dev are always taken from here.
	 */
	private DeviceSearchThread.OneDevice device;
	/**
	 * Created fresh in onCreate; it receives the finished command through setSetting.
	 */
	private DeviceSearchThread searchThread;
	private CheckBox dhcpCheckBox;
	private TextView titleText;
	private EditText ipEdit;
	private EditText gatewayEdit;
	private EditText netmaskEdit;
	private EditText dnsEdit;
	private EditText macEdit;

	// Static address fields are editable only when DHCP is off
	private CompoundButton.OnCheckedChangeListener dhcpListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			System.out.println(isChecked);
			boolean enable = !isChecked;
			ipEdit.setEnabled(enable);
			gatewayEdit.setEnabled(enable);
			netmaskEdit.setEnabled(enable);
			dnsEdit.setEnabled(enable);
		}
	};

	public void onClickBack(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void onClickOK(View view) {
		StringBuffer sb = new StringBuffer("JalsaRia,03,");
		sb.append(device.model + ",");
		sb.append(device.proj + ",");
		sb.append(device.name + ",");
		if (dhcpCheckBox.isChecked()) {
			sb.append(device.ip + ",");
			sb.append(device.port + ",");
			sb.append(device.netmask + ",");
			sb.append(device.gateway + ",");
			sb.append(device.dns + ",");
		}
		else {
			// All four edits must pass checkIfValidIP. A single failure shows a toast and returns,
			// leaving the activity open and sending nothing.
			boolean verify = DeviceSearchThread.checkIfValidIP(ipEdit.getText().toString()) && DeviceSearchThread.checkIfValidIP(netmaskEdit.getText().toString())
					&& DeviceSearchThread.checkIfValidIP(gatewayEdit.getText().toString()) && DeviceSearchThread.checkIfValidIP(dnsEdit.getText().toString());
			if (!verify) {
				Toast.makeText(this, getResources().getText(R.string.Text_Invalid_Input), Toast.LENGTH_SHORT).show();
				return;
			}
			sb.append(ipEdit.getText().toString() + ",");
			sb.append(device.port + ",");
			sb.append(netmaskEdit.getText().toString() + ",");
			sb.append(gatewayEdit.getText().toString() + ",");
			sb.append(dnsEdit.getText().toString() + ",");
		}
		// The MAC sent is the one from the extras; the mac edit box only displays it.
		sb.append(device.mac + ",");
		sb.append(device.dev + ",");
		if (dhcpCheckBox.isChecked()) {
			sb.append("dhcp");
		}
		else {
			sb.append("static");
		}
		searchThread.setSetting(sb.toString());
		// Result code 1 equals RESULT_FIRST_USER, which is distinct from both RESULT_OK and
		// RESULT_CANCELED, so callers must test for 1.
		setResult(1);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.device_network_setting);
		View mainView = findViewById(R.id.device_network_setting_activity);
		// Pads the root view on each side by the status-bar inset plus the navigation-bar inset,
		// so content stays clear of both. The insets are returned unconsumed.
		ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, windowInsets) -> {
			Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
			Insets navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
			v.setPadding(systemBars.left + navigationBars.left, systemBars.top + navigationBars.top, systemBars.right + navigationBars.right, systemBars.bottom + navigationBars.bottom);
			return windowInsets;
		});
		bindViews();
		// The caller must supply extras; if getExtras returned null, the reads below would throw.
		Bundle bundle = getIntent().getExtras();
		searchThread = new DeviceSearchThread();
		device = searchThread.new OneDevice();
		device.model = bundle.getString("model");
		device.proj = bundle.getString("proj");
		device.name = bundle.getString("name");
		device.ip = bundle.getString("ip");
		device.port = bundle.getString("port");
		device.netmask = bundle.getString("netmask");
		device.gateway = bundle.getString("gateway");
		device.dns = bundle.getString("dns");
		device.mac = bundle.getString("mac");
		device.dev = bundle.getString("dev");
		boolean dhcpChecked = bundle.getBoolean("dhcp");
		fillFields();
		// This is set after fillFields so the listener acts on fields that are already filled. The
		// listener fires only if this value differs from the box's initial state in the layout;
		// that initial state decides whether the address fields start enabled.
		dhcpCheckBox.setChecked(dhcpChecked);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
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

	private void fillFields() {
		titleText.setText(device.name);
		ipEdit.setText(device.ip);
		gatewayEdit.setText(device.gateway);
		netmaskEdit.setText(device.netmask);
		dnsEdit.setText(device.dns);
		macEdit.setText(device.mac);
	}

	private void bindViews() {
		titleText = (TextView) findViewById(R.id.device_setting_title);
		dhcpCheckBox = (CheckBox) findViewById(R.id.checkBox_dhcp);
		dhcpCheckBox.setOnCheckedChangeListener(dhcpListener);
		ipEdit = (EditText) findViewById(R.id.device_setting_ip);
		gatewayEdit = (EditText) findViewById(R.id.device_setting_gateway);
		netmaskEdit = (EditText) findViewById(R.id.device_setting_netmask);
		dnsEdit = (EditText) findViewById(R.id.device_setting_dns);
		macEdit = (EditText) findViewById(R.id.device_setting_mac);
	}

}
