/*
 * Entry screen that prepares process-wide state and offers two routes: the bookmarked DVR list and
 * a network device search. onCreate keeps the screen on, loads the native streamer library,
 * applies the app settings, loads the error messages and initialises the decoder before setting
 * the layout. onDestroy releases the decoder and then ends the whole process.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.view.ChannelView;

//選擇頁面
public class SelectionPage extends Activity
{
	private MyApp app;
	
	//顯示我的最愛的DVR清單
	public void onClickBookmarkBtn(View view)
	{
		// Opens the bookmark list on top of this screen, which stays in the back stack.
		Intent intent = new Intent(this, BookListActivity.class);
		startActivity(intent);
	}
	
	//顯示網路上的裝置
	public void onClickDeviceSearchBtn(View view)
	{
		Intent intent = new Intent(this, DeviceSearchListActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //應用程式開啟期間, 一直保持裝置螢幕開著, 除非關閉程式
		
		//載入libstreamer.so檔
		System.loadLibrary("streamer");
		
		app = (MyApp)getApplication();
		
		//初始化連線設定
		GlobalSetting.getInstance().setAppSetting(app);
		// Error messages are loaded with this activity as their context.
		ErrorDefine.getInstance().initMsgs(this);
		
		// Runs only after the streamer library is loaded and the settings and messages are
		// initialised above.
		ChannelView.InitDecoder("");
		
		setContentView(R.layout.selection_page);
		
		TextView appVerText = (TextView) findViewById(R.id.text_appver);
		
		//顯示當前應用程式的版本
		try
		{
			// If the package lookup fails, the trace is printed and the version text keeps its
			// layout default.
			appVerText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : " + "onDestroy()", DebugMessage.DEBUG_ACTIVITY);
		// The decoder is released before the process ends.
		ChannelView.UninitDecoder();
		// Ends the whole process, including any other activity still running in it.
		System.exit(0); //退出
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : " + "onPause()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : " + "onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : " + "onResume()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : " + "onStart()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : " + "onStop()", DebugMessage.DEBUG_ACTIVITY);
	}
}
