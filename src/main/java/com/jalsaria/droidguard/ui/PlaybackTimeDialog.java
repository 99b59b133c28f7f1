package com.jalsaria.droidguard.ui;

/** Picks a playback time in [startTime, endTime] (seconds). Built on the HTTP thread, shown later on the UI thread. Only the members its callers use so far; the live-view tools issue makes it work. */
public class PlaybackTimeDialog {
    private final DVRLiveActivity activity;
    private final long startTime;
    private final long endTime;

    public PlaybackTimeDialog(DVRLiveActivity activity, long startTime, long endTime) {
        this.activity = activity;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void show() {
    }
}
