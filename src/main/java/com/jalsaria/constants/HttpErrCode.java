/*
 * Names the integer error codes for HTTP exchanges with a device, covering connection, login,
 * playback, dome control, configuration, audio, stream and version failures.
 */
package com.jalsaria.constants;

public class HttpErrCode {
	
	/**
	 * Zero means no error; the codes are not consecutive, with 6 to 10, 13 to 20, 29 and 30
	 * unused, and each value appears only once.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CLOSE = 1;
	public static final int ERROR_CONNNOTFOUND = 2;
	public static final int ERROR_PORTDEFIED = 3;
	public static final int ERROR_AUTHSECUIRTY = 4;
	public static final int ERROR_NETWORK = 5;
	/**
	 * Declared out of numeric order, with 12 before 11, so rely on the values and not the position
	 * in the list.
	 */
	public static final int ERROR_WRONGDEVICE = 12;
	public static final int ERROR_DDNSLOOKUPFAILED = 11;
	public static final int ERROR_AUTHCHG = 21;
	public static final int ERROR_AUTH = 22;
	public static final int ERROR_LOGIN = 23;
	public static final int ERROR_LOGINPAGE = 26;
	public static final int ERROR_PARSINGLOGIN = 24;
	public static final int ERROR_CONNFULL = 25;
	public static final int ERROR_ADMINONLINE = 27;
	public static final int ERROR_BRANDID = 28;
	public static final int ERROR_GETPBTIME = 31;
	public static final int ERROR_GETEVENTPB = 37;
	public static final int ERROR_SETPBSTEPBACKWARD = 57;
	public static final int ERROR_DOMECONTROL = 34;
	public static final int ERROR_SETPBCHAN = 35;
	public static final int ERROR_SETPBSTART = 36;	
	public static final int ERROR_SETEVENTPB = 38;
	public static final int ERROR_SETPCLANGUAGE = 39;
	public static final int ERROR_GETMENUCONFIG = 40;
	public static final int ERROR_SETMENUCONFIG = 41;
	public static final int ERROR_NOEVENTPB=45;
	public static final int ERROR_NOPERMISSION=47;
	
	/**
	 * 32 and 33 belong to the 31 to 63 block despite where they are declared.
	 */
	public static final int ERROR_FORCEKICK = 32;
	public static final int ERROR_SETBANDWIDTH = 33;

	
	/**
	 * 0xFFFFFFFF is -1 as a signed int, so it cannot clash with any of the non-negative codes
	 * here.
	 */
	public static final int ERROR_UNKNOW = 0xFFFFFFFF;
	
	public static final int ERROR_GETCAMERATITLE = 48;
	
	public static final int ERROR_SETPBSTOP = 49;
	public static final int ERROR_SETPBPAUSE = 50;
	public static final int ERROR_SETPBRESUME = 51;
	public static final int ERROR_SETPBFASTFORWARD = 52;
	public static final int ERROR_SETPBFASTBACKWARD = 53;
	
	public static final int ERROR_SETAUDIO = 55;
	public static final int ERROR_SETMADSEND = 54;
	public static final int ERROR_SETNSTREAMFAIL = 59;
	public static final int ERROR_SETVSTREAMFAIL = 58;
	
	public static final int ERROR_SETPBSTEPFORWARD = 56;
	public static final int ERROR_GETHWVER = 62;
	public static final int ERROR_GETSWVER = 63;
	public static final int ERROR_GETRELAYOUTSTATUS = 60;
	public static final int ERROR_SETREALAYOUT = 61;
	
	/**
	 * Codes 42 to 46 come last in the list yet fill gaps in the 31 to 63 block, which is fully
	 * used.
	 */
	public static final int ERROR_SETMENUCONFIGFAILED = 42;
	public static final int ERROR_NOPERMISSIONFORPTZ = 43;
	public static final int ERROR_PARSINGCONFIG = 44;
	public static final int ERROR_SETCHANNEL = 46;


	

}
