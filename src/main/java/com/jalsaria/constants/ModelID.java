/*
 * Gives model codes as hex constants and answers whether a model supports dual streams or sub
 * streams, by listing the models that lack each feature.
 */
package com.jalsaria.constants;

public class ModelID {
	public static final int DG600   = 0x60;
	public static final int DG600U  = 0x64;
	public static final int DG600T  = 0x61;
	public static final int DG600G2 = 0x68;	
	public static final int DG600G2T = 0x69;
	public static final int DG600G2U = 0x6B;
	
	public static final int DG700 = 0x70;
	public static final int DG700L = 0x6F;
	public static final int DG700N2 = 0x72;
	public static final int DG800 = 0x78;
	public static final int DG800G2 = 0x79;
	public static final int DG900  = 0x90; 
	public static final int DG900G2  = 0x92;  
	public static final int DG900H2 = 0xA2;
	public static final int DG980  = 0x98;	
	public static final int L88G2 = 0x80;
	public static final int VSS = 0x71;
	
	public static final int ISERIES = 0x10;
	public static final int TSERIES = 0x40;
	
	
	/**
	 * Unknown codes default to true; only the ten listed models, for example DG900 (0x90), return
	 * false.
	 */
	public static boolean checkIfSupportDualStream(int modelID)
	{
	    boolean ret;
	    switch(modelID)
	    {
	        case DG700:
	        case DG700L:
	        case DG700N2:
	        case DG900:
	        case DG980:
	        case DG900G2:
	        case DG900H2:
	        case ISERIES:
	        case TSERIES:
	        case VSS:            
	            ret = false;
	            break;
	        default:
	            ret = true;
	    }
	    return ret;
	}
	
	/**
	 * Also an exclusion list: DG600, DG600T, DG600U and L88G2 return false, and any other code,
	 * including unknown ones, returns true; the two checks exclude different models.
	 */
	public static boolean checkIfSupportSubStream(int modelID)
	{
	    return (
	    		modelID != ModelID.DG600 
				&& modelID != ModelID.DG600T 
				&& modelID != ModelID.DG600U
				&& modelID != ModelID.L88G2 
				);
	}
	
	

	
	
	
}
