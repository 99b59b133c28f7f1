/*
 * Drives pan, tilt, zoom, focus, preset and autofocus commands on an IP camera. It builds CGI
 * query paths and sends them as asynchronous authenticated HTTP GET requests, with this object as
 * the reply callback. A continuous move is a start request followed by a stop request. currentStep
 * and bNeedToSendStop track that handshake, so a stop asked for before the start's reply arrives
 * is deferred and sent from onSuccess. The constructor used decides which send methods make sense:
 * the direction one supplies moveDirect and the callback, the index one a preset number, and the
 * boolean one the autofocus mode.
 */
package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class IPCamDomeAction implements IHttpRequestCallback {
    /**
     * Receives the results of a start/stop move. Only the direction constructor supplies one; with
     * none set, onSuccess only logs and onFailed does nothing.
     */
    public interface IIPCamDomeCallback {
        public void onSuccessStop();
        public void onFailed();
    }

    protected IIPCamDomeCallback domeCallback = null;
    private IPCamInfo ipcam = null;
    /**
     * Preset number sent by sendGoPreset; it is set only by the index constructor and stays 0
     * otherwise.
     */
    protected int presetIndex = 0;
    private boolean _bPushAF = false;
    /**
     * The steps are ordered ints: the checks currentStep <= STEP_SEND_START rely on NONE and
     * SEND_START being below GET_START_RESPONSE and SEND_STOP.
     */
    protected final static int STEP_NONE = 0;
    protected final static int STEP_SEND_START = 1;
    protected final static int STEP_GET_START_RESPONSE = 2;
    protected final static int STEP_SEND_STOP = 3;
    protected int currentStep = STEP_NONE;
    /**
     * Set when sendStop is called before the start reply has arrived; onSuccess then sends the
     * stop.
     */
    protected boolean bNeedToSendStop = false;
    /**
     * Counts failures that come after the start reply. Nothing resets it, not even sendStart, so
     * the limit of three spans the object's whole life.
     */
    private int failedCounter = 0;
    
    // percentage
    protected int moveSpeed = 100;
    
    /**
     * Chosen at construction; sendStart and sendStop both switch on it, and a value without a case
     * makes them return without sending anything.
     */
    protected DomeActionEnum moveDirect;

    public IPCamDomeAction(int indexInList,IPCamInfo ipcam) {
        this.presetIndex = indexInList;
        this.ipcam = ipcam;
    }
    public IPCamDomeAction(DomeActionEnum moveDirect, IPCamInfo ipcam, IIPCamDomeCallback callback) {
        this.moveDirect = moveDirect;
        this.ipcam = ipcam;
        this.domeCallback = callback;
    }
    public IPCamDomeAction(boolean pushAF, IPCamInfo ipcam) {
        this._bPushAF = pushAF;
        this.ipcam = ipcam;
    }
    
    /**
     * Pan/tilt sends an x,y speed pair: with moveSpeed 100, up becomes continuouspantiltmove=0,100
     * and left becomes -100,0. Zoom and focus use a fixed step of 10 or -10, and the focus moves
     * also switch autofocus off.
     */
    public void sendStart(){
        // The step is set before the request goes out, so a sendStop that arrives during the round
        // trip is deferred instead of sent.
        currentStep = STEP_SEND_START;
        bNeedToSendStop = false;
        
        AsynHttpRequest request = new AsynHttpRequest(this);
        HttpHost host = new HttpHost(this.ipcam.getNetAddr(), this.ipcam.getNetPort() );
        UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(ipcam.getUsername(), ipcam.getPassword());

        StringBuffer url = new StringBuffer("/cgi-bin/com/ptz.cgi?");
        switch(this.moveDirect) {
            case DOME_MOVE_UP:
                url.append("continuouspantiltmove=");
                url.append( "0," + moveSpeed);
                break;
            case DOME_MOVE_DOWN:
                url.append("continuouspantiltmove=");
                url.append( "0,-" + moveSpeed);
                break;
            case DOME_MOVE_LEFT:
                url.append("continuouspantiltmove=");
                url.append( (-moveSpeed) + ",0");
                break;
            case DOME_MOVE_RIGHT:
                url.append("continuouspantiltmove=");
                url.append( moveSpeed + ",0");
                break;
            case DOME_ZOOM_IN:
                url.append("continuouszoommove=10");
                break;
            case DOME_ZOOM_OUT:
                url.append("continuouszoommove=-10");
                break;
            case DOME_FOCUS_FAR:
                url.append("autofocus=off&continuousfocusmove=10");
                break;
            case DOME_FOCUS_NEAR:
                url.append("autofocus=off&continuousfocusmove=-10");
                break;
            // For an unsupported action no request is sent and currentStep stays at SEND_START, so
            // any later sendStop is only flagged.
            default:
                return;
        }
        DebugMessage.getInstance().debug(url.toString(), DebugMessage.DEBUG_HTTP_CMD);

        HttpGet httpRequest = new HttpGet(url.toString());
        // onvif
        request.setforOnvif();
        // onvif
        request.initWithArgs(host, usernamePasswordCredentials, httpRequest, null);
        // onvif
        request.initOnvifCmd(url.toString());

        request.start();
    }

    /**
     * If the start reply has not arrived yet, the stop is only flagged; onSuccess sends it later,
     * provided a callback is set. Otherwise all four pan/tilt directions share one 0,0 stop, and
     * zoom and focus send a zero move. The stop does not switch autofocus back on. A resend from
     * onFailed passes the guard because the step is already SEND_STOP.
     */
    public void sendStop(){
        if ( currentStep <= STEP_SEND_START ) {
            bNeedToSendStop = true;
            return;
        }
        currentStep = STEP_SEND_STOP;
        
        AsynHttpRequest request = new AsynHttpRequest(this);
        HttpHost host = new HttpHost(this.ipcam.getNetAddr(), this.ipcam.getNetPort() );
        UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(ipcam.getUsername(), ipcam.getPassword());

        StringBuffer url = new StringBuffer("/cgi-bin/com/ptz.cgi?");
        switch(this.moveDirect) {
            case DOME_MOVE_UP:
            case DOME_MOVE_DOWN:
            case DOME_MOVE_LEFT:
            case DOME_MOVE_RIGHT:
                url.append("continuouspantiltmove=0,0");
                break;
            case DOME_ZOOM_IN:
            case DOME_ZOOM_OUT:
                url.append("continuouszoommove=0");
                break;
            case DOME_FOCUS_FAR:
                url.append("continuousfocusmove=0");
                break;
            case DOME_FOCUS_NEAR:
                url.append("continuousfocusmove=0");
                break;
            default:
                return;
        }
        DebugMessage.getInstance().debug(url.toString(), DebugMessage.DEBUG_HTTP_CMD);

        HttpGet httpRequest = new HttpGet(url.toString());
        // onvif
        request.setforOnvif();
        // onvif
        request.initWithArgs(host, usernamePasswordCredentials, httpRequest, null);
        // onvif
        request.initOnvifCmd(url.toString());

        request.start();
    }

    /**
     * Example: presetIndex 2 gives /cgi-bin/gopreset.cgi?num=2. This method leaves currentStep
     * untouched, and with the index constructor there is no callback, so the reply is only logged.
     */
    public void sendGoPreset(){
        AsynHttpRequest request = new AsynHttpRequest(this);
        HttpHost host = new HttpHost(this.ipcam.getNetAddr(), this.ipcam.getNetPort());
        UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(ipcam.getUsername(), ipcam.getPassword());

        StringBuffer url = new StringBuffer("/cgi-bin/gopreset.cgi?");
        url.append("num=" + presetIndex);
        DebugMessage.getInstance().debug(url.toString(), DebugMessage.DEBUG_HTTP_CMD);

        HttpGet httpRequest = new HttpGet(url.toString());
        // onvif
        request.setforOnvif();
        // onvif
        request.initWithArgs(host, usernamePasswordCredentials, httpRequest, null);
        // onvif
        request.initOnvifCmd(url.toString());

        request.start();
    }

    /**
     * The query part comes from the flag given to the boolean constructor. The other constructors
     * leave the flag false, so they send autofocus=on.
     */
    public void sendAutoFocus(){
        AsynHttpRequest request = new AsynHttpRequest(this);
        HttpHost host = new HttpHost(this.ipcam.getNetAddr(), this.ipcam.getNetPort() );
        UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(ipcam.getUsername(), ipcam.getPassword());

        StringBuffer url = new StringBuffer("/cgi-bin/com/ptz.cgi?");
        if ( _bPushAF ) {
            url.append("autofocus=pushaf");
        } else {
            url.append("autofocus=on");
        }
        DebugMessage.getInstance().debug(url.toString(), DebugMessage.DEBUG_HTTP_CMD);

        HttpGet httpRequest = new HttpGet(url.toString());
        // onvif
        request.setforOnvif();
        // onvif
        request.initWithArgs(host, usernamePasswordCredentials, httpRequest, null);
        // onvif
        request.initOnvifCmd(url.toString());

        request.start();
    }

    /**
     * Example: sendStart, then sendStop before the reply, sets bNeedToSendStop. The start reply
     * moves the step to GET_START_RESPONSE and calls sendStop. The stop's own reply arrives in
     * SEND_STOP and calls onSuccessStop.
     */
    @Override
    public void onSuccess(int requestType, String responStr) {
        DebugMessage.getInstance().debug(responStr, DebugMessage.DEBUG_HTTP_CMD);
        if(domeCallback == null)
            return;

        // don't need to check response of start request, because maybe onFailed
        if ( currentStep == STEP_SEND_STOP ) {
            this.domeCallback.onSuccessStop();
        } else {
            if ( currentStep == STEP_SEND_START )
                currentStep = STEP_GET_START_RESPONSE;
            
            // need to send "stop" request
            if ( bNeedToSendStop ) {
                sendStop();
            }
        }
        
    }
    /**
     * requestType is ignored, so only the step decides which request failed. A failure before the
     * start reply is reported at once, with no retry and no stop. From GET_START_RESPONSE onward,
     * the first two failures each resend the stop, and the third reports onFailed.
     */
    @Override
    public void onFailed(int requestType, int errorCode) {
        if (domeCallback == null)
            return;

        if ( currentStep <= STEP_SEND_START ) {
            this.domeCallback.onFailed();
        } else {
            // the "stop" request failed: send it again, and tell the third failure
            failedCounter++;
            if ( failedCounter >= 3 )
                this.domeCallback.onFailed();
            else
                sendStop();
        }
        
    }

    /**
     * Percentage used only for pan/tilt in the next sendStart; the default is 100, and no range
     * check is applied.
     */
    public void setMoveSpeed( int moveSpeed ) {
        this.moveSpeed = moveSpeed; 
    }

	@Override
	public void needToGetCompany() {		
	}
	
	@Override
	public void onGetCookieStore(CookieStore store) {		
	}
}
