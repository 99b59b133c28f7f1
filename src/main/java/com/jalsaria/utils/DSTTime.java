/*
 * Packs and unpacks a daylight-saving transition rule held in one long: month in bits 0-3, week
 * 4-6, weekday 7-9, hour 10-14, minute 15-20, bias minutes 21-28 and pad from bit 29. The
 * constructor splits a value into fields; the setters clamp and store fields, and recompute packs
 * them back into dstValue, which setValue does after setting all four.
 */
package com.jalsaria.utils;

public class DSTTime {
	
	int month; // 0 = jan, 11 = dec
	int week; // 0 = first etc
	int wday;
	int hour;
	int min;
	int biasMin;	
	int pad;
	
	long dstValue;
	long theTime = 0;

	public DSTTime(long val) {		
				
		
		dstValue = val;
				
		month  = (int)((val>>0  ) & 0x0F);
		week   = (int)((val>>4  ) & 0x07);
		wday   = (int)((val>>7  ) & 0x07);
		hour   = (int)((val>>10 ) & 0x1F);
		min    = (int)((val>>15 ) & 0x3F);
		biasMin= (int)((val>>21 ) & 0xFF);
		pad    = (int)((val>>29 ) & 0x07);				
		
	}
	
	public int getMonth()
	{
		return month+1;
	}
	
	public int getWeek()
	{
		return week+1;
	}
	
	public int getWday()
	{
		return wday;
	}
	
	public long getHourMin()
	{
		// Seconds since midnight, e.g. hour 2 and min 30 give 9000.
		return (hour*3600+min*60);
	}
	
	
	public long getValue(){
		return dstValue;
	}
	
	public void setMonth(int month)
	{
		this.month = month-1;
		if(this.month < 0)
		{
			this.month = 0;
		}
		else if(this.month>11)
		{
			this.month = 11;
		}
	}
	
	public void setWeek(int week)
	{
		this.week = week-1;
		if(this.week < 0)
		{
			this.week = 0;
		}
		else if(this.week>4)
		{
			this.week = 4;
		}
	}
	
	public void setWday(int wday)
	{
		this.wday = wday;
		if(this.wday < 0)
		{
			this.wday = 0;
		}
		else if(this.wday>6)
		{
			this.wday = 6;
		}
	}
	
	public void setHourMin(long time)
	{
		theTime = time;
		// e.g. time 5400: min = 1800/60 = 30, hour = (5400-30)/3600 = 1.
		min = (int)(theTime%3600/60);
		hour = (int) ((theTime-min)/3600);
	}
	
	public void setValue(int m, int w, int wd, long time)
	{		
		setMonth(m);
		setWeek(w);
		setWday(wd);
		setHourMin(time);
		recompute();
	}
	
	public void recompute()
	{		
		// pad     upper bits
		// biasMin 8 bits
		// min		 6 bits
		// hour		 5 bits
		// wday		 3 bits
		// week		 3 bits
		// month	 4 bits		
		long val = pad;
		val = (val<<8) + biasMin;
		val = (val<<6) + min;
		val = (val<<5) + hour;
		val = (val<<3) + wday;
		val = (val<<3) + week;
		val = (val<<4) + month;
		dstValue = val;		
	}
}
