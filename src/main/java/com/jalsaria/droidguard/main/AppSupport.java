package com.jalsaria.droidguard.main;

import com.jalsaria.constants.MyApp;
import com.jalsaria.constants.OEMID;

/**
 * Fixed feature switches for this build. Each getter returns a constant, so changing a flag here
 * changes what the app offers without touching callers.
 */
public class AppSupport extends MyApp{
    //-General-
    private final int icon_src =  R.drawable.ic_launcher;   // icon
    private final int oemType = OEMID.OEM_NONE; // OEM Type value
    private final boolean isPAD = false;    //for PAD margin

    //-Menu-
    private final boolean menuConfigOn = true; //show configuration or not
    private final boolean relayoutSupport = true; //relayout function is on or off
    private final boolean eventFilterSupport = true; //event filter function is on or off
    private final boolean audioSupport = true; //audio function is on or off
    private final boolean domeSupport = true;  //ptz control function is on or off
    private final boolean dsSupport = true;  //dual stream is on or off
    private final boolean ipCamSupport = true; //ipcam is on or off
    private final boolean gcmSupport = true; //push notification is on or off
    /**
     * Recording is off in this build, so isSupportRecord always returns false.
     */
    private final boolean recordSupport = false; //record function is on or off

    //-ENV-
    private final boolean autoConnectSupport = true; //auto connect PNS is on or off
    private final boolean qrcodeSupport = true; //QR code is on or off
    /**
     * The two-way audio button stays hidden even though audio itself is on. The two flags are
     * independent.
     */
    private final boolean istwowayAudioSupport = false;  //show two way audio button

    /**
     * Returned by isPayVersion, so the pay icon is shown in this build.
     */
    private final boolean bPayVersion = true; //show pay icon

    @Override
    public int getIconSrc() {
        return icon_src;
    }

    @Override
    public int getOEMType() {
        return oemType;
    }

    @Override
    public boolean isSupportMenuConfig() {
        return menuConfigOn;
    }

    @Override
    public boolean isSupportRelayout() {
        return relayoutSupport;
    }

    @Override
    public boolean isSupportEventFilter() {
        return eventFilterSupport;
    }

    @Override
    public boolean isSupportAudio() {
        return audioSupport;
    }

    @Override
    public boolean isSupportDome() {
        return domeSupport;
    }

    @Override
    public boolean isSupportDualStream() {
        return dsSupport;
    }

    @Override
    public boolean isSupportIPCam() {
        return ipCamSupport;
    }

    @Override
    public boolean isSupportGCM() {
        return gcmSupport;
    }

    @Override
    public boolean isSupportAutoConnectPNS() {
        return autoConnectSupport;
    }

    @Override
    public boolean isSupportQRcode() {
        return qrcodeSupport;
    }

    @Override
    public boolean isSupportTwowayAudio() {
        return istwowayAudioSupport;
    }

    @Override
    public boolean isSupportRecord() {
        return recordSupport;
    }

    @Override
    public boolean isPayVersion() {
        return bPayVersion;
    }

    @Override
    public boolean isPAD() {
        return isPAD;
    }
}
