/*
 * Callback receiving a start and end time as a pair of long values.
 */
package com.jalsaria.utils.interfaces;

public interface IEventFilterListener {
	public void onGetPBTime(long startTime, long endTime);
}
