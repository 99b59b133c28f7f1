/*
 * Queries a device's info page over HTTP on its own thread and reports through an
 * IDDNSLookupCallback either the host and port that finally answered or an ErrorEnum ordinal. init
 * must run before start(); it builds the target host, the GET request and a client with 20-second
 * connect and read timeouts. run() sends the request once, maps the status code to a result and
 * shuts the client's connection manager down after the callback.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IDDNSLookupCallback;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class DDNSLookupRequest extends Thread
{ 	
	private DefaultHttpClient client;
	private HttpHost host;
	private HttpGet getCmd;
	private static final String GETINFO_CMD = "/info.get?DeviceInfo";
	private IDDNSLookupCallback callback;
	
	public void init(BookmarkData bookmarkData, IDDNSLookupCallback callback)
	{
		this.callback = callback;
	    host = new HttpHost(bookmarkData.getAddress(),bookmarkData.getPort());
		getCmd = new HttpGet(GETINFO_CMD);
		
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params,20000);
		HttpConnectionParams.setSoTimeout(params,20000);
		
		client = new DefaultHttpClient(params);
	}
	
	@Override
	public void run()
	{
		super.run();
		HttpResponse response = null;
		HttpContext httpContext = new BasicHttpContext();
		// Holds an ErrorEnum ordinal; ERROR_NONE means no failure so far.
		int nState = ErrorEnum.ERROR_NONE.ordinal();
		
		try
		{
			response = client.execute(host, getCmd, httpContext);
		}
		catch (ClientProtocolException e)
		{
			DebugMessage.getInstance().debug("Http Command Failed(ClientProtocolException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			nState = ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal();
		}
		catch (IOException e)
		{
			DebugMessage.getInstance().debug("Http Command Failed(IOException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			nState = ErrorEnum.ERROR_HTTP_IOEXCEPTION.ordinal();				
		}
		
		// A transport failure leaves response null, so it must be reported before the entity is
		// read.
		if(nState!=ErrorEnum.ERROR_NONE.ordinal())
		{
			callback.onFailedFindIP(nState);
			client.getConnectionManager().shutdown();
			return;
		}
		HttpEntity entity = response.getEntity();
		String content = "";
		try
		{
			// The body is read before the status is checked, so a read failure turns even a 200
			// into ERROR_UNKNOW.
			content = EntityUtils.toString(entity);
			int nStatus = response.getStatusLine().getStatusCode();
			switch(nStatus)
			{
				case 200:
					// The context's target-host attribute holds the host the request was last sent
					// to, which after a redirect can differ from the one built in init; its name
					// and port go to onSuccessFindIP.
					host = (HttpHost) httpContext.getAttribute("http.target_host");
					break;
				case 404:
					nState = ErrorEnum.ERROR_WRONGDEVICE.ordinal();	
					break;
				default:
					nState = ErrorEnum.ERROR_UNKNOW.ordinal();	
					break;
			}
			DebugMessage.getInstance().debug(content, DebugMessage.DEBUG_HTTP_CMD);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			nState = ErrorEnum.ERROR_UNKNOW.ordinal();	
		}
		catch (IOException e)
		{
			e.printStackTrace();
			nState = ErrorEnum.ERROR_UNKNOW.ordinal();
		}
		
		if(nState == ErrorEnum.ERROR_NONE.ordinal())
		{
			callback.onSuccessFindIP(host.getHostName(), host.getPort());
		}
		else
		{
			callback.onFailedFindIP(nState);
		}
		client.getConnectionManager().shutdown();
	}
}
