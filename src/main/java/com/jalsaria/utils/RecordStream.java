package com.jalsaria.utils;

import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.jalsaria.constants.MyApp;
import com.jalsaria.utils.interfaces.ISDFullCallback;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Records the frames a ChannelView hands it into Pictures/DroidGuard-Record/&lt;name&gt;.mp4 through MP4HeaderWriter.
 * The file is opened at the first frame after setRecord(true), frames are written in batches, and the first record()
 * after setRecord(false) finishes the file. A card with less than MyApp.RECORD_STOP_THRESHOLD KB free stops the recording
 * and is reported through ISDFullCallback.
 */
public class RecordStream {
    public static class RecordData {
        public byte[] frameData;
        public int recordType;
    }

    /**
     * Frames are written in batches of this size. Free space is checked only after each batch is
     * written.
     */
    private static final int FRAMES_PER_WRITE = 30;

    private boolean record = false;
    private int width, height;
    private int codec;
    private String fileName;
    private long firstRecordTime;
    private long aviDisplayTime;
    private int recordSeconds = 0;
    private byte[] frame;
    private MP4HeaderWriter writer = null;
    private ArrayList<RecordData> frames = new ArrayList<RecordData>();
    private ISDFullCallback sdFullCallback;

    public void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVideoParams(int width, int height, int codec) {
        setFrameSize(width, height);
        this.codec = codec;
    }

    public void setCodecType(int codec) {
        this.codec = codec;
    }

    /**
     * This is synchronized with record(), so a stop cannot land in the middle of a batch.
     */
    public synchronized void setRecord(boolean record) {
        this.record = record;
    }

    public void setFirstRecordTime() {
        firstRecordTime = SystemClock.elapsedRealtime();
    }

    public void setAviDisplyTime(long time) {
        aviDisplayTime = time;
    }

    public void setRecordFileName(String name) {
        fileName = name;
    }

    public boolean isRecord() {
        return record;
    }

    /** the frame ChannelView's initRecord buffer holds; the header is the same buffer */
    public void setFrameData(byte[] frame, byte[] header) {
        // The header argument is not kept.
        this.frame = frame;
    }

    public synchronized void record() throws IOException {
        // After setRecord(false), the first call closes the file. Later calls do nothing, because
        // writer is then null.
        if (!record) {
            close();
            return;
        }
        if (writer == null) {
            // The file takes the size and codec set at this moment; later changes do not reach an
            // open file.
            writer = new MP4HeaderWriter(fileName, width, height, codec, 0, false);
            setFirstRecordTime();
        }
        RecordData data = new RecordData();
        // A copy is taken because the buffer is reused for every frame.
        data.frameData = frame.clone(); // the view may fill the same buffer with the next frame before the batch is written
        data.recordType = MP4HeaderWriter.RECORD_VIDEO;
        frames.add(data);
        if (frames.size() < FRAMES_PER_WRITE) {
            return;
        }
        writer.writeHeader(frames);
        frames.clear();
        // The free space is counted in KB. For example, 2,000,000 blocks of 4096 bytes is
        // 8,000,000 KB.
        if (getFreeSpaceKb() < MyApp.RECORD_STOP_THRESHOLD) {
            record = false;
            close();
            // recordStart must have been called first, or this throws a NullPointerException.
            sdFullCallback.onSDCardFull();
        }
    }

    private void close() throws IOException {
        if (writer == null) {
            return;
        }
        // Frames still queued are written before the header is finished.
        if (!frames.isEmpty()) {
            writer.writeHeader(frames);
            frames.clear();
        }
        // The length is truncated to whole seconds, so 1999 ms counts as 1.
        recordSeconds = (int) ((SystemClock.elapsedRealtime() - firstRecordTime) / 1000);
        writer.setFrameTotalTime(recordSeconds);
        writer.setAviDisplayTime(aviDisplayTime);
        writer.endHeader();
        writer = null;
    }

    private long getFreeSpaceKb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
    }

    /** drops the frames not yet written after a failed write */
    public synchronized void resetCount() {
        // setRecord(false) followed by record() is still needed to finish the file.
        frames.clear();
    }

    public void recordStart(ISDFullCallback callback) {
        sdFullCallback = callback;
        recordSeconds = 0;
    }

    public boolean isRecordingNow() {
        // This is true from the first recorded frame until the file is closed.
        return writer != null;
    }

    public void setAudioStatus(boolean audioOn) {
        // only video reaches RecordStream (ChannelView hands it its initRecord buffer), so the file has no audio track
    }

    /** under one second was recorded: the writer then deletes the file */
    public boolean isRecordTimeTooShort() {
        // This is meaningful only after close: recordSeconds is 0 from recordStart until then.
        return recordSeconds == 0;
    }
}
