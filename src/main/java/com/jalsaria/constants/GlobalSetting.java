package com.jalsaria.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalsaria.model.EventList;
import com.jalsaria.utils.DVRHttpCmder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.client.CookieStore;

/**
 * Process-wide holder of shared connection objects and the NAT notification device set.
 */
public class GlobalSetting {
	
	private static final String NAT_NOTIFICATION_ENABLE_DATA = "NAT Notification Enable Data";
	
	private static GlobalSetting instance = null;
	private Set<String> natNotificationEnableSet;
	
	private MyApp setting;
	private DVRHttpCmder httpCmder;	
	private EventList eventList;
	private Object dvrController;
	private CookieStore[] cookies;
	
	private GlobalSetting(){
		setting = null;
		httpCmder = null;		
		eventList = null;
		dvrController = null;
		cookies = null;		
	}
	
	/**
	 * Not synchronized, so a first call from two threads at once could create two instances.
	 */
	public static GlobalSetting getInstance(){
		if(instance == null){
			instance = new GlobalSetting();
		}		
		return instance;
	}	
	
	public void setAppSetting(MyApp  setting){
		this.setting = setting;
	}
	
	public MyApp getAppSetting(){
		return this.setting;
	}
	
	public DVRHttpCmder getHttpCmder(){
		return httpCmder;
	}
	
	public void setHttpCmder(DVRHttpCmder httpCmder){
		this.httpCmder = httpCmder;
	}
	
	public EventList getEventList(){
		return this.eventList;
	}
	
	public void setEventList(EventList eventList){
		this.eventList = eventList;
	}
	
	public Object getDVRController(){
		return this.dvrController;
	}
	
	public void setDVRController(Object dvrController){
		this.dvrController = dvrController;
	}
	
	/**
	 * The array is created on first use with 4 slots. Channel must be 0..3, or this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setCookieStore(int channel, CookieStore cs)
	{
		if (cookies == null)
		{
			cookies = new CookieStore[4];			
		}
		cookies[channel] = cs;		
	}
	
	public CookieStore getCookieStore(int channel)
	{
		// Returns null both before any store has been set and for an empty slot.
		if (cookies == null)
		{
			return null;			
		}
		else
		{
			return cookies[channel];
		}
	}	
	
	
	/**
	 * Read the settings for NAT Notification feature
	 * @param context The context in which the function should be called
	 */
	public void readNotificationList(Context context){
		SharedPreferences preferences = context.getSharedPreferences(NAT_NOTIFICATION_ENABLE_DATA, Context.MODE_PRIVATE);
		
		// The stored set is copied because Android forbids modifying the set that getStringSet
		// returns. It defaults to empty when nothing is stored.
		natNotificationEnableSet = new HashSet<String>(preferences.getStringSet(NAT_NOTIFICATION_ENABLE_DATA, new HashSet<String>()));		
	}
	
	/**
	 * Save the settings for NAT Notification feature
	 * @param context The context in which the function should be called
	 */
	public void saveNotificationList(Context context){
		// Nothing has been read yet, so there is nothing to save. This avoids replacing the stored
		// list.
		if (natNotificationEnableSet == null) return;
		
		SharedPreferences preferences = context.getSharedPreferences(NAT_NOTIFICATION_ENABLE_DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// clear wipes every entry in this preferences file, not only the set.
		editor.clear();
		editor.putStringSet(NAT_NOTIFICATION_ENABLE_DATA, natNotificationEnableSet);
		// commit writes synchronously and blocks the calling thread.
		editor.commit();
		
	}
	
	/**
	 * Check if the device identified by key is enabled for NAT Notification feature.
	 * @param key The key used to identify a specific device.
	 * @param context The context in which the function should be called
	 * @return True if the device is enabled for the feature. Otherwise false.
	 */
	public boolean isNATNotificationEnable(String key, Context context){
		if (natNotificationEnableSet == null){
			readNotificationList(context);
		}
		
		boolean isEnable = false;
		// Linear scan. key must be non-null once the set has entries, or equals throws.
		for (String enabledKey : natNotificationEnableSet){
			if (key.equals(enabledKey)){
				isEnable = true;
				break;
			}
		}
		return isEnable;
	}
	
	/**
	 * Set the settings for NAT Notification feature
	 * @param context	The context in which the function should be called
	 * @param key		The key used to identify a specific device.
	 * @param enable	True if the device has enabled for NAT Notification feature
	 */
	public void updateNATNotification(Context context, String key, boolean enable){
		
		boolean find = false;
		boolean needSave = false;

		// Unlike isNATNotificationEnable, this does not load the set first. readNotificationList
		// must have run already, or this throws NullPointerException.
		Iterator<String> itr = natNotificationEnableSet.iterator();
		
		while (itr.hasNext()){
			String enabledKey = itr.next();
			if (enabledKey.equals(key)){
				find = true;
				if (enable == false){
					// To remove the item from the pool
					itr.remove();
					needSave = true;
				}
				break;
			}
		}
		
		if (find == false && enable){
			natNotificationEnableSet.add(key);
			needSave = true;
		}
		
		// Saves only when the set actually changed.
		if (needSave){
			saveNotificationList(context);
		}
		
	}
}
