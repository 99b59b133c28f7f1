/*
 * Builds the ONVIF SOAP request bodies as strings. Device queries such as the time, the info and
 * the capabilities go without a header. Profile, stream and PTZ requests get a WS-Security header
 * built by security(). Each PTZ request needs a Profile for its token and the PTZ WSDL namespace,
 * which envelope() adds as the tptz prefix. The time passed in is used as the token's creation
 * time, so the caller must have it before it builds any authenticated request.
 */
package com.jalsaria.utils.ipcam;

import android.util.Base64;

import com.jalsaria.constants.DomeActionEnum;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ONVIF SOAP requests OnvifUtility sends. The ones that need the camera's user carry a WS-Security UsernameToken:
 * PasswordDigest = Base64(SHA1(nonce + created + password)), created being the camera's time in UTC.
 * "" means there is nothing to send (no profile yet).
 */
public class OnvifCmdString {
	/**
	 * These prefixes (s, tds, trt, tt) are declared on every envelope. tptz is added only when a
	 * PTZ namespace is passed in.
	 */
	private static final String NS = "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
			+ " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"";

	/**
	 * An empty header gives an unauthenticated request. A null ptzWsdl leaves the tptz prefix
	 * undeclared, so only non-PTZ bodies may use null.
	 */
	private String envelope(String header, String body, String ptzWsdl) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope " + NS
				+ (ptzWsdl == null ? "" : " xmlns:tptz=\"" + ptzWsdl + "\"") + ">"
				+ header + "<s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/**
	 * A new 16-byte nonce is drawn on each call, so two calls with the same arguments give
	 * different digests. The digest hashes the raw nonce bytes, then the created text, then the
	 * password, in that order. The header carries the nonce in Base64.
	 */
	private String security(String user, String pwd, Date now) {
		try {
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			String created = utc.format(now);
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(nonce);
			sha1.update(created.getBytes("UTF-8"));
			sha1.update(pwd.getBytes("UTF-8"));
			return "<s:Header><Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
					+ "<UsernameToken><Username>" + user + "</Username>"
					+ "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
					+ Base64.encodeToString(sha1.digest(), Base64.NO_WRAP) + "</Password>"
					+ "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
					+ Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>"
					+ "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + created + "</Created>"
					+ "</UsernameToken></Security></s:Header>";
		} catch (Exception e) {
			// On any failure the header is dropped and the request goes out unauthenticated.
			return "";
		}
	}

	/**
	 * Sent without a header; its reply gives the camera time that the authenticated requests need.
	 */
	public String GetDayTimeXmlString() {
		return envelope("", "<tds:GetSystemDateAndTime/>", null);
	}

	public String GetDeviceInfoXmlString() {
		return envelope("", "<tds:GetDeviceInformation/>", null);
	}

	/**
	 * Media and PTZ capabilities are asked for separately, with the same body and a different
	 * Category.
	 */
	public String GetMediaCapabilityXmlString() {
		return envelope("", "<tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities>", null);
	}

	public String GetPTZCapabilityXmlString() {
		return envelope("", "<tds:GetCapabilities><tds:Category>PTZ</tds:Category></tds:GetCapabilities>", null);
	}

	public String GetProfilesXmlString(String user, String pwd, Date now) {
		return envelope(security(user, pwd, now), "<trt:GetProfiles/>", null);
	}

	public String GetNodesXmlString(String user, String pwd, Date now) {
		return envelope(security(user, pwd, now), "<tptz:GetNodes/>", "http://www.onvif.org/ver20/ptz/wsdl");
	}

	/**
	 * Asks for an RTSP URI over unicast RTP for the given profile token.
	 */
	public String GetStreamUriXmlString(String user, String pwd, Date now, String profileToken) {
		return envelope(security(user, pwd, now), "<trt:GetStreamUri><trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream>"
				+ "<tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup>"
				+ "<trt:ProfileToken>" + profileToken + "</trt:ProfileToken></trt:GetStreamUri>", null);
	}

	/** a ContinuousMove at speed for a direction, a Stop of the pan and tilt for DOME_MOVE_STOP */
	public String GetPtzMoveXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, DomeActionEnum action, double speed) {
		// With no profile yet there is no token to send, so the caller gets "" and sends nothing.
		if (profile == null) {
			return "";
		}
		if (action == DomeActionEnum.DOME_MOVE_STOP) {
			return stop(user, pwd, now, ptzWsdl, profile, true, false);
		}
		// Left and down negate the speed, while right and up use it as is. Any other action leaves
		// both axes at 0. For example, DOME_MOVE_LEFT at speed 0.5 gives x="-0.5" y="0.0".
		double x = action == DomeActionEnum.DOME_MOVE_LEFT ? -speed : action == DomeActionEnum.DOME_MOVE_RIGHT ? speed : 0;
		double y = action == DomeActionEnum.DOME_MOVE_DOWN ? -speed : action == DomeActionEnum.DOME_MOVE_UP ? speed : 0;
		return envelope(security(user, pwd, now), "<tptz:ContinuousMove><tptz:ProfileToken>" + profile.Token + "</tptz:ProfileToken>"
				+ "<tptz:Velocity><tt:PanTilt x=\"" + x + "\" y=\"" + y + "\"/></tptz:Velocity></tptz:ContinuousMove>", ptzWsdl);
	}

	/** a ContinuousMove of the zoom in or out, a Stop of the zoom for DOME_ZOOM_STOP */
	public String GetPtzZoomXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, DomeActionEnum action) {
		if (profile == null) {
			return "";
		}
		if (action == DomeActionEnum.DOME_ZOOM_STOP) {
			return stop(user, pwd, now, ptzWsdl, profile, false, true);
		}
		// Zoom in uses the profile's maximum zoom limit as the velocity, and zoom out uses its
		// minimum. If that limit is 0 it falls back to ±1, so Max 0 with DOME_ZOOM_IN sends
		// x="1.0".
		double zoom = action == DomeActionEnum.DOME_ZOOM_IN ? profile.PTZ_ZoomLimit.Max : profile.PTZ_ZoomLimit.Min;
		if (zoom == 0) {
			zoom = action == DomeActionEnum.DOME_ZOOM_IN ? 1 : -1;
		}
		return envelope(security(user, pwd, now), "<tptz:ContinuousMove><tptz:ProfileToken>" + profile.Token + "</tptz:ProfileToken>"
				+ "<tptz:Velocity><tt:Zoom x=\"" + zoom + "\"/></tptz:Velocity></tptz:ContinuousMove>", ptzWsdl);
	}

	/**
	 * The two flags pick which axes stop. A move stop passes (true, false) and a zoom stop passes
	 * (false, true), so stopping one axis leaves the other running.
	 */
	private String stop(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, boolean panTilt, boolean zoom) {
		return envelope(security(user, pwd, now), "<tptz:Stop><tptz:ProfileToken>" + profile.Token + "</tptz:ProfileToken>"
				+ "<tptz:PanTilt>" + panTilt + "</tptz:PanTilt><tptz:Zoom>" + zoom + "</tptz:Zoom></tptz:Stop>", ptzWsdl);
	}

	/**
	 * The preset number is sent as the token text, so position 3 gives
	 * <tptz:PresetToken>3</tptz:PresetToken>. SetPreset below uses the same token form.
	 */
	public String GetPtzGotoPresetXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, int position) {
		if (profile == null) {
			return "";
		}
		return envelope(security(user, pwd, now), "<tptz:GotoPreset><tptz:ProfileToken>" + profile.Token + "</tptz:ProfileToken>"
				+ "<tptz:PresetToken>" + position + "</tptz:PresetToken></tptz:GotoPreset>", ptzWsdl);
	}

	public String GetPtzSetPresetXmlString(String user, String pwd, Date now, String ptzWsdl, OnvifUtility.Profile profile, int position) {
		if (profile == null) {
			return "";
		}
		return envelope(security(user, pwd, now), "<tptz:SetPreset><tptz:ProfileToken>" + profile.Token + "</tptz:ProfileToken>"
				+ "<tptz:PresetToken>" + position + "</tptz:PresetToken></tptz:SetPreset>", ptzWsdl);
	}
}
