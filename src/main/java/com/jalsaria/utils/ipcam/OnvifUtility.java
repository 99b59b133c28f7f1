/*
 * Logs in to an ONVIF camera through a chain of asynchronous SOAP POSTs, then sends PTZ commands
 * to it. Each reply arrives in onSuccess, which parses it and sends the next request in this
 * order: date and time, device info, media capability, PTZ capability, profiles, PTZ nodes when
 * PTZ is supported, and stream URI. Parsing fills shared fields that later steps and the public
 * PTZ methods read: clock offset, service paths, PTZ support, the profile list and the chosen
 * profile. SetHostInfo must run before Login. The parent callback gets the firmware version, the
 * stream URI and any failure that is not recovered here.
 */
package com.jalsaria.utils.ipcam;

import android.util.Log;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.AsyncHttpURLConnection;
import com.jalsaria.utils.StringParser;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class OnvifUtility implements IHttpRequestCallback {

	/**
	 * Receives the firmware version and stream URI through onSuccess, and every login failure that
	 * onFailed does not handle itself.
	 */
	IHttpRequestCallback parentCallback;
	
	/**
	 * One media profile from the GetProfiles reply: its token, video encoder codec and size, and
	 * optional pan, tilt and zoom limits.
	 */
	public class Profile
	{
		public class Limit
		{
			/**
			 * Reads the first tt:Min and tt:Max values in the given range XML. A missing or
			 * non-numeric value makes parseDouble throw NumberFormatException, and nothing here
			 * catches it.
			 */
			public void parserRange(String rangeXml)
			{
				Min = Double.parseDouble(StringParser.ParseString(rangeXml, "<tt:Min", ">", "</tt:Min>"));
				Max = Double.parseDouble(StringParser.ParseString(rangeXml, "<tt:Max", ">", "</tt:Max>"));
			}//public void parserRange(String rangeXml)
			/**
			 * Both bounds stay 0 until parserRange succeeds.
			 */
			double Min = 0;
			double Max = 0;
		}//public class Limit
		
		/**
		 * X holds the pan range and Y holds the tilt range.
		 */
		public class Range
		{
			Limit X = new Limit();
			Limit Y = new Limit();	
		}//public class Range
		
		int Width = 0;
		int Height = 0;
		String Codec;
		Limit PTZ_ZoomLimit = new Limit();
		Range PTZ_PanTileLimit = new Range();
		String Token;
		
		Profile() {}
		
		/**
		 * Returns the pixel count used to choose the smallest profile, for example 640 x 480 =
		 * 307200.
		 */
		public int GetResolution()
		{
			return Width * Height;
		}//public int GetResolution()
		
	}//public class Profile

	/**
	 * These service URLs keep only the path from the first "/" onward, because host and port are
	 * supplied separately through host.
	 */
	private String PTZServiceURL;
	private String StreamUri;
	private String MediaServiceURL;
	/**
	 * The tptz namespace value from the PTZ capability reply, passed to every PTZ command builder.
	 */
	private String PTZWSDL;
	
	/**
	 * Replaced on every login step, so it refers only to the most recent request.
	 */
	private AsynHttpRequest HttpRequest;
	private OnvifCmdString OnvifCmdUtil = new OnvifCmdString();
	private HttpHost host;
	private UsernamePasswordCredentials credentials;
	private long timeZoneOffset = 0; // the phone's time less the camera's
	private ArrayList<Profile> profileList = new ArrayList<Profile>();
	private boolean bSupportPTZ = false;
	/**
	 * The smallest-resolution profile, or null until profiles are parsed. Its token is used for
	 * the stream URI and for PTZ commands.
	 */
	private Profile currentProfile;
	
	/**
	 * When set, login stops at the device info step unless the manufacturer matches the string
	 * checked in ParserDeviceInfo.
	 */
	private boolean bCustomizeHoneyWell = false;
	
	/**
	 * Must be called before Login or any PTZ command, since every request takes host and
	 * credentials from here.
	 */
	public void SetHostInfo(String user, String password, String hostName, int hostPort)
	{
		host = new HttpHost(hostName, hostPort);
		credentials = new UsernamePasswordCredentials(user, password);
	}//public void SetHostInfo(String user, String password, String hostName, int hostPort)

	public boolean isSupportPTZ()
	{
		return bSupportPTZ;
	}//public boolean isSupportPTZ()
	
	public void setIsCustomizeHoneyWell(boolean c)
	{
		bCustomizeHoneyWell = c;
	}
	
	public OnvifUtility(IHttpRequestCallback parent)
	{
		parentCallback = parent;
	}
	
	/**
	 * Get timeZoneOffset & Connect to IPCAM by onvif.
	 */
	public void Login()
	{
		GetTime();
	}//public void Login()
	
	/**
	 * Send HTTP Post requesting the device date and time.
	 */
	private void GetTime()
	{
		String xmlString = OnvifCmdUtil.GetDayTimeXmlString();
		// No URL is passed, so this goes to the default device service path.
		SendAsynHttpCommand(HTTP_GET_ONVIF_IPCAM_DATE, xmlString);
	}//private void GetTime()
	
	public long GetTimeZoneOffset()
	{
		return timeZoneOffset;
	}//public long GetTimeZoneOffset()
	
	/**
	 * Get timeZoneOffset.
	 * @param response xmlString from Http reply.
	 */
	private void ParserTimeInfo(String response)
	{
		DateFormat df = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.US);
		String time = "";
		time += StringParser.ParseString(response, "<tt:Hour", ">", "</tt:Hour>") + ":";
		time += StringParser.ParseString(response, "<tt:Minute", ">", "</tt:Minute>") + ":";
		time += StringParser.ParseString(response, "<tt:Second", ">", "</tt:Second>") + " ";
		time += StringParser.ParseString(response, "<tt:Year", ">", "</tt:Year>") + "-";
		time += StringParser.ParseString(response, "<tt:Month", ">", "</tt:Month>") + "-";
		time += StringParser.ParseString(response, "<tt:Day", ">", "</tt:Day>") + " ";
		// Expects the TZ element to hold GMT followed by an offset, which is handed to
		// getOffsetFromGMTOffset.
		String gmtOffset = StringParser.ParseString(response,"<tt:TZ", ">GMT","</tt:TZ>");
		Log.d("onvif","gmtOffset = " + gmtOffset);
		long offset = getOffsetFromGMTOffset(gmtOffset);
		try {
			Date date = df.parse(time);
			Log.d("onvif","date.getTime() = " + date.getTime() );
			timeZoneOffset = System.currentTimeMillis() - (date.getTime() + offset);
			Log.d("onvif","Get dateTime = " + time);
		} catch (ParseException e) {
			e.printStackTrace();
		}//try{}
	}//private void ParserTimeInfo(String response)
	
	//expected format: [+|-]hh:mm:ss, returns the offset in milliseconds or 0 on failure
	private long getOffsetFromGMTOffset(String gmtOffset){
		long gmtOffsetMs = 0L;
		try{
			String hshmss = gmtOffset;
			// After the optional '+' is stripped, the sign comes from the hour only. Example:
			// "-05:30:00" gives h = -5, so 5*3600 + 30*60 = 19800 s, which becomes -19,800,000 ms.
			if (hshmss.charAt(0) == '+') hshmss = hshmss.substring(1);
			String[] splits = hshmss.split(":");
			int h = Integer.parseInt(splits[0], 10);
			int m = Integer.parseInt(splits[1], 10);
			int s = Integer.parseInt(splits[2], 10);
			long actualSeconds = Math.abs(h) * 60 * 60 + m * 60 + s;
			if (h < 0) actualSeconds = -actualSeconds;
			gmtOffsetMs = actualSeconds * 1000;
		}catch (Exception e){
			Log.d("onvif", e.getLocalizedMessage());
		}
		return gmtOffsetMs;
	}
	
	/**
	 * Send HTTP Post requesting the device information.
	 */
	private void GetDeviceInfo()
	{
		String xmlString = OnvifCmdUtil.GetDeviceInfoXmlString();
		SendAsynHttpCommand(HTTP_GET_ONVIF_DEVICE_FIRMWARE, xmlString);
	}//private void GetDeviceInfo()
	
	/**
	 * Get firmware version.
	 * @param response xmlString from Http reply.
	 */
	private boolean ParserDeviceInfo(String response)
	{
		String firmwareVersion = StringParser.ParseString(response, "<tds:FirmwareVersion", ">", "</tds:FirmwareVersion>");
		String model = StringParser.ParseString(response, "<tds:Manufacturer", ">", "</tds:Manufacturer>");
		if (bCustomizeHoneyWell&&!model.equalsIgnoreCase("Honeywell")) {
			parentCallback.onFailed(HTTP_GET_ONVIF_DEVICE_FIRMWARE, ErrorEnum.ERROR_UNSUPPORT.ordinal());
			return false;
		}
		parentCallback.onSuccess(HTTP_GET_ONVIF_DEVICE_FIRMWARE, firmwareVersion);
		Log.d("onvif","Get Firmware = " + firmwareVersion );
		return true;
	}//private boolean ParserDeviceInfo(String response)
	
	/**
	 * Send HTTP Post requesting the capabilities, to get Onvif Media Service URL.
	 */
	private void GetMediaCapability()
	{
		String xmlString = OnvifCmdUtil.GetMediaCapabilityXmlString();
		SendAsynHttpCommand(HTTP_GET_ONVIF_MEDIA_CAPABILITY, xmlString);
		
	}//private void GetMediaCapability()
	
	/**
	 * Get Onvif Media Service URL.
	 * @param response xmlString from Http reply.
	 */
	private void ParserMediaCapability(String response)
	{
		String rawURL = StringParser.ParseString(response,"<tt:XAddr>","http://", "</tt:XAddr>");
		int indexMediaServiceURL = rawURL.indexOf("/");
		MediaServiceURL = rawURL.substring(indexMediaServiceURL);
		Log.d("onvif", "media service URL = " + MediaServiceURL);
	}//private void ParserMediaCapability(String response)
	
	/**
	 * Send HTTP Post requesting the capabilities, to get Onvif PTZ Service URL.
	 */
	private void GetPTZCapability()
	{
		String xmlString = OnvifCmdUtil.GetPTZCapabilityXmlString();
		SendAsynHttpCommand(HTTP_GET_ONVIF_PTZ_CAPABILITY, xmlString);
	}//private void GetPTZCapability()
	
	/**
	 * Get Onvif PTZ Service URL.
	 * @param response xmlString from Http reply.
	 */
	private void ParserPTZCapability(String response)
	{
		// PTZ counts as supported only if "NotSupported" appears nowhere in the reply.
		bSupportPTZ = !response.contains("NotSupported");
		PTZWSDL	= StringParser.ParseString(response,"xmlns:tptz=","\"","\"");	
		String rawURL = StringParser.ParseString(response,"<tt:XAddr>","http://", "</tt:XAddr>");	
		int indexPTZServiceURL = rawURL.indexOf("/");
		// Falls back to an empty path when the address has no "/".
		PTZServiceURL = indexPTZServiceURL == -1 ? "" : rawURL.substring(indexPTZServiceURL);
		Log.d("onvif", "PTZ suppport = " + bSupportPTZ );
		Log.d("onvif", "PTZ service URL = " + PTZServiceURL);
	}//private void ParserPTZCapability(String response)
	
	/**
	 * Send HTTP Post requesting the profiles.
	 */
	private void GetProfiles()
	{
		// Phone time minus the offset estimates the camera's clock. That time goes to the command
		// builder along with the credentials.
		Date nowDate = new Date(System.currentTimeMillis() - timeZoneOffset);
		String xmlString = OnvifCmdUtil.GetProfilesXmlString(credentials.getUserName(), credentials.getPassword(), nowDate);
		SendAsynHttpCommand(HTTP_GET_ONVIF_PROFILES, xmlString);
	}//private void GetProfiles()
	
	private void GetNodes()
	{
		Date nowDate = new Date(System.currentTimeMillis() - timeZoneOffset);
		String xmlString = OnvifCmdUtil.GetNodesXmlString(credentials.getUserName(), credentials.getPassword(), nowDate);
		SendAsynHttpCommand(HTTP_GET_ONVIF_NODES, xmlString);
	}//private void GetNodes()
	
	
	
	/**
	 * Find the profile with the smallest resolution in "profileList".
	 * Returns null if the list is empty.
	 */
	private Profile FindSmallestResoultionProfile()
	{
		if (profileList.isEmpty())	return null;
		Profile smallestProfile = profileList.get(0);
		for (int i = 1; i < profileList.size(); i++)	
		{
			if (smallestProfile.GetResolution() > profileList.get(i).GetResolution())
			{
				smallestProfile = profileList.get(i);
			}//if (smallestProfile.GetResolution() > profileList.get(i).GetResolution())
		}//for (int i = 1; i < profileList.size(); i++)	
		
		return smallestProfile;
	}//private Profile FindSmallestResoultionProfile()
	
	/**
	 * Get list of profiles.
	 * @param response xmlString from Http reply.
	 * @return false when no profile has a video encoder; the parent is then told of the failure.
	 */
	private boolean ParserProfiles(String response)
	{
		// Each pass finds the next "<trt:Profiles token=" and then moves indexTmp to that
		// profile's closing tag, so the following search starts after it.
		profileList.clear();
		int indexTmp = 0;
		while(true)
		{
			indexTmp = response.indexOf("<trt:Profiles token=", indexTmp);
			if (indexTmp == -1)	break;
			String profileString = StringParser.ParseString(response, "<trt:Profiles", " ", "</trt:Profiles>", indexTmp);
			indexTmp = response.indexOf("</trt:Profiles>", indexTmp);
			Profile tmp = new Profile();
			tmp.Token = StringParser.ParseString(profileString, "token=", "\"", "\"");
			int indexVideoEncoder = profileString.indexOf("<tt:VideoEncoderConfiguration");
			// A profile with no video encoder section is dropped; its token was already read but
			// is never stored.
			if (indexVideoEncoder == -1)	continue;
			tmp.Codec = StringParser.ParseString(profileString, "<tt:Encoding", ">", "</tt:Encoding>", indexVideoEncoder);
			// Integer.parseInt throws if width or height is missing or is not a number.
			tmp.Width = Integer.parseInt(StringParser.ParseString(profileString, "<tt:Width", ">", "</tt:Width>", indexVideoEncoder));
			tmp.Height= Integer.parseInt(StringParser.ParseString(profileString, "<tt:Height", ">", "</tt:Height>", indexVideoEncoder));
			
			// Depends on ParserPTZCapability having run first. In that case the pan, tilt and zoom
			// limits are read from the profile itself.
			if (bSupportPTZ)
			{
				String ptzLimitString = StringParser.ParseString(profileString, "<tt:PanTiltLimits", ">", "</tt:PanTiltLimits>");	
				if (ptzLimitString.length() != 0)
				{
					tmp.PTZ_PanTileLimit.X.parserRange(StringParser.ParseString(ptzLimitString, "<tt:XRange", ">", "</tt:XRange>"));
					tmp.PTZ_PanTileLimit.Y.parserRange(StringParser.ParseString(ptzLimitString, "<tt:YRange", ">", "</tt:YRange>"));
				}//if (ptzLimitString.length() != 0)
			
				ptzLimitString = StringParser.ParseString(profileString, "<tt:ZoomLimits", ">", "</tt:ZoomLimits>");
				if (ptzLimitString.length() != 0)
				{
					tmp.PTZ_ZoomLimit.parserRange(StringParser.ParseString(ptzLimitString, "<tt:XRange", ">", "</tt:XRange>"));
				}//if (ptzLimitString.length() != 0)
			}//if (bSupportPTZ)
			
			profileList.add(tmp);
		}//while(true)

		// Stays null only if no profile had a video encoder. The parent is then told, and
		// onSuccess stops the chain.
		currentProfile = FindSmallestResoultionProfile();
		if (currentProfile == null) {
			parentCallback.onFailed(HTTP_GET_ONVIF_PROFILES, ErrorEnum.ERROR_UNSUPPORT.ordinal());
			return false;
		}
		Log.d("onvif", String.format("desire proflie = %s width resolution "+"\"%d x %d\"", 
				currentProfile.Token, currentProfile.Width, currentProfile.Height));
		return true;
	}//private boolean ParserProfiles(String response)
	
	/**
	 * Overwrites the chosen profile's limits with each node's continuous velocity ranges, so the
	 * last node that has a given section decides its values. It runs only after ParserProfiles has
	 * returned true, so currentProfile is set.
	 */
	private void ParserNodes(String response)
	{
		int index = 0;
		while(true)
		{
			index = response.indexOf("<tptz:PTZNode token=", index);
			if (index == -1) break;
			String nodeString = StringParser.ParseString(response, "<tptz:PTZNode", " ", "</tptz:PTZNode>", index);
			index = response.indexOf("</tptz:PTZNode>", index);
			String limitString = StringParser.ParseString(nodeString, "<tt:ContinuousPanTiltVelocitySpace", ">", "</tt:ContinuousPanTiltVelocitySpace>");
			if (limitString.length() != 0)
			{
				currentProfile.PTZ_PanTileLimit.X.parserRange(StringParser.ParseString(limitString, "<tt:XRange", ">", "</tt:XRange>"));
				currentProfile.PTZ_PanTileLimit.Y.parserRange(StringParser.ParseString(limitString, "<tt:YRange", ">", "</tt:YRange>"));
			}//if (limitString.length() != 0)
			
			limitString = StringParser.ParseString(nodeString, "<tt:ContinuousZoomVelocitySpace", ">", "</tt:ContinuousZoomVelocitySpace>");
			if (limitString.length() != 0)
			{
				currentProfile.PTZ_ZoomLimit.parserRange(StringParser.ParseString(limitString, "<tt:XRange", ">", "</tt:XRange>"));
			}//if (limitString.length() != 0)
		}//while(true)
	}//private void ParserNodes(String response)
	
	public String GetCurrentStreamCodec()
	{
		// Returns an empty string until a profile has been chosen.
		return (currentProfile != null) ? currentProfile.Codec : "";
	}//public String GetCurrentStreamCodec()
	
	/**
	 * Send HTTP Post requesting the stream URI of the current profile.
	 */
	private void GetStreamUri()
	{
		Date nowDate = new Date(System.currentTimeMillis() - timeZoneOffset);
		String xmlString = OnvifCmdUtil.GetStreamUriXmlString(credentials.getUserName(), credentials.getPassword(), nowDate, currentProfile.Token);
		// Sent to the media service path from the capability step, not to the default device
		// service.
		SendAsynHttpCommand(HTTP_GET_ONVIF_STREAMURI, xmlString, MediaServiceURL);
	}//private void GetStreamUri()
	
	/**
	 * Get desire StreamUri.
	 * @param response xmlString from Http reply.
	 */
	private void ParserStreamUri(String response)
	{
		String url = StringParser.ParseString(response,"<tt:Uri", ">", "</tt:Uri>");	
		String stringBeforePort = StringParser.ParseString(url, "", "//", "/");
		if (stringBeforePort.indexOf(':') != -1)
		{
			stringBeforePort = StringParser.ParseString(stringBeforePort, "", "", ":");
		}
		StreamUri = url.replaceAll(stringBeforePort, host.getHostName());
		parentCallback.onSuccess(HTTP_GET_ONVIF_STREAMURI, StreamUri);
		Log.d("onvif", "StreamUri = " + StreamUri);
	}//private void ParserStreamUri(String response)
	
	
	/**
	 * Only the four directions and stop are sent; any other action does nothing. It needs a
	 * finished login, because it uses currentProfile, PTZWSDL and PTZServiceURL. The reply goes to
	 * containerCallback, not to this class.
	 */
	public void SendPtzMoveCmd(DomeActionEnum action, double speed, IHttpRequestCallback containerCallback)
	{
		switch(action)
		{
		case DOME_MOVE_UP:
		case DOME_MOVE_LEFT:
		case DOME_MOVE_DOWN:
		case DOME_MOVE_RIGHT:
		case DOME_MOVE_STOP:
			Date nowDate = new Date(System.currentTimeMillis() - timeZoneOffset);
			String xmlString = OnvifCmdUtil.GetPtzMoveXmlString(credentials.getUserName(), 
																credentials.getPassword(),
																nowDate, 
																PTZWSDL, 
																currentProfile, action, speed);
			// The builder returns an empty string when it cannot build a command, and then nothing
			// is sent.
			if (!"".equals(xmlString))	SendPtzAsynHttpCmd(xmlString, containerCallback);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only zoom in, zoom out and zoom stop are sent. The reply goes to containerCallback.
	 */
	public void SendPtzZoomCmd(DomeActionEnum action, IHttpRequestCallback containerCallback)
	{
		switch(action)
		{
		case DOME_ZOOM_IN:
		case DOME_ZOOM_OUT:
		case DOME_ZOOM_STOP:
			Date nowDate = new Date(System.currentTimeMillis() - timeZoneOffset);
			String xmlString = OnvifCmdUtil.GetPtzZoomXmlString(credentials.getUserName(), 
																credentials.getPassword(),
																nowDate, 
																PTZWSDL, 
																currentProfile, action);
			if (!"".equals(xmlString))	SendPtzAsynHttpCmd(xmlString, containerCallback);
			break;
		default:
			break;
		}
	}
	/**
	 * Sends a go-to for the given preset position through the PTZ service. Nothing is sent if the
	 * builder returns an empty body.
	 */
	public void SendPtzGotoPresetCmd(int position, IHttpRequestCallback containerCallback)
	{
		Date nowDate = new Date(System.currentTimeMillis() - timeZoneOffset);
		String xmlString = OnvifCmdUtil.GetPtzGotoPresetXmlString(credentials.getUserName(), 
																	credentials.getPassword(),
																	nowDate, 
																	PTZWSDL, 
																	currentProfile, position);
		if (!"".equals(xmlString))	SendPtzAsynHttpCmd(xmlString, containerCallback);
		
	}
	
	/**
	 * Stores the current position as the given preset. An empty body from the builder means no
	 * request.
	 */
	public void SendPtzSetPresetCmd(int position, IHttpRequestCallback containerCallback)
	{
		Date nowDate = new Date(System.currentTimeMillis() - timeZoneOffset);
		String xmlString = OnvifCmdUtil.GetPtzSetPresetXmlString(credentials.getUserName(), 
																	credentials.getPassword(),
																	nowDate, 
																	PTZWSDL, 
																	currentProfile, position);
		if (!"".equals(xmlString))	SendPtzAsynHttpCmd(xmlString, containerCallback);
		
	}
	
	/**
	 * Posts to the PTZ service path and passes no request code, so containerCallback gets the
	 * reply directly.
	 */
	private void SendPtzAsynHttpCmd(String xmlString, IHttpRequestCallback containerCallback)
	{
		AsynHttpRequest ptzRequest = new AsynHttpRequest(containerCallback);
		HttpPost post = new HttpPost(PTZServiceURL);
		try {
			StringEntity strEntity = new StringEntity(xmlString, "utf-8");
		    strEntity.setContentType("application/soap+xml; charset=utf-8");
			post.setEntity(strEntity);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			e.printStackTrace();
		}//try {} 
		ptzRequest.setforOnvif();

		ptzRequest.initWithArgs(host, credentials, post);
		try {
			// Reads the body back out of the entity so the request object also gets it as a
			// string.
			ptzRequest.initOnvifCmd(AsyncHttpURLConnection.getStringFromInputStream(post.getEntity().getContent()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		ptzRequest.start();	
		
	}//private void SendPtzAsynHttpCmd(String xmlString, IHttpRequestCallback containerCallback)

	/**
	 * Send Asynchronous HTTP Post command to Onvif IPCAM.
	 * @param xmlCommand For Soap package.
	 */
	private void SendAsynHttpCommand(int requestCode, String xmlCommand)
	{
		// An empty URL makes the overload below use the default device service path.
		SendAsynHttpCommand(requestCode, xmlCommand, "");
	}//private void SendAsynHttpCommand(int requestCode, String xmlCommand)
	
	private void SendAsynHttpCommand(int requestCode, String xmlCommand, String deviceUrl)
	{
		// A new request is made for every step, with this object as its callback. Replies
		// therefore come back to onSuccess or onFailed, keyed by requestCode.
		HttpRequest = new AsynHttpRequest(this);
		HttpPost post;
		if (!"".equals(deviceUrl)) post = new HttpPost(deviceUrl);
		else post = new HttpPost("/onvif/device_service");
		try {
			StringEntity strEntity = new StringEntity(xmlCommand, "utf-8");
		    strEntity.setContentType("application/soap+xml; charset=utf-8");
			post.setEntity(strEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}//try {} 
		HttpRequest.setforOnvif();
		
		HttpRequest.initWithArgs(host, credentials, post, requestCode, null);
		try {
			HttpRequest.initOnvifCmd(AsyncHttpURLConnection.getStringFromInputStream(post.getEntity().getContent()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		HttpRequest.start();	
	}//private void SendAsynHttpCommand(int requestCode, String xmlCommand, String deviceUrl)
	
	/**
	 * Get reply from Onvif IPCAM.
	 */
	@Override
	public void onSuccess(int requestCode, String response) {
		switch(requestCode)
		{
		case HTTP_GET_ONVIF_IPCAM_DATE:
			ParserTimeInfo(response);
			GetDeviceInfo();
			break;
		case HTTP_GET_ONVIF_DEVICE_FIRMWARE:
			if (ParserDeviceInfo(response))
				GetMediaCapability();
			break;
		case HTTP_GET_ONVIF_MEDIA_CAPABILITY:
			ParserMediaCapability(response);	
			GetPTZCapability();
			break;
		case HTTP_GET_ONVIF_PTZ_CAPABILITY:
			ParserPTZCapability(response);	
			GetProfiles();
			break;
		case HTTP_GET_ONVIF_PROFILES:
			if (!ParserProfiles(response)) break;
			if (bSupportPTZ) GetNodes();
			else 	GetStreamUri();
			break;
		case HTTP_GET_ONVIF_NODES:
			ParserNodes(response);
			GetStreamUri();
			break;
		case HTTP_GET_ONVIF_STREAMURI:
			ParserStreamUri(response);
			break;
		default:
			break;
		}//switch(requestCode)	
	}//public void onSuccess(int requestCode, String response)

	@Override
	public void onFailed(int requestCode, int errorCode) {
		// A failed PTZ capability request counts as no PTZ, and login goes on to profiles. A
		// failed node request skips straight to the stream URI. Every other failure is passed to
		// the parent and the chain stops.
		if (requestCode == HTTP_GET_ONVIF_PTZ_CAPABILITY)
		{
			bSupportPTZ = false;
			GetProfiles();
		}
		else if (requestCode == HTTP_GET_ONVIF_NODES) {
			GetStreamUri();
		}
		else {
			parentCallback.onFailed(requestCode, errorCode);
		}
	}//public void onFailed(int requestCode, int errorCode)

	@Override
	public void onGetCookieStore(CookieStore cookie) {}

	@Override
	public void needToGetCompany() {}
}//public class OnvifUtility
