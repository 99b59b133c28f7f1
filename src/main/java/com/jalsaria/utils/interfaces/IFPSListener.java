/*
 * Callback with one argument-free method, onNeedToSetBandWidthLow, for implementers to handle.
 */
package com.jalsaria.utils.interfaces;

public interface IFPSListener {
	public void onNeedToSetBandWidthLow();
}
