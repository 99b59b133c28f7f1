/*
 * Streams a site's live HTTP feed into native code and bridges that native layer to the channel
 * views, audio player and listeners. The expected order is setURL, then setChannelViews, which
 * creates the native stream handler, the AudioPlayer and the decode thread, then start() or
 * startNAT. run() pushes received bytes to the native handler until stopStreamer clears bContinue
 * or the stream ends; the per-channel, audio and NAT methods forward to the view at a given
 * channel index, the audio player or the NAT handler.
 */
package com.jalsaria.utils;

import android.os.Handler;
import android.os.Message;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.view.ChannelView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class DVRStreamer extends Thread {
	private String sURL = null;

	private IDVRStreamListener listener = null;
	private HttpURLConnection urlConnection = null;
	/**
	 * Volatile because stopStreamer clears it from another thread while the read loop checks it;
	 * it also tells run's finally block whether the listener still needs a disconnect notice.
	 */
	private volatile boolean bContinue = true;
	private ArrayList<ChannelView> channels;
	private int siteIndex = 0, totalCH = 0, recordChannel = 0;
	private DVRDecodeThread decodeThread = null;
	private AudioPlayer audioPlayer = null;
	private boolean bPause = false;
	private Handler natHandler = null;
	/**
	 * Set true by startNAT and false by run, so stopStreamer destroys the native handler itself
	 * only on the NAT path, while run's finally block does it otherwise.
	 */
	private boolean bStartByNAT = false;

	public void setURL(String url, IDVRStreamListener listener, int index) {
		sURL = url;
		this.listener = listener;
		siteIndex = index;
	}
	
	public void setChannelViews(ArrayList<ChannelView> channelViews, int avType) {
		channels = channelViews;
		totalCH = channels.size();
		initStreamHandler(siteIndex, totalCH, avType);
		audioPlayer = new AudioPlayer();
		decodeThread = new DVRDecodeThread();
		decodeThread.setSiteIndex(siteIndex, this);
		decodeThread.start();		
	}
	
	public void startStreamer() throws IOException {
		URL url = new URL(sURL);
		urlConnection = (HttpURLConnection) url.openConnection();
		CookieStore cookie = GlobalSetting.getInstance()
				.getCookieStore(siteIndex);
		if (cookie != null) {
			List<Cookie> list = cookie.getCookies();
			String cookies = "";

			// Builds a header such as "a=1;b=2;" from every stored cookie for this site, trailing
			// separator included.
			for (int i = 0; i < list.size(); i++) {
				cookies += list.get(i).getName();
				cookies += "=";
				cookies += list.get(i).getValue();
				cookies += ";";
			}
			urlConnection.setRequestProperty("Cookie", cookies);
		}
		
		urlConnection.setReadTimeout(10000);
		// getResponseCode sends the request and waits for the status before the body stream is
		// opened.
		DebugMessage.getInstance().debug("streamer response + "
				+ urlConnection.getResponseCode(), DebugMessage.DEBUG_STREMER);
		InputStream in = new BufferedInputStream(
				urlConnection.getInputStream());
		byte tempBuffer[] = new byte[1024 * 10];
		// Each read fills up to 10 KB of the reused buffer; only the first size bytes are valid
		// for onGetStream.
		int size = in.read(tempBuffer);
		while (bContinue && size != -1) {
			onGetStream(size, tempBuffer, siteIndex);
			size = in.read(tempBuffer);
		}
	}
	
	@Override
	public void run() {
		super.run();
		try {
			bStartByNAT = false;
			startStreamer();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Still true means the stream ended or failed without stopStreamer, so the listener is
			// told of the disconnect once.
			if (bContinue) {
				listener.onDisconnected();
				bContinue = false;
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			destroyStreamHandler(siteIndex); 
			DebugMessage.getInstance().debug("Finish thread", DebugMessage.DEBUG_STREMER);
		}
	}

	public void stopStreamer() {
		DebugMessage.getInstance().debug("Stop Streamer", DebugMessage.DEBUG_STREMER);
		bContinue = false;
		
		if(bStartByNAT) {
			destroyStreamHandler(siteIndex);
		}
		
		for (int i = 0; i < totalCH; i++) {
			channels.get(i).setStopDraw();
		}
		if (urlConnection != null) {
			urlConnection.disconnect();
		}
		if (audioPlayer != null) {
			audioPlayer.close();
		}
	}
	
	public void initAudio(int total) {
	}

	public byte[] initJPEGSizeByChannel(int channel, int size, boolean interlace) {
		return channels.get(channel).initJPEGWithInterlace(size, interlace);
	}

	public byte[] initSizeByChannel(int channel, int w, int h, int fps, boolean interlace) {
		return channels.get(channel).initSizeWithInterlace(w, h, fps, interlace);
	}

	public void setTimeTextByChannel(int channel, long time) {
		channels.get(channel).setTimeText(time);
	}

	public void drawImageByChannel(int channel) {
		channels.get(channel).drawImage();
	}

	public short[] getShortFromAudioPlayer(int length) {
		if (audioPlayer == null) {
			return null;
		}
		return audioPlayer.getDataInShort(length);
	}

	public void writeShortToAudioPlayer() {
		if (bPause) {
			return;
		}
		audioPlayer.writeDataInShort();
	}

	public void pauseAudio(boolean bPause) {
		if (audioPlayer == null) {
			return;
		}
		this.bPause = bPause;
		if (bPause) {
			audioPlayer.pause();
		} else {
			audioPlayer.play();
		}
	}

	public void onGetEndFrame() {
		listener.onGetEndFrame();
	}

	public ChannelView getChannelView() {
		// Returns the view chosen by setRecordChannel, channel 0 until that is called.
		return channels.get(recordChannel);
	}

	public void setRecordChannel(int channel) {
		recordChannel = channel;
	}
   
	public boolean startNAT(Handler handle) {
		natHandler = handle;
		bStartByNAT = true;
		return startNATConnect(siteIndex);
	}

	public void setSessionInfo(String str) {
		if (str == null) {
			return;
		}
		// str must hold at least two ';'-separated parts: the first is stored for this site as
		// RELAY_SESSION, the second as RELAY_ORIGIN.
		String[] s = str.split(";");
		addSessionInfo(siteIndex, "RELAY_SESSION", s[0]);
		addSessionInfo(siteIndex, "RELAY_ORIGIN", s[1]);
	}
	
	public native void setInPB(int index, boolean bInPB);
	private native void destroyStreamHandler(int index);
	private native void initStreamHandler(int index, int size, int status);
	private native void onGetStream(int size, byte[] data, int index);
	public native void setAudioCH(int channel, int index);
	public native void initNATConnect(int index, String host, String id);
	private native void addSessionInfo(int index, String key, String value);
	private native boolean startNATConnect(int index);
	public static native void startNATService();

	public interface IDVRStreamListener {
		void onDisconnected();
		void onGetEndFrame();
	}
	
	private static final int AUDIO_UNSIGNED = 1;
	private static final int AUDIO_SHORT = 2;
	private static final int AUDIO_SIGNED = 3;

    public static final int HANDLER_NAT_CONNECT_FAIL = 30;
    public static final int HANDLER_NAT_CONNECT_SUCCESS = 31;
    
    public void onNATFailed() {
    	// The message carries siteIndex in arg1 and goes to the handler passed to startNAT, so
    	// startNAT must have run first.
    	Message m = new Message();
    	m.arg1 = siteIndex;
    	m.what = HANDLER_NAT_CONNECT_FAIL;
    	natHandler.sendMessage(m);
    }
    
    public void onNATSuccess() {
    	Message m = new Message();
    	m.arg1 = siteIndex;
    	m.what = HANDLER_NAT_CONNECT_SUCCESS;
    	natHandler.sendMessage(m);
    }

    public void onNATDisconnected() {
    	listener.onDisconnected();
    }
    
}
