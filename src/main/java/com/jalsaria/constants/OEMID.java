/*
 * Defines OEM identifiers as int constants in an interface, numbered 0 to 8, which
 * BrandID.checkIfFitBrandID switches on.
 */
package com.jalsaria.constants;

public interface OEMID {
	public static final int OEM_NONE							=	0x00000000;
	public static final int OEM_ELMO							=	1;
	public static final int OEM_AVE								=	2;
	public static final int OEM_PCO								=	3;	
	public static final int OEM_AVERTX							=	4;
	public static final int OEM_DLINK							=	5;	
	public static final int OEM_LEVELONE						=	6;
	public static final int OEM_PCO_MOBILE_CAMERA_MANAGER 		=	7;
	public static final int OEM_HONEYWELL 		=	8;		
}
