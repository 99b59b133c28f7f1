/*
 * Records a clip through ChannelView under Robolectric. A RecordStream is attached by hand, free
 * space is faked with ShadowStatFs, and each frame is copied into the buffer initRecord returns
 * and then pushed with recordStream. Time passes by idling the main looper. A recording ends
 * either by setRecord(false) followed by one more recordStream call, or by a faked full card. The
 * tests then read the mp4, and the srt beside it, from the Pictures directory.
 */
package com.jalsaria.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.jalsaria.utils.RecordStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Recording a clip: frames handed to ChannelView the way the native decoder does (initRecord, fill, recordStream). */
@RunWith(RobolectricTestRunner.class)
public class RecordStreamTest {

    /** an H.264 I frame as the DVR sends it: SPS (7), PPS (8) and an IDR slice (5) behind 00 00 00 01 start codes */
    private static final byte[] FRAME = new byte[1000];

    static {
        // The first bytes of FRAME come from head, and the rest of its 1000 bytes stay zero.
        byte[] head = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80, 0, 0, 0, 1, 0x65};
        System.arraycopy(head, 0, FRAME, 0, head.length);
    }

    private ChannelView view;
    private boolean sdFull;
    /**
     * The folder is a fixed one under Pictures, and the file name is the one setRecordFileName
     * gets plus ".mp4".
     */
    private final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DroidGuard-Record/site_0-1.mp4");

    @Before
    public void startRecording() {
        view = new ChannelView(RuntimeEnvironment.getApplication());
        // The stream is attached before recordStart, and the name is set before setRecord(true).
        view.recordStream = new RecordStream(); // AppSupport.recordSupport is false, so ChannelView.init makes none
        freeBlocks(100000); // 400 MB free
        // The callback only sets sdFull, so the full-card test can see that the callback ran.
        view.recordStart(() -> sdFull = true);
        view.setRecordFileName("site_0-1");
        view.setRecord(true);
    }

    private void freeBlocks(int blocks) {
        // This registers 200000 blocks in all, with the given count both free and available. The
        // 400 MB and 8 MB comments count 4096 bytes a block.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, blocks, blocks);
    }

    private void handFrames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame takes a new buffer of FRAME.length for H.264, and the buffer is filled
            // completely before recordStream reads it.
            byte[] buffer = view.initRecord(FRAME.length, ChannelView.CODEC_H264);
            System.arraycopy(FRAME, 0, buffer, 0, FRAME.length);
            view.recordStream();
        }
    }

    private void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void framesEndInAnMp4File() throws Exception {
        handFrames(30);
        // The size after 30 frames must grow with the next 30, so frames reach the file while
        // recording goes on.
        long size = file.length();
        handFrames(30);
        assertTrue(view.isRecordingNow());
        assertTrue(file.length() > size);

        // Two seconds of looper time pass before the stop, and the clip is then not too short.
        seconds(2);
        view.setRecord(false); // what DVRLiveActivity.stopRecording does
        // setRecord(false) alone does not end the file; this call does.
        view.recordStream();
        assertFalse(view.isRecordingNow());
        assertFalse(view.isRecordTimeTooShort());
        String mp4 = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // "ftyp" sits at offset 4, just after the first box's 4-byte size.
        assertTrue(mp4.startsWith("ftyp", 4));
        assertTrue(mp4.contains("moov"));
    }

    @Test
    public void aFullCardStopsTheRecording() {
        handFrames(30);
        seconds(2);
        // Space drops only after two seconds of recording, and the next frames find it too low.
        freeBlocks(2000); // 8 MB free, under MyApp.RECORD_STOP_THRESHOLD
        handFrames(30);
        assertTrue(sdFull);
        assertFalse(view.isRecord());
        assertFalse(view.isRecordingNow());
        // The stopped recording leaves its file in place.
        assertTrue(file.exists());
    }

    @Test
    public void aClipKeepsEachFrameItsIFramesAndItsSubtitleTimes() throws Exception {
        // a decoder that fills one record buffer per frame size: an I frame every 6 frames, P frames (NAL 1) between
        byte[] buffer = view.initRecord(FRAME.length, ChannelView.CODEC_H264);
        for (int i = 0; i < 12; i++) {
            System.arraycopy(FRAME, 0, buffer, 0, FRAME.length);
            if (i % 6 != 0) {
                buffer[4] = 0x41;
            }
            // The last 3 bytes of each frame are tagged f00 to f11, so each frame's data can be
            // found in the file.
            System.arraycopy(String.format("f%02d", i).getBytes(StandardCharsets.ISO_8859_1), 0, buffer, FRAME.length - 3, 3);
            view.recordStream();
        }
        // 61 seconds pass before the stop.
        seconds(61);
        view.setRecord(false);
        view.recordStream();

        byte[] bytes = Files.readAllBytes(file.toPath());
        String mp4 = new String(bytes, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 12; i++) {
            assertTrue(mp4.contains(String.format("f%02d", i)));
        }
        // Skipping "stss" and its 4 version and flag bytes reaches the entry count (2), then the
        // 1-based sample numbers 1 and 7 of frames 0 and 6.
        ByteBuffer stss = ByteBuffer.wrap(bytes, mp4.indexOf("stss") + 8, 12);
        assertArrayEquals(new int[] {2, 1, 7}, new int[] {stss.getInt(), stss.getInt(), stss.getInt()});
        // The subtitle file sits beside the mp4 under the same base name.
        String srt = new String(Files.readAllBytes(new File(file.getParent(), "site_0-1.srt").toPath()), StandardCharsets.ISO_8859_1);
        // Within the 61 seconds that passed, the test expects a cue from 59 to 60 seconds.
        assertTrue(srt.contains("00:00:59,000 --> 00:01:00,000"));
    }
}
