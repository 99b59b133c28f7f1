/*
 * Runs a LAN device search, lists the devices found and offers three actions for a tapped device.
 * The first onResume calls onClickRefresh, which takes a Wi-Fi multicast lock and starts a
 * DeviceSearchThread with this activity as its listener. onGetResult reloads bookmarked addresses
 * and posts message 0, so DeviceSearchHandler calls showDeviceList, which fills the ListView and
 * frees the lock. Screens started from the row menu report back to onActivityResult, and the
 * following onResume acts on the result. The HTTP settings probe answers through onSuccess or
 * onFailed, which post message 1 or 2.
 */
package com.jalsaria.droidguard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DeviceSearchThread;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.view.TransparentLoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

/**
 * Get the list of the IPCam devices in the LAN
 * 
 */
public class DeviceSearchListActivity extends Activity 
	implements DeviceSearchThread.IDeviceSearchListener, IHttpRequestCallback {
	/**
	 * Disabled while a search runs and enabled again by showDeviceList, so a second tap cannot
	 * start another thread and lock on top of the first.
	 */
	protected ImageButton uiRefreshBtn;
	private LayoutInflater inflater;
	/**
	 * Result of the latest search, a raw list of DeviceSearchThread.OneDevice; both the adapter
	 * and the row click listener index it by list position.
	 */
	private ArrayList devices;
	/**
	 * Device whose row was tapped last; every menu action, the auth request and
	 * openNetworkSettings read their fields from it.
	 */
	private DeviceSearchThread.OneDevice selectedDevice;
	/**
	 * Non-null only while a search is in progress: set in onClickRefresh and cleared in
	 * showDeviceList, so onClickBack and onDestroy cancel only a running search.
	 */
	protected DeviceSearchThread searchThread = null;
	private Handler handler = null;
	private ListView listView = null;
	private DeviceListAdapter deviceAdapter = null;
	private BookmarkHelper bookmarkHelper = null;
	/**
	 * Makes onResume start the search only on the first resume; coming back from another screen
	 * keeps the current list.
	 */
	private boolean searchStarted = false;
	/**
	 * Multicast lock held from onClickRefresh until the list is shown or the screen is left; it is
	 * set to null after release so no later path releases it a second time.
	 */
	WifiManager.MulticastLock lock = null;
	/**
	 * Saved bookmark addresses, rebuilt by loadBookmarks and read by isBookmarked to mark rows.
	 */
	private ArrayList bookmarkIps = null;
	/**
	 * Menu labels, built once on the first row tap; their order must match the case indices in
	 * menuClickListener.
	 */
	private String[] menuItems = null;
	/**
	 * Acts on the chosen menu index: 0 builds a bookmark and opens QuickConnectActivity, 1 opens
	 * BookmarkEditActivity, 2 asks for credentials before the settings probe.
	 */
	private DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case 2:
				showAuthDialog();
				break;
			case 1:
				// Prefills the bookmark editor with the device's address, port and name; request
				// code 1 lets onActivityResult flag a new bookmark.
				Intent intent = new Intent(DeviceSearchListActivity.this, BookmarkEditActivity.class);
				Bundle bundle = new Bundle();
		    	bundle.putString("ip", selectedDevice.ip);
		    	bundle.putString("port", selectedDevice.port);
		    	bundle.putString("name", selectedDevice.name);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
				break;
			case 0:				
				// Wraps the device's name, address and port in a BookmarkData; the port goes
				// through Integer.parseInt, so a non-numeric port throws here, and the remaining
				// arguments are fixed values.
				BookmarkData bookmarkData = new BookmarkData(999,
																										selectedDevice.name,
																										1,
																										selectedDevice.ip,
																										Integer.parseInt(selectedDevice.port),
																										"Admin",
																										"1234",
																										1,
																										0,
																										"",
																										0);
				
				Intent intent1 = new Intent();
				Bundle bundle1 = new Bundle();
				intent1.setClass(DeviceSearchListActivity.this, QuickConnectActivity.class);
				bundle1.putSerializable("serializeBookmark", bookmarkData);
		    intent1.putExtras(bundle1);		    
		    // Request code 0: if it returns result 1, onActivityResult stores the returned
		    // bookmark and the next onResume opens the player with it.
		    startActivityForResult(intent1, 0);		    
				break;
			} // End switch
		} // End onClick
	}; 
	/**
	 * Set by onActivityResult after a bookmark was saved; onResume then reloads bookmark addresses
	 * and redraws the rows.
	 */
	protected boolean hasNewBookmark = false;
	/**
	 * Bookmark returned by quick connect; startQuickConnect consumes it and clears it during
	 * onResume.
	 */
	protected BookmarkData pendingBookmark = null;
	/**
	 * The Cancel button needs no work, because the dialog closes itself.
	 */
	private DialogInterface.OnClickListener menuCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	/**
	 * Created anew on each OK in the auth dialog and dismissed by onSuccess or onFailed.
	 */
	private TransparentLoadingDialog loadingDialog = null;
	private AsynHttpRequest asyncRequest = null;
	/**
	 * Set by onSuccess from the probe response and passed to NetworkSettingActivity.
	 */
	private boolean dhcpEnabled = false;  
    
    /**
	 * Set the layout of this activity to device_search_list.xml
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Disable auto dim screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.device_search_list);
        // Pads the root view by the sum of status-bar and navigation-bar insets on each side, e.g.
        // a 24 px top inset plus 0 gives 24 px of padding; the insets are returned unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.device_search_list_activity), (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(systemBars.left + navigationBars.left, systemBars.top + navigationBars.top, systemBars.right + navigationBars.right, systemBars.bottom + navigationBars.bottom);
            return windowInsets;
        });
        inflater = LayoutInflater.from(this);
        listView = (ListView) findViewById(R.id.ds_listview);
        listView.setOnItemClickListener(new DeviceItemClickListener());
        
        // Created here on the main thread, so its messages are handled on the UI thread even when
        // the search or HTTP callbacks post them.
        handler = new DeviceSearchHandler(this);
        
        uiRefreshBtn = (ImageButton) findViewById(R.id.ds_list_refresh);
	}
	
	/**
	 * Back button: stops a running search and frees the multicast lock before finishing, as
	 * onDestroy does too.
	 */
	public void onClickBack(View view) {
	  // cancel any on-going search
	  if(null != searchThread)
        searchThread.cancelSearch();
      // Release the multicasting lock
      if(lock != null) {
        lock.release();
        lock = null;
      }
      
	  this.finish();
	}
	
	/**
	 * Start a new device search in the LAN,
	 * holding a multicast lock while the search runs.
	 */
	public void onClickRefresh(View view) {
	  uiRefreshBtn.setEnabled(false);
	  WifiManager myWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	  // A new lock is created and acquired for each search; while it is held the Wi-Fi stack keeps
	  // receiving multicast packets.
	  lock = myWifi.createMulticastLock("pco.mobile.pingpong");
	  lock.acquire();
	   
	  // onResume calls this method with a null view, which does no harm because the view is never
	  // read.
	  searchThread = new DeviceSearchThread();
      searchThread.setDeviceSearchListener(this);
      searchThread.start();
	}

	
	/**
	 * Callback for destroying this Activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
		// left by the system back key or ended by the system: cancel any on-going search and release its lock
		if(null != searchThread)
			searchThread.cancelSearch();
		if(lock != null) {
			lock.release();
			lock = null;
		}
	}

    @Override
  public void onFailed(int requestType, int errorCode) {
    // The loading dialog comes from the auth dialog's OK; the toast is posted as message 2 so that
    // showAuthFailed runs through the handler.
    if(loadingDialog.isShowing())
      loadingDialog.dismiss();
    System.out.println("auth failed");
    handler.sendEmptyMessage(2);
  }

  /**
	 * after the searching done, the method will be called
	 * send the msg "0" to Handler
	 */
	@Override
	public void onGetResult(ArrayList devs) {
	  // onResume also calls this method with the current list after a bookmark was added, only to
	  // reload bookmark addresses and redraw.
	  this.devices = devs;
	  // Bookmarks are loaded before message 0 is sent, so isBookmarked has data when the adapter
	  // draws the rows.
	  loadBookmarks();
	  handler.sendEmptyMessage(0);
	}
	
	/**
	 * Callback for pausing this Activity
	 */
    @Override
    protected void onPause() {
    	super.onPause();
         
  		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
  		// The helper is closed while paused and reopened in onResume; loadBookmarks opens its own
  		// helper, so it does not depend on this one.
  		if(bookmarkHelper != null) {
  			bookmarkHelper.close();
  			bookmarkHelper = null;
  		}
    }

    /**
	 * Callback for restarting this Activity
	 */
    @Override
    protected void onRestart() {
    	super.onRestart();
      DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
  	}

    /**
     * Callback for resuming this Activity
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
    	if(bookmarkHelper == null) 
    		bookmarkHelper = new BookmarkHelper(this);
    	// Only the first resume starts a search; after that the list changes only through the
    	// refresh button.
    	if(!searchStarted) {
    		onClickRefresh(null);
    		searchStarted = true;
    	}
    	
    	// check if there is new bookmark item added, refresh bookmark ip's list
    	if(hasNewBookmark) {
    		// Runs the result path again with the existing devices, so newly bookmarked rows get
    		// the check mark.
    		onGetResult(devices);
    		hasNewBookmark = false;
    	}
    	
    	// onActivityResult runs before onResume, so a bookmark returned by quick connect is
    	// launched here right after the return.
    	if(pendingBookmark != null) {
    	  startQuickConnect();
    	}
    }

    /**
     * Callback for starting this Activity
     */
    @Override
  protected void onStart() {
    	super.onStart();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
  	}

    /**
     * Callback for stopping this Activity
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
    }
  
    private void showAuthFailed() {
      Toast.makeText(this, R.string.Text_Fail_Auth, Toast.LENGTH_SHORT).show();
    } // End showAuthFailed
    
    /**
     * Target of message 1: passes every field of the selected device, plus the probed dhcpEnabled
     * flag, to NetworkSettingActivity under request code 2.
     */
    private void openNetworkSettings() {
      Intent intent = new Intent(DeviceSearchListActivity.this, NetworkSettingActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("model", selectedDevice.model);
      bundle.putString("proj", selectedDevice.proj);
      bundle.putString("name", selectedDevice.name);
      bundle.putString("ip", selectedDevice.ip);
      bundle.putString("port", selectedDevice.port);
      bundle.putString("netmask", selectedDevice.netmask);
      bundle.putString("gateway", selectedDevice.gateway);
      bundle.putString("dns", selectedDevice.dns);
      bundle.putString("mac", selectedDevice.mac);
      bundle.putString("dev", selectedDevice.dev);
      bundle.putBoolean("dhcp", dhcpEnabled);
      intent.putExtras(bundle);
      startActivityForResult(intent, 2);      
    }
	
	/**
 	 * A Handler makes some actions after getting searching result from another Thread
 	 * 
 	 *
 	 */
	static class DeviceSearchHandler extends Handler {
	    /**
	     * Weak reference, so messages still in the queue do not keep the activity from being
	     * collected.
	     */
	    WeakReference activityRef;

	    DeviceSearchHandler(DeviceSearchListActivity activity) {
	    	activityRef = new WeakReference(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	DeviceSearchListActivity activity = (DeviceSearchListActivity) activityRef.get();
	    	// Message codes: 0 after a search or bookmark change, 1 after a successful probe, 2
	    	// after a failed one; any other code is ignored.
	    	switch (msg.what) {
	    	case 0:
	    		activity.showDeviceList();
	    		break;
	    	case 1:
	    		activity.openNetworkSettings();
	    		break;
	    	case 2:
	    	  activity.showAuthFailed();
	    	  break;
	    	default:
	    		break;
	    	} // End switch
	    } // End handleMessage
	}

	/**
	 * A DeviceListAdapter, it's a customized ArrayAdapter
	 * The adapter was set to ListView, then ListView class can use it 
	 * as the content of each item in the ListView 
	 * 
	 *
	 */
	private class DeviceListAdapter extends ArrayAdapter {

		public DeviceListAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView, so the check mark
			// starts in the layout's default state and is made visible only for bookmarked
			// addresses.
			View v = inflater.inflate(R.layout.device_search_item, null);
			// get name and ip
			ImageView imageView = (ImageView)v.findViewById(R.id.imagechecked);
			TextView nameTextView = (TextView)v.findViewById(R.id.infotext);
			TextView macTextView = (TextView)v.findViewById(R.id.mactext);
			if(isBookmarked(((DeviceSearchThread.OneDevice)devices.get(position)).ip)) {
				imageView.setVisibility(View.VISIBLE);
			}
			// Shows the name above the address on two lines, with the MAC address in its own
			// field.
			nameTextView.setText(((DeviceSearchThread.OneDevice)devices.get(position)).name + "\n"
								+ ((DeviceSearchThread.OneDevice)devices.get(position)).ip);
			macTextView.setText(((DeviceSearchThread.OneDevice)devices.get(position)).mac);

			return v;
		}

	}
	
	/**
	 * The click listener for the ListView item
	 * 
	 *
	 */
private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View v, final int position,
				long id) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSearchListActivity.this); 
			// Kept in the field because the menu and later callbacks act on the device after this
			// method returns.
			selectedDevice = ((DeviceSearchThread.OneDevice)devices.get(position));
			builder.setTitle(selectedDevice.ip);
			
			if(menuItems == null) {
				menuItems = new String[3];
				menuItems[0] = getResources().getString(R.string.Text_Opt_Quick_Connect);				
				menuItems[1] = getResources().getString(R.string.Text_Opt_Add_Bookmark);
                menuItems[2] = getResources().getString(R.string.Text_Opt_Network_Setup);
			}
			builder.setItems(menuItems, menuClickListener);
			builder.setNegativeButton(R.string.Btn_Cancel, menuCancelListener);
			builder.show();
			return;
		}
	  }

	/**
	 * Reads every saved bookmark address into bookmarkIps, clearing and reusing the list when it
	 * already exists. Any exception while reading is swallowed and keeps whatever was added so
	 * far; the helper is closed in either case.
	 */
	public void loadBookmarks() {
	  // a helper of its own: the search thread's result may come after onPause closed the screen's
	  BookmarkHelper helper = new BookmarkHelper(this);
	  try {
    	    	Cursor cursor = helper.getAll();
    	    	if(bookmarkIps == null)
    	    	  bookmarkIps = new ArrayList();
    	    	else
    	    	  bookmarkIps.clear();
    	    	
    	    	// moveToFirst returns false on an empty table, which leaves bookmarkIps empty.
    	    	if(cursor.moveToFirst()) {
    	    	  do {
    	          // column 3 holds the bookmark ip
    	          DebugMessage.getInstance().debug("get bookmark ip : " + cursor.getString(BookmarkHelper.SQL_INDEX_ADDRESS), DebugMessage.DEBUG_NORMAL);
    	          bookmarkIps.add(cursor.getString(BookmarkHelper.SQL_INDEX_ADDRESS));
    	    	  }while(cursor.moveToNext());    	    	  
    	    	} // End if the cursor is not empty
    	    	cursor.close();
	  } catch(Exception e) {}
	  helper.close();
	}
  
	/**
	 * Target of message 0: marks the search as finished, shows a notice when nothing was found,
	 * then binds the list and releases the multicast lock.
	 */
	public void showDeviceList() {
		searchThread = null;
		uiRefreshBtn.setEnabled(true);
	    
	    // Show the no device found alert if no device was found
        if(devices.size() == 0) {
        	 AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    		builder.setTitle(getResources().getString(R.string.Text_RESULT));  
            builder.setMessage(getResources().getString(R.string.Text_No_Device));
            builder.setNegativeButton(getResources().getString(R.string.Btn_Close), new DialogInterface.OnClickListener() {	    					
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			});
            builder.show();
        }
	    
        // Show the ListView with the devices.
        deviceAdapter = new DeviceListAdapter(DeviceSearchListActivity.this,
        									   R.layout.device_search_item,
        									   devices);
        // The adapter is set even for an empty list, so an earlier result is replaced by an empty
        // list.
        listView.setAdapter(deviceAdapter);
        
        if(lock != null) {
          lock.release();
          lock = null;
        }
	} // End showDeviceList
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each request code matches one launch: 1 the bookmark editor, 0 quick connect, 2 network
		// settings; only result code 1 leads to any action.
		switch (requestCode) {
		case 1:
		    if(resultCode == 1) {
		    	Toast.makeText(this, getResources().getText(R.string.Text_Create_Bookmark_Success), Toast.LENGTH_LONG).show();
		    	hasNewBookmark = true;
		    }
		    break;
		case 0:
	      if(resultCode == 1) {
	        // The returned intent must carry the bookmark under serializeBookmark; it is only
	        // stored here and is started from onResume.
	        Bundle extras = data.getExtras();
	        pendingBookmark = (BookmarkData) extras.getSerializable("serializeBookmark");
	      }
		  break;
		case 2:
		  if(resultCode == 1) {
		      Toast.makeText(this, getResources().getText(R.string.Text_SetIP_Success), Toast.LENGTH_LONG).show();
		  }
		  break;
        } // End switch
	} // End onActivityResult
	
	/**
	 * Opens IPCamPlayerActivity with the pending bookmark and then clears it, so the next onResume
	 * does not launch it again.
	 */
	protected void startQuickConnect() {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      intent.setClass(DeviceSearchListActivity.this, IPCamPlayerActivity.class);
      
      bundle.putSerializable("serializeBookmark", pendingBookmark);
      bundle.putBoolean("isQuickConnect", false);
      intent.putExtras(bundle);
      
      startActivity(intent);
      pendingBookmark = null;
    }
	
	/**
	 * Linear scan with exact string comparison, so an address that is only a prefix of a
	 * bookmarked one does not match.
	 */
	private boolean isBookmarked(String ip) {
		int size = bookmarkIps.size();
		
		for(int i = 0; i < size; i++) {
			if(((String)bookmarkIps.get(i)).compareTo(ip) == 0)
				return true;
		}
		
		return false;
	}
  
  /**
   * Asks for a user name and password. OK shows a loading dialog and starts an asynchronous GET of
   * the device's Network.BootProto parameter with those credentials, and the outcome arrives in
   * onSuccess or onFailed.
   */
  private void showAuthDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.Text_Authentication));
    View view = inflater.inflate(R.layout.username_passwork, null);
    builder.setView(view);
    final EditText userInput = (EditText) view.findViewById(R.id.auth_user);
    final EditText passwordInput = (EditText) view.findViewById(R.id.auth_pwd);
    
    builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {                   
      @Override
      public void onClick(DialogInterface dialog, int which) {
        loadingDialog = new TransparentLoadingDialog(DeviceSearchListActivity.this);
        loadingDialog.show();
        asyncRequest = new AsynHttpRequest(DeviceSearchListActivity.this);
        // Configure the network host
        HttpHost host = new HttpHost(selectedDevice.ip, Integer.parseInt(selectedDevice.port));          

        // Configure the authentication
        UsernamePasswordCredentials authentication = 
            new UsernamePasswordCredentials(userInput.getText().toString()
                              , passwordInput.getText().toString());
        // Configure the url
        StringBuffer url = new StringBuffer();
        // A relative path with a query string; host and port come from the HttpHost, not from this
        // URL.
        url.append("cgi-bin/admin/param.cgi?action=list&group=Network.BootProto");
        
        HttpGet request = new HttpGet(url.toString());                  
        
        // initWithArgs is called before start, so the request is fully configured when it begins.
        asyncRequest.initWithArgs(host, authentication, request);
        asyncRequest.start();
      }
    });
    builder.setNegativeButton(getResources().getString(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {         
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    builder.show();
  }

  /**
   * Required by IHttpRequestCallback; neither cookies nor the company lookup is used on this
   * screen.
   */
  @Override
  public void onGetCookieStore(CookieStore cookieStore) {
  }

  @Override
  public void onSuccess(int type, String result) {
    if(loadingDialog.isShowing())
      loadingDialog.dismiss(); 
    
    // Reset before the check, so a response without dhcp never keeps an earlier true; a response
    // that contains dhcp sets it to true.
    dhcpEnabled = false;
    
    if(result.contains("dhcp"))
      dhcpEnabled = true;
    
    System.out.println("result: " + result);
    // Posts message 1 so that openNetworkSettings runs through the handler.
    handler.sendEmptyMessage(1);
  }

  @Override
  public void needToGetCompany() {
  }

}
