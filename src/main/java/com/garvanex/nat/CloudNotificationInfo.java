/*
 * Carries the cloud account, company and device IDs; getKey joins the account and device ID.
 */
package com.garvanex.nat;

public class CloudNotificationInfo {
	public String natAccount;
	public String natCompanyID;
    public String natDeviceID;

    public String getKey(){
       return natAccount+natDeviceID;
    }
}
