/*
 * Runs the native decoder for one site on its own thread with the given DVRStreamer; setSiteIndex
 * must precede start().
 */
package com.jalsaria.utils;

public class DVRDecodeThread extends Thread
{
	private int siteIndex = 0;
	private DVRStreamer streamer = null;
	
	public void setSiteIndex(int index, DVRStreamer streamer)
	{
		siteIndex = index;
		this.streamer = streamer;
	}
	
	@Override
	public void run()
	{
		super.run();
		startDecode(siteIndex, streamer);
	}
	private native void startDecode(int siteIndex, DVRStreamer streamer);
	public native void stopDecode(int siteIndex);
}
