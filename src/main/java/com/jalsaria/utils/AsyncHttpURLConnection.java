/*
 * Performs one HTTP GET or POST with java.net.HttpURLConnection on its own thread, optionally with
 * a SOAP body on POST, and reports the outcome to an IHttpRequestCallback. Callers fill the fields
 * through initVariables or the separate init methods, then call start. run calls getFirstResponse,
 * which builds the URL, sends the request, reads the status code, records any exception in
 * Result_Exception and stores cookies. run then maps that status to callback calls and
 * disconnects, reading the body through the conn field that getFirstResponse left open.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class AsyncHttpURLConnection extends Thread {
    /**
     * Sentinel status that getFirstResponse returns when there is no callback; run matches it and
     * does nothing except disconnect.
     */
    private final int DROIDGUARD_GCM_REGISTER = -5000;
    private Boolean bCheckCookie = false;
    private Boolean bResellerCheck = false;
    private final String UserAgent = "Mozilla/5.0 (compatitle; MSIE 10.0; Windows NT 6.1; Trident/6.0; MAAU)";
    private CMDType cmdType = CMDType.NON;
    private String sCMD = "";
    private String Host = "";
    private int port = -1;
    private IHttpRequestCallback callback;
    private String Username = "";
    private String Password = "";
    /**
     * The caller's command tag, handed back unchanged as the first argument of every callback.
     */
    private int requestType = 0;
    /**
     * POST body, written as UTF-8 bytes; an empty string sends an empty body.
     */
    private String OnvifCmdString = "";
    Map<String, List<String>> responseMap;
    private String ResponseString = "";
    private CookieManager msCookieManager = new java.net.CookieManager();
    /**
     * Stays ERROR_NONE unless reading the status code throws. Any other value makes run report
     * failure and skip the status handling.
     */
    private int Result_Exception = ErrorEnum.ERROR_NONE.ordinal();
    /**
     * Opened in getFirstResponse, then read again in run for the body before it is disconnected.
     */
    private HttpURLConnection conn = null;

    public enum CMDType {
        NON, GET, POST
    }

    public void initCookie() {
    }

    public void initVariables(IHttpRequestCallback cb, String cmdtype, String cmd, int httpCMDType, String host, int port, String uName, String pwd, String appFolder, String cmdOnvif) {
        initCallback(cb);
        initCMD(cmdtype, cmd, httpCMDType);
        initHostPort(host, port);
        initUserPwd(uName, pwd);
        initOnvifCmd(cmdOnvif);
    }

    public void initCallback(IHttpRequestCallback cb) {
        callback = cb;
    }

    /**
     * Any method string other than exactly GET selects POST.
     */
    public void initCMD(String cmd, String url, int httpCMDType) {
        if (cmd.equals("GET")) {
            cmdType = CMDType.GET;
        } else {
            cmdType = CMDType.POST;
        }
        sCMD = url;
        requestType = httpCMDType;
    }

    public void initHostPort(String host, int httpPort) {
        Host = host;
        port = httpPort;
    }

    public void initUserPwd(String uName, String pwd) {
        Username = uName;
        Password = pwd;
    }

    public URL initURL() {
        URL urlUsed;
        try {
            if (!sCMD.contains("http://")) {
                urlUsed = new URL("http://" + Host + ":" + String.valueOf(port) + sCMD);
            } else {
                urlUsed = new URL(sCMD);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return urlUsed;
    }

    /**
     * Always builds from the stored host and port, whatever urlString holds, and returns null if
     * the result is malformed.
     */
    public URL initURL(String urlString) {
        URL urlUsed;
        try {
            urlUsed = new URL("http://" + Host + ":" + String.valueOf(port) + urlString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return urlUsed;
    }

    public void initOnvifCmd(String cmd) {
        OnvifCmdString = cmd;
    }

    public void setCheckCookie() {
        bCheckCookie = true;
    }

    public void setResultException(int exception) {
        Result_Exception = exception;
    }

    @Override
    public void run() {
        // The status code is -1 if no response was read, and the sentinel when there is no
        // callback.
        int httpResponse = getFirstResponse();
        // A recorded exception with a callback present gives onFailed with ERROR_UNKNOW, whatever
        // code was recorded.
        if (Result_Exception != ErrorEnum.ERROR_NONE.ordinal()) {
            if (callback != null) {
                callback.onFailed(requestType, ErrorEnum.ERROR_UNKNOW.ordinal());
            }
        }
        if (Result_Exception == ErrorEnum.ERROR_NONE.ordinal()) {
            // callback is non-null in every case below, because getFirstResponse returns the
            // sentinel when it was null.
            switch (httpResponse) {
                case DROIDGUARD_GCM_REGISTER:
                    break;
                case HttpURLConnection.HTTP_OK:
                    try {
                        // The body is read only for 200; an IOException while reading turns the
                        // success into onFailed.
                        ResponseString = getStringFromInputStream(conn.getInputStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onFailed(requestType, ErrorEnum.ERROR_UNKNOW.ordinal());
                        break;
                    }
                    callback.onSuccess(requestType, ResponseString);
                    DebugMessage.getInstance().debug(ResponseString, DebugMessage.DEBUG_HTTP_CMD);
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    callback.onFailed(requestType, ErrorEnum.ERROR_AUTH.ordinal());
                    break;
                // bResellerCheck is false unless changed, so a 403 normally gives ERROR_UNKNOW.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    if (bResellerCheck) {
                        callback.needToGetCompany();
                    } else {
                        callback.onFailed(requestType, ErrorEnum.ERROR_UNKNOW.ordinal());
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    callback.onFailed(requestType, ErrorEnum.ERROR_WRONGDEVICE.ordinal());
                    break;
                default:
                    callback.onFailed(requestType, ErrorEnum.ERROR_UNKNOW.ordinal());
                    break;
            }

            // The disconnect runs only when no exception was recorded.
            try {
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Setup errors are only printed, so execution always reaches getResponseCode. If the URL was
     * null or openConnection failed, conn is still null, so that call throws a
     * NullPointerException, which is recorded as ERROR_HTTP_EXCEPTION.
     */
    private int getFirstResponse() {
        URL urlUsed = initURL();
        try {
            conn = (HttpURLConnection) urlUsed.openConnection();
            // Connection: close asks the server not to keep the socket open after this single
            // request.
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", UserAgent);
            conn.setRequestProperty("Accept", "*/*");
            // 20-second read and connect limits, the same as the Apache path.
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod(cmdType == CMDType.GET ? "GET" : "POST");

            if (cmdType == CMDType.POST) {
                //For Onvif command
                conn.setDoOutput(true);
                conn.setDoInput(true);

                if (OnvifCmdString != "") {
                    conn.setRequestProperty("Content-Type", "application/soap+xml" + "; charset=utf-8");
                }

                // Getting the output stream connects, so every request property must be set before
                // this line.
                OutputStream os = conn.getOutputStream();
                os.write(OnvifCmdString.getBytes("UTF-8"));
                os.flush();
                os.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        int responseCode = -1;
        try {
            responseCode = conn.getResponseCode();
            responseMap = conn.getHeaderFields();
        } catch (Exception e) {
            // This is an exact class test: only a plain IOException maps to
            // ERROR_HTTP_IOEXCEPTION. Subclasses such as SocketTimeoutException, and the
            // NullPointerException above, map to ERROR_HTTP_EXCEPTION.
            if (e.getClass() == IOException.class) {
                setResultException(ErrorEnum.ERROR_HTTP_IOEXCEPTION.ordinal());
            } else {
                setResultException(ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal());
            }
            e.printStackTrace();
        }

        // Without a callback, no cookies are stored and the sentinel is returned.
        if (callback == null) {
            return DROIDGUARD_GCM_REGISTER;
        }

        if (conn != null) {
            SettingCookie(conn);
        }

        return responseCode;
    }

    /**
     * Copies the stream in 1024-byte chunks until the end of the stream, closes it, and decodes
     * the bytes with the platform default charset.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[1024];
        int nLength = 0;
        String sResponse;
        while ((nLength = is.read(byteBuffer)) != -1) {
            baos.write(byteBuffer, 0, nLength);
        }
        is.close();
        sResponse = baos.toString();
        baos.close();
        return sResponse;
    }

    // Set Cookie
    private void SettingCookie(HttpURLConnection mconn) {
        Map<String, List<String>> hdflds = mconn.getHeaderFields();
        if (hdflds == null) {
            return;
        }

        List<String> cookiesHeader = hdflds.get("Set-Cookie");

        // Cookies are stored only after setCheckCookie. The callback is then notified once with a
        // null argument, and the cookies remain in msCookieManager's store.
        if (cookiesHeader != null && bCheckCookie) {
            if (cookiesHeader.size() > 0) {
                for (String cookieheader : cookiesHeader) {
                    // HttpCookie.parse can return several cookies for one header; only the first
                    // one is kept.
                    msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookieheader).get(0));
                }
                //transfer the handle to callback route
                callback.onGetCookieStore(null);
            }
        }

    }
}
