package com.jalsaria.droidguard.ui;

import android.app.Activity;

/** The IP-camera live view. Declared so far; the IP-camera issue makes it work. */
public class IPCamPlayerActivity extends Activity {
}
