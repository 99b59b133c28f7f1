/*
 * Checks for four dot-separated decimal parts of up to three digits, each at most 255.
 */
package com.jalsaria.utils;

public class IPAddressCheck 
{
	static public boolean isIPAddress(String ip)
	{
		// The -1 limit keeps empty parts, so "1.2.3." yields four parts and the empty one fails
		// when parsed.
		String[] parts = ip.split( "\\.", -1 );	
    if ( parts.length != 4 )
    {
        return false;
    }  
    for ( int i = 0; i < parts.length; i++)
    {  
    	String one = parts[i];
    	if ( !one.matches( "[0-9]{0,3}" ) )
    	{
    		return false;
    	}
    	try
    	{
    		int s = Integer.valueOf( one );
        if ( s<0 || s > 255 )
        {  
            return false;  
        } 
    	}
    	catch(Exception e)
    	{
    		return false;
    	}
        
    }
		return true;
	}
}
