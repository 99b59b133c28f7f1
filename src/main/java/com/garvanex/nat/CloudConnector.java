/*
 * Drives chains of HTTPS requests to the cloud service: listing devices or companies, then logging
 * into one device and working out how to reach it. Each reply returns to onSuccess or onFailed,
 * which route it by the single cmdType field. One connector therefore serves one request at a
 * time, and a new call overwrites the state of a pending one. A device login parses the reply into
 * a CloudDeviceInfo, then either queries the device directly for an account and MAC address or
 * logs in through the relay. setURL and setSite must run first, because the cloud requests read
 * sCloudURL and the site's credentials.
 */
package com.garvanex.nat;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.OEMID;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.StringParser;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudConnector implements IHttpRequestCallback {
	/**
	 * Outcomes reported to the caller of a request chain; which one fires depends on the command
	 * in progress and on how its reply parses.
	 */
	public static interface ICloudConnectCallback {
		public void onGetDevice(ArrayList<CloudDevice> deviceList);
		public void onGetCompany(ArrayList<CloudCompany> companies);
		public void onGetLoginInfo(CloudDeviceInfo deviceInfo, String loginInfo);
		public void onGetDetailFailed();
		public void onGetConnectionFullMsg();
		public void onGetDeviceFailed();
		public void onGetAnotherAdmin();
		public void onGetDirectlyAccount(CloudDeviceInfo deviceInfo, String id, String pw);
	}
	
	private AsynHttpRequest currentRequest = null;
	private ICloudConnectCallback currentCallback = null;
	private BookmarkData site = null;
	/**
	 * Index under which the relay login's cookies are stored in GlobalSetting.
	 */
	private int siteIndex = 0;
	/**
	 * Identifies the request in flight; it is set before each request starts so that the reply is
	 * routed to the matching handler.
	 */
	private int cmdType = 0;
	ArrayList<CloudDevice> cloudDevices = new ArrayList<CloudDevice>();
	ArrayList<CloudCompany> cloudCompanies = new ArrayList<CloudCompany>();
	private CloudDeviceInfo selectedDeviceInfo = null;
	/**
	 * Account value taken from the device reply, kept until the MAC address arrives so the two can
	 * be combined into credentials.
	 */
	private String accountInMD5 = null;
	
	private static final int COMMAND_GET_DEVICE = 0;
	private static final int COMMAND_LOGIN_CLOUD = 1;
	private static final int COMMAND_GET_ACCOUNT = 2;
	private static final int COMMAND_GET_MAC_ADDRESS = 3;
	private static final int COMMAND_LOGIN_NVR_RELAY = 4;
	private static final int COMMAND_GET_COMPNAY = 5;
    public static final String DEVICE_LIST_URL = "/api/devices";
    public static final String DEVICE_LOGIN_URL = "/api/device/login/";
    public static final String COMPANY_LIST_URL = "/api/companies";

    /**
     * Host name without a scheme; it stays null until setURL runs with a known OEM type.
     */
    public static String sCloudURL;
    public static String sDeviceRegURL;
    public static String sDeviceForgotPwURL;

    public void loginCloudServerViaDeviceID(CloudDevice device, ICloudConnectCallback callback) {
        cmdType = COMMAND_LOGIN_CLOUD;
        currentCallback = callback;

        currentRequest = new AsynHttpRequest(this);
        HttpHost targetHost = new HttpHost(sCloudURL, 443, "https");
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
        // For a device id of 42, the path becomes /api/device/login/42?rhttpl=1, and the reply is
        // handled by onGetLoginCloudResult.
        String sDeviceURL = DEVICE_LOGIN_URL + device.getID() + "?rhttpl=1";
        HttpGet httpGet = new HttpGet(sDeviceURL);
        currentRequest.initWithArgs(targetHost, creds, httpGet, null);
        currentRequest.start();
    }

    public void getDevicesFromCloud(ICloudConnectCallback callback, boolean checkReseller) {
        cmdType = COMMAND_GET_DEVICE;
        currentCallback = callback;

        currentRequest = new AsynHttpRequest(this);
        // With checkReseller set, the request is flagged through setResellerCheck before it
        // starts.
        if (checkReseller)
            currentRequest.setResellerCheck();

        HttpHost targetHost = new HttpHost(sCloudURL, 443, "https");
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
        HttpGet httpGet = new HttpGet(DEVICE_LIST_URL);
        currentRequest.initWithArgs(targetHost, creds, httpGet, null);
        currentRequest.start();
    }

    private void getAccount() {
		cmdType = COMMAND_GET_ACCOUNT;

        // The device-side query goes through DVRHttpCmder, passing the token parsed from the login
        // reply; this object still receives the reply.
        currentRequest = DVRHttpCmder.getAccount(selectedDeviceInfo.getHost(),
				selectedDeviceInfo.getPort(), selectedDeviceInfo.getSsotkp(), this);	
	}
	
	private void getMAC() {
		cmdType = COMMAND_GET_MAC_ADDRESS;
		currentRequest = DVRHttpCmder.getMACAddress(selectedDeviceInfo.getHost(), 
				selectedDeviceInfo.getPort(), this);
	}


	@Override
	public void needToGetCompany() {
        cmdType = COMMAND_GET_COMPNAY;

        currentRequest = new AsynHttpRequest(this);

        HttpHost targetHost = new HttpHost(sCloudURL, 443, "https");
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
        HttpGet httpGet = new HttpGet(COMPANY_LIST_URL);
        currentRequest.initWithArgs(targetHost, creds, httpGet, null);
        currentRequest.start();
	}

	@Override
	public void onSuccess(int respCode, String response) {
        // Routes the reply body by the command recorded when the request started; a cmdType with
        // no case drops the reply.
        switch (cmdType) {
            case COMMAND_GET_DEVICE:
                onGetDeviceList(response);
                break;
            case COMMAND_LOGIN_CLOUD:
                onGetLoginCloudResult(response);
                break;
            case COMMAND_GET_ACCOUNT:
                onGetAccountResult(response);
                break;
            case COMMAND_GET_MAC_ADDRESS:
                onGetMACAddress(response);
                break;
            case COMMAND_LOGIN_NVR_RELAY:
                onLoginOverRelay(response);
                break;
            case COMMAND_GET_COMPNAY:
                onGetCompanyList(response);
                break;
        }
    }

	@Override
	public void onFailed(int errorNum, int response) {
		// A null callback means the chain has already reported, so a late failure is ignored.
		if (currentCallback == null) {
			return;
		}
		
		switch (cmdType) {
			case COMMAND_GET_DEVICE:
				currentCallback.onGetDeviceFailed();
				break;
			case COMMAND_LOGIN_CLOUD:
			case COMMAND_GET_ACCOUNT:
			case COMMAND_GET_MAC_ADDRESS:
			case COMMAND_LOGIN_NVR_RELAY:
				currentCallback.onGetDetailFailed();
				break;
            case COMMAND_GET_COMPNAY:
                // A failed company fetch is reported as onGetDeviceFailed, the same as a failed
                // device fetch.
                currentCallback.onGetDeviceFailed();
                break;
		}
		// Clearing the callback ends the chain, so later null checks skip reporting.
		currentCallback = null;
	}
	
	private void onGetDeviceList(String response){
		// The same list object is rebuilt on each reply and handed to the caller, so the next
		// device fetch clears it again.
		cloudDevices.clear();
		try {			
			JSONObject DeviceObject = new JSONObject(response);
			// Expects an object whose content array holds entries with id, name, host and port;
			// malformed JSON or a missing key throws and is reported as onGetDeviceFailed.
			JSONArray content = DeviceObject.getJSONArray("content");
			JSONObject object = null;
			
			for (int i = 0; i < content.length(); i++) {
				object = content.getJSONObject(i);
				CloudDevice cloud_device = new CloudDevice();
				cloud_device.setID(object.getString("id"));
				cloud_device.setName(object.getString("name"));
				cloud_device.setHost(object.getString("host"));
				cloud_device.setPort(object.getString("port"));
				cloudDevices.add(cloud_device);
			}
			if (currentCallback != null) {
				currentCallback.onGetDevice(cloudDevices);
			}
		} catch (Exception e){
			e.printStackTrace();
			if (currentCallback != null) {
				currentCallback.onGetDeviceFailed();
			}
		}
		currentCallback = null;
	}

    private void onGetCompanyList(String response){
        cloudCompanies.clear();
        // Ex: /api/companies
        try {
            JSONObject CompanyObject = new JSONObject(response);
            // Same shape as the device list but with id and name only; any parse error is also
            // reported as onGetDeviceFailed.
            JSONArray content = CompanyObject.getJSONArray("content");
            JSONObject object = null;

            for (int i = 0; i < content.length(); i++) {
                object = content.getJSONObject(i);
                CloudCompany cloudCompany = new CloudCompany();
                cloudCompany.setID(object.getString("id"));
                cloudCompany.setName(object.getString("name"));
                cloudCompanies.add(cloudCompany);
            }
            if (currentCallback != null) {
                currentCallback.onGetCompany(cloudCompanies);
            }
        } catch (Exception e){
            e.printStackTrace();
            if (currentCallback != null) {
                currentCallback.onGetDeviceFailed();
            }
        }
        currentCallback = null;
    }


    private void onGetLoginCloudResult(String response){
		// A reply without RELAY_SESSION anywhere counts as a failed login.
		int pos = response.indexOf("RELAY_SESSION");
		if (pos == -1) {
			currentCallback.onGetDetailFailed();
			currentCallback = null;
			return;
		} 
		
		int startPos = 0;
		int finishPos = response.length();
		int lineCount = 0;
		
		selectedDeviceInfo = new CloudDeviceInfo();
			
		// Only the first five lines of the response are parsed
		while (startPos < response.length() && lineCount < 5) {
			// Each line ends at the next newline, or at the end of the text for the last line, and
			// startPos then skips the newline. For a reply whose lines are h:8080 and
			// RELAY_SESSION=x, the first call sets host and port and the second sets the relay
			// session.
			finishPos = response.indexOf('\n', startPos);
			if (finishPos == -1) {
				finishPos = response.length();
			}
			if (finishPos > response.length()) {
				break;
			}
			String substr = response.substring(startPos, finishPos);
			selectedDeviceInfo.setContent(substr);
			lineCount++;
			startPos = finishPos + 1;
		}
		
		// setContent raises the direct flag when the RELAY_SESSION line contains local. That path
		// asks the device itself for its account; otherwise the relay login is used.
		if (selectedDeviceInfo.isDirectlyConnect()) {
			getAccount();
		} else {
			loginNVROverRelay();
		}
	}
	
	// Get Account
	private void onGetAccountResult(String response){
		String SSOKEY = "SSOKEY";
		
		int pos = response.indexOf(SSOKEY);
		if (pos == -1) {
			currentCallback.onGetDetailFailed();
			currentCallback = null;
			return;
		}				
		
		// Skips the six characters of SSOKEY, then takes the text between the first pair of double
		// quotes after VALUE=. For SSOKEY VALUE="abc", this yields abc.
		String subString = response.substring(pos + 6);
		subString = subString.substring(subString.indexOf("VALUE="));
		subString = subString.split("\"")[1];

		accountInMD5 = subString;
		getMAC();
	}
	
	private void onGetMACAddress(String response) {
		if (currentCallback == null) {
			return;
		}
		
		// StringParser combines the MAC reply with the stored account value to get a user name and
		// password pair; a null result is reported as a detail failure.
		String strIDPW[] = StringParser.getUserAndPWFromMD5(response, accountInMD5);
		if (strIDPW != null) {
			currentCallback.onGetDirectlyAccount(selectedDeviceInfo, strIDPW[0], strIDPW[1]);
		} else {
			currentCallback.onGetDetailFailed();
		}
	}
	
	private void loginNVROverRelay() {
		cmdType = COMMAND_LOGIN_NVR_RELAY;
		currentRequest = new AsynHttpRequest(this);
		// Logs in on the device host from the login reply at port 443, using the site credentials
		// and the token as a query parameter; setCheckCookie is enabled for this request.
		HttpHost targetHost = new HttpHost(selectedDeviceInfo.getHost(), 443, "https");
		currentRequest.setCheckCookie();
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
				site.getUsername(), 
				site.getPassword());
		String sAuthLogin = "/auth/login?ssotk=" + selectedDeviceInfo.getSsotkp();
		HttpGet httpGet = new HttpGet(sAuthLogin);
		currentRequest.initWithArgs(targetHost, creds, httpGet, null);
		currentRequest.start();		
	}
	
	private void onLoginOverRelay(String response) {
		if (currentCallback == null) {
			return;
		}
		
		// The reply is classified by substring in this order: ID= means success and the whole
		// reply is passed on, then the connection-full or limit texts, then another admin;
		// anything else is a failure.
		if (response.indexOf("ID=") != -1) {
			currentCallback.onGetLoginInfo(selectedDeviceInfo, response);
		} else if ( (response.indexOf("connecting full") != -1) || 
					(response.indexOf("Limit Reached") != -1) ) {
			currentCallback.onGetConnectionFullMsg();
		} else if (response.indexOf("another admin") != -1) {
			currentCallback.onGetAnotherAdmin();
		} else {
			currentCallback.onGetDetailFailed();
		}
		
		currentCallback = null;
	}

	@Override
	public void onGetCookieStore(CookieStore cookieStore) {
		// Cookies are stored per bookmark index, so setSite must have been called with the
		// matching index.
		GlobalSetting.getInstance().setCookieStore(siteIndex, cookieStore);
	}

	/**
	 * Must be called before any cloud or relay request, since those read the site's user name and
	 * password.
	 */
	public void setSite(int siteIndex,BookmarkData site){
		this.siteIndex = siteIndex;
		this.site = site;
	}

	public static void setURL(int oemType) {
		if (OEMID.OEM_AVERTX == oemType) {
			sCloudURL = "dcapi.vendor-one.example";
		} else if (OEMID.OEM_PCO == oemType) {
			sCloudURL = "dcapi.vendor-two.example";
		} else {
			// An unknown OEM type returns early and leaves all three URL fields as they were.
			return;
		}
		
		// The registration and password pages are derived from the cloud host, so they always
		// match it.
		sDeviceRegURL = "https://"+ sCloudURL + "/register";
		sDeviceForgotPwURL = "https://"+ sCloudURL + "/forgotPassword";
	}

	public static String getStunServiceURL(int oemType) {
		if (OEMID.OEM_AVERTX == oemType) {
			return "stun.vendor-one.example";
		} else if (OEMID.OEM_PCO == oemType) {
			return "stun.vendor-three.example";
		}
		// Unknown OEM types get an empty string rather than null.
		return "";
	}
}
