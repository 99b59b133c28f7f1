/*
 * Mutable holder for a cloud company's id and name, both null until set, filled from the company
 * list reply.
 */
package com.garvanex.nat;

public class CloudCompany {
	private String sID;
	private String sName;

	public CloudCompany() {
		sID = null;
		sName = null;
	}
	
	public String getID() {
		return sID;
	}
	
	public void setID(String id) {
		sID = id;
	}
	
	public String getName() {
		return sName;
	}
	
	public void setName(String name) {
		sName = name;
	}	
}
