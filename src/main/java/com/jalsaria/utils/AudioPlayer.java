/*
 * Plays 8 kHz mono 16-bit PCM through a streaming AudioTrack. Callers fetch a reusable short
 * buffer from getDataInShort, fill it, and call writeDataInShort, which starts playback if needed
 * and queues the whole buffer.
 */
package com.jalsaria.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 簡化 AudioTrack 的使用方式
 */
public class AudioPlayer {

    public static final int AUDIO_ALAW = 0;
    public static final int AUDIO_MULAW = 1;

    private AudioTrack track = null;

    private short[] dataInShort = null;
    private short[] leftDataInShort = null;

    /**
     * 初始化
     */
    public AudioPlayer() {

        // The 4 * 1024-byte buffer holds 2048 samples, which is 256 ms at 8000 Hz.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4 * 1024,
                AudioTrack.MODE_STREAM);
    }

    /**
     * 以下其實只是為了將外部的 new 處理掉
     * 可以動態分配
     */
    public short[] getDataInShort(int length) {

        // The array is reused when the length matches and replaced otherwise; its contents are
        // never cleared.
        if (dataInShort != null) {
            if (dataInShort.length == length) {
                return dataInShort;
            }
        }

        dataInShort = new short[length];

        return dataInShort;
    }

    /**
     * Writes the array last returned by getDataInShort in full, so getDataInShort must have been
     * called first; after close it does nothing.
     */
    public void writeDataInShort() {
        if (track == null) {
            return;
        }
        play();
        track.write(dataInShort, 0, dataInShort.length);
    }

    public void pause() {
        track.pause();
        // Flushing drops any audio still queued, so playback resumes with fresh data.
        track.flush();
    }

    public void play() {
        if (track == null) {
            return;
        }
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            track.play();
    }

    public void close() {
        track.pause();
        track.flush();
        track.stop();
        track.release();
        track = null;
    }

}
