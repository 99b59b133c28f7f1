/*
 * Parses a device's login response into connection details: session ID, model, brand, channel
 * count, per-channel dome settings and titles, total PPS and stream capabilities. The getters take
 * 1-based channel numbers. parsingLoginHTML must succeed first. setSwVer is called after it,
 * because it relies on the sub-stream flag and device type found during parsing to set the
 * playback sub-stream and event filter flags. Several result codes share one ErrorEnum ordinal, so
 * PARSER_EXCEPTION and PARSER_NULL_STR have the same value.
 */
package com.jalsaria.model;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.ModelID;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.StringParser;

public class DVRLogin {

	public static final int PARSER_EXCEPTION 		  = ErrorEnum.ERROR_PARSINGLOGIN.ordinal();
	public static final int PARSER_SUCCESS   		  = ErrorEnum.ERROR_NONE.ordinal();
	public static final int PARSER_NULL_STR   	   	  = ErrorEnum.ERROR_PARSINGLOGIN.ordinal();
	public static final int PARSER_CONNECTION_FULL 	  = ErrorEnum.ERROR_CONNFULL.ordinal();
	public static final int PARSER_ADMIN_ONLINE 	  = ErrorEnum.ERROR_ADMINONLINE.ordinal();
	public static final int PARSER_AUTH_FAIL 		  = ErrorEnum.ERROR_AUTH.ordinal();
	public static final int PARSER_BRAND_PROTECTION    = ErrorEnum.ERROR_BRANDID.ordinal();
	
	public static final int NOT_VSS    = 0;
	public static final int VSS_NORMAL = 1;
	public static final int VSS_A_SERIES = 2;
	
	private String threadID = null;
	private String swVer    = null;
	private String hwVer    = null;
	private int modelID     = 0;
	private int brandID     = 0;
	private int channelNum  = 0;
	private int totalIPCamNum = 0;
	private int[] domeProtocol;
	private String[] domeProtocolName;
	private int[] domeID;
	private float totalPPS  = 0;
	private boolean streamMPEG4 = true;
	private int vssType = NOT_VSS;
	private String[] cameraTitle;
	private boolean dataAvailable = false;
	private boolean bSupportSubStream = true;
	private boolean bIsPBSubStreamable = false;
	private boolean bSupportDS = true;
	private boolean bSupportSwitchStreamType = false;
	private boolean bSupportRealEventFilter = false;
	
	public DVRLogin(){

	}
	
	public int parsingLoginHTML(String loginStr) {

		// Known error phrases are checked before any parsing, so a response containing one returns
		// its code with no field changed; both "connecting full" and "Limit Reached" give the
		// connection-full code.
		if ( loginStr == null ){
			return PARSER_NULL_STR;
		} else if( loginStr.contains("connecting full") ) {
			return PARSER_CONNECTION_FULL;
		} else if( loginStr.contains("Limit Reached") ) {
			return PARSER_CONNECTION_FULL;
		} else if( loginStr.contains("another administrator" )) {
			return PARSER_ADMIN_ONLINE;
		} else if( loginStr.contains("Authentication Error") ) {
			return PARSER_AUTH_FAIL;
		} 
			
		try {

			threadID  = StringParser.ParseString(loginStr, "ID", true);
			
			modelID   = Integer.parseInt(StringParser.ParseString(loginStr, "MODEL_ID", true));
			// The model table decides sub-stream and dual-stream support; a "DualStream" value of
			// "1" below can still turn dual stream on for a model the table excludes.
			if( ModelID.checkIfSupportSubStream(modelID) == false ) {
				bSupportSubStream = false;
			} else {
				bSupportSubStream = true;
			}	
			
			if( ModelID.checkIfSupportDualStream(modelID) == false ) {
				bSupportDS = false;
			} else {
				bSupportDS = true;
			}	
			
			// Only ever set to true here, so it stays true after a later parse of a model without
			// that support on the same object.
			if (modelID == 80 || bSupportSubStream) {
				bSupportSwitchStreamType = true;
			}
			
			String strDS = StringParser.ParseString(loginStr, "DualStream", false);
			if (strDS.equals("1")) {
				bSupportDS = true;
			}
			
			brandID   = Integer.parseInt(StringParser.ParseString(loginStr, "BRAND_ID", true));
			channelNum= Integer.parseInt(StringParser.ParseString(loginStr, "CHANNELS", true));
			DebugMessage.getInstance().debug("channelNum=" + channelNum, DebugMessage.DEBUG_NORMAL);

			String strTotalIPCamNum = StringParser.ParseString(loginStr, "TOTAL_IPCAM_NUM", false);
			// A missing or empty TOTAL_IPCAM_NUM means no IP cameras.
			if( strTotalIPCamNum.length() == 0 || strTotalIPCamNum.equals("") ) {
				totalIPCamNum = 0;
			} else {
				totalIPCamNum = Integer.parseInt(strTotalIPCamNum);
			}
			DebugMessage.getInstance().debug("totalIPCamNum=" + totalIPCamNum, DebugMessage.DEBUG_NORMAL);			
			
			// Each per-channel array is sized to channelNum before being filled, matching the
			// 1..channelNum bounds checks in the getters.
			domeProtocol = new int[channelNum];
			String domeProtocolStr = StringParser.ParseString(loginStr, "DOME_PROTOCOL", false);
			StringParser.ParseStringArray(domeProtocolStr, ",", channelNum, domeProtocol);
			
			domeProtocolName = new String[channelNum];
			String domeProtocolNameStr = StringParser.ParseString(loginStr, "DOME_PROTOCOL_NAME", false);
			StringParser.ParseStringArray(domeProtocolNameStr, ",", channelNum, domeProtocolName);
			
			domeID = new int[channelNum];
			String domeIDStr = StringParser.ParseString(loginStr, "DOME_ID", false);
			StringParser.ParseStringArray(domeIDStr, ",", channelNum, domeID);
			
			// The device is not VSS unless the dual-stream tag is present; the A-series tag
			// overrides either result.
			if (loginStr.indexOf("SUPPORT_DUALSTREAM=[TRUE]") == -1) {
				vssType = NOT_VSS;
			} else {
				vssType = VSS_NORMAL;
			}
			
			if (loginStr.indexOf("DEVICETYPE=[ASERIES]") != -1) {
				vssType = VSS_A_SERIES;
			}
			
			cameraTitle = new String[channelNum];
			String cameraTitleStr = StringParser.ParseString(loginStr,"CAMERA_TITLE",false);
			StringParser.ParseStringArray(cameraTitleStr, ",", channelNum, cameraTitle);
			
			// Empty titles become "---". A title containing '%' is read as hex pieces taken in
			// pairs, with the second piece of each pair written first, giving one character per
			// pair. For example, "%41%00" splits into "", "41", "00" and yields "0041", i.e. 'A'.
			// An odd number of pieces after the first throws, and the whole parse then returns
			// PARSER_EXCEPTION.
			for(int i = 0 ; i < channelNum ; i++){
				if(cameraTitle[i].length() == 0){
					cameraTitle[i] = "---";
				} else if(cameraTitle[i].contains("%")){
					String[] arr = cameraTitle[i].split("%");
					String tmpTitle = "";
					for(int j = 1 ; j < arr.length ; j+=2){
						tmpTitle += (char)Integer.parseInt(arr[j+1]+arr[j], 16);
					}
					cameraTitle[i] = tmpTitle;
				}
			}
			
			String totalPPSStr = StringParser.ParseString(loginStr,"TOTAL_PPS", true);
			totalPPS = Float.parseFloat(totalPPSStr);

			hwVer = StringParser.ParseString(loginStr,"HW_VER");
			swVer = StringParser.ParseString(loginStr,"SW_VER");
			
			// An MJPEG or TRANSCODER value of "1" switches the stream off MPEG-4; nothing here
			// sets it back to true.
			String strMPEG4Format = StringParser.ParseString(loginStr,"MJPEG",false);
			if (!strMPEG4Format.equals("") && strMPEG4Format.equals("1"))
				streamMPEG4 = false;

			String strTranscodeFormat = StringParser.ParseString(loginStr,"TRANSCODER",false);
			if (!strTranscodeFormat.equals("") && strTranscodeFormat.equals("1"))
				streamMPEG4 = false;
			
		} catch( Exception e ) {	
			DebugMessage.getInstance().debug("exception happens = " + e, DebugMessage.DEBUG_EXCEPTION);
			return PARSER_EXCEPTION;
		}
		
		dataAvailable = true;
		return PARSER_SUCCESS;
	}
	
	public boolean isAvailable() {
		return dataAvailable;
	}
	
	public String getThreadID(){
		return threadID;
	}
	
	public int getModelID(){
		return modelID;
	}
	
	public int getBrandID(){
		return brandID;
	}
		
	public int getChannelNum(){
		return channelNum;
	}
	
	/**
	 * IP cameras take the last totalIPCamNum of the 1-based channels, so 16 channels with 4 IP
	 * cameras gives true for channels 13-16.
	 */
	public boolean isIPCamChannel(int ch) {
		if( totalIPCamNum == 0 ) {
			return false;
		} else {
			if( ch > (channelNum-totalIPCamNum) ) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public int getNumOfIPCam() {
		return totalIPCamNum;
	}
	
	/**
	 * Channels outside 1..channelNum return 0 instead of indexing the array.
	 */
	public int getChannelDomeProtocol( int ch ) { 
		if( ( ch > channelNum ) || (ch <1 ) ) {
			return 0;
		} else {
			return domeProtocol[ch-1];
		}
	}

	public String[] getDomeProtocolName(){
		return domeProtocolName;
	}
	
	public int getChannelDomeID( int ch ) {
		if( ( ch > channelNum ) || (ch <1 ) ) {
			return 0;
		} else {
			return domeID[ch-1];
		}
	}
	
	/**
	 * Out-of-range channels return "unknow" rather than throwing.
	 */
	public String getChannelTitle(int i){
		if( ( i > channelNum ) || (i <1 ) ) {
			return "unknow";
		} else {
			return cameraTitle[i-1];
		}
	}
	
	public float getTotalPPS(){
		return totalPPS;
	}
	
	public boolean getStreamMpeg4() {
		return streamMPEG4;
	}
	
	public String getSwVer(){
		return swVer;
	}
	
	/**
	 * The text after the last '-' (the whole string if there is none) is the playback version. If
	 * it is longer than four characters and any character before its last four is above '0', both
	 * flags turn on; otherwise its last four characters are checked against the thresholds.
	 * Example: "-08300" reduces to "8300", which passes the two-stream threshold "8259" but not
	 * the event filter's "8858" on a non-VSS device. Without sub-stream support, or with an empty
	 * string, both sub-stream flags are cleared and the event filter flag is left as it was.
	 */
	public void setSwVer(String sw) {
		swVer = sw;
		
		if (!bSupportSubStream || sw.length()==0) {

			bIsPBSubStreamable = false;
			bSupportSubStream = false;
			
		} else {
			int idx = sw.lastIndexOf('-');
			String pb_version = sw.substring(idx+1);
			idx = pb_version.length();
			if (pb_version.length() > 4) {
				boolean bBoard = false;
				
				for (int i=0; i < idx-4; i++) {
					if (pb_version.charAt(i) > '0') {
						bBoard = true;
						break;
					}
				}
				
				if (bBoard) {
					bIsPBSubStreamable = true;
					bSupportRealEventFilter = true;
					return;
				} else {
					pb_version = pb_version.substring(idx-4);
				}
			}
			
			bIsPBSubStreamable = checkPBTwoStream(pb_version);
			bSupportRealEventFilter = checkRealEventFilter(pb_version);
		}
		
		return;
	}

	/**
	 * Compares as text, so the result follows numeric order only when both strings are four
	 * digits; VSS devices use their own threshold.
	 */
	private boolean checkPBTwoStream(String version) {		
		String condition = "8259";
		
		if (vssType != NOT_VSS) {
			condition = "0603";
		}
		
		if (version.compareTo(condition) >= 0) {
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Same text comparison as checkPBTwoStream, against the event filter thresholds.
	 */
	private boolean checkRealEventFilter(String version) {		
		String condition = "8858";
		
		if (vssType != NOT_VSS) {
			condition = "0601";
		}
		
		if (version.compareTo(condition) >= 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getHwVer(){
		return hwVer;
	}
	
	public void setHwVer(String hw){
		hwVer = hw;
	}

	public boolean isPBDualStreamable() {
		return bIsPBSubStreamable;
	}
	
	public boolean isSupportSubStream() {
		return bSupportSubStream;
	}
	
	public boolean isSupportDS() {
		return bSupportDS;
	}
	
	public boolean isSupportRealEventFilter() {
		return bSupportRealEventFilter;
	}
	
	public boolean isSupportSwitchStreamType() {
		return bSupportSwitchStreamType;	
	}
}
