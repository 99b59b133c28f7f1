/*
 * Lists the cloud companies or devices for a site bookmark and starts a live view for the device
 * the user picks. onCreate builds the list and a progress dialog, then asks CloudConnector for
 * devices. Each connector callback stores its result in the shared fields and posts a message code
 * to MessageHandler, which refreshes the list, launches DVRLiveActivity or shows an alert on the
 * main thread, then closes the progress dialog. Tapping a company reopens this activity for that
 * company; tapping a device asks the connector to log in by device ID. Wherever both lists are
 * checked, devices win over companies.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;
import com.jalsaria.droidguard.ui.DVRLiveActivity;
import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CloudDeviceList extends Activity implements CloudConnector.ICloudConnectCallback {
    /**
     * Site passed in through the "serializeBookmark" extra. It is never changed here; every launch
     * path builds dvrBookmark from it with new BookmarkData(bookmark).
     */
    private BookmarkData bookmark = null;
    private CloudConnector connector = null;
    private LayoutInflater inflater = null;
    private ListView listView = null;
    private DeviceAdapter adapter = null;
    private Handler handler = null;
    private ProgressDialog progressDialog = null;
    /**
     * Raw lists filled by the connector callbacks. getView, getCount and onItemClick all test
     * devices before companies, so a loaded device list hides any company list. devices is only
     * assigned when the callback list is non-empty.
     */
    private ArrayList devices = null;
    private ArrayList companies = null;
    private MyApp app = null;
    /**
     * natCompanyID comes from the intent and natDeviceID and natAccount from the tapped device;
     * startDvrLiveWithCloud forwards the two IDs to the live view.
     */
    private CloudNotificationInfo notificationInfo = new CloudNotificationInfo();
    /**
     * Set by onGetLoginInfo and sent to the live view as the "CloudInfo" and "SessionInfo" extras.
     */
    String loginInfo = null;
    String sessionInfo = null;

    /**
     * Target site for the next activity started; each login callback or company tap overwrites it.
     */
    private BookmarkData dvrBookmark = null;
    /**
     * Static, holding only a weak reference, so queued messages do not keep a finished activity
     * alive. Codes: 0 refreshes the list, 1 and 2 start the live view, and negative codes show an
     * error alert.
     */
    static class MessageHandler extends Handler {
        WeakReference activityRef;
        public MessageHandler(CloudDeviceList activity) {
            activityRef=new WeakReference<CloudDeviceList>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            CloudDeviceList activity=(CloudDeviceList)activityRef.get();
            switch (msg.what)
            {
                case 0:
                    // The callback has already swapped the devices or companies field, and the
                    // adapter reads those fields directly, so a data-changed notice is all that is
                    // needed.
                    activity.adapter.notifyDataSetChanged();
                    break;
                case 1: activity.startDvrLiveWithCloud();
                    break;
                case 2: activity.startDvrLive();
                    break;
                case -1:
                {
                    String alertMsg = activity.getResources().getString(R.string.Text_Failed_DeviceList);
                    String title = activity.getResources().getString(R.string.Text_RESULT);
                    activity.showAlert(alertMsg , title, false);
                }
                break;
                case -2:
                    // Starts empty; only the two OEM types below get text, so any other OEM sees
                    // an empty message.
                    Spanned spanText = Html.fromHtml("");
                    if(activity.app.getOEMType() == OEMID.OEM_AVERTX)
                        spanText = Html.fromHtml(activity.getResources().getString(R.string.Text_Failed_Establish_Video_AVERTX));
                    else if(activity.app.getOEMType() == OEMID.OEM_PCO)
                        spanText = Html.fromHtml(activity.getResources().getString(R.string.Text_Failed_Establish_Video_PCO));
                    activity.showHtmlAlert(spanText ,activity.getResources().getString(R.string.Text_RESULT));
                    break;

                case -3:{
                    String alertMsg = activity.getResources().getString(R.string.Text_err_msg_5);
                    String title = activity.getResources().getString(R.string.Text_RESULT);
                    activity.showAlert(alertMsg , title, false);
                }
                break;

                case -4:{
                    String alertMsg = activity.getResources().getString(R.string.Text_err_msg_6);
                    String title = activity.getResources().getString(R.string.Text_RESULT);
                    activity.showAlert(alertMsg , title, false);
                }
                break;
                case -5:{
                    String alertMsg = activity.getResources().getString(R.string.Text_No_Device_In_Company);
                    String title = activity.getResources().getString(R.string.Text_RESULT);
                    // Only this alert passes true, so OK closes the activity, since an empty
                    // device list leaves nothing to pick.
                    activity.showAlert(alertMsg , title, true);
                }
                break;
            }
            // Runs after every code, including unknown ones. It closes the dialog opened in
            // onCreate or loginDevice.
            activity.dismissProgress();
        }
    }
    /**
     * Built without a backing list: getCount and getView read the outer devices or companies
     * fields, so the ArrayAdapter's own storage stays empty.
     */
    private class DeviceAdapter extends ArrayAdapter {
        public DeviceAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null){
                // Inflates only when there is no recycled row. false lets the ListView attach the
                // row itself.
                view  = inflater.inflate(R.layout.avx_devicelist_item ,parent,false);
            }

            TextView name = (TextView)view.findViewById(R.id.device_name);
            TextView id = (TextView)view.findViewById(R.id.device_id);
            // Devices take precedence; a row shows a company only when no device list has been
            // stored.
            if(devices != null) {
                CloudDevice device = (CloudDevice)devices.get(position);
                // A null entry yields no view for that row.
                if(device == null)
                    return null;
                bindDevice(device, name, id);
            }
            else if(companies != null){
                CloudCompany company = (CloudCompany)companies.get(position);
                if(company == null)
                    return null;
                bindCompany(company, name, id);
            }
            else
                return null;

            return view;
        }
        private void bindCompany(CloudCompany company,TextView name,TextView id){
            name.setText(company.getName());
            id.setText(company.getID());
        }
        private void bindDevice(CloudDevice device,TextView name,TextView id){
            name.setText(device.getName());
            id.setText(device.getID());
        }
        /**
         * Uses the same precedence as getView. It returns 0 until a callback fills a list, so the
         * list is empty while loading.
         */
        @Override
        public int getCount() {
            if(devices != null)
                return devices.size();
            else if(companies != null)
                return companies.size();
            else
                return 0;
        }
    }
    public void onClickBack(View view) {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.avx_cloud_devicelist);
        // Pads the root by the status and navigation bar insets added per side. For example, a top
        // status bar of 24 and a bottom navigation bar of 48 give top padding 24+0 and bottom
        // padding 0+48.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.avx_cloud_devicelist_activity), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(bars.left + navigationBars.left, bars.top + navigationBars.top, bars.right + navigationBars.right, bars.bottom + navigationBars.bottom);
            return insets;
        });
        // app stays null when GlobalSetting holds no app setting; case -2 of the handler reads it.
        if(GlobalSetting.getInstance().getAppSetting() != null){
            app = GlobalSetting.getInstance().getAppSetting();
        }
        // Created on the main thread, so callback messages are handled there. It must exist before
        // the connector is started below, because every callback posts to it.
        handler =  new MessageHandler(this);

        listView = (ListView) findViewById(R.id.dvlist_view);
        listView.setOnItemClickListener(itemClickListener);
        inflater = LayoutInflater.from(this);
        adapter = new DeviceAdapter( this, R.layout.avx_devicelist_item);
        listView.setAdapter(adapter);

        // Indeterminate and cancelable; the handler dismisses it after the first message arrives.
        progressDialog = ProgressDialog.show(this, "",getResources().getText(R.string.Text_Waiting), true,true);

        Bundle extra = getIntent().getExtras();
        // Assumes the intent carries extras with the site bookmark.
        bookmark = (BookmarkData)extra.getSerializable("serializeBookmark");
        // Present when openCompany reopens this activity. Otherwise natCompanyID stays null and is
        // passed on as null.
        if (extra.containsKey("NATCompanyID")){
            notificationInfo.natCompanyID = extra.getString("NATCompanyID");
        }

        connector = new CloudConnector();
        connector.setSite(0,bookmark);
        // Results come back only through the ICloudConnectCallback methods below.
        connector.getDevicesFromCloud(this,true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending message, so nothing queued reaches the handler after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        // Closes the dialog along with the activity so its window is not left open.
        dismissProgress();
        DebugMessage.getInstance().debug(this.getLocalClassName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
    }
    @Override
    public void onGetAnotherAdmin() {
        handler.sendEmptyMessage(-4);
    }
    @Override
    public void onGetCompany(ArrayList companies) {
        this.companies = companies;
        handler.sendEmptyMessage(0);
    }
    @Override
    public void onGetConnectionFullMsg() {
        handler.sendEmptyMessage(-3);
    }
    @Override
    public void onGetDetailFailed() {
        handler.sendEmptyMessage(-2);
    }
    @Override
    public void onGetDevice(ArrayList device_data) {
        // An empty result is not stored; code -5 shows the alert that finishes the activity.
        if(device_data.size() == 0)
            handler.sendEmptyMessage(-5);
        else {
            this.devices = device_data;
            handler.sendEmptyMessage(0);
        }
    }
    @Override
    public void onGetDeviceFailed() {
        handler.sendEmptyMessage(-1);
    }
    @Override
    public void onGetDirectlyAccount(CloudDeviceInfo info,String user,String pw) {
        // Direct connection: the copy gets host, port and the returned username and password.
        // Integer.parseInt throws NumberFormatException if the port is not numeric.
        dvrBookmark = new BookmarkData(bookmark);
        dvrBookmark.setAddress(info.getHost());
        dvrBookmark.setPort(Integer.parseInt(info.getPort()));
        dvrBookmark.setUsername(user);
        dvrBookmark.setPassword(pw);
        handler.sendEmptyMessage(2);
    }
    @Override
    public void onGetLoginInfo(CloudDeviceInfo info, String loginInfo) {
        // Relay connection: the bookmark gets only host and port. The login string and a session
        // string travel as extras instead; for example, session "s1" and origin "o1" give "s1;o1".
        this.loginInfo = loginInfo;
        StringBuffer sessionInfos = new StringBuffer();
        sessionInfos.append(info.getRelaySession())
                    .append(";")
                    .append(info.getRelayOrigin());
        sessionInfo = sessionInfos.toString();
        dvrBookmark = new BookmarkData(bookmark);
        dvrBookmark.setAddress(info.getHost());
        dvrBookmark.setPort(Integer.parseInt(info.getPort()));
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugMessage.getInstance().debug(this.getLocalClassName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugMessage.getInstance().debug(this.getLocalClassName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugMessage.getInstance().debug(this.getLocalClassName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
    }
    @Override
    protected void onStart() {
        super.onStart();
        DebugMessage.getInstance().debug(this.getLocalClassName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugMessage.getInstance().debug(this.getLocalClassName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
    }
    /**
     * Sends only the bookmark, which already carries the direct credentials from
     * onGetDirectlyAccount.
     */
    private void startDvrLive() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, DVRLiveActivity.class);
        bundle.putSerializable("serializeBookmark", dvrBookmark);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Sends the relay login and session as intent extras and the NAT IDs inside the bundle;
     * putExtras merges that bundle into the same intent extras.
     */
    private void startDvrLiveWithCloud() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, DVRLiveActivity.class);
        bundle.putSerializable("serializeBookmark", dvrBookmark);
        intent.putExtra("CloudInfo",loginInfo);
        intent.putExtra("SessionInfo", sessionInfo);
        bundle.putString("NATCompanyID", notificationInfo.natCompanyID);
        bundle.putString("NATDeviceID", notificationInfo.natDeviceID);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Logs and swallows any exception from isShowing or dismiss, such as when the dialog's window
     * is no longer attached.
     */
    private void dismissProgress(){
        if(progressDialog == null)
            return;

        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }

    /**
     * isFinish is copied to a final local so the anonymous listener can read it; when true, OK
     * finishes the activity through onClickBack. show is wrapped because showing a dialog for a
     * finishing activity can throw.
     */
    private void showAlert(String msg, String title, boolean isFinish) {
        final boolean bFinish =isFinish;
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(bFinish)
                    onClickBack(null);
            }
        });
        try {
            alertDialog.show();
        }catch (Exception ex){
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }
    /**
     * The message TextView exists only after show, so links in the HTML are made tappable at that
     * point. A failure there is only logged.
     */
    private void showHtmlAlert(Spanned msgSpanned, String title) {
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msgSpanned);
        alertDialog.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        try {
            AlertDialog dialog = alertDialog.show();
            TextView msgText = (TextView) dialog.findViewById(android.R.id.message);
            msgText.setMovementMethod(LinkMovementMethod.getInstance());
        }catch (Exception ex){
            DebugMessage.getInstance().debug(ex.toString(), DebugMessage.DEBUG_EXCEPTION);
        }
    }
    /**
     * A field initializer, so it exists before onCreate registers it with the list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        private void openCompany(int pos){
            CloudCompany company = (CloudCompany)companies.get(pos);

            dvrBookmark = new BookmarkData(bookmark);
            dvrBookmark.setUsername(bookmark.getUsername()+".."+company.getID());
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            // Open the device list of the selected company
            intent.setClass(CloudDeviceList.this, CloudDeviceList.class);
            bundle.putSerializable("serializeBookmark", dvrBookmark );
            bundle.putString("NATCompanyID", company.getID());
            intent.putExtras(bundle);
            startActivity(intent);
        }
        // Records which device and account are being opened, then waits for the connector's login
        // callbacks above.
        private void loginDevice(int pos){
            // Take out profile data
            CloudDevice device = (CloudDevice)devices.get(pos);

            // Store device data
            notificationInfo.natDeviceID = device.getID();
            notificationInfo.natAccount = bookmark.getUsername();

            // Replaces the reference to the first dialog, which the handler already dismissed once
            // the list loaded, so dismissProgress acts on this one.
            progressDialog = ProgressDialog.show(CloudDeviceList.this, "",getResources().getText(R.string.Text_Waiting), true,true);
            connector.loginCloudServerViaDeviceID(device,CloudDeviceList.this);
        }
        // Uses the same devices-first precedence as the adapter, so a tap matches the row that was
        // drawn.
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            if(devices != null){
                loginDevice(position);
            }
            else if(companies != null){
                openCompany(position);
            }
        }
    };
}
