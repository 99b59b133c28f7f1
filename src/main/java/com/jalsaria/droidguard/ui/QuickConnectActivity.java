package com.jalsaria.droidguard.ui;

import android.app.Activity;

/** Quick connect to a camera found on the LAN. Declared so far; the LAN-search issue makes it work. */
public class QuickConnectActivity extends Activity {
}
