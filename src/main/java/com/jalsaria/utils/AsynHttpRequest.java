/*
 * Runs one HTTP command on its own thread and reports the outcome through an IHttpRequestCallback.
 * A caller constructs it with a callback, may call setforOnvif, setCheckCookie or
 * setResellerCheck, then calls initWithArgs, and finally calls start. In the default mode, run
 * executes the request with an Apache DefaultHttpClient and maps the status code to onSuccess or
 * onFailed. After setforOnvif, initWithArgs builds an AsyncHttpURLConnection instead, and run only
 * starts that thread, which makes the request and the callbacks itself. cancelCallback lets the
 * owner drop the callback so that a late response is ignored.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AsynHttpRequest extends Thread {
    private DefaultHttpClient client;
    private HttpHost host;
    private HttpRequest sendCmd;
    private int cmdType;
    // whether the received cookie store is passed to the callback
    private Boolean bCheckCookie = false;
    /**
     * When set, a 403 answer calls needToGetCompany instead of onFailed.
     */
    private Boolean bResellerCheck = false;
    /**
     * Selects the AsyncHttpURLConnection path. It must be set by setforOnvif before initWithArgs,
     * because initWithArgs reads it to decide which path to build.
     */
    private boolean UseURLConnection = false;
    /**
     * Delegate that carries out the whole request on the URLConnection path; it stays null on the
     * Apache path.
     */
    AsyncHttpURLConnection asyncRequest = null;

    public void setCheckCookie() {
        bCheckCookie = true;
    }

    public void setResellerCheck() {
        bResellerCheck = true;
    }

    /**
     * Volatile because cancelCallback may clear it from another thread while run is executing.
     */
    private volatile IHttpRequestCallback callback;

    /**
     * Starts in Apache-client mode whatever the callback is; only setforOnvif switches modes.
     */
    public AsynHttpRequest(IHttpRequestCallback cb) {
        super();
        callback = cb;
        if (callback == null) {
            UseURLConnection = false;
        } else {
            UseURLConnection = false;
        }
    }

    /**
     * Shorthand with cmdType HTTP_NO_NEED_TO_MARK and no preset cookie store.
     */
    public void initWithArgs(HttpHost h, UsernamePasswordCredentials cred, HttpRequest cmd) {
        initWithArgs(h, cred, cmd, IHttpRequestCallback.HTTP_NO_NEED_TO_MARK, null);
    }

    /**
     * Same, but the client uses the given cookie store, so the cookies it holds are sent and new
     * ones are added to it.
     */
    public void initWithArgs(HttpHost h, UsernamePasswordCredentials cred, HttpRequest cmd, CookieStore ck) {
        initWithArgs(h, cred, cmd, IHttpRequestCallback.HTTP_NO_NEED_TO_MARK, ck);
    }

    public final void setforOnvif() {
        UseURLConnection = true;
    }

    /**
     * On the Apache path this builds a fresh client with 20000 ms connect and read timeouts,
     * credentials scoped to the host's name and port, and a fixed User-Agent, and keeps the host,
     * request and cmdType for run. On the URLConnection path it only takes the method and URI from
     * cmd and hands them to the delegate along with the callback as it is now; missing credentials
     * become an empty user name and password.
     */
    public void initWithArgs(HttpHost h, UsernamePasswordCredentials cred, HttpRequest cmd, int cmdType, CookieStore ck) {
        if (!UseURLConnection) {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 20000);
            HttpConnectionParams.setSoTimeout(params, 20000);
            client = new DefaultHttpClient(params);

            if (ck != null) {
                client.setCookieStore(ck);
            }
            host = h;
            sendCmd = cmd;

            client.getCredentialsProvider()
                    .setCredentials(new AuthScope(h.getHostName(),
                            h.getPort()), cred);

            client.getParams()
                    .setParameter(
                            "http.useragent",
                            "Mozilla/5.0 (compatitle; MSIE 10.0; Windows NT 6.1; Trident/6.0; MAAU)");
            this.cmdType = cmdType;
        } else {
            asyncRequest = new AsyncHttpURLConnection();
            String method = "GET";
            String cmdURL;
            // This is an exact class test: only an HttpPost becomes POST, and every other request
            // object is treated as an HttpGet.
            if (cmd.getClass() == HttpPost.class) {
                cmdURL = ((HttpPost) cmd).getURI().toString();
                method = "POST";
            } else {
                cmdURL = ((HttpGet) cmd).getURI().toString();
            }

            asyncRequest.initVariables(callback, method, cmdURL, cmdType, h.getHostName(), h.getPort(), cred != null ? cred.getUserName() : "", cred != null ? cred.getPassword() : "", "", "");
        }
    }

    /**
     * Sets the request body for the delegate. It is valid only after initWithArgs on the
     * URLConnection path, since asyncRequest is null otherwise.
     */
    public void initOnvifCmd(String cmd) {
        asyncRequest.initOnvifCmd(cmd);
    }

    // thread function
    @Override
    public void run() {
        // The Thread constructor was given no Runnable target, so this call does nothing.
        super.run();
        if (!UseURLConnection) {
            HttpResponse response = null;
            boolean bCmdSuccess = false;
            try {
                // Blocks for up to the 20-second timeouts; any exception lands in the catch and
                // marks the command as failed.
                response = client.execute(host, sendCmd);
                bCmdSuccess = true;
            } catch (Exception e) {
                DebugMessage.getInstance().debug("Http Command Failed:" + sendCmd, DebugMessage.DEBUG_HTTP_CMD);
                e.printStackTrace();
            }

            IHttpRequestCallback callback = this.callback; // read once: cancelCallback may clear it meanwhile
            if (!bCmdSuccess) {
                if (callback != null) {
                    callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOW.ordinal());
                }
                // The connection manager is shut down on every exit from this branch, since each
                // client is built for a single request.
                client.getConnectionManager().shutdown();
                return;
            }

            if (callback == null) {
                client.getConnectionManager().shutdown();
                return;
            }

            CookieStore cookieStore = client.getCookieStore();
            // Cookies reach the caller only when setCheckCookie was called and the store is not
            // empty.
            if (cookieStore.getCookies().size() > 0 && bCheckCookie) {
                callback.onGetCookieStore(cookieStore);
            }

            try {
                // The body is read before the status is examined, so failure bodies are logged
                // too. An exception here, or from any callback below, ends in onFailed with
                // ERROR_UNKNOW.
                String responseStr = EntityUtils.toString(response.getEntity());
                int statuscode = response.getStatusLine().getStatusCode();

                // Status 200 gives onSuccess with the body, 401 gives ERROR_AUTH, 403 gives
                // needToGetCompany or ERROR_UNKNOW, 404 gives ERROR_WRONGDEVICE, and anything else
                // gives ERROR_UNKNOW.
                switch (statuscode) {
                    case HttpStatus.SC_OK:
                        callback.onSuccess(cmdType, responseStr);
                        break;
                    case HttpStatus.SC_UNAUTHORIZED:
                        callback.onFailed(cmdType, ErrorEnum.ERROR_AUTH.ordinal());
                        break;
                    case HttpStatus.SC_FORBIDDEN:
                        if (bResellerCheck) {
                            callback.needToGetCompany();
                        } else {
                            callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOW.ordinal());
                        }
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        callback.onFailed(cmdType, ErrorEnum.ERROR_WRONGDEVICE.ordinal());
                        break;
                    default:
                        callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOW.ordinal());
                        break;
                }

                DebugMessage.getInstance().debug(responseStr, DebugMessage.DEBUG_HTTP_CMD);

            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOW.ordinal());
            }

            client.getConnectionManager().shutdown();

        } else {
            // The delegate runs on its own thread, so this thread ends at once and every callback
            // comes from the delegate.
            asyncRequest.start();
        }
    }

    // stop request
    public void stopRequest() {
        // Only the Apache client's connections are closed here; nothing is closed on the
        // URLConnection path.
        if (!UseURLConnection) {
            client.getConnectionManager().shutdown();
        }
        UseURLConnection = false;
    }

    /**
     * Clears only this object's reference. run reads the field once, so clearing it before that
     * read suppresses every callback. On the URLConnection path the delegate keeps the callback it
     * received at initWithArgs.
     */
    public void cancelCallback() {
        callback = null;
    }
}
