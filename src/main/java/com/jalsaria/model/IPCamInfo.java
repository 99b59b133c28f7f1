package com.jalsaria.model;

import com.jalsaria.system.DebugMessage;

import java.util.Scanner;

/**
 * Connection settings for one IP camera. PTZ support and the RTSP port can be filled in from the
 * login result text.
 */
public class IPCamInfo {
	/* IP Camera address */
	private String netAddr;
	/* IP Camera port */
	private int netPort;
	/* The port is used for RTSP */
	private int rtspPort;
	/* User name */
	private String username;
	/* Password */
	private String password;
	/* If boolean is true, the IP camera support PTZ */
	private boolean bSupportPTZ = false;
	/* If boolean is true, we use ONVIF to connect IP camera */
	private boolean bConnectByOnvif = false; 
	/* If we connect by ONVIF, the stream URI may not "rtsp://ip:port" */
	private String streamUri;
	/* For stream URI */
	private String StreamCodec;
	
	public IPCamInfo() {
		// 554 is the standard RTSP port. It is used unless the login result sets
		// Network.RTSP.Port.
		rtspPort = 554;
	}

	/**
	 * Set IP camera information by input string.
	 * 
	 * @param result
	 *            the login result, one "name=value" pair per line.
	 */
	public void setInfoByLoginResult(String result) {
		// A null result makes the Scanner constructor throw NullPointerException.
		Scanner sc = new Scanner(result);
		while (sc.hasNextLine()) {
			processLine(sc.nextLine());
		}

		DebugMessage.getInstance().debug("support PTZ : " + bSupportPTZ,
				DebugMessage.DEBUG_NORMAL);
	}

	/**
	 * Set IP camera information line by line. And use scanner to tokenize each
	 * line.
	 * 
	 * @param line
	 *            a single "name=value" line.
	 */
	private void processLine(String line) {
		Scanner sc = new Scanner(line);
		// The value is only the text up to the next "=". A line without "=" gets an empty value.
		sc.useDelimiter("=");
		if (sc.hasNext()) {
			String name = sc.next();
			String value = sc.hasNext() ? sc.next() : "";
			// Keys match by substring. Parsing only ever sets PTZ support to true, so it stays
			// true across later calls.
			if (name.indexOf("Properties.PTZ.PTZ") != -1) {
				if(value.indexOf("fixed") == -1) 
					bSupportPTZ = true;
			} else if (name.indexOf("Brand.ProdNbr") != -1) {
				if(value.indexOf("IP PTZ") != -1)
					bSupportPTZ = true;
			} else if(name.indexOf("Network.RTSP.Port") != -1) {
				// A non-numeric port throws NumberFormatException out of setInfoByLoginResult,
				// after earlier lines have already been applied.
				rtspPort = Integer.valueOf(value.trim());
			}
			DebugMessage.getInstance().debug("Name is " + name + ", value is " + value + 
					"rtspPort is " + rtspPort, DebugMessage.DEBUG_NORMAL);
		}
	}

	public String getNetAddr() {
		return netAddr;
	}

	public void setNetAddr(String netAddr) {
		this.netAddr = netAddr;
	}

	public int getNetPort() {
		return netPort;
	}

	public void setNetPort(int v) {
		this.netPort = v;
	}

	public int getRtspPort() {
		return rtspPort;
	}

	public void setRtspPort(int v) {
		this.rtspPort = v;
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSupportPTZ() {
		return bSupportPTZ;
	}
	
	public void SetSupportPTZ(boolean v) {
		this.bSupportPTZ = v;
	}

	public boolean isConnectByOnvif() {
		return bConnectByOnvif;
	}

	public void SetConnectByOnvif(boolean v) {
		this.bConnectByOnvif = v;
	}
	
	public String GetStreamUri() {
		return streamUri;
	}
	
	public String GetStreamCodec() {
		return StreamCodec;
	}
	
	public void SetStreamUri(String uri, String codec) {
		streamUri = uri;
		StreamCodec = codec;
	}
}
