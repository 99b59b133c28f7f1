/*
 * Java side of a native RTSP client that streams one camera into a ChannelView and an AudioPlayer.
 * initWithInfo picks between URI-based ONVIF setup and address-and-port setup. run then blocks
 * inside native stream until the stream ends, and stop asks it to end. siteIndex names this stream
 * in every native call.
 */
package com.jalsaria.utils.ipcam;

import com.jalsaria.model.IPCamInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AudioPlayer;
import com.jalsaria.view.ChannelView;

public class RTSPClient implements Runnable {
	
	private int siteIndex;
	private ChannelView chView;
	private AudioPlayer audioPlayer;
	private IPCamInfo info;
	
	/**
	 * False while run is inside the native stream call, and true after it returns.
	 */
	public boolean isFinish = false;
	
	public RTSPClient(ChannelView chView, AudioPlayer audioPlayer, int siteIndex) {
		this.chView = chView;
		this.audioPlayer = audioPlayer;
		this.siteIndex = siteIndex;
	}
	
	public void initWithInfo(IPCamInfo info) {
		this.info = info;
		DebugMessage.getInstance().debug(info.getNetAddr() + info.getNetPort(), DebugMessage.DEBUG_NORMAL);
		if (info.isConnectByOnvif()) {
			// H264, JPEG and H265 map to their stream types, and any other codec is treated as
			// MPEG4. So STREAM_OTHER is always replaced in this branch.
			int streamType = STREAM_OTHER;
			String streamCodec = info.GetStreamCodec();
			if (streamCodec.equalsIgnoreCase("H264")) {
				streamType = STREAM_ONVIF_H264;
			}
			else if (streamCodec.equalsIgnoreCase("JPEG")) {
				streamType = STREAM_ONVIF_MJPEG;
			} else if (streamCodec.equalsIgnoreCase("H265")) {
				streamType = STREAM_ONVIF_H265;
			} else {
				streamType = STREAM_ONVIF_MPEG4;
			}
			this.initClientWithOnvif(info.GetStreamUri(), info.getUsername(), info.getPassword(), streamType, siteIndex);
		} else {
			// Without ONVIF, the client connects using the camera address and its RTSP port.
			this.initClient(info.getNetAddr(), info.getUsername(), info.getPassword(), info.getRtspPort(), siteIndex);
		}
	}
	
	@Override
	public void run() {
		isFinish = false;
		this.stream(chView, audioPlayer, siteIndex);
		isFinish = true;
	}
	
	public void stop() {
		// Drawing is stopped first, then the native stream for this site.
		chView.setStopDraw();
		this.stopStream(siteIndex);
	}
	
	public int getSiteIndex() {
		return siteIndex;
	}
	
	private native void initClient(String ipAddr, String username, String password, int rtspPort , int siteIndex);
	private native void initClientWithOnvif(String streamUri, String username, String password, int streamType, int siteIndex);
	private native void stopStream(int siteIndex);
	private native void stream(ChannelView chView, AudioPlayer ap, int siteIndex);
	public native void twowayAudio(byte[] buffer, int length);
	public native void setFullScreen(int siteIndex, boolean flag);
	public native void enableAudio(boolean flag, int siteIndex);
	public native void setSpecificStreamType(int siteIndex , int streamType);
	public native int getCurrentStreamType(int siteIndex);

	/**
	 * Stream type codes passed to the native code as streamType.
	 */
	public static final int STREAM_OTHER = 0;
	public static final int STREAM_H264_1 = 1;
	public static final int STREAM_H264_2 = 2;
	public static final int STREAM_ONVIF_H264 = 3;
	public static final int STREAM_ONVIF_MJPEG = 4;
	public static final int STREAM_ONVIF_MPEG4 = 5;
	public static final int STREAM_ONVIF_H265 = 6;
	public static final int STREAM_H265_1 = 7;
	public static final int STREAM_H265_2 = 8;
}
