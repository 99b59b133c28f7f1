/*
 * Holds one device entry from the cloud list. Host and port are normalised, so a device counts as
 * reachable by IP only when both are non-empty.
 */
package com.garvanex.nat;

public class CloudDevice {
	private String sID;
	private String sName;
	private String sHost;
	private String sPort;

	public CloudDevice() {
		sID = null;
		sName = null;
		sHost = null;
		sPort = null;
	}
	
	CloudDevice(String id, String name, String host, String port, Boolean isRelay) {
		setID(id);
		setName(name);
		setHost(host);
		setPort(port);
	}

	public String getHost() {
		return sHost;
	}

	public void setHost(String host) {
		// An empty value, or one containing the text null, is stored as an empty string, which
		// isUseIP treats as absent.
		if (host.length() == 0 || host.contains("null")) {
			host = "";
		}
		sHost = host;
	}

	public String getName() {
		return sName;
	}
	
	public void setName(String name) {
		sName = name;
	}
	
	public String getID() {
		return sID;
	}
	
	public void setID(String id) {
		sID = id;
	}

	public String getPort() {
		return sPort;
	}

	public void setPort(String port) {
		if (port.length() == 0 || port.contains("null")) {
			port = "";
		}
		sPort = port;
	}
	
	public Boolean isUseIP() {
		if (sPort.length() == 0 || sHost.length() == 0) {
			return false;
		}
		return true;
	}
}
