/*
 * Describes one recorded event, built from a time in seconds, a channel, a playback index and a
 * one-letter type. The constructor stores the time in milliseconds and formats it once as a UTC
 * date string; the no-argument constructor leaves that string null. getType returns the letter's
 * character code, which matches the Alarm, Loss, Motion and None constants.
 */
package com.jalsaria.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventInfo {
	private SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
	private int eventSW;
	private int eventNO;
	private long eventTime;
	private int eventCH;
	private int eventIdx;
	private char eventType;
	private String sDisplayDate;
	
	public static final int Alarm = 65; // 'A'
	public static final int Loss = 76;  // 'L'
	public static final int Motion = 77; // 'M'
	public static final int None = 78;  // 'N'
	
	public EventInfo() {
		super();
	}
	
	public EventInfo(int SW, int NO, long timeInSec, int CH, int idx, char type) {
		eventSW = SW;
		eventNO = NO;
		eventTime = timeInSec * 1000;
		eventCH = CH;
		eventIdx = idx;
		eventType = type;
		
		postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		sDisplayDate = postFormater.format(new Date(eventTime));
	}
	
	public int getCH() {
		return eventCH;
	}
		
	public long getTime() {
		return eventTime;
	}
	
	public int getType() {
		return (int) eventType;
	}
	
	public String getDisplayDate() {
		return sDisplayDate;
	}
	
	public int getPlayIndex() {
		return eventIdx;
	}
}
