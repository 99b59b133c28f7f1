package com.jalsaria.utils;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the replies of the DVR and the ONVIF camera.
 * A DVR reply holds "KEY=[VALUE]" items, one a line; a key matches only as a whole name,
 * so "ID" never matches THREAD_ID, MODEL_ID or DOME_ID.
 */
public class StringParser {

	/** the value of key, or null when the reply has no such key */
	public static String ParseString(String src, String key) {
		if (src == null || key == null) {
			return null;
		}
		// The lookbehind lets key match only as a whole name. A bracketed value stops at ']' or at
		// a line end. A bare value runs to a line end, '&' or '<'. Only the first match counts.
		Matcher m = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(key) + "=(\\[([^\\]\\r\\n]*)\\]|([^\\r\\n&<]*))").matcher(src);
		if (!m.find()) {
			return null;
		}
		// A bracketed value is kept untrimmed, so "[ a ]" gives " a ". A bare value is trimmed.
		return m.group(2) != null ? m.group(2) : m.group(3).trim();
	}

	/** as ParseString(src, key), but "" when an optional key is absent; a mandatory one that is absent throws */
	public static String ParseString(String src, String key, boolean mandatory) {
		String value = ParseString(src, key);
		if (value == null) {
			if (mandatory) {
				throw new IllegalArgumentException("no " + key + " in the reply");
			}
			return "";
		}
		return value;
	}

	public static String ParseString(String src, String startTag, String afterStart, String endTag) {
		return ParseString(src, startTag, afterStart, endTag, 0);
	}

	/**
	 * XML form: find startTag from fromIndex ("" = right there), then afterStart after it ("" = straight after),
	 * and give the text up to endTag (the rest of src when no endTag follows); "" when a tag is not found.
	 */
	public static String ParseString(String src, String startTag, String afterStart, String endTag, int fromIndex) {
		if (src == null || fromIndex < 0 || fromIndex > src.length()) {
			return "";
		}
		int start = src.indexOf(startTag, fromIndex);
		if (start == -1) {
			return "";
		}
		// This search starts after the whole startTag. indexOf of "" returns its start index, so
		// an empty afterStart lands right after startTag.
		start = src.indexOf(afterStart, start + startTag.length());
		if (start == -1) {
			return "";
		}
		start += afterStart.length();
		int end = src.indexOf(endTag, start);
		return end == -1 ? src.substring(start) : src.substring(start, end);
	}

	/** splits src at delim into count ints; a missing or unreadable entry gives 0 */
	public static void ParseStringArray(String src, String delim, int count, int[] out) {
		String[] values = new String[count];
		ParseStringArray(src, delim, count, values);
		for (int i = 0; i < count; i++) {
			try {
				// values always has count entries and never holds null, because missing entries
				// come back as "". That "" fails parseInt and becomes 0. out must hold at least
				// count ints.
				out[i] = Integer.parseInt(values[i].trim());
			} catch (NumberFormatException e) {
				out[i] = 0;
			}
		}
	}

	/** splits src at delim into count strings, as they are; a missing entry gives "" */
	public static void ParseStringArray(String src, String delim, int count, String[] out) {
		// A limit of -1 keeps trailing empty entries, so "1,2," gives three parts. Pattern.quote
		// lets delim be a regex character such as "|".
		String[] parts = src == null ? new String[0] : src.split(Pattern.quote(delim), -1);
		for (int i = 0; i < count; i++) {
			out[i] = i < parts.length ? parts[i] : "";
		}
	}

	/**
	 * The user and password that a QR code or an SSO key carries for a DVR, as {user, password}; null when they can't be read.
	 * Scheme: encoded (a leading "/" aside) is the hex of the UTF-8 bytes of "user:password", each XORed with the
	 * byte at the same place (mod 16) of MD5(MAC), where MAC is the "MAC=[...]" value of the DVR's info.get?MAC reply, upper-cased.
	 */
	public static String[] getUserAndPWFromMD5(String macReply, String encoded) {
		String mac = ParseString(macReply, "MAC");
		if (mac == null || encoded == null) {
			return null;
		}
		String hex = encoded.startsWith("/") ? encoded.substring(1) : encoded;
		// Each byte takes two hex digits, so an empty or odd-length string cannot be read.
		if (hex.length() == 0 || hex.length() % 2 != 0) {
			return null;
		}
		try {
			byte[] key = MessageDigest.getInstance("MD5").digest(mac.trim().toUpperCase().getBytes("UTF-8"));
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				// The MD5 key is 16 bytes, so data byte 16 reuses key byte 0.
				data[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) ^ key[i % key.length]);
			}
			String plain = new String(data, "UTF-8");
			int colon = plain.indexOf(':');
			// Only the first ':' splits, so the password may hold ':'. A bad hex digit throws and
			// ends in the catch as null.
			return colon == -1 ? null : new String[] { plain.substring(0, colon), plain.substring(colon + 1) };
		} catch (Exception e) {
			return null;
		}
	}
}
