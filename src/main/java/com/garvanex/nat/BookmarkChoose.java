/*
 * Activity that lets the user add a bookmark either by hand or through the cloud site editor. It
 * closes itself once either editor returns any result other than canceled, and passes that result
 * code back to its own caller. The window stays awake, the root view is padded to clear the system
 * bars, and the cloud button texts are chosen from the application's OEM type. The lifecycle
 * overrides only log each transition.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;
import com.jalsaria.droidguard.ui.BookmarkEditActivity;
import com.jalsaria.droidguard.ui.R;
import com.jalsaria.system.DebugMessage;

public class BookmarkChoose extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
		setContentView(R.layout.avx_bookmark_choose);
		
		final View root = findViewById(R.id.avx_bookmark_choose_activity);
		// Padding on each side is the sum of the status-bar and navigation-bar insets. For
		// example, a top status inset of 24 and a bottom navigation inset of 48 give a top padding
		// of 24 and a bottom padding of 48. The insets are returned unconsumed, so child views
		// still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
		  Insets statusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
		  Insets navigationBar = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
		  v.setPadding(statusBar.left + navigationBar.left, statusBar.top + navigationBar.top,
			statusBar.right + navigationBar.right, statusBar.bottom + navigationBar.bottom);
		  return windowInsets;
		});
		
		setupCloudButtons();
	}
	
	/**
	 * Both add actions use request code 0, so onActivityResult cannot tell which editor answered.
	 */
	public void onClickAddManually(View v)
	{
		Intent intent = new Intent(BookmarkChoose.this, BookmarkEditActivity.class);
		startActivityForResult(intent, 0);	
	}
	
	public void onClickAddCloud(View v)
	{
		Intent intent = new Intent(BookmarkChoose.this, CloudSiteEditor.class);
		startActivityForResult(intent, 0);	
	}
	
	public void onClickBack(View v)
	{
		setResult(RESULT_CANCELED);
		finish();		
	}
							
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a canceled editor keeps the chooser open so the user can pick again; any other code
		// is forwarded unchanged to the caller.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode);
			finish();
		}						
	}					
  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}	

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);		
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}					

	private void setupCloudButtons() {
		MyApp myApp = (MyApp)getApplication();
		Button btnCloud = (Button)findViewById(R.id.btn_cloud);
		TextView textCloud = (TextView)findViewById(R.id.text_cloud);
		
		// For any other OEM type, the button and text views keep the text they already had.
		if (OEMID.OEM_AVERTX == myApp.getOEMType()) {
			btnCloud.setText(getResources().getString(R.string.Btn_Add_Cloud_AVERTX));
			textCloud.setText(getResources().getString(R.string.Text_Cloud_AVERTX));			
		} else if (OEMID.OEM_PCO == myApp.getOEMType()) {
			btnCloud.setText(getResources().getString(R.string.Btn_Add_Cloud_PCO));
			textCloud.setText(getResources().getString(R.string.Text_Cloud_PCO));			
		}
	}

}
