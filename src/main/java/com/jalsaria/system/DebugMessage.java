/*
 * Sends log messages to Android's Log under a tag picked from the highest set bit of the message
 * type, filtered by a bit-mask mode. One lazily created instance holds the mode and a scratch tag
 * index, which decideTagLevel writes and debug or error read right after. Mode DEBUG_ALL (zero)
 * lets every type through, DEBUG_NONE blocks all, and any other mode passes only types that share
 * a bit with it.
 */
package com.jalsaria.system;

import android.util.Log;

// The class use for debug message, make it easier to trace program. 

public final class DebugMessage {

	public static final int DEBUG_ALL = 0x00000000;
	/**
	 * This is -1, with all bits set, but it is tested by equality and not used as a mask.
	 */
	public static final int DEBUG_NONE = 0x00000000 - 1;
	public static final int DEBUG_NORMAL = 0x00000001;
	public static final int DEBUG_HTTP_CMD = 0x00000002;
	public static final int DEBUG_IO = 0x00000004;
	public static final int DEBUG_ACTIVITY = 0x00000008;
	public static final int DEBUG_EXCEPTION = 0x00000010;
	public static final int DEBUG_VIEW_RECT = 0x00000020;
	public static final int DEBUG_STREMER = 0x00000040;
	public static final int DEBUG_PAGER = 0x00000080;
	public static final int DEBUG_NOTIFICATION = 0x00000100;

	/**
	 * Order must match bit positions: type 0x1 maps to index 1 and 0x100 to index 9, while index 0
	 * serves type zero.
	 */
	private final String [] tags = { 
			"DroidGuard", "DG_NORMAL", "DG_HTTP", "DG_IO", 
			"DG_ACTIVITY", "DG_EXCEPTION", "DG_VIEW_RECT",
			"DG_STREAM", "DG_PAGER", "DG_NOTIFICATION" };

	private int currentDebugMode;
	private static DebugMessage instance;
	private int tagLevel;


	private DebugMessage() {
		currentDebugMode = DEBUG_ALL;
		tagLevel = 0;
	}

	public static DebugMessage getInstance() {
		if (instance == null) {
			instance = new DebugMessage();
		}
		return instance;
	}

	public void debug(String msg, int debugType) {
		decideTagLevel(debugType);
		// DEBUG_ALL is zero, so the AND alone would reject every type; the extra test lets all
		// through.
		if (tagLevel == -1 || msg == null || currentDebugMode == DEBUG_NONE ||
				((debugType & currentDebugMode) == 0 && currentDebugMode != DEBUG_ALL)) {
			return;
		} else {
			Log.d(tags[tagLevel], msg);
		}
	}

	public void error(String errMsg, int errType, Throwable e) {
		decideTagLevel(errType);
		if (tagLevel == -1) return;

		if (currentDebugMode != DEBUG_NONE && ((errType & currentDebugMode) != 0 || currentDebugMode == DEBUG_ALL)) {
			Log.e(tags[tagLevel], errMsg, e);
		}
	}

	public void setCurrentDebugMode(int currentDebugMode) {
		this.currentDebugMode = currentDebugMode;
	}

	/* Tag index is the position of the highest set bit of the debug type */
	private void decideTagLevel(int debugType) {
		// Example: 0x10 shifts right five times to zero, giving index 5, "DG_EXCEPTION". Zero or
		// negative types skip the loop and keep index 0.
		tagLevel = 0;
		while (debugType > 0) {
			debugType = debugType >> 1;
			tagLevel++;
		}
		// A type of 0x200 or above gives 10 or more, which is marked -1 so both callers drop the
		// message.
		if (tagLevel >= tags.length) {
			System.out.println("tag level is " + tagLevel);
			tagLevel = -1;
		}
	}
}
