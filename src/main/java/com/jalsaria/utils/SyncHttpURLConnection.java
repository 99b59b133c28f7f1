/*
 * Sends one blocking HTTP request to a device and turns the HTTP status into an ErrorEnum ordinal.
 * The caller sets the command and path with initCMD, sets the target with initHostPort and may add
 * credentials with initUserPwd, all before startRequest. Only a 200 reply fills the body that
 * getResponseString returns.
 */
package com.jalsaria.utils;

import android.util.Base64;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.system.DebugMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The synchronous sibling of AsyncHttpURLConnection: startRequest() blocks and returns an ErrorEnum ordinal. */
public class SyncHttpURLConnection {
    private final String UserAgent = "Mozilla/5.0 (compatitle; MSIE 10.0; Windows NT 6.1; Trident/6.0; MAAU)";
    private String method = "GET";
    private String sCMD = "";
    private String Host = "";
    private int port = -1;
    private String Username = null;
    private String Password = null;
    /**
     * Set only on HTTP 200. After a failed request it still holds the previous body, or "" if no
     * request has succeeded yet.
     */
    private String ResponseString = "";

    public void initCMD(String cmd, String url) {
        method = cmd;
        sCMD = url;
    }

    public void initHostPort(String host, int httpPort) {
        Host = host;
        port = httpPort;
    }

    public void initUserPwd(String uName, String pwd) {
        Username = uName;
        Password = pwd;
    }

    public String getResponseString() {
        return ResponseString;
    }

    public int startRequest() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + Host + ":" + port + sCMD).openConnection();
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", UserAgent);
            conn.setRequestProperty("Accept", "*/*");
            // Basic auth is sent only when a user is set. A null password becomes "", so user
            // "admin" with no password sends Base64 of "admin:".
            if (Username != null) {
                String token = Username + ":" + (Password == null ? "" : Password);
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod(method);
            // 401 maps to an auth error and 404 to a wrong-device error. Any other non-200 status
            // is unknown, and its body is not read.
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    ResponseString = AsyncHttpURLConnection.getStringFromInputStream(conn.getInputStream());
                    DebugMessage.getInstance().debug(ResponseString, DebugMessage.DEBUG_HTTP_CMD);
                    return ErrorEnum.ERROR_NONE.ordinal();
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return ErrorEnum.ERROR_AUTH.ordinal();
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return ErrorEnum.ERROR_WRONGDEVICE.ordinal();
                default:
                    return ErrorEnum.ERROR_UNKNOW.ordinal();
            }
        } catch (IOException e) {
            // IOException is caught before Exception because it is the narrower type. Network and
            // timeout failures therefore land here and not in the general branch.
            return ErrorEnum.ERROR_HTTP_IOEXCEPTION.ordinal();
        } catch (Exception e) {
            return ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal();
        } finally {
            // Runs on every path, including the early returns inside the switch, so the connection
            // is never left open.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
