/*
 * Runs a native device search on this thread and collects replies into a list of OneDevice
 * entries. onGetDeviceResponse takes one comma-separated reply record from native code; it is kept
 * only with at least 13 fields, a valid IP, port and MAC, an IP not already listed, and a proj
 * naming none of the excluded device types. When startSearch returns, the listener receives the
 * whole list unless cancelSearch was called first.
 */
package com.jalsaria.utils;

import java.util.ArrayList;

public class DeviceSearchThread extends Thread
{
	/**
	 * Field positions within a reply record; fields 0 and 1 are not read.
	 */
	private static final int INDEX_MODEL = 2;
	private static final int INDEX_PROJ = 3;
	private static final int INDEX_NAME = 4;
	private static final int INDEX_IP = 5;
	private static final int INDEX_PORT = 6;
	private static final int INDEX_NETMASK = 7;
	private static final int INDEX_GATEWAY = 8;
	private static final int INDEX_DNS = 9;
	private static final int INDEX_MAC = 10;
	private static final int INDEX_DEV = 11;
	private static final int INDEX_NOTE = 12;
			
	public interface IDeviceSearchListener
	{
		void onGetResult(ArrayList<OneDevice> devices);
	}
	public class OneDevice
	{
		public String model,proj,name,ip,port,netmask,gateway,dns,mac,dev,note;
	}
	protected ArrayList<OneDevice> searchedDevices = new ArrayList<OneDevice>();
	private IDeviceSearchListener listener = null;
	/**
	 * Once the search has finished, cancelSearch does nothing; cancelling earlier stops the native
	 * search and suppresses the result callback.
	 */
	private boolean bFinishSearch = false, bCancel = false;
	
	public void setDeviceSearchListener(IDeviceSearchListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		super.run();
		startSearch();
		bFinishSearch = true;
		if(listener!=null && bCancel == false) {
			listener.onGetResult(searchedDevices);
		}
	}
	
	public void cancelSearch()
	{
		if(bFinishSearch)
			return;
		bCancel = true;
		stopSearch();
	}
	
	//called by jni
	public void onGetDeviceResponse(String result) {
		// The limit of -1 keeps trailing empty fields, so a record ending in an empty note still
		// yields 13 items.
		String [] items = result.split(",", -1);
		if(!checkDataValid(items)) {
			System.out.println("not valid");
			return;
		}
		if(checkIfDuplicate(items[INDEX_IP])) {
			return;
		}
		if(!checkIfIPCam(items[INDEX_PROJ])) {
			return;
		}
		OneDevice d = new OneDevice();
		d.model = items[INDEX_MODEL];
		d.proj = items[INDEX_PROJ];
		d.name = items[INDEX_NAME];
		d.ip = items[INDEX_IP];
		d.port = items[INDEX_PORT];
		d.netmask = items[INDEX_NETMASK];
		d.gateway = items[INDEX_GATEWAY];
		d.dns = items[INDEX_DNS];
		d.mac = items[INDEX_MAC];
		d.dev = items[INDEX_DEV];
		d.note = items[INDEX_NOTE];
		searchedDevices.add(d);
	}
	
	private boolean checkIfDuplicate(String ip)
	{
		int size = searchedDevices.size();
		for(int i=0; i<size; i++)
		{
			if(ip.compareTo(searchedDevices.get(i).ip)==0)
			{
				return true;
			}
		}		
		return false;
	}
	
	private boolean checkIfIPCam(String proj)
	{
		
		// The device is kept only if proj differs from all nine names, so e.g. "NVR" is rejected.
		boolean r1 = proj.compareTo("Server")!=0;
		boolean r2 = proj.compareTo("NAS")!=0;
		boolean r3 = proj.compareTo("JalsaRiaNas")!=0;
		boolean r4 = proj.compareTo("unknown")!=0;
		boolean r5 = proj.compareTo("VSS")!=0;
		boolean r6 = proj.compareTo("VDS")!=0;
		boolean r7 = proj.compareTo("DVR")!=0;
		boolean r8 = proj.compareTo("NVR")!=0;
		boolean r9 = proj.compareTo("WindowsNVR")!=0;
		
		if(r1&&r2&&r3&&r4&&r5&&r6&&r7&&r8&&r9){
			return true;
		}
		
		return false;
	}
	
	private boolean checkDataValid(String [] result)
	{
		return result.length > INDEX_NOTE &&
			   checkIfValidIP(result[INDEX_IP]) &&
			   checkIfValidPort(result[INDEX_PORT]) &&
			   checkIfValidMAC(result[INDEX_MAC]);
	}
	
	public static boolean checkIfValidMAC(String m) {
	    String[] mac = m.split(":");
	    if(mac.length != 6)
	    	return false;
	    // e.g. "00:1A:2B:3C:4D:5E" passes; "0:1A:2B:3C:4D:5E" fails because its first group has
	    // one character.
	    for(int i=0; i<6; i++) {
	    	String s = mac[i];
	    	if(s.length()!=2)
	    		return false;
	    	try {
	    		Integer.parseInt(s,16);
	    	} catch (Exception e) {
	    		return false;
	    	}
	    }
		return true;
	}
	
	public static boolean checkIfValidPort(String port) {
		try{
			int p = Integer.parseInt(port);
			// Ports 1 through 65535 pass; "0", "70000" and non-numeric text fail.
			if(p>65535 || p< 1)
				return false;
		}catch(Exception e){
			return false;
		}
		
		return true;
	}
	
	public static boolean checkIfValidIP(String ip) {
		// Without a limit, split drops trailing empty parts, so "1.2.3." gives three parts and
		// fails.
		String[] parts = ip.split("\\.");	
		if(parts.length != 4)
			return false;
		for(int i=0; i<parts.length; i++) {
			try {
				int j = Integer.parseInt(parts[i]);
				if(j>255 || j<0) 
					return false;
			} catch (Exception e) {
				return false;
			} 
		}
		return true;
		
	}
	
	private native void startSearch();
	private native void stopSearch();
	public native void setSetting(String params);
}
