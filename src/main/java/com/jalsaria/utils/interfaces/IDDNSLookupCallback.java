/*
 * Callback reporting a found IP string and port, or a failure with an int request-type code.
 */
package com.jalsaria.utils.interfaces;

public interface IDDNSLookupCallback {
    public void onSuccessFindIP(String ip, int port);
    public void onFailedFindIP(int requestType);
}
