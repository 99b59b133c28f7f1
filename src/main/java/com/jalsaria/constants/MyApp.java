/*
 * Abstract application base that keeps app-wide status flags, the current live view and config
 * objects, the push registration ID and the last notification, while subclasses declare the OEM
 * type and which features are supported. State lives in plain fields that callers set and read;
 * nothing here persists it.
 */
package com.jalsaria.constants;

import android.app.Application;

public abstract class MyApp extends Application {
	
	public static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	
	/**
	 * 50*1024 = 51200 and 10*1024 = 10240; the stop threshold is the lower of the two.
	 */
	public static final long RECORD_AVAILSIZE_THRESHOLD = 50*1024;
	public static final long RECORD_STOP_THRESHOLD = 10*1024;
	
	/**
	 * Final and always true, so isSupportConnectByOnvif returns true for every subclass unless
	 * overridden.
	 */
	private final boolean bConnectbyOnvif = true;
	protected String regId = null;
	protected boolean bActivityRunning;
	protected boolean bIsConnecting;
	protected boolean bPressHomeByActivity;
	protected boolean bIsConnectWithNotification;
	/**
	 * Held as Object, so callers must cast to the concrete activity or config type.
	 */
	protected Object dvrLiveActivity = null;
	protected Object dvrConfig = null;
	protected NotificationInfo notificationInfo;
	/**
	 * Never changed in this class, so isOnlyIPCam returns false unless a subclass assigns it.
	 */
	protected boolean bOnlyIPCam = false;
	
	public MyApp(){		
		bActivityRunning = false;	
		bIsConnecting = false;
		bPressHomeByActivity = false;
		bIsConnectWithNotification = false;
	}	
	
	public void setDVRLiveActivity(Object object){
		this.dvrLiveActivity = object;
	}
	
	public Object getDVRLiveActivity(){
		return dvrLiveActivity;
	}
	
	public void setDVRConfig(Object dvrConfig){
		this.dvrConfig = dvrConfig;
	}
	
	public Object getDVRConfig(){
		return dvrConfig;
	}
	
	public void setRegId(String regId){
		// An empty string is stored as null, so getRegId reports null for both unset and empty
		// IDs; e.g. setRegId("") leaves regId null.
		this.regId = "".equals(regId) ? null:regId;
	}
	
	public String getRegId(){
		return regId;
	}
	
	public abstract  int getOEMType();
	public abstract  int getIconSrc();
	public abstract  boolean isPAD();
	public abstract  boolean isSupportMenuConfig();
	public abstract  boolean isSupportGCM();
	public abstract  boolean isPayVersion();
	public abstract  boolean isSupportQRcode();
	public abstract  boolean isSupportRelayout();
	public abstract  boolean isSupportEventFilter();
	public abstract  boolean isSupportAutoConnectPNS();
	public abstract  boolean isSupportDome();
	public abstract  boolean isSupportDualStream();
	public abstract  boolean isSupportRecord();
	public abstract  boolean isSupportAudio();
	public abstract boolean isSupportTwowayAudio();
	public abstract boolean isSupportIPCam();
	public boolean isSupportConnectByOnvif(){
		return bConnectbyOnvif;
	}
	
	/**
	 * These flags are only stored and returned here; when they change is decided by callers.
	 */
	public void setActivityRunning(boolean bIsRunning){
		bActivityRunning = bIsRunning;
	}
	
	public boolean isActivityRunning(){
		return bActivityRunning;
	}
	
	public void setPressHomeByActivity(boolean bIsPush){
		bPressHomeByActivity = bIsPush;
	}
	
	public boolean isPressHomeByActivity(){
		return bPressHomeByActivity;
	}
	
	public void setIsConnectWithNotifcation(boolean bIsConnect){
		bIsConnectWithNotification = bIsConnect;
	}
	
	public boolean isConnectWithNotification(){
		return bIsConnectWithNotification;
	}

	
	public NotificationInfo getNotificationInfo() {
		return notificationInfo;
	}

	public void setNotificationInfo(NotificationInfo notificationInfo) {
		this.notificationInfo = notificationInfo;
	}

	public void setIsConnecting(boolean bIsConnecting){
		this.bIsConnecting = bIsConnecting;
	}
	
	public boolean isConnecting(){
		return this.bIsConnecting;
	}
	
	public boolean isOnlyIPCam(){
		return bOnlyIPCam;
	}

	
	
	/**
	 * Inner non-static class, so each instance needs an enclosing MyApp and is created as app.new
	 * NotificationInfo(...).
	 */
	public class NotificationInfo{
		String address, ch, time, msg;
		String account, deviceID, companyID;
				
		/**
		 * Parameter order puts deviceID before companyID; values are stored as given, including
		 * null.
		 */
		public NotificationInfo(String address,
								String ch,
								String time,
								String msg,
								String account, 
								String deviceID,
								String companyID){
			this.address = address;
			this.ch		  = ch;
			this.time	  = time;
			this.msg	  = msg;
			this.account = account;
			this.companyID = companyID;
			this.deviceID = deviceID;
		}
		
		public String getAddress(){
			return address;
		}
		
		public String getCh(){
			return ch;
		}
		
		public String getTime(){
			return time;
		}
		
		public String getMsg(){
			return msg;
		}
		
		public String getAccount(){
			return account;
		}
		
		public String getCompanyID(){
			return companyID;
		}
		
		public String getDeviceID(){
			return deviceID;
		}
	}
	
	
	
}
