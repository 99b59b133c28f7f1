/*
 * Holds a lazily created shared table of fifteen localized error messages, indexed by error
 * number, which must be loaded from an Activity's resources before any lookup.
 */
package com.jalsaria.constants;

import android.app.Activity;

import com.jalsaria.droidguard.R;

public class ErrorDefine {
	
	private static final int GET_PBTIME_FAIL = 12;	
	
	private static ErrorDefine instance = null;
	private String[] errMsgs;
	
	public ErrorDefine(){
		// Slots stay null until initMsgs runs, so getErrorMsg returns null before then.
		errMsgs = new String[15];
	}
	
	/**
	 * Creates the instance on first call; the public constructor still allows separate instances,
	 * each with its own table.
	 */
	public static ErrorDefine getInstance(){
		if(instance == null){
			instance = new ErrorDefine();
		}
		
		return instance;
	}
	
	
	
	public void initMsgs(Activity act){
		// Index 0 holds an empty string, so code 0 yields no message text.
		errMsgs[0] = "";
		errMsgs[1] = act.getResources().getString(R.string.Text_err_msg_1);
		errMsgs[2] = act.getResources().getString(R.string.Text_err_msg_2);
		errMsgs[3] = act.getResources().getString(R.string.Text_err_msg_3);
		errMsgs[4] = act.getResources().getString(R.string.Text_err_msg_4);
		errMsgs[5] = act.getResources().getString(R.string.Text_err_msg_5);
		errMsgs[6] = act.getResources().getString(R.string.Text_err_msg_6);
		errMsgs[7] = act.getResources().getString(R.string.Text_err_msg_7);
		errMsgs[8] = act.getResources().getString(R.string.Text_err_msg_8);
		errMsgs[9] = act.getResources().getString(R.string.Text_err_msg_9);
		errMsgs[10] = act.getResources().getString(R.string.Text_err_msg_10);
		errMsgs[11] = act.getResources().getString(R.string.Text_err_msg_11);
		errMsgs[12] = act.getResources().getString(R.string.Text_err_msg_12);
		errMsgs[13] = act.getResources().getString(R.string.Text_err_msg_13);
		errMsgs[14] = act.getResources().getString(R.string.Text_err_msg_14);
		
	}
	
	/**
	 * Indexes outside 0 to 14 throw ArrayIndexOutOfBoundsException.
	 */
	public String getErrorMsg(int index){
		return errMsgs[index];
	}



	public static int getPbtimeFail() {
		return GET_PBTIME_FAIL;
	}		
			
}
