/*
 * Sends HTTP GET commands to a DVR at a bookmarked address and port, and turns the text replies
 * into calls on the registered listeners. Login begins with a DDNS lookup. Its callback resolves
 * the address, sends a synchronous /auth/login and stores the parsed DVRLogin. Most later commands
 * read the thread ID, channel count and stream abilities from that stored login, so login must
 * succeed before they are used. Asynchronous commands carry a request code that comes back through
 * onSuccess or onFailed, which sort replies by code. The playback and main-stream flags held here
 * choose the channel endpoint and the stream numbers that are sent.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.BrandID;
import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IDDNSLookupCallback;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventFilterListener;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;
import com.jalsaria.utils.interfaces.ISetMenuConfigListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;

public class DVRHttpCmder implements IHttpRequestCallback, IDDNSLookupCallback {

	/**
	 * Query words for setBandWidth, indexed by BANDWIDTH_LOW (0) and BANDWIDTH_MIDDLE (1). Any
	 * other mode throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] sBWStrings = { "LOW", "MIDDLE" };

	public static final int BANDWIDTH_LOW = 0;

	public static final int BANDWIDTH_MIDDLE = 1;

	/**
	 * Channels per page in the quad layout. setStreamChannel multiplies the page index by this
	 * value.
	 */
	public static final int QUAD_NUM = 4;

	/**
	 * Modes for getEventList. Only EVENT_START uses the initial-list request code; the other modes
	 * report as updates.
	 */
	public static final int EVENT_START = 0;
	public static final int EVENT_NEXT = 1;
	public static final int EVENT_PRE = 2;
	public static final int EVENT_REFRESH = 3;

	// Playback control
	public static final int PB_FASTFORWARD = 0;
	/**
	 * Action codes for sendPBAction. Any value not matched is sent as RESUME.
	 */
	public static final int PB_PAUSE = 1;
	public static final int PB_RESUME = 2;
	public static final int PB_FASTBACKWARD = 3;

	/**
	 * Receives most results. onSuccess drops every reply while this is null, including relay and
	 * menu replies.
	 */
	private IDVRLoginCallback loginCB;
	private IEventFilterListener eventFilterListener;
	private IEventListListener eventListListener;
	private IRelayoutActionListener relayoutListener;
	private ISetMenuConfigListener menuConfigListener;
	/**
	 * Supplies the address, port and credentials for every URL. startDVRLogin and onSuccessFindIP
	 * overwrite its port and address.
	 */
	BookmarkData bookmarkData;
	/**
	 * Null until a login reply parses. Commands that use it without a null check need a completed
	 * login first.
	 */
	DVRLogin loginInfo = null;

	/**
	 * Set by a START_PB reply or by setInPBWhenEvent, and cleared only by a STOP_PB reply. It
	 * selects showpbch instead of showch and changes the sub-stream rule in getSetCHString.
	 */
	private boolean bOnPlayback = false;
	/**
	 * Toggled by setIsOnMainStreamStatus. It is read only for devices that support switching the
	 * stream type.
	 */
	private boolean bOnMainStream = true;
	/**
	 * Selects the GlobalSetting cookie store that the requests for this site share.
	 */
	private int siteIndex;

	private MyApp appSetting = null;
	List<Cookie> cookies = null;
	/**
	 * Recorded by startEvent before the request is sent, so getCurrentEvent returns it even if
	 * that request fails.
	 */
	private EventInfo currentRequestEvent = null;

	public DVRHttpCmder(int siteIndex) {
		super();
		this.siteIndex = siteIndex;
	}

	/**
	 * Must be set before login. onSuccessFindIP, onFailed and dealWithLoginResult read the OEM
	 * type from it without a null check.
	 */
	public void setApp(MyApp app) {
		appSetting = app;
	}

	public void setEventFilterListener(IEventFilterListener l) {
		eventFilterListener = l;
	}

	public void setEventListListener(IEventListListener l) {
		eventListListener = l;
	}

	public void setRelayoutListener(IRelayoutActionListener l) {
		relayoutListener = l;
	}

	public void setMenuConfigListener(ISetMenuConfigListener l) {
		menuConfigListener = l;
	}

	/**
	 * Sets the same two fields as startDVRLogin, without sending anything.
	 */
	public void setCallback(BookmarkData bookmark, IDVRLoginCallback cb) {
		bookmarkData = bookmark;
		loginCB = cb;
	}

	/**
	 * The host is lowercased with Locale.ENGLISH so that the suffix match does not depend on the
	 * device locale. DDNSURLRequest then reports back through onSuccessFindIP or onFailedFindIP
	 * below.
	 */
	public void startDVRLogin(BookmarkData bookmark, IDVRLoginCallback cb) {
		String host = bookmark.getAddress();
		if (host.toLowerCase(Locale.ENGLISH).contains(".ddns.iview-ddns.com")
				|| host.toLowerCase(Locale.ENGLISH).contains(
						".ddns3.jalsaria.com.tw")
				|| host.toLowerCase(Locale.ENGLISH).contains(".ddns-tvr.net")
				|| host.toLowerCase(Locale.ENGLISH).contains(
						".dns.devcon-security.com")
				|| host.toLowerCase(Locale.ENGLISH).contains(
						".ddns.specoddns.net")) {
			// Hosts under these dynamic-DNS suffixes are looked up on port 80. A successful
			// resolve then replaces this with the port the lookup reports.
			bookmark.setPort(80);
		}
		bookmarkData = bookmark;
		loginCB = cb;
		DDNSURLRequest request = new DDNSURLRequest();
		request.initVariables(this, "GET", bookmark.getAddress(),
				bookmark.getPort());
		request.start();
	}

	@Override
	public void onSuccessFindIP(String IP, int port) {
		boolean bFoundIP = true;
		// For these two OEM types, unless the bookmark's firmware is flagged as below that
		// version, the looked-up IP is ignored. Login then goes to the bookmark's current address
		// and port.
		if (appSetting.getOEMType() == OEMID.OEM_PCO
				|| appSetting.getOEMType() == OEMID.OEM_AVERTX) {
			if (!bookmarkData.isFW_Lower_870i()) {
				bFoundIP = false;
			}
		}
		InetAddress reslovedAddress = null;

		if (bFoundIP) {
			try {
				// Accepts a literal IP or a host name. On failure the exception is logged and the
				// address stays null, which ends login with ERROR_UNKNOW.
				reslovedAddress = InetAddress.getByName(IP);
			} catch (UnknownHostException e) {
				DebugMessage.getInstance().debug("cannot get real ip", DebugMessage.DEBUG_HTTP_CMD);
			}
			if (reslovedAddress == null) {
				onFailed(HTTP_DVRCMD_LOGIN, ErrorEnum.ERROR_UNKNOW.ordinal());
				return;
			} else {
				// Overwrites the bookmark so that every later command targets the resolved numeric
				// address and the reported port.
				bookmarkData.setAddress(reslovedAddress.getHostAddress());
				bookmarkData.setPort(port);
				DebugMessage.getInstance().debug(
						"Real IP  : " + reslovedAddress.getHostAddress(), DebugMessage.DEBUG_HTTP_CMD);
				DebugMessage.getInstance().debug("Real Port: " + port, DebugMessage.DEBUG_HTTP_CMD);
				DebugMessage.getInstance().debug(
						"Host  : " + bookmarkData.getAddress(), DebugMessage.DEBUG_HTTP_CMD);
			}
		}
		String cmd = "/auth/login";
		// true adds the username and password. The reply is routed through onSuccess or onFailed
		// under HTTP_DVRCMD_LOGIN, the same path an asynchronous reply takes.
		SyncHttpURLConnection request = sendSyncURLConnectionCmd(cmd, true);
		int errorCode = request.startRequest();
		if (errorCode == ErrorEnum.ERROR_NONE.ordinal()) {
			String response = request.getResponseString();
			onSuccess(HTTP_DVRCMD_LOGIN, response);
		} else {
			onFailed(HTTP_DVRCMD_LOGIN, errorCode);
		}

	}

	@Override
	public void onFailedFindIP(int errorCode) {
		// Lookup failures are reported as login failures that carry the lookup's error code.
		onFailed(HTTP_DVRCMD_LOGIN, errorCode);

	}

	/**
	 * With no stored login there is no session to end, so success is reported at once. Otherwise
	 * the device is asked to drop this thread's session, and the reply arrives under
	 * HTTP_DVRCMD_LOGOUT.
	 */
	public void logout() {
		if (loginInfo == null) {
			loginCB.onLogoutSuccess();
			return;
		}
		String cmd = "/Forcekick.set?ITSELF&THREAD_ID="
				+ loginInfo.getThreadID();
		sendAsynCmd(cmd, HTTP_DVRCMD_LOGOUT);
	}

	/**
	 * Synchronous, sent without credentials. It returns ERROR_NONE without sending anything when
	 * no login is stored. On success, the HW_VER value is parsed out of the reply and stored on
	 * loginInfo.
	 */
	public int infoGetHWVer() {
		int errorCode = ErrorEnum.ERROR_NONE.ordinal();
		if (loginInfo == null) {
			return errorCode;
		}
		String cmd = "/info.get?HW_VER";
		SyncHttpURLConnection request = sendSyncURLConnectionCmd(cmd, false);
		errorCode = request.startRequest();
		if (errorCode != ErrorEnum.ERROR_NONE.ordinal()) {
			return errorCode;
		}
		String response = request.getResponseString();
		String ver = StringParser.ParseString(response, "HW_VER");
		loginInfo.setHwVer(ver);
		return errorCode;
	}

	/**
	 * Same flow as infoGetHWVer, for the SW_VER key.
	 */
	public int infoGetSWVer() {
		int errorCode = ErrorEnum.ERROR_NONE.ordinal();
		if (loginInfo == null) {
			return errorCode;
		}
		String cmd = "/info.get?SW_VER";
		SyncHttpURLConnection request = sendSyncURLConnectionCmd(cmd, false);
		errorCode = request.startRequest();
		if (errorCode != ErrorEnum.ERROR_NONE.ordinal()) {
			return errorCode;
		}
		String response = request.getResponseString();
		String ver = StringParser.ParseString(response, "SW_VER");
		loginInfo.setSwVer(ver);
		return errorCode;
	}

	public void setBandWidth(int mode) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/bandwidth.set?" + sBWStrings[mode]);
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_SET_BANDWIDTH);
	}

	/**
	 * onSuccess exempts HTTP_SET_DUALSTREAM from the "Success" check, so any reply reaches
	 * onSetDualStreamSuccess.
	 */
	public void setDualStream(boolean isDual) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/StreamType.set?");
		if (isDual) {
			sb.append("VStream");
		} else {
			sb.append("NormalStream");
		}
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_SET_DUALSTREAM);

	}

	/**
	 * Also exempt from the "Success" check in onSuccess, so any reply reaches onSetAudioSuccess.
	 */
	public void setAudioEnable(boolean bEnable) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/audio.set?");
		if (bEnable) {
			sb.append("ON");
		} else {
			sb.append("OFF");
		}
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_SET_AUDIO);
	}

	/**
	 * Computes a half-open channel range [first, last) for getSetCHString. A quad page 1 gives
	 * 5..9, which selects ch5 to ch8. fourByfour selects the single channel pageIndex+1.
	 */
	public void setStreamChannel(int pageIndex, boolean fourByfour) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		if (!bOnPlayback) {
			sb.append("/showch.set?");
		} else {
			sb.append("/showpbch.set?");
		}
		int first_ch, last_ch;
		if (fourByfour) {
			first_ch = pageIndex + 1;
			last_ch = pageIndex + 2;
		} else {
			first_ch = QUAD_NUM * pageIndex + 1;
			last_ch = QUAD_NUM * pageIndex + 5;
		}
		// The bound is channel count + 1 because last is exclusive. With 8 channels, quad page 2
		// gives first 9, which is kept, and last 13, which is clamped to 9. The range is empty, so
		// only THREAD_ID is sent.
		if (first_ch < 1
				|| first_ch > loginInfo.getChannelNum() + 1) {
			first_ch = 1;
		}
		if (last_ch < 1
				|| last_ch > loginInfo.getChannelNum() + 1) {
			last_ch = loginInfo.getChannelNum() + 1;
		}

		sb.append(getSetCHString(first_ch, last_ch));
		// Each entry from getSetCHString already ends in "&", so THREAD_ID follows without a
		// separator.
		sb.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_SET_CH);
	}

	/**
	 * Maps the action to a keyword. The dome ID and protocol are looked up per channel from the
	 * stored login.
	 */
	public void sendDomeStart(int ch, int percentage, DomeActionEnum action) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/dome.set?");
		switch (action) {
		case DOME_MOVE_UP:
			sb.append("UP");
			break;
		case DOME_MOVE_DOWN:
			sb.append("DOWN");
			break;
		case DOME_MOVE_LEFT:
			sb.append("LEFT");
			break;
		case DOME_MOVE_RIGHT:
			sb.append("RIGHT");
			break;
		case DOME_ZOOM_IN:
			sb.append("ZOOM_IN");
			break;
		case DOME_ZOOM_OUT:
			sb.append("ZOOM_OUT");
			break;
		case DOME_AUTO_FOCUS:
			sb.append("AUTO_FOCUS");
			break;
		// Actions not listed send nothing and fire no callback.
		default:
			return;
		}
		sb.append("&PERCENTAGE=" + percentage);
		sb.append("&CH=" + ch);
		sb.append("&DOME_ID=" + loginInfo.getChannelDomeID(ch));
		sb.append("&DOME_PROTOCOL=" + loginInfo.getChannelDomeProtocol(ch));
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_DOME_CONTROL);
	}

	/**
	 * Dome replies share HTTP_DOME_CONTROL. onSuccess has no case for it and onFailed ignores it,
	 * so dome commands produce no callback either way.
	 */
	public void sendDomeStop(int ch) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/dome.set?STOP");
		sb.append("&CH=" + ch);
		sb.append("&DOME_ID=" + loginInfo.getChannelDomeID(ch));
		sb.append("&DOME_PROTOCOL=" + loginInfo.getChannelDomeProtocol(ch));
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_DOME_CONTROL);
	}

	/**
	 * Same parameters as sendDomeStop, with the preset ID placed in the query.
	 */
	public void sendGoPreset(int presetID, int ch) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/dome.set?GO_PRESET=" + presetID);
		sb.append("&CH=" + ch);
		sb.append("&DOME_ID=" + loginInfo.getChannelDomeID(ch));
		sb.append("&DOME_PROTOCOL=" + loginInfo.getChannelDomeProtocol(ch));
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_DOME_CONTROL);
	}

	// Playback
	public void getPBTime(boolean forFilter) {
		// Sent without a thread ID. forFilter picks the request code, so parsePBTime hands the
		// range to eventFilterListener instead of loginCB.
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/info.get?PBTime");
		if (!forFilter) {
			sendAsynCmd(sb.toString(), HTTP_GET_PBTIME);
		} else {
			sendAsynCmd(sb.toString(), HTTP_GET_PBTIME_FOREVENT);
		}
	}

	/**
	 * bOnPlayback is set only when the reply arrives, so channel commands sent before then still
	 * use the live endpoint.
	 */
	public void startPB(long startTime) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/Playback.set?START");
		sb.append("&StartTime=" + startTime);
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sb.toString(), HTTP_START_PB);
	}

	/**
	 * A reply containing "Success" or "SPEED" clears bOnPlayback and then calls onStopPB.
	 */
	public void stopPB() {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/Playback.set?STOP");
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sb.toString(), HTTP_STOP_PB);
	}

	/**
	 * The reply is turned into a speed label by parsePBSpeed.
	 */
	public void sendPBAction(int action) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		switch (action) {
		case PB_FASTFORWARD:
			sb.append("/Playback.set?FastForward");
			break;
		case PB_PAUSE:
			sb.append("/Playback.set?PAUSE");
			break;
		case PB_FASTBACKWARD:
			sb.append("/Playback.set?FastBackward");
			break;
		case PB_RESUME:
		default:
			sb.append("/Playback.set?RESUME");
			break;
		}
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sb.toString(), HTTP_PB_ACTION);
	}

	/**
	 * EVENT_REFRESH sends the same START query as EVENT_START, but under the update code. Its list
	 * therefore reaches onGetUpdateEventList, not onGetEventList.
	 */
	public void getEventList(int type) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		int request = HTTP_GET_EVENTLIST;
		switch (type) {
		case EVENT_START:
			sb.append("/event.get?START");
			request = HTTP_GET_EVENTLIST;
			break;
		case EVENT_NEXT:
			sb.append("/event.get?NEXT");
			request = HTTP_UPDATE_EVENTLIST;
			break;
		case EVENT_PRE:
			sb.append("/event.get?PRE");
			request = HTTP_UPDATE_EVENTLIST;
			break;
		case EVENT_REFRESH:
			sb.append("/event.get?START");
			request = HTTP_UPDATE_EVENTLIST;
			break;
		default:
			request = HTTP_UPDATE_EVENTLIST;
			break;
		}

		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sb.toString(), request);
	}

	/**
	 * A null filter behaves like EVENT_REFRESH. Channels are sent zero-based and -1 means all
	 * channels. For example, channel 3 with Motion and no dates gives
	 * /event.get?START&CH=2&Type=1&THREAD_ID=<id>.
	 */
	public void getEventListByFilter(EventFilterCondition filter) {
		if (filter == null) {
			getEventList(EVENT_REFRESH);
			return;
		}
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/event.get?START&");
		if (filter.getSelectedCH() != -1) {
			sb.append("CH=" + (filter.getSelectedCH() - 1) + "&");
		}
		if (filter.getSelectedType() != EventInfo.None) {
			int type = 0;
			switch (filter.getSelectedType()) {
			case 83:
				type = 3;
				break;
			case EventInfo.Motion:
				type = 1;
				break;
			case EventInfo.Loss:
				type = 2;
				break;
			default:
				type = 0;
				break;
			}
			sb.append("Type=" + type + "&");
		}
		if (filter.getSelectedStartCal() != null
				&& filter.getSelectedEndCal() != null) {
			// Calendar milliseconds are divided by 1000 to give Unix seconds. Both dates must be
			// set, or neither is sent.
			sb.append("&Start=" + (filter.getSelectedStartCal().getTimeInMillis()/1000) + "&End="
					+ (filter.getSelectedEndCal().getTimeInMillis()/1000) + "&");
		}
		sb.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_UPDATE_EVENTLIST);
	}

	public EventInfo getCurrentEvent() {
		return currentRequestEvent;
	}

	/**
	 * A reply is accepted when it contains "Success" or "SPEED", and then calls
	 * onStartEventSuccess.
	 */
	public void startEvent(EventInfo info) {
		currentRequestEvent = info;
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/event.set?Index=" + info.getPlayIndex());
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sb.toString(), HTTP_START_EVENT);
	}

	/**
	 * Sent without a thread ID. The reply goes to parseRelayoutStatus.
	 */
	public void getRelayoutStatus() {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/info.get?RelayOutStatus");
		sendAsynCmd(sb.toString(), HTTP_GET_RELAYOUT_STATUS);
	}

	/**
	 * The relay index goes inside the brackets: num 0 with on 1 gives RELAYOUT[0]=1. The reply is
	 * exempt from the "Success" check, so relayoutListener must be set.
	 */
	public void setRelayout(int num, int on) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/RelayOut.set?RELAYOUT[" + num + "]=" + on);
		sb.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sb.toString(), HTTP_SET_RELAYOUT_STATUS);
	}

	/**
	 * Returns without sending when no login is stored. Otherwise it writes 0 for every channel
	 * 1..N on the endpoint that matches the playback state; with 2 channels this is
	 * ch1=0&ch2=0&THREAD_ID=<id>.
	 */
	public void stopAllStream() {
		if (loginInfo == null) {
			return;
		}
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		if (!bOnPlayback) {
			sb.append("/showch.set?");
		} else {
			sb.append("/showpbch.set?");
		}
		int channelNum = loginInfo.getChannelNum();
		for (int i = 0; i < channelNum; i++) {
			sb.append("ch" + (i + 1) + "=0&");
		}
		sb.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_SET_CH);
	}

	/**
	 * The reply is parsed into a DVRConfig, which needs loginInfo.
	 */
	public void getMenuConfig() {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/auth/config.get");
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_GET_MENU_CONFIG);

	}

	/**
	 * param is appended as is and THREAD_ID follows directly, so param must end with its own "&".
	 */
	public void setMenuConfig(String param) {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/auth/config.set?");
		sb.append(param);
		sb.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_SET_MENU_CONFIG);
	}

	/**
	 * onSuccess accepts this reply but takes no action on it.
	 */
	public void getCameraTitle() {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/info.get?CAMERA_TITLE&");
		sb.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sb.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sb.toString(), HTTP_GET_CAMERA_TITLE);
	}

	/**
	 * Builds the live-video URL without sending it. It covers channels 1 to 4 (range 1..5), with
	 * stream numbers taken from the current flags.
	 */
	public String getStartStreamerURL() {
		StringBuffer sb = new StringBuffer("http://");
		sb.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sb.append("/video.vdo?action=live&");
		sb.append(getSetCHString(1, 5));
		sb.append("THREAD_ID=" + loginInfo.getThreadID());
		return sb.toString();
	}

	/**
	 * Returns an unstarted SyncHttpRequest that has the site cookie store and, when asked,
	 * credentials.
	 */
	private SyncHttpRequest sendCmd(String cmd, boolean ifAddAuthInfo) {
		SyncHttpRequest request = new SyncHttpRequest();
		HttpGet http = new HttpGet(cmd);
		HttpHost httpHost = new HttpHost(bookmarkData.getAddress(),
				bookmarkData.getPort());
		UsernamePasswordCredentials creds = null;
		if (ifAddAuthInfo) {
			creds = new UsernamePasswordCredentials(bookmarkData.getUsername(),
					bookmarkData.getPassword());
		}
		request.initWithArgs(httpHost, creds, http,
				GlobalSetting.getInstance().getCookieStore(siteIndex));
		return request;
	}

	/**
	 * Returns an unstarted connection; the caller runs startRequest. No cookie store is attached.
	 */
	private SyncHttpURLConnection sendSyncURLConnectionCmd(String cmd,
			boolean ifAddAuthInfo) {
		SyncHttpURLConnection request = new SyncHttpURLConnection();
		if (ifAddAuthInfo) {
			request.initUserPwd(bookmarkData.getUsername(),
					bookmarkData.getPassword());
		}
		request.initHostPort(bookmarkData.getAddress(), bookmarkData.getPort());
		request.initCMD("GET", cmd);
		return request;
	}

	// The request code is passed back to onSuccess / onFailed
	private void sendAsynCmd(String cmd, int request) {
		// Always sends credentials and the site cookie store. cmd may be a bare path, as in
		// logout, or a full URL; the HttpHost from the bookmark gives the target for a path.
		AsynHttpRequest r = new AsynHttpRequest(this);
		HttpGet http = new HttpGet(cmd);
		HttpHost httpHost = new HttpHost(bookmarkData.getAddress(),
				bookmarkData.getPort());
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
				bookmarkData.getUsername(), bookmarkData.getPassword());
		r.initWithArgs(httpHost, creds, http, request,
				GlobalSetting.getInstance().getCookieStore(siteIndex));
		r.start();
	}

	/**
	 * Static and tied to no instance. It applies the same suffix rule that forces port 80, but
	 * lowercases with the default locale. Integer.parseInt throws NumberFormatException for a
	 * non-numeric port. No credentials or cookie store are sent, and the reply goes to the
	 * caller's listener under HTTP_NO_NEED_TO_MARK.
	 */
	public static AsynHttpRequest getAccount(String address, String port,
			String tokenValue,IHttpRequestCallback listener) {
		if (address.toLowerCase(Locale.getDefault()).contains(
				".ddns.iview-ddns.com")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".ddns3.jalsaria.com.tw")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".ddns-tvr.net")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".dns.devcon-security.com")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".ddns.specoddns.net")) {
			port = 80+"";
		}
		StringBuffer sb = new StringBuffer("http://");
		sb.append(address + ":" + port + "/index?ssotkp=" + tokenValue);
		AsynHttpRequest request = new AsynHttpRequest(listener);
		HttpGet http = new HttpGet(sb.toString());
		HttpHost httpHost = new HttpHost(address, Integer.parseInt(port));
		request.initWithArgs(httpHost, null, http, HTTP_NO_NEED_TO_MARK, null);
		request.start();
		return request;
	}
	
	/**
	 * Same pattern as getAccount, querying /info.get?MAC.
	 */
	public static AsynHttpRequest getMACAddress(String address, String port,IHttpRequestCallback listener) {
		if (address.toLowerCase(Locale.getDefault()).contains(
				".ddns.iview-ddns.com")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".ddns3.jalsaria.com.tw")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".ddns-tvr.net")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".dns.devcon-security.com")
				|| address.toLowerCase(Locale.getDefault()).contains(
						".ddns.specoddns.net")) {
			port = 80+"";
		}
		StringBuffer sb = new StringBuffer("http://");
		sb.append(address + ":" + port + "/info.get?MAC");
		AsynHttpRequest request = new AsynHttpRequest(listener);
		HttpGet http = new HttpGet(sb.toString());
		HttpHost httpHost = new HttpHost(address, Integer.parseInt(port));
		request.initWithArgs(httpHost, null, http, HTTP_NO_NEED_TO_MARK, null);
		request.start();
		return request;
	}
	
	/**
	 * A reply counts as successful when it contains "Success". The codes exempt from that check
	 * are the data replies (login, playback time, event lists, relay status, menu config, camera
	 * title) and the dual-stream, audio and relay-set replies. The playback start, stop, action
	 * and start-event replies are exempt only when they contain "SPEED".
	 */
	@Override
	public void onSuccess(int request, String response) {
		if (loginCB == null) {
			return;
		}
		boolean success = false;
		if (response.contains("Success")) {
			success = true;
		}
		if (!success && request != HTTP_DVRCMD_LOGIN
				&& request != HTTP_GET_PBTIME
				&& request != HTTP_GET_PBTIME_FOREVENT
				&& !(request == HTTP_PB_ACTION && response
						.contains("SPEED")) && request != HTTP_GET_EVENTLIST && request != HTTP_UPDATE_EVENTLIST && !(request == HTTP_START_PB && response
				.contains("SPEED")) && !(request == HTTP_STOP_PB && response
				.contains("SPEED")) 
				&& request != HTTP_GET_RELAYOUT_STATUS
				&& request != HTTP_GET_MENU_CONFIG
				&& !(request == HTTP_START_EVENT && response.contains("SPEED"))
				&& request != HTTP_GET_CAMERA_TITLE
				&& request != HTTP_SET_DUALSTREAM
				&& request != HTTP_SET_AUDIO
				&& request != HTTP_SET_RELAYOUT_STATUS) {
			// Codes that are not exempt fail with ERROR_UNSUPPORT when the reply says
			// "Unsupported", and with ERROR_NON_SUCCESS otherwise.
			if (response.contains("Unsupported")) {
				onFailed(request, ErrorEnum.ERROR_UNSUPPORT.ordinal());
			} else {
				onFailed(request, ErrorEnum.ERROR_NON_SUCCESS.ordinal());
			}
			return;
		}
		// A playback action reply that mentions both "Command" and "error" fails even though it
		// passed the exemption through "SPEED".
		if (response.contains("Command") && response.contains("error")
				&& request == HTTP_PB_ACTION) {
			onFailed(request, ErrorEnum.ERROR_UNKNOW.ordinal());
			return;
		}
		switch (request) {
		case HTTP_DVRCMD_LOGIN:
			dealWithLoginResult(response);
			break;
		case HTTP_DVRCMD_LOGOUT:
			loginCB.onLogoutSuccess();
			break;
		case HTTP_SET_DUALSTREAM:
			loginCB.onSetDualStreamSuccess();
			break;
		case HTTP_SET_AUDIO:
			loginCB.onSetAudioSuccess();
			break;
		case HTTP_START_PB:
			// The flag changes before the callback, so the callback already sees the new playback
			// state.
			bOnPlayback = true;
			loginCB.onStartPB();
			break;
		case HTTP_STOP_PB:
			bOnPlayback = false;
			loginCB.onStopPB();
			break;
		case HTTP_GET_PBTIME:
		case HTTP_GET_PBTIME_FOREVENT:
			parsePBTime(response,
					request == HTTP_GET_PBTIME_FOREVENT);
			break;
		case HTTP_GET_EVENTLIST:
		case HTTP_UPDATE_EVENTLIST:
			parseEventList(response, request);
			break;
		case HTTP_START_EVENT:
			loginCB.onStartEventSuccess();
			break;
		case HTTP_PB_ACTION:
			parsePBSpeed(response);
			break;
		case HTTP_GET_RELAYOUT_STATUS:
			parseRelayoutStatus(response);
			break;
		case HTTP_SET_RELAYOUT_STATUS:
			relayoutListener.onSetRelayoutSuccess();
			break;
		case HTTP_GET_MENU_CONFIG:
			parserConfiguration(response);
			break;
		case HTTP_SET_MENU_CONFIG:
			menuConfigListener.onSetMenuSuccess();
			break;
		case HTTP_GET_CAMERA_TITLE:
		default:
			break;
		}
	}

	/**
	 * Routes failures by request code. Many playback, event and config codes collapse to
	 * onOperationFailed with no error code. Codes with no case, such as dome, bandwidth, channel
	 * set, camera title and start event, are dropped.
	 */
	@Override
	public void onFailed(int request, int errorCode) {
		switch (request) {
		case HTTP_DVRCMD_LOGIN:
			// For this OEM type, an authentication failure is reported as the wrong device.
			if (appSetting.getOEMType() == OEMID.OEM_PCO
					&& errorCode == ErrorEnum.ERROR_AUTH.ordinal()) {
				errorCode = ErrorEnum.ERROR_WRONGDEVICE.ordinal();
			}
			loginCB.onLoginFailed(errorCode);
			break;
		case HTTP_DVRCMD_LOGOUT:
			loginCB.onLogoutFailed(errorCode);
			break;
		case HTTP_SET_DUALSTREAM:
			loginCB.onSetDualStreamFailed(errorCode);
			break;
		case HTTP_SET_AUDIO:
			loginCB.onSetAudioFailed(errorCode);
			break;
		case HTTP_START_PB:
		case HTTP_STOP_PB:
		case HTTP_GET_PBTIME:
		case HTTP_GET_EVENTLIST:
		case HTTP_UPDATE_EVENTLIST:
		case HTTP_PB_ACTION:
		case HTTP_GET_PBTIME_FOREVENT:
		case HTTP_GET_MENU_CONFIG:
			loginCB.onOperationFailed();
			break;
		case HTTP_GET_RELAYOUT_STATUS:
			loginCB.onGetRelayoutFailed(errorCode);
			break;
		case HTTP_SET_RELAYOUT_STATUS:
			relayoutListener.onSetRelayoutFailed();
			break;
		case HTTP_SET_MENU_CONFIG:
			menuConfigListener.onSetMenuFailed(errorCode);
			break;
		default:
			break;
		}
	}

	/**
	 * A parse error fails login with the parser's code. loginInfo is stored before the brand
	 * check, so getLoginInfo returns it even when the brand is rejected.
	 */
	public void dealWithLoginResult(String response) {
		DVRLogin loginData = new DVRLogin();
		int result = loginData.parsingLoginHTML(response);
		if (result != ErrorEnum.ERROR_NONE.ordinal()) {
			onFailed(HTTP_DVRCMD_LOGIN, result);
			return;
		}
		loginInfo = loginData;
		boolean match = BrandID.checkIfFitBrandID(appSetting.getOEMType(),
				loginInfo.getBrandID());
		if (!match) {
			onFailed(HTTP_DVRCMD_LOGIN,
					ErrorEnum.ERROR_BRANDID.ordinal());
			return;
		}
		// Missing versions are fetched synchronously before onLoginSuccess. Their error codes are
		// not checked.
		if (loginInfo.getHwVer() == null) {
			infoGetHWVer();
		}
		if (loginInfo.getSwVer() == null) {
			infoGetSWVer();
		}
		loginCB.onLoginSuccess();
	}

	public DVRLogin getLoginInfo() {
		return loginInfo;
	}

	public boolean isOnPlayback() {
		return bOnPlayback;
	}

	/**
	 * Flips the flag instead of setting it, so two calls restore the first state.
	 */
	public void setIsOnMainStreamStatus() {
		bOnMainStream = !bOnMainStream;
	}

	public boolean isOnMainStream() {
		return bOnMainStream;
	}

	/**
	 * Marks playback without a START_PB reply. Only a STOP_PB reply clears it.
	 */
	public void setInPBWhenEvent() {
		bOnPlayback = true;
	}

	/**
	 * For each channel in [start, last) it picks the main ("m") or sub ("s") stream number.
	 * Switch-capable devices use "s" while bOnMainStream is true. Otherwise IP-camera channels use
	 * "s" in live view with sub-stream support, or in playback with playback dual streams. With
	 * the default base, channels 1 to 3 all on "m" give ch1=1&ch2=1&.
	 */
	private String getSetCHString(int start, int last) {
		StringBuffer sb = new StringBuffer();
		for (int i = start; i < last; i++) {
			String streamType = getmodelstream("m", i);
			if (loginInfo.isSupportSwitchStreamType()) {
				if (bOnMainStream) {
					streamType = getmodelstream("s", i);
				}
			} else if (!bOnPlayback && loginInfo.isSupportSubStream()) {
				if (loginInfo.isIPCamChannel(i)) {
					streamType = getmodelstream("s", i);
				}
			} else if (bOnPlayback && loginInfo.isPBDualStreamable()) {
				if (loginInfo.isIPCamChannel(i)) {
					streamType = getmodelstream("s", i);
				}
			}
			sb.append("ch" + i + "=" + streamType);
		}
		return sb.toString();
	}

	/**
	 * Returns the stream number followed by "&". The base is 1. For the listed models, channels
	 * numbered up to channel count minus IP-camera count use base 0. "s" adds 1. For model 96 with
	 * 8 channels and 4 IP cameras, ch3 gives "0&" or "1&", and ch6 gives "1&" or "2&".
	 */
	private String getmodelstream(String streamtype, int channelNum) {
		int mainsubtype = 1;
		int mainsubstream = 1;
		int modelno = loginInfo.getModelID();
		// These models use stream 0 as main stream on their analog channels
		if (modelno == 96
				|| modelno == 97
				|| modelno == 100
				|| modelno == 107
				|| modelno == 152
				|| modelno == 104
				|| modelno == 105
				|| modelno == 120
				|| modelno == 121) {
			if (channelNum <= loginInfo.getChannelNum()
					- loginInfo.getNumOfIPCam()) {
				mainsubstream = 0;
			}
		}
		// Any type other than m or s returns "1&".
		switch (streamtype.toLowerCase()) {
		case "m":
			return mainsubstream + "&";

		case "s":
			mainsubstream += mainsubtype;
			return mainsubstream + "&";

		default:
			return "1&";
		}
	}

	/**
	 * A reply without both times, or with start >= end, reports onGetNoPB. For example, StartTime
	 * 100 and EndTime 100 means no playback. The values are passed on exactly as parsed.
	 */
	private void parsePBTime(String response, boolean forFilter) {
		if (response == null) {
			loginCB.onGetNoPB();
			return;
		}
		int startIndex = response.indexOf("StartTime");
		if (startIndex == -1) {
			loginCB.onGetNoPB();
			return;
		}
		String startTime = StringParser.ParseString(response, "StartTime");
		String endTime = StringParser.ParseString(response, "EndTime");
		if (startTime == null || endTime == null) {
			loginCB.onGetNoPB();
			return;
		}
		long s = Long.parseLong(startTime);
		long e = Long.parseLong(endTime);
		if (s >= e) {
			loginCB.onGetNoPB();
			return;
		}
		if (!forFilter) {
			loginCB.onGetPBTime(s, e);
		} else {
			// eventFilterListener must be set when forFilter is used.
			eventFilterListener.onGetPBTime(s, e);
		}
	}

	/**
	 * A non-zero parser result reports onGetEventListFailed. Without a listener, results and
	 * failures are dropped.
	 */
	private void parseEventList(String response, int request) {
		EventList list = new EventList();
		int result = list.parseEventListHTML(response);
		if (result != 0) {
			if (eventListListener != null) {
				eventListListener.onGetEventListFailed(result);
			}
			return;
		}
		if (eventListListener != null) {
			if (HTTP_GET_EVENTLIST == request) {
				eventListListener.onGetEventList(list);
			} else {
				eventListListener.onGetUpdateEventList(list);
			}
		}
	}

	/**
	 * Drops the first three characters of the SPEED value and marks reverse when it contains "<".
	 * "<<<4" becomes "-4X" and "abc4" becomes "4X".
	 */
	private void parsePBSpeed(String response) {
		String speed = StringParser.ParseString(response, "SPEED");
		if (speed == null) {
			onFailed(HTTP_PB_ACTION, ErrorEnum.ERROR_UNKNOW.ordinal());
			return;
		}
		String num = speed.substring(3);
		if (speed.contains("<")) {
			num = "-" + num + "X";
		} else {
			num = num + "X";
		}
		loginCB.onGetPBActionResult(num);
	}

	/**
	 * Reads TotalRelayOut and then one key per relay, lettered from A. A total of 3 reads
	 * RelayOutA, RelayOutB and RelayOutC. A total below 1 is reported as unsupported, and any
	 * missing or non-numeric value ends in onOperationFailed.
	 */
	private void parseRelayoutStatus(String response) {
		String totalString = StringParser.ParseString(response,
				"TotalRelayOut");
		try {
			int totalRelayout = Integer.parseInt(totalString);
			if (totalRelayout < 1) {
				onFailed(HTTP_GET_RELAYOUT_STATUS, ErrorEnum.ERROR_UNSUPPORT.ordinal());
				return;
			}
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < totalRelayout; i++) {
				String temp = StringParser.ParseString(response, "RelayOut"
						+ (char) ('A' + i));
				list.add(Integer.parseInt(temp));
			}
			loginCB.onGetRelayoutStatus(list);
		} catch (Exception e) {
			loginCB.onOperationFailed();
		}
	}

	/**
	 * Parses with the stored login as context. A non-zero result reports onOperationFailed.
	 */
	private void parserConfiguration(String response) {
		DVRConfig config = new DVRConfig();
		int result = config.parsingCoinfigHTML(response, loginInfo);
		if (result != 0) {
			loginCB.onOperationFailed();
			return;
		}
		loginCB.onGetMenuConfig(config);
	}

	@Override
	public void needToGetCompany() {
	}

	/**
	 * The store passed in is not kept. Requests use the GlobalSetting store for siteIndex instead.
	 */
	@Override
	public void onGetCookieStore(CookieStore store) {
	}

}
