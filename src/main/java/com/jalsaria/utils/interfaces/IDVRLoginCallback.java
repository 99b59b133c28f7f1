/*
 * Callback contract with paired success and failure methods for several device operations. Most
 * failures carry an int error code, while onStartEventFailed and onOperationFailed carry no
 * detail. onGetPBTime delivers a start and end in milliseconds, onGetMenuConfig a DVRConfig,
 * onGetRelayoutStatus a list of Integer statuses and onGetPBActionResult a result string.
 */
package com.jalsaria.utils.interfaces;

import com.jalsaria.model.DVRConfig;

import java.util.ArrayList;

public interface IDVRLoginCallback {
	public void onLoginFailed(int errorCode);
	public void onLoginSuccess();

	public void onSetDualStreamSuccess();
	public void onSetDualStreamFailed(int errorCode);

	public void onSetAudioSuccess();
	public void onSetAudioFailed(int errorCode);

	public void onGetPBTime(long startMilliSec, long endMilliSec);
	public void onGetNoPB();
	public void onStartPB();
	public void onStopPB();
	public void onGetPBActionResult(String result);

	public void onStartEventSuccess();
	public void onStartEventFailed();

	public void onGetMenuConfig(DVRConfig menuConfig);
	public void onOperationFailed();

	public void onGetRelayoutStatus(ArrayList<Integer> status);
	public void onGetRelayoutFailed(int errorCode);

	public void onLogoutFailed(int errorCode);
	public void onLogoutSuccess();
}
