/*
 * Runs the inherited start/stop dome handshake through an OnvifUtility instead of CGI paths.
 * Pan/tilt, zoom and preset commands go to the utility with this object passed as the callback,
 * which ties them to the inherited onSuccess and onFailed step handling. Focus moves and autofocus
 * still use the parent's CGI requests. Each constructor stores the utility, and the PTZ methods
 * call it directly, so it must be supplied.
 */
package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;

public class OnvifDomeAction extends IPCamDomeAction {

    private OnvifUtility onvifUtil = null;
    
    public OnvifDomeAction(int indexInList,IPCamInfo ipcam, OnvifUtility onvifUtil) {
        super(indexInList, ipcam);
        SetOnvif(onvifUtil);
    }
    public OnvifDomeAction(DomeActionEnum moveDirect, IPCamInfo ipcam, IIPCamDomeCallback callback, OnvifUtility onvifUtil) {
        super(moveDirect, ipcam, callback);    
        SetOnvif(onvifUtil);
    }
    public OnvifDomeAction(boolean pushAF, IPCamInfo ipcam, OnvifUtility onvifUtil) {
        super(pushAF, ipcam);
        SetOnvif(onvifUtil);
    }

    private void SetOnvif(OnvifUtility onvifUtil){
        this.onvifUtil = onvifUtil;
    }
    
    /**
     * The step is set before dispatch, as in the parent; the focus cases reset the same values
     * again inside super.sendStart. Pan/tilt passes the speed as a fraction, while zoom carries no
     * speed.
     */
    @Override
    public void sendStart(){
        currentStep = STEP_SEND_START;
        bNeedToSendStop = false;
        
        switch(this.moveDirect) {
            case DOME_MOVE_UP:
            case DOME_MOVE_DOWN:
            case DOME_MOVE_LEFT:
            case DOME_MOVE_RIGHT:
                onvifUtil.SendPtzMoveCmd(this.moveDirect, getMoveSpeed4Onvif(), this);
                break;
            case DOME_ZOOM_IN:
            case DOME_ZOOM_OUT:
                onvifUtil.SendPtzZoomCmd(this.moveDirect, this);
                break;
            case DOME_FOCUS_FAR:
            case DOME_FOCUS_NEAR:
                super.sendStart();
                break;
            default:
                return;
        }
    }

    /**
     * Pan/tilt stops with DOME_MOVE_STOP at speed 0.0, and zoom stops with DOME_ZOOM_STOP. Focus
     * delegates to super.sendStop, which finds currentStep already at SEND_STOP and so passes its
     * own guard.
     */
    @Override
    public void sendStop(){
        if ( currentStep <= STEP_SEND_START ) {
            bNeedToSendStop = true;
            return;
        }
        currentStep = STEP_SEND_STOP;
        
        switch(this.moveDirect) {
            case DOME_MOVE_UP:
            case DOME_MOVE_DOWN:
            case DOME_MOVE_LEFT:
            case DOME_MOVE_RIGHT:
                onvifUtil.SendPtzMoveCmd(DomeActionEnum.DOME_MOVE_STOP, 0.0, this);
                break;
            case DOME_ZOOM_IN:
            case DOME_ZOOM_OUT:
                onvifUtil.SendPtzZoomCmd(DomeActionEnum.DOME_ZOOM_STOP, this);
                break;
            case DOME_FOCUS_FAR:
            case DOME_FOCUS_NEAR:
                super.sendStop();
                break;
            default:
                return;
        }
    }

    /**
     * Passes presetIndex to the utility as it is, instead of the num= query used by the parent.
     */
    @Override
    public void sendGoPreset(){
        onvifUtil.SendPtzGotoPresetCmd(presetIndex, this);
    }

    @Override
    public void sendAutoFocus(){
        super.sendAutoFocus();
    }

    /**
     * Converts the percentage to a fraction: 100 gives 1.0 and 35 gives 0.35.
     */
    private double getMoveSpeed4Onvif(){
        return ((double)moveSpeed) / 100.0;
    }
}
