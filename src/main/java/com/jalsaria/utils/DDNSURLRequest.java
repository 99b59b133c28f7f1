/*
 * Performs the device-info lookup on its own thread with HttpURLConnection and a caller-chosen
 * request method, reporting the answering host and port or an ErrorEnum ordinal through
 * IDDNSLookupCallback. initVariables must run before start(); run() builds the URL, sets headers
 * and 20-second timeouts, reads the status and body, then disconnects before reporting.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IDDNSLookupCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DDNSURLRequest extends Thread
{
	private String requestMethod = "";
    private HttpURLConnection conn = null;
    private IDDNSLookupCallback callback = null;
    private static final String GETINFO_CMD = "/info.get?DeviceInfo";
    private String host = "";
    private int port = -1;
    
    public void initVariables(IDDNSLookupCallback callback, String request, String host, int port){
    	this.callback = callback;
    	this.requestMethod = request;
    	this.host = host;
    	this.port = port;
    }
    
    @Override
    public void run() {
    	int nState = ErrorEnum.ERROR_NONE.ordinal();
    	URL url = null;
        try {
			// The URL is the host, a colon, the decimal port, then GETINFO_CMD.
			url = new URL("http://" + host + ":" + String.valueOf(port) + GETINFO_CMD);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent","Mozilla/5.0 (compatitle; MSIE 10.0; Windows NT 6.1; Trident/6.0; MAAU)");		
			conn.setRequestProperty("Accept", "*/*");
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);
			conn.setRequestMethod(requestMethod);
		} catch (Exception e) {
			nState = ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal();
			e.printStackTrace();
		}
        int nStatus = -1;
        
		try {
			// getResponseCode sends the request; only an IOException is recorded in nState, and
			// nStatus stays -1 on any failure.
			nStatus = conn.getResponseCode();
		} catch (Exception e) {
			if(e instanceof IOException)
				nState = ErrorEnum.ERROR_HTTP_IOEXCEPTION.ordinal();
			e.printStackTrace();
		}
		
		// A 404 is reported as ERROR_WRONGDEVICE ahead of any recorded error.
		if(nState != ErrorEnum.ERROR_NONE.ordinal() || nStatus == 404) {
			if(conn != null)
				conn.disconnect();
			if(nStatus == 404) {
				callback.onFailedFindIP(ErrorEnum.ERROR_WRONGDEVICE.ordinal());
				return;
			}
			callback.onFailedFindIP(nState);
			return;
		}
		
		String response = null;
		try {
			response = getStringFromInputStream(conn.getInputStream());
			switch(nStatus)
			{
				case 200:
					// getURL reflects any redirect that was followed, so the reported host is the
					// one that answered; getPort gives -1 when the URL has no explicit port, hence
					// the default 80.
					host = conn.getURL().getHost();
					port = conn.getURL().getPort();
					if(port == -1)
						port = 80;
						
					break;
				case 404:
					nState = ErrorEnum.ERROR_WRONGDEVICE.ordinal();	
					break;
				default:
					nState = ErrorEnum.ERROR_UNKNOW.ordinal();	
					break;
			}
			DebugMessage.getInstance().debug(response, DebugMessage.DEBUG_HTTP_CMD);
		} catch (Exception e) {
			nState = ErrorEnum.ERROR_UNKNOW.ordinal();
			e.printStackTrace();
		}
		conn.disconnect();
		if(nState == ErrorEnum.ERROR_NONE.ordinal())
			callback.onSuccessFindIP(host, port);
		else
			callback.onFailedFindIP(nState);
    }
    
	/**
	 * Reads to end of stream in 1 KB chunks, closes the stream and decodes the bytes with the
	 * platform default charset.
	 */
	private static String getStringFromInputStream(InputStream is)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = 0;
		byte[] buf = new byte[1024];
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		is.close();
		String str = baos.toString();
		baos.close();
		return str;
	}
}
