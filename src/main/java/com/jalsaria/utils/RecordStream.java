package com.jalsaria.utils;

import com.jalsaria.utils.interfaces.ISDFullCallback;

/** Records the frames a ChannelView hands it. Only the members its callers use so far; the record issue makes it work. */
public class RecordStream {
    public static class RecordData {
        public byte[] frameData;
        public int recordType;
    }

    private boolean record = false;

    public void setFrameSize(int width, int height) {
    }

    public void setVideoParams(int width, int height, int codec) {
    }

    public void setCodecType(int codec) {
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public void setFirstRecordTime() {
    }

    public void setAviDisplyTime(long time) {
    }

    public void setRecordFileName(String name) {
    }

    public boolean isRecord() {
        return record;
    }

    public void setFrameData(byte[] frame, byte[] header) {
    }

    public void record() {
    }

    public void resetCount() {
    }

    public void recordStart(ISDFullCallback callback) {
    }

    public boolean isRecordingNow() {
        return false;
    }

    public void setAudioStatus(boolean audioOn) {
    }

    public boolean isRecordTimeTooShort() {
        return false;
    }
}
