/*
 * Collects connection details from the cloud login reply, one line at a time through setContent.
 * Each line is tested against every key, and a matching key stores the text after the line's first
 * equals sign. The first line passed also sets the host and port.
 */
package com.garvanex.nat;

import org.apache.http.client.CookieStore;

public class CloudDeviceInfo {
	private String host;
	private String port;
	private String relaySession;
	private String relayOrigin;
	private String protocol;
	private String ssotkp;
	private Boolean bDirectly;
	private CookieStore cookies;

	public CloudDeviceInfo() {
		host = null;
		port = null;
		relaySession = null;
		relayOrigin = null;
		protocol = null;
		ssotkp = null;
		bDirectly = false;
		cookies = null;
	}
	
	// Parses one line of the cloud login response
	public void setContent(String contentString) {
		// Host is set only from the first line, since after that it is no longer null; later lines
		// never override it.
		if (host == null) {
			setHost(contentString);
		}
		
		setRelaySession(contentString);
		setRelayOrigin(contentString);
		setProtocol(contentString);
		setSsotkp(contentString);
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String contentString) {
		int pos = contentString.indexOf(':');
		if (pos == -1) {
			host = contentString;
			setPort("80");
		} else {
			host = contentString.substring(0, pos);
			setPort(contentString.substring(pos + 1, contentString.length()));
		}
	}
	
	public String getPort() {
		return port;
	}
	
	public void setPort(String contentString) {
		port = contentString;
	}
	
	public String getRelaySession() {
		return relaySession;
	}
	
	public void setRelaySession(String contentString) {
		int pos = contentString.indexOf("RELAY_SESSION");
		if (pos == -1) {
			return;
		}
		// The value starts after the first equals sign in the line, which is not necessarily the
		// one that follows the key.
		int equalPos = contentString.indexOf('=');
		relaySession = contentString.substring(equalPos + 1, contentString.length());
		// The word local anywhere in the session line marks the device as directly reachable.
		if (contentString.indexOf("local") != -1) {
			bDirectly = true;
		}
	}
	
	public String getRelayOrigin() {
		return relayOrigin;
	}
	
	public void setRelayOrigin(String contentString) {
		int pos = contentString.indexOf("RELAY_ORIGIN");
		if (pos == -1) {
			return;
		}
		int equalPos = contentString.indexOf('=');
		relayOrigin = contentString.substring(equalPos + 1, contentString.length());
	}
	
	public String getProtocol(){
		return protocol;
	}
	
	public void setProtocol(String contentString) {
		int pos = contentString.indexOf("$PROTOCOL");
		if (pos == -1) {
			return;
		}
		int equalPos = contentString.indexOf('=');
		protocol = contentString.substring(equalPos + 1, contentString.length());		
	}
	
	public String getSsotkp() {
		return ssotkp;
	}
	
	public void setSsotkp(String contentString) {
		int pos = contentString.indexOf("$SSOTKP");
		if (pos == -1) {
			return;
		}
		int equalPos = contentString.indexOf('=');
		ssotkp = contentString.substring(equalPos + 1, contentString.length());		
	}
	
	public Boolean isDirectlyConnect() {
		return bDirectly;
	}
	
	public CookieStore getCookies() {
		return cookies;
	}
	
	public void setCookies(CookieStore cookieStore) {
		cookies = cookieStore;
	}
}
