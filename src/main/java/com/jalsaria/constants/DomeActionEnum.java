/*
 * Lists dome camera move, zoom and focus commands, each carrying a fixed integer code from 0 to
 * 10, read through getNumericType.
 */
package com.jalsaria.constants;

public enum DomeActionEnum {
	DOME_MOVE_UP(0),
	DOME_MOVE_LEFT(1),
	DOME_MOVE_DOWN(2),
	DOME_MOVE_RIGHT(3),
	DOME_MOVE_STOP(4),
	
	DOME_ZOOM_IN(5),
	DOME_ZOOM_OUT(6),
	DOME_ZOOM_STOP(7),
	
	DOME_FOCUS_NEAR(8),
	DOME_FOCUS_FAR(9),
	DOME_AUTO_FOCUS(10),
	;
	
    private int type;
	
	DomeActionEnum(int type){
		this.type = type;
	}
	
	public int getNumericType(){
		return this.type;
	}
}
