/*
 * Holds an event search filter (a channel, a start and end time, and an event type) as plain
 * mutable fields with getters and setters. The defaults mean nothing is selected: channel -1, no
 * times, and type EventInfo.None.
 */
package com.jalsaria.model;

import java.util.Calendar;

public class EventFilterCondition {

	private int       selectedCH  = -1;
	private Calendar  selectedStartCal = null;
	private Calendar  selectedEndCal   = null;
	private int       selectedType     = EventInfo.None;;
    
	public int getSelectedCH() {
		return selectedCH;
	}
	public void setSelectedCH(int selectedCH) {
		this.selectedCH = selectedCH;
	}
	public Calendar getSelectedStartCal() {
		return selectedStartCal;
	}
	public void setSelectedStartCal(Calendar selectedStartCal) {
		this.selectedStartCal = selectedStartCal;
	}
	public Calendar getSelectedEndCal() {
		return selectedEndCal;
	}
	public void setSelectedEndCal(Calendar selectedEndCal) {
		this.selectedEndCal = selectedEndCal;
	}
	public int getSelectedType() {
		return selectedType;
	}
	public void setSelectedType(int selectedType) {
		this.selectedType = selectedType;
	}	
}
