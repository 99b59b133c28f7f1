/*
 * Groups numeric brand IDs into OEM families and tells whether a brand ID reported by a device
 * matches a given OEM ID from OEMID.
 */
package com.jalsaria.constants;

public class BrandID {

	public final static int ELMO_1 = 10;
	public final static int ELMO_2 = 234;
	public final static int ELMO_3 = 200;
	public final static int PCO_1 = 15;
	public final static int PCO_2 = 205;
	public final static int PCO_3 = 207;
	public final static int AVE = 3;
	public final static int DLINK = 22;
	public final static int GE = 14;
	public final static int AVERTX = 21;
	
	/**
	 * Returns true for any OEM ID without its own check, so OEM_NONE, HONEYWELL, LEVELONE and
	 * unknown OEMs accept every brand; e.g. OEM_AVE with brand 3 gives true, with brand 10 gives
	 * false.
	 */
	public static boolean checkIfFitBrandID(int oemID,int brandID){
		boolean bFit = true;
		
		switch(oemID){
			case OEMID.OEM_NONE:
				break;
			case OEMID.OEM_ELMO:
				bFit = checkIfELMO(brandID);
				break;
			case OEMID.OEM_AVE:
				bFit = checkIfAVE(brandID);
				break;
			// PCO and AVERTX share one check, which accepts the three PCO IDs plus AVERTX (21).
			case OEMID.OEM_PCO:
			case OEMID.OEM_AVERTX:
				bFit = checkIfPCO(brandID);
				break;
			case OEMID.OEM_DLINK:
				bFit = checkIfDLink(brandID);
				break;
			case OEMID.OEM_HONEYWELL:
			case OEMID.OEM_LEVELONE:
			default:
				break;
			
		}
		
		return bFit;
	}
	
	private static boolean checkIfAVE(int brandID)
	{
	    return brandID == AVE;
	}
	
	private static boolean checkIfELMO(int brandID)
	{
	    return brandID == ELMO_1 || brandID == ELMO_2 || brandID == ELMO_3;
	}
	
	private static boolean checkIfPCO(int brandID)
	{
	    return (brandID == PCO_1||brandID == PCO_2||brandID == PCO_3||brandID == AVERTX);
	}
	
	private static boolean checkIfDLink(int brandID)
	{
	    return (brandID == DLINK);
	}	
}
