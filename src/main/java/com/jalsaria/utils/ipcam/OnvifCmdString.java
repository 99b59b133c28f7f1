package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;

import java.util.Date;

/** The ONVIF SOAP requests OnvifUtility sends. Only the members its callers use so far ("" is "nothing to send"); the IP-camera issue fills them. */
public class OnvifCmdString {
	public String GetDayTimeXmlString() { return ""; }
	public String GetDeviceInfoXmlString() { return ""; }
	public String GetMediaCapabilityXmlString() { return ""; }
	public String GetPTZCapabilityXmlString() { return ""; }
	public String GetProfilesXmlString(String user, String pwd, Date now) { return ""; }
	public String GetNodesXmlString(String user, String pwd, Date now) { return ""; }
	public String GetStreamUriXmlString(String user, String pwd, Date now, String profileToken) { return ""; }
	public String GetPtzMoveXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, DomeActionEnum action, double speed) { return ""; }
	public String GetPtzZoomXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, DomeActionEnum action) { return ""; }
	public String GetPtzGotoPresetXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, int position) { return ""; }
	public String GetPtzSetPresetXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, int position) { return ""; }
}
