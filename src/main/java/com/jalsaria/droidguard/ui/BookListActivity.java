package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garvanex.nat.BookmarkChoose;
import com.garvanex.nat.CloudConnector;
import com.garvanex.nat.CloudDeviceList;
import com.garvanex.nat.CloudSiteEditor;
import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DVRStreamer;
import com.jalsaria.view.ChannelView;
import com.google.android.gcm.GcmRegistrar;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;

/**
 * <code>Activity</code> way of displaying site book list</br>
 */
public class BookListActivity extends Activity {

	private MyApp app;
	private BookmarkHelper bookmarkHelper = null;
	private BookmarkAdapter bookmarkAdapter;

	/**
	 * Runs parallel to the adapter's names: entry i is the row id shown at list position i. Both
	 * lists are cleared and filled together, so any change to one must be made to the other.
	 */
	private ArrayList bookmarkIds;
	private ListView bookmarkList;

	private String selectedSiteName;
	private Long selectedBookmarkId;
	private String gcmSenderId = MyApp.PROJECT_NUMBER;

	private String[] itemLabels = new String[3];

	/**
	 * Only a close-system-dialogs broadcast with the reason "homekey" sets the flag. A missing
	 * reason or any other reason is ignored.
	 */
	private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason == null)
					return;
				if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					app.setPressHomeByActivity(true);
				}
			}
		}

	};

	/**
	 * The indexes follow the order of itemLabels set in initItemLabels: 0 connect, 1 edit, 2
	 * delete. Reordering the labels means reordering these cases.
	 */
	private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The 'which' argument contains the index position of the selected
			// item
			switch (which) {
			case 0:
				openBookmark();
				break;
			case 1:
				openBookmarkEditor();
				break;
			case 2:
				confirmDeleteBookmark();
				break;
			}
		}
	};

	private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	private class BookmarkAdapter extends ArrayAdapter {

		public BookmarkAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bookmarklist_item,
						parent, false);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.default_img);
			TextView name = (TextView) convertView.findViewById(R.id.site_name);

			name.setText(((String) super.getItem(position)));
			if (bookmarkHelper == null) // closed on pause: the list reloads on resume
				return convertView;
			BookmarkData bookmark = bookmarkHelper
					.getBookmark(((Long) bookmarkIds.get(position)).longValue());
			// device type 9 is a cloud site
			if (bookmark.getDeviceType() == 9) {
				icon.setImageResource(R.drawable.cloud_icon);
			} else {
				// Thumbnails are stored per row id in the app's private files, e.g. row id 12
				// gives "site_12.png".
				String filename = "site_"
						+ String.valueOf(bookmarkIds.get(position)) + ".png";
				File file = getBaseContext().getFileStreamPath(filename);
				if (file.exists()) {
					System.out.println(filename + "exist");
					icon.setImageBitmap(BitmapFactory.decodeFile(file
							.getAbsolutePath()));
				} else {
					icon.setImageResource(R.drawable.default_image);
				}
			}

			return convertView;
		}
	}

	public BookListActivity() {
		super();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// if done edit return from Bookmark Editor
		if (requestCode == 0) {
			CharSequence msg = null;
            if (resultCode == 1)
            	msg =  getResources().getText(R.string.Text_Create_Bookmark_Success);
            else if (resultCode == 2)
            	msg = getResources().getText(R.string.Text_Update_Bookmark_Success);
            
            if (msg != null)
            	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
           
		}
	
	}

	public void onClickAboutBtn(View v) {
		String title = getResources().getText(R.string.app_name) + ":";

		StringBuffer message = new StringBuffer();
		message.append(getResources().getText(R.string.show_app_ver_title));

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			message.append(pi.versionName + "\n");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String vStr = message.toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(vStr);
		builder.setPositiveButton(getResources().getText(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	public void onClickAddBtn(View v) {
		// With the "always finish activities" setting on, starting another screen would destroy
		// this one, and onDestroy would then end the process. The add, open and edit actions are
		// therefore refused and a warning is shown instead.
		if (isAlwaysFinishEnabled()) {
			showSettingsWarning();
			return;
		}
		Intent it;
		if(app.getOEMType() == OEMID.OEM_AVERTX || app.getOEMType() == OEMID.OEM_PCO)
		{
			it = new Intent(BookListActivity.this, BookmarkChoose.class);
		}
		else
		{
			it = new Intent(BookListActivity.this, BookmarkEditActivity.class);
		}
		startActivityForResult(it, 0);// call Bookmark Editor to finish edit
	}

	public void onClickBack(View v) {
		finish();
	}

	public void onClickHelpBtn(View v) {
		Intent it = new Intent(BookListActivity.this, HelpActivity.class);
		startActivity(it);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("Must go here!!!!!!!!!");
		System.loadLibrary("streamer");
	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// When the launch comes from a notification, the MyApp held by GlobalSetting is reused so
		// its notification state survives. It is stored back below so later screens see the same
		// instance.
		if (GlobalSetting.getInstance().getAppSetting() != null
				&& GlobalSetting.getInstance().getAppSetting()
						.isConnectWithNotification())
			app = GlobalSetting.getInstance().getAppSetting();
		else
			app = (MyApp) getApplication();
		
		// The URL must be set for the OEM type before the STUN service URL is read from it.
		CloudConnector.setURL(app.getOEMType());
		ChannelView.InitDecoder(CloudConnector.getStunServiceURL(app.getOEMType()));
		
		// The NAT service is started off the UI thread, and only for these two OEM types.
		if (app.getOEMType() == OEMID.OEM_AVERTX || app.getOEMType() == OEMID.OEM_PCO)
			new Thread(natServiceStarter).start();

		GlobalSetting.getInstance().setAppSetting(app);
		ErrorDefine.getInstance().initMsgs(this);
	

		setContentView(R.layout.bookmark_list);

		View view = findViewById(R.id.bookmark_list_activity);
		// Pads the root view by the status bar plus the navigation bar insets. The insets are
		// returned unconsumed, so child views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
			Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			v.setPadding(systemBars.left + navigationBars.left, systemBars.top + navigationBars.top,
					systemBars.right + navigationBars.right, systemBars.bottom + navigationBars.bottom);
			return insets;
		});

		if (app.isSupportGCM()) {
			registerGcm();
			final String CHANNEL_ID_0 = "guardchannel";
			final String CHANNEL_NAME_0 = CHANNEL_ID_0;
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// Notification channels exist only from API 26 on. The cancel below runs on every
			// launch with GCM support, whatever the API level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_0, CHANNEL_NAME_0, NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription("pn channel");
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);

				notificationManager.createNotificationChannel(notificationChannel);
			}
			
			// Removes any shown notification with id 0 when the list opens.
			notificationManager.cancel(0);
		}

		if (app.getOEMType() == OEMID.OEM_AVERTX) {

		} else if (app.getOEMType() == OEMID.OEM_PCO_MOBILE_CAMERA_MANAGER) {
			Button btn = (Button) findViewById(R.id.bookmarklist_back);
			btn.setVisibility(View.VISIBLE);
		}

		View tv = findViewById(R.id.bookmark_text);
		tv.setVisibility(View.GONE);

		initItemLabels();

		bookmarkList = (ListView) findViewById(R.id.bookmark_list);
		bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView parent, View view,
							int position, long id) {
						TextView name = (TextView) view
								.findViewById(R.id.site_name);
						BookListActivity.this.selectedSiteName = (String) name
								.getText();
						// The list position indexes bookmarkIds directly; this relies on the two
						// lists staying in step.
						BookListActivity.this.selectedBookmarkId = ((Long) BookListActivity.this.bookmarkIds
								.get(position));
						BookListActivity.this.showSiteMenu();
					}
				});

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// API 34+ requires an explicit export flag
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			registerReceiver(homeKeyReceiver, intentFilter);
		else
			registerReceiver(homeKeyReceiver, intentFilter, RECEIVER_EXPORTED);
		app.setActivityRunning(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onDestroy()",
				DebugMessage.DEBUG_ACTIVITY);
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(homeKeyReceiver);
		// For every OEM type except OEM_PCO_MOBILE_CAMERA_MANAGER, destroying this activity
		// releases the decoder and ends the whole process, so this screen acts as the app's exit
		// point.
		if(app.getOEMType() != OEMID.OEM_PCO_MOBILE_CAMERA_MANAGER)
		{
			ChannelView.UninitDecoder();
			System.exit(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onClickBack(null);
			// Back always finishes this activity; see onDestroy for what follows.
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("onNewIntent!!!!");
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onNewIntent()",
				DebugMessage.DEBUG_ACTIVITY);
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onPause()",
				DebugMessage.DEBUG_ACTIVITY);
		// The helper is closed on every pause and recreated in onResume. Code that can run in
		// between must handle a null helper, as the adapter does.
		if (bookmarkHelper != null) {
			DebugMessage.getInstance().debug(
					this.getClass().getName() + " : close bookmark Helper",
					DebugMessage.DEBUG_NORMAL);

			bookmarkHelper.close();
			bookmarkHelper = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onRestart()",
				DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onResume()",
				DebugMessage.DEBUG_ACTIVITY);

		if (bookmarkHelper == null) {
			bookmarkHelper = new BookmarkHelper(this);
		}
		// The list is rebuilt on every resume so that changes made in the editor screens show up.
		reloadBookmarks();

		if (app.isConnecting()) {
			app.setIsConnecting(false);

		}

		// The flag is cleared before connecting so a single notification triggers at most one
		// automatic connect.
		if (app.isConnectWithNotification()) {
			app.setIsConnectWithNotifcation(false);
			MyApp.NotificationInfo info = app.getNotificationInfo();

			if (app.isSupportAutoConnectPNS()) {
				DebugMessage.getInstance().debug(
						"Auto connect to device by information of bundle.",
						DebugMessage.DEBUG_NOTIFICATION);
				connectFromNotification(info);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onStart()",
				DebugMessage.DEBUG_ACTIVITY);

	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(
				this.getClass().getName() + " : onStop()",
				DebugMessage.DEBUG_ACTIVITY);
	}

	private void registerGcm() {
		new GcmRegisterTask().execute();
		DebugMessage.getInstance().debug(
				"Register to GCM...", DebugMessage.DEBUG_NOTIFICATION);
	}

	private void initItemLabels() {
		System.out.println(getResources().getString(R.string.list_connect));

		this.itemLabels[0] = getResources().getString(R.string.list_connect);
		this.itemLabels[1] = getResources().getString(R.string.list_edit);
		this.itemLabels[2] = getResources().getString(R.string.list_delete);
	}

	private void openBookmark() {
		if (isAlwaysFinishEnabled()) {
			showSettingsWarning();
			return;
		}
		// selectedBookmarkId is set by the list click before the menu that leads here is shown.
		BookmarkData bookmark = bookmarkHelper
				.getBookmark(selectedBookmarkId.longValue());

		// The notification registration is sent to the device before its viewer is opened.
		sendRegisterCommand(bookmark);

		Intent it = new Intent();
		Bundle bundle = new Bundle();

		switch (bookmark.getDeviceType()) {
		case 9:
			it.setClass(BookListActivity.this, CloudDeviceList.class);
			break;
		case 1:
			it.setClass(BookListActivity.this, IPCamPlayerActivity.class);
			break;
		default:
			it.setClass(BookListActivity.this, DVRLiveActivity.class);
			break;
		}

		bundle.putSerializable("serializeBookmark", bookmark);
		it.putExtras(bundle);
		startActivity(it);
	}

	private void confirmDeleteBookmark() {
		BookmarkData book = bookmarkHelper.getBookmark(selectedBookmarkId
				.longValue());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(book.getName());
		// For cloud sites, only the AVERTX and PCO OEM types get a message. Other OEM types show
		// only the title.
		if (book.getDeviceType() == 9) {
			if (app.getOEMType() == OEMID.OEM_AVERTX) {
				String str = getResources().getString(
						R.string.Text_Delete_CloudSite_AVERTX);
				builder.setMessage(str);

			} else if (app.getOEMType() == OEMID.OEM_PCO) {
				String str = getResources().getString(
						R.string.Text_Delete_CloudSite_PCO);
				builder.setMessage(str);
			}
		} else
			builder.setMessage(getResources().getString(
					R.string.Text_Delete_Site));
		builder.setNegativeButton(
				getResources().getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setPositiveButton(
				getResources().getText(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is reloaded so the deleted row disappears at once.
						bookmarkHelper.delete(selectedBookmarkId);
						reloadBookmarks();
					}
				});
		builder.show();
	}

	private void openBookmarkEditor() {
		if (isAlwaysFinishEnabled()) {
			showSettingsWarning();
			return;
		}
		Intent it = null;
		BookmarkData book = bookmarkHelper.getBookmark(selectedBookmarkId
				.longValue());
		if (book.getDeviceType() == 9)
			it = new Intent(BookListActivity.this, CloudSiteEditor.class);
		else
			it = new Intent(BookListActivity.this, BookmarkEditActivity.class);

		Bundle bundle = new Bundle();
		bundle.putLong("rID", selectedBookmarkId);
		it.putExtras(bundle);
		startActivityForResult(it, 0);
	}

	private void reloadBookmarks() {
		if (bookmarkAdapter != null) {
			bookmarkAdapter.clear();
			bookmarkIds.clear();
		} else {
			bookmarkAdapter = new BookmarkAdapter(BookListActivity.this,
					android.R.layout.simple_list_item_1);
			bookmarkIds = new ArrayList();
		}

		Cursor cur = bookmarkHelper.getAll();

		// loadBookmarkList reads with do-while and assumes a first row exists, so an empty cursor
		// must not reach it.
		if (cur.getCount() > 0)
			loadBookmarkList(cur);
		cur.close();

		// The adapter is set again on every reload, so the list always shows the current adapter.
		bookmarkList.setAdapter(bookmarkAdapter);
		bookmarkAdapter.notifyDataSetChanged();
	}

	private void showSiteMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(selectedSiteName);
		builder.setItems(itemLabels, itemClickListener);
		builder.setNeutralButton(getResources().getText(R.string.Btn_Cancel),
				cancelClickListener);
		builder.show();
	}

	private void showSettingsWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Text_Warning));
		builder.setMessage(getResources().getString(
				R.string.Text_System_Wrong_Settings));
		builder.setNegativeButton(
				getResources().getString(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	private class GcmRegisterTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				Context context = getApplicationContext();
				// Any failure, including a missing device capability or manifest entry, is caught
				// and logged. The task always returns null.
				GcmRegistrar.checkDevice(context);
				GcmRegistrar.checkManifest(context);
				GcmRegistrar.register(context, gcmSenderId);

				DebugMessage.getInstance().debug(
						"Register success. id null",
						DebugMessage.DEBUG_NOTIFICATION);
			} catch (Exception e) {
				e.printStackTrace();
				DebugMessage.getInstance().debug(
						"Register fail : " + e.getMessage(),
						DebugMessage.DEBUG_NOTIFICATION);
			}
			return null;
		}

	}

	/**
	 * Only rows of device type 9 whose username equals the account exactly can match, and the
	 * first match wins. A null account or an empty table returns null.
	 */
	public BookmarkData findBookmarkByAccount(String account) {
		Cursor cur = bookmarkHelper.getAll();
		if (cur.getCount() <= 0) {
			cur.close();
			return null;
		}

		BookmarkData bdata = null;
		if (account != null) {
			cur.moveToFirst();
			do {
				if ((cur.getInt(BookmarkHelper.SQL_INDEX_DEVICE_TYPE)) == 9) {
					if (account.compareTo(cur.getString(BookmarkHelper.SQL_INDEX_USERNAME)) == 0) {
						bdata = bookmarkHelper.getBookmarkFromCursor(cur);
						cur.close();
						return bdata;
					}
				}
			} while (cur.moveToNext());
		}

		cur.close();
		return bdata;
	}

	/**
	 * An absent setting reads as 0, which means the setting is off.
	 */
	private boolean isAlwaysFinishEnabled() {
		int alwaysFinishActivitiesInt = Settings.System.getInt(
				getContentResolver(),
				Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);

		return alwaysFinishActivitiesInt != 0;
	}

	private void loadBookmarkList(Cursor cur) {
		cur.moveToFirst();
		do {
			DebugMessage.getInstance().debug(
					"get bookmark : " + cur.getString(BookmarkHelper.SQL_INDEX_ROW_ID),
					DebugMessage.DEBUG_NORMAL);
			bookmarkAdapter.add(cur.getString(BookmarkHelper.SQL_INDEX_NAME));
			bookmarkIds.add(Long.valueOf(cur.getLong(BookmarkHelper.SQL_INDEX_ROW_ID)));
		} while (cur.moveToNext());
	}

	/**
	 * Compares against every row regardless of device type, and the first exact match wins. The
	 * address must not be null; the caller checks this.
	 */
	private BookmarkData findBookmarkByAddress(String address) {
		Cursor cur = bookmarkHelper.getAll();
		if (cur.getCount() <= 0) {
			cur.close();
			return null;
		}

		BookmarkData bdata = null;
		cur.moveToFirst();
		do {
			DebugMessage.getInstance().debug(
					"get bookmark : " + cur.getString(BookmarkHelper.SQL_INDEX_ROW_ID),
					DebugMessage.DEBUG_NORMAL);
			if (address.compareTo(cur.getString(BookmarkHelper.SQL_INDEX_ADDRESS)) == 0) {
				bdata = bookmarkHelper.getBookmarkFromCursor(cur);
				cur.close();
				return bdata;
			}
		} while (cur.moveToNext());

		cur.close();
		return bdata;
	}

	/**
	 * An address takes precedence over an account. The NAT company and device ids are added only
	 * when matching by account. Device type 1 opens IPCamPlayerActivity and every other type, type
	 * 9 included, opens DVRLiveActivity. If nothing matches, nothing is started.
	 */
	public void connectFromNotification(MyApp.NotificationInfo info) {
		Intent it = null;
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsNotification", true);
		BookmarkData bookmark = null;

		if (info.getAddress() != null) {
			bookmark = findBookmarkByAddress(info.getAddress());
			DebugMessage.getInstance().debug(
					"get address = " + info.getAddress(),
					DebugMessage.DEBUG_NOTIFICATION);
		} else if (info.getAccount() != null) {
			bundle.putString("NATCompanyID", info.getCompanyID());
			bundle.putString("NATDeviceID", info.getDeviceID());
			bookmark = findBookmarkByAccount(info.getAccount());
			DebugMessage.getInstance().debug("get account = " + info.getAccount(),
					DebugMessage.DEBUG_NOTIFICATION);
		}

		if (bookmark == null) {
			DebugMessage.getInstance().debug(
					"There is no matching Camera to connect."
							+ ((info.getAddress() != null) ? info.getAddress()
									: info.getAccount()), DebugMessage.DEBUG_NOTIFICATION);
			return;
		} else {
			if (bookmark.getDeviceType() == 1)
				it = new Intent(BookListActivity.this, IPCamPlayerActivity.class);
			else
				it = new Intent(BookListActivity.this, DVRLiveActivity.class);
		}

		bundle.putSerializable("serializeBookmark", bookmark);
		it.putExtras(bundle);

		DebugMessage.getInstance().debug(
				"Connect to "
						+ ((info.getAddress() != null) ? info.getAddress()
								: info.getAccount()), DebugMessage.DEBUG_NOTIFICATION);
		startActivity(it);
	}

	/**
	 * Skipped for device type 1, for apps without GCM support, and for the AVERTX and PCO OEM
	 * types. The registration id is read once and then cached in the application.
	 */
	private void sendRegisterCommand(BookmarkData bookmark) {
		MyApp application = (MyApp) getApplication();
		if (application.isSupportGCM() && bookmark.getDeviceType() != 1) {
			if (application.getOEMType() == OEMID.OEM_AVERTX
					|| application.getOEMType() == OEMID.OEM_PCO)
				return;
			if (application.getRegId() == null) {
				String regid = GcmRegistrar.getRegistrationId(this);
				application.setRegId(regid);
			}

			StringBuffer link = new StringBuffer("http://"
					+ bookmark.getAddress() + "/regPNS.set?");

			if (bookmark.getNotification() == 1)
				link.append("ON");
			else if (bookmark.getNotification() == 0)
				link.append("OFF");

			link.append("&type=droidguard");
			link.append("&IP=" + bookmark.getAddress());
			link.append("&ID=" + application.getRegId());

			// The request goes to the bookmark's own address and port, not to a fixed server.
			AsynHttpRequest httpRequest = new AsynHttpRequest(null);
			httpRequest.initWithArgs(new HttpHost(bookmark.getAddress(),
					bookmark.getPort()), null, new HttpGet(link.toString()),
					null);
			httpRequest.start();
			DebugMessage.getInstance().debug("Send cmd to server for register.",
					DebugMessage.DEBUG_NOTIFICATION);
		}
	}

	private Runnable natServiceStarter = new Runnable() {

		@Override
		public void run() {
			DVRStreamer.startNATService();
		}

	};
}
