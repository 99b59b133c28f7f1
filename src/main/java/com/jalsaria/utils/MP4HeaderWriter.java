/*
 * Writes an MP4 file in stages. The constructor lays down the ftyp, free and mdat headers.
 * writeHeader appends batches of audio and H.264 video frames into mdat and records each sample's
 * offset, size and key-frame number. endHeader then appends a moov box built from those lists and
 * closes the file. Sizes and durations that are unknown when a box starts are written as zero
 * placeholders, and their file positions are kept in the save* fields or in local offsets so the
 * code can seek back and patch them. Video samples are rewritten from start-code form into 4-byte
 * length-prefixed form, and the SPS and PPS from the first batch go into the avcC box.
 * setFrameTotalTime must be called before endHeader, which can also write a .srt file with one cue
 * per second.
 */
package com.jalsaria.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

public class MP4HeaderWriter {

	private String path;
	private RandomAccessFile raFile;
	
	private String recordFileName;
	/**
	 * endHeader writes movie, track and edit durations as frameTotalTime * 1000, so a 20 s
	 * recording gives 20000.
	 */
	private static final int timeScale = 1000;			// media time in milliseconds, 1/timeScale
	/**
	 * Each video sample lasts 512 media units. The video media time scale is fps * 512, so
	 * frameCount * 512 matches fps * 512 * seconds.
	 */
	private static final int videoTimeScalePerFrame = 512;
	/**
	 * Used as the audio media time scale and as the rate in the mp4a entry, where it must fit in
	 * 16 bits.
	 */
	private static final int audioSampleRate = 8000;
	private static final boolean bSeparateByChunk = false;
	/**
	 * When true, endHeader writes an edts/elst for each track and patches its duration to the
	 * movie length and its media time to zero.
	 */
	private static final boolean bAllowShiftPlaybar = true;			// true : edts
	/**
	 * Averages over the whole recording, computed in endHeader as count / frameTotalTime.
	 * writeVideoMdiaBox reads fps, so the value must be set before that call.
	 */
	private float fps, audioFps;
	private int frameWidth, frameHeight;

	private int totalVideoFrameCount = 0;
	private int totalAudioFrameCount = 0;
	public static final int RECORD_AUDIO= 0;
	public static final int RECORD_VIDEO= 1;
	private static final int CODEC_MJPEG = 0;
	private static final int CODEC_MPEG4 = 1;
	private static final int CODEC_H264 = 2;

	private int codecType = CODEC_H264;			// 0 : MJPG, 1 : MPEG4, 2 : H264
	/**
	 * Holds seconds since 1904 in local time: Unix seconds plus 2082844800 plus the zone offset.
	 * mvhd, tkhd and mdhd use it as the creation time and use one second more as the modification
	 * time.
	 */
	private long creationFileTime;		//1970(UT)-1904(QT)
	/**
	 * Recording length in whole seconds, set through setFrameTotalTime. Zero makes endHeader
	 * delete the .mp4 and skip the .srt.
	 */
	private int frameTotalTime;
	/**
	 * File positions of zero placeholders (box sizes, durations, stts counts and deltas).
	 * endHeader seeks back to each one and overwrites it.
	 */
	private long saveMediaDataBoxSize, saveMovieBoxSize,
		saveVideoTrackBoxSize, saveVideoEdtsDuration, saveVideoEdtsMediaTime,
		saveVideoMdhdDuration, saveVideoSttsFrameNum, saveVideoSttsFrameRate, saveVideoTrackDuration,
		saveAudioTrackBoxSize, saveAudioEdtsDuration, saveAudioEdtsMediaTime,
		saveAudioMdhdDuration, saveAudioSttsFrameNum, saveAudioSttsFrameRate, saveAudioTrackDuration,
		saveMvhdDuration;
	/**
	 * Start time in epoch milliseconds. getSrtTime adds each cue's second to it for the caption
	 * text.
	 */
	private long aviDisplayTime;

	ArrayList<Integer> totalFrameType = new ArrayList<Integer>();
	
	private boolean bWriteAudio = false;
	private boolean bWriteSrt = true;
	ArrayList<Long> saveAviDCLength = new ArrayList<Long>();
	/**
	 * Per-sample sizes in write order, written as they stand to stsz. Video sizes include the
	 * 4-byte length prefix.
	 */
	ArrayList<Integer> totalVideoFrameSize = new ArrayList<Integer>();	  
	ArrayList<Integer> totalAudioFrameSize = new ArrayList<Integer>();

	/**
	 * Gets one entry per writeHeader call, holding that call's video frame count.
	 */
	ArrayList<Integer> videoFrameChunkSize = new ArrayList<Integer>();
	/**
	 * File position of each video sample's length prefix, one per frame. stco lists these as
	 * one-sample chunks.
	 */
	ArrayList<Long> videoFrameChunkOffset = new ArrayList<Long>();
	ArrayList<Integer> arrayVideoChunkNum = new ArrayList<Integer>();
	ArrayList<Integer> videoKeyFrames = new ArrayList<Integer>();	// 1-based numbers of the I frames
	/**
	 * Number of runs of equal per-call frame counts, recomputed by writeVideoStscBox.
	 */
	private int blockNum;
	
	ArrayList<Integer> audioFrameChunkSize = new ArrayList<Integer>();
	ArrayList<Long> audioFrameChunkOffset = new ArrayList<Long>();

	/**
	 * SPS and PPS payloads without their start codes, taken once from the first H.264 batch. Both
	 * null means they have not been parsed yet.
	 */
	private byte unitSPS[];
	private byte unitPPS[];
	/**
	 * Always zero here. It is added into the byte count skipped before a key frame's picture data.
	 */
	private int spsOffset;
	private int ppsOffset;
	private ByteArrayBuffer bufUnitSPS;
	private ByteArrayBuffer bufUnitPPS;
	
	private byte matrix[] = { 0, 1, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			64, 0, 0, 0 };
	
	
	/**
	 * Creates DroidGuard-Record under the public Pictures directory if needed, opens the .mp4 for
	 * random access and writes the leading boxes. The mdat header goes last, so every later frame
	 * write lands inside mdat until endHeader.
	 */
	public MP4HeaderWriter(String fileName,int width,int height,int codecType,int channel, boolean bWriteAudio) throws IOException {
		
		this.recordFileName=fileName;
		this.frameWidth = width;
		this.frameHeight = height;
		this.codecType = codecType;
		this.bWriteAudio = bWriteAudio;
		
		path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/DroidGuard-Record/";
		
		File file = new File(path);
		if (file.exists() == false) {
			System.out.println("dir not exists. create it.");
			file.mkdirs();
		}
		file = new File(path,recordFileName + ".mp4"  );
		raFile = new RandomAccessFile(file, "rw");
		
		// Zone offset in seconds at the current instant, which makes the stored time local rather
		// than UTC.
		int offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
		creationFileTime = System.currentTimeMillis() / 1000 + 2082844800 + offset;
		writeFileTypeBox();
		writeFreeBox();
		writeMediaDataBox();
	}
	
	/**
	 * recordData must be non-empty, because its first frame is read for SPS/PPS. Audio frames are
	 * copied unchanged, and each video frame's start code is replaced by a 4-byte big-endian
	 * length. Each call adds one chunk-size entry for each track.
	 */
	public synchronized void writeHeader(ArrayList<RecordStream.RecordData> recordData) throws IOException {
		
		int frame_count = recordData.size();

		
		byte[] temp = recordData.get(0).frameData;
		
		/*******save SPS*******/
		if(  (unitSPS == null && unitPPS == null ) && ( codecType == CODEC_H264 ) ){
			
			int nPos1 = 0, nPos2 = 0, nPos3 = 0;
			// Scans for 4-byte start codes, taking the NAL type from the low five bits of the next
			// byte. Each position keeps the last match of its kind and stays 0 when there is none.
			for(int j = 0; j + 4 < temp.length; j++){
				if(temp[j] == 0x00 && temp[j+1] == 0x00 && temp[j+2] == 0x00 && temp[j+3] == 0x01){
                    if((temp[j+4] & 0x1f) == 0x07){
                    	nPos1 = j;
                    }
                    if((temp[j+4] & 0x1f) == 0x08){
                    	nPos2 = j;
                    }
                    if((temp[j+4] & 0x1f) != 0x07 && (temp[j+4] & 0x1f) != 0x08){
                    	nPos3 = j;
                    }
				}
			}
			// The lengths assume SPS, then PPS, then another NAL, in that order. Example: start
			// codes at 0 (SPS), 20 (PPS) and 28 (picture) give spsLength 20 − 4 = 16 and ppsLength
			// 28 − 24 = 4. With no PPS, nPos2 stays 0, spsLength goes negative and nothing is
			// saved.
			int spsLength = nPos2 - (nPos1+4);
			int ppsLength = nPos3 - (nPos2+4);
			if(spsLength >= 0 && ppsLength >= 0){
		        bufUnitSPS = new ByteArrayBuffer(spsLength);
		        bufUnitPPS = new ByteArrayBuffer(ppsLength);
		        spsOffset = 0;
				bufUnitSPS.append( temp, nPos1+4, spsLength );
				unitSPS = bufUnitSPS.toByteArray();
		        ppsOffset = 0;
				bufUnitPPS.append( temp, nPos2+4, ppsLength );
				unitPPS = bufUnitPPS.toByteArray();
			}
			
        	if(unitSPS == null || unitPPS ==null){
        		Log.d("header", "Parse SPS and PPS failed");
        	}
		}
		
		
		// Records the type of every frame across all calls, in arrival order.
		for(int i = 0; i < frame_count; i++){
			totalFrameType.add(recordData.get(i).recordType);
		}
		
		int audio_frame_count = 0;
		int video_frame_count = 0;

		for(int i = 0; i < frame_count; i++){

			byte[] tempRecordFrameData = recordData.get(i).frameData;
			
			if( (recordData.get(i)).recordType == RECORD_AUDIO){
				audio_frame_count++;
				// The offset is taken before the write, so it points at the sample's first byte.
				audioFrameChunkOffset.add(raFile.getFilePointer());
				writeCompressedFrame(tempRecordFrameData);
				
				totalAudioFrameSize.add(tempRecordFrameData.length);
			}
			else if( (recordData.get(i)).recordType == RECORD_VIDEO){
				video_frame_count++;
				// The offset points at the length prefix written below, and stsz counts those 4
				// bytes in the sample size.
				videoFrameChunkOffset.add(raFile.getFilePointer());
				ByteArrayBuffer tempByteArrayBuffer = new ByteArrayBuffer(tempRecordFrameData.length);
				int nOffset;
				
				// an I frame carries SPS and PPS in front of the picture data
				if(tempRecordFrameData.length > 4 && tempRecordFrameData[0] == 0x00 && tempRecordFrameData[1] == 0x00 && tempRecordFrameData[2] == 0x00 && tempRecordFrameData[3] == 0x01){
                    // A frame whose first NAL is an SPS counts as a key frame. Its 1-based number
                    // includes earlier calls: after 30 frames, the first frame of the next call is
                    // 31.
                    if((tempRecordFrameData[4] & 0x1f) == 0x07){
                    	videoKeyFrames.add(totalVideoFrameCount + video_frame_count);
                    }
                    if((tempRecordFrameData[4] & 0x1f) == 0x07 && unitSPS != null && unitPPS != null){
                    	// Skips three 4-byte start codes plus the SPS and PPS payloads, landing on
                    	// the picture NAL's payload. With a 16-byte SPS and a 4-byte PPS, 12 + 16
                    	// + 4 = 32.
                    	nOffset = 12 + unitSPS.length + spsOffset + unitPPS.length + ppsOffset; 
                    }
                    else{
                    	// Otherwise only the leading 4-byte start code is dropped.
                    	nOffset = 4;
                    }
				}else{
					nOffset = 4;
				}
				// Caps the skip at the frame length so the append gets a non-negative count. A
				// 20-byte frame with nOffset 32 yields an empty sample.
				nOffset = Math.min(nOffset, tempRecordFrameData.length);

				tempByteArrayBuffer.append(tempRecordFrameData, nOffset, tempRecordFrameData.length-nOffset);
			
				byte[] tempData = tempByteArrayBuffer.toByteArray();
				// Writes a big-endian length prefix and then the payload. A 1000-byte key frame
				// from the example above gives prefix 968 and a recorded size of 972.
				writeInt(tempData.length);
				writeCompressedFrame(tempData);
				
				totalVideoFrameSize.add(tempData.length+4);

			}
		}

		// The running totals change only after the loop, which is why the key-frame number above
		// adds video_frame_count.
		totalAudioFrameCount += audio_frame_count;
		// The entry is added even when the batch held no frames of that type, so the list keeps
		// one entry per call.
		audioFrameChunkSize.add(audio_frame_count);

		
		totalVideoFrameCount += video_frame_count;
		videoFrameChunkSize.add(video_frame_count);

		
	}
	
	/**
	 * Call once, after the last writeHeader and after setFrameTotalTime. The moov box is appended
	 * after mdat, and each patch seeks back, writes, then returns to the saved end position.
	 */
	public void endHeader() throws IOException {

		// Example: 300 video frames in 20 s give fps 15.
		fps = (float)totalVideoFrameCount / (float)frameTotalTime;
		audioFps = (float)totalAudioFrameCount / (float)frameTotalTime;
		Log.d("header", "video fps = " + fps);
		Log.d("header", "audio fps = " + audioFps);
		long offset = raFile.getFilePointer();
		// The mdat size covers its 8-byte header and all frames. An mdat starting at 40 (32-byte
		// ftyp plus 8-byte free) and ending at 10040 gives 10000.
		raFile.seek(saveMediaDataBoxSize);
		writeInt((int) (offset - saveMediaDataBoxSize));
		raFile.seek(offset);

		writeMovieBox();
		writeVideoTrackBox();
		if (bAllowShiftPlaybar == true) {
			writeVideoEdtsBox();
		}
		writeVideoMdiaBox();

		offset = raFile.getFilePointer();
		raFile.seek(saveVideoTrackBoxSize);
		writeInt((int) (offset - saveVideoTrackBoxSize));
		raFile.seek(saveVideoTrackDuration);
		// Track duration uses the movie scale (ms), and mdhd uses the media scale. With fps 15
		// over 20 s, 15 × 512 × 20 = 153600, which equals 300 samples × 512.
		writeInt(frameTotalTime * timeScale);
		raFile.seek(saveVideoMdhdDuration);
		writeInt((int)(fps * videoTimeScalePerFrame * frameTotalTime));
		if (bAllowShiftPlaybar == true) {
			raFile.seek(saveVideoEdtsDuration);
			writeInt(frameTotalTime * timeScale);
			raFile.seek(saveVideoEdtsMediaTime);
			writeInt(0);
		}
		raFile.seek(saveVideoSttsFrameNum);
		// A single stts entry gives every video sample the same 512-unit duration.
		writeInt(totalVideoFrameCount);
		raFile.seek(saveVideoSttsFrameRate);
		writeInt(videoTimeScalePerFrame);
		raFile.seek(offset);

		if (bWriteAudio) {
			writeAudioTrackBox();
			if (bAllowShiftPlaybar == true) {
				writeAudioEdtsBox();
			}
			writeAudioMdiaBox();

			offset = raFile.getFilePointer();
			raFile.seek(saveAudioTrackBoxSize);
			writeInt((int) (offset - saveAudioTrackBoxSize));
			raFile.seek(saveAudioTrackDuration);
			writeInt(frameTotalTime * timeScale);
			raFile.seek(saveAudioMdhdDuration);
			// The audio media duration is 8000 × seconds in the 8000 Hz scale.
			writeInt(audioSampleRate * frameTotalTime);			
			if (bAllowShiftPlaybar == true) {
				raFile.seek(saveAudioEdtsDuration);
				writeInt(frameTotalTime * timeScale);
				raFile.seek(saveAudioEdtsMediaTime);
				writeInt(0);
			}
			raFile.seek(saveAudioSttsFrameNum);
			writeInt(totalAudioFrameCount);
			raFile.seek(saveAudioSttsFrameRate);
			// Sets the per-frame delta so the frames span the track: 250 frames over 10 s give
			// audioFps 25 and delta 320, and 250 × 320 = 80000 = 8000 × 10. The cast truncates any
			// fraction.
			writeInt((int)(audioSampleRate / audioFps));
			raFile.seek(offset);

		}
		
		writeUdtaBox();		
		
		offset = raFile.getFilePointer();
		raFile.seek(saveMovieBoxSize);
		writeInt((int) (offset - saveMovieBoxSize));
		raFile.seek(saveMvhdDuration);
		writeInt(frameTotalTime * timeScale);
		raFile.seek(offset);

		// The file is closed here, before the delete below, and no write can follow.
		raFile.close();
		
		if(frameTotalTime == 0){
			File file = new File(path, recordFileName + ".mp4");
			if(file.delete() == false){
				Log.d("record", "Delete MP4 file failed.");
			}
		}
		// Writes frameTotalTime + 1 cues numbered from 1. For 10 s, the last cue runs from
		// 00:00:10 to 00:00:11.
		if(bWriteSrt && (frameTotalTime!=0)){
			File file = new File(path, recordFileName + ".srt");
			FileOutputStream out = new FileOutputStream(file);
			try {
				for(int i = 0; i <= frameTotalTime; i++){
					out.write((String.valueOf(i+1)+ "\n").getBytes());
					out.write(getSrtTime(i).getBytes());
				}
			} finally {
				out.close();
			}
		}
	}
	
	/**
	 * Appends raw bytes at the current file position. I/O errors are printed and then rethrown.
	 */
	public void writeCompressedFrame(byte[] data) throws IOException {
		try {
			raFile.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	final void writeString(String arg) throws IOException {
		// Box type names are ASCII, so each four-character name becomes exactly four bytes.
		byte[] buf = arg.getBytes("UTF-8");
		raFile.write(buf);
	}

	/**
	 * RandomAccessFile.writeInt writes big-endian, which MP4 box fields require.
	 */
	final void writeInt(int arg) throws IOException {
		raFile.writeInt(arg);
	}

	/**
	 * Writes the low 16 bits, so 0xffff becomes two 0xff bytes.
	 */
	final void writeShort(int arg) throws IOException {
		raFile.writeShort(arg);
	}
	
	public void setRecordName(String name) {
		this.recordFileName = name;
	}
	
	/**
	 * tkhd and the sample entry read these in endHeader, so a change made before endHeader takes
	 * effect.
	 */
	public void setFrameSize(int width, int height){
		frameWidth = width;
		frameHeight = height;
	}
	
	public void setFrameTotalTime(int totalTime){
		this.frameTotalTime = totalTime;
	}
	
	/**
	 * Picks the stsd sample-entry name and decides whether writeHeader parses SPS and PPS, which
	 * only happens if this is set before the first writeHeader.
	 */
	public void setCodecType(int codecType){
		this.codecType = codecType;
	}
	
	/**
	 * ftyp is a fixed 32 bytes: 8 header, 4 major brand, 4 minor version and 16 for four
	 * compatible brands.
	 */
	private void writeFileTypeBox() throws IOException {
		writeInt(32);
		writeString("ftyp");
		writeString("isom");
		writeInt(512);
		writeString("isom");
		writeString("iso2");
		writeString("avc1");
		writeString("mp41");
	}

	/**
	 * mvhd is 108 bytes: 8 header, 4 version/flags, 4 each for creation, modification, time scale
	 * and duration, 4 rate, 2 volume, 10 reserved, 36 matrix, 24 predefined and 4 next track ID.
	 * The moov size stays 0 until endHeader patches it.
	 */
	private void writeMovieBox() throws IOException {

		saveMovieBoxSize = raFile.getFilePointer();
		writeInt(0);
		writeString("moov");
		writeInt(108);
		writeString("mvhd");
		writeInt(0);
		writeInt((int) creationFileTime);
		
		writeInt((int) creationFileTime + 1);
		writeInt(timeScale);
		// Placeholder that endHeader fills with frameTotalTime * timeScale.
		saveMvhdDuration = raFile.getFilePointer();
		writeInt(0);
		writeShort(1);
		writeShort(0);
		raFile.write(1);
		raFile.write(0);
		writeInt(0);
		writeInt(0);
		writeShort(0);
		raFile.write(matrix);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		// Next track ID: one past the highest ID in use, so 3 with audio and 2 without.
		if (bWriteAudio) {
			writeInt(3);
		} else {
			writeInt(2);
		}
	}

	/**
	 * Writes a 92-byte tkhd with track ID 1 and flags 0xf. Width and height go in as 16.16 fixed
	 * point with a zero fraction. endHeader patches the trak size after the edts and mdia boxes
	 * follow.
	 */
	private void writeVideoTrackBox() throws IOException {

		saveVideoTrackBoxSize = raFile.getFilePointer();
		writeInt(0);
		writeString("trak");
		writeInt(92);
		writeString("tkhd");
		writeInt(0xf);
		writeInt((int) creationFileTime);
		writeInt((int) creationFileTime + 1);
		writeInt(1);
		writeInt(0);
		saveVideoTrackDuration = raFile.getFilePointer();
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeShort(0xffff);
		writeShort(0);
		raFile.write(0);
		raFile.write(0);
		writeShort(0);
		raFile.write(matrix);
		writeShort(frameWidth);
		writeShort(0);
		writeShort(frameHeight);
		writeShort(0);
	}

	/**
	 * Writes edts as 8 bytes plus a 28-byte elst with one entry. Duration and media time are zero
	 * placeholders patched by endHeader, and the rate is written as 1 then 0.
	 */
	private void writeVideoEdtsBox() throws IOException {
		writeInt(36);
		writeString("edts");
		writeInt(28);
		writeString("elst");
		writeInt(0);
		writeInt(1);
		saveVideoEdtsDuration = raFile.getFilePointer();
		writeInt(0);
		saveVideoEdtsMediaTime = raFile.getFilePointer();
		writeInt(0);
		writeShort(1);
		writeShort(0);
	}

	/**
	 * mdia wraps a 32-byte mdhd, an hdlr sized after it is written, and the minf box. The mdia
	 * size is patched once minf ends.
	 */
	private void writeVideoMdiaBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("mdia");
		writeInt(32);
		writeString("mdhd");
		writeInt(0);
		writeInt((int) creationFileTime);
		writeInt((int) creationFileTime + 1);
		// Truncated to int, so fps 14.7 gives 7526.
		writeInt((int)(fps*videoTimeScalePerFrame)); // media time scale per second
		saveVideoMdhdDuration = raFile.getFilePointer();
		writeInt(0);
		writeShort(0x55c4);
		writeShort(0);
		long offset1 = raFile.getFilePointer();
		writeInt(0);
		writeString("hdlr");
		writeInt(0);
		writeInt(0);
		writeString("vide");
		writeInt(0);
		writeInt(0);
		writeInt(0);
		// The handler name is null-terminated, and the hdlr size is measured after it:
		// 4+4+4+4+4+12+12+1 = 45.
		raFile.write("VideoHandler".getBytes());
		raFile.write(0);
		long offset2 = raFile.getFilePointer();

		raFile.seek(offset1);
		writeInt((int) (offset2 - offset1));
		raFile.seek(offset2);

		writeVideoMinfBox();
		long offset3 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset3 - offset));
		raFile.seek(offset3);
	}

	/**
	 * Writes vmhd and dinf at fixed sizes, then stbl with the sample description and five sample
	 * tables. offset1 to offset3 hold the size placeholders for stbl, stsd and the sample entry,
	 * which are patched from later positions.
	 */
	private void writeVideoMinfBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("minf");
		writeInt(0x14);
		writeString("vmhd");
		writeInt(1);
		writeShort(0);
		writeShort(0);
		writeShort(0);
		writeShort(0);
		writeInt(0x24);
		writeString("dinf");
		writeInt(0x1c);
		writeString("dref");
		writeInt(0);
		writeInt(1);
		writeInt(0xc);
		writeString("url ");
		writeInt(1);
		long offset1 = raFile.getFilePointer();
		writeInt(0);
		writeString("stbl");
		long offset2 = raFile.getFilePointer();
		writeInt(0);
		writeString("stsd");
		writeInt(0);
		writeInt(1);
		long offset3 = raFile.getFilePointer();
		writeInt(0);
		// The sample entry type follows the codec set in the constructor or through setCodecType.
		switch (codecType) {
		case CODEC_MJPEG:
			writeString("mjpa");
			break;
		case CODEC_MPEG4:
			writeString("MPEG");
			break;
		case CODEC_H264:
			writeString("avc1");
			break;
		default:
			Log.d("record", "this codec is not Support.");
			break;
		}
		
		writeInt(0);
		writeShort(0);
		writeShort(1);
		writeShort(0);
		writeShort(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeShort(frameWidth);
		writeShort(frameHeight);
		writeShort(0x48);
		writeShort(0);
		writeShort(0x48);
		writeShort(0);
		writeInt(0);
		writeShort(1);
		raFile.write(0);
		raFile.write(0);
		writeShort(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeShort(0x18);
		writeShort(0xffff);
		
		// avcC is written only when SPS and PPS were parsed and the SPS has at least 4 bytes,
		// because bytes 1 to 3 (after the NAL header byte) supply profile, compatibility and
		// level.
		if( codecType == CODEC_H264 && unitSPS != null && unitPPS != null && unitSPS.length >= 4 ){
			long avccStartOffset = raFile.getFilePointer();
			writeInt(0);
			writeString("avcC");
			raFile.write( 1 );
			raFile.write( unitSPS[1] );	
			raFile.write( unitSPS[2] );
			raFile.write( unitSPS[3] );
			raFile.write(0xff);
			raFile.write(0xE1);	
		    // Writes one SPS and one PPS, each preceded by a 16-bit length.
		    writeShort(unitSPS.length);
			raFile.write( unitSPS );
			raFile.write(0x01);
		    writeShort(unitPPS.length);
			raFile.write( unitPPS );
			long avccEndOffset = raFile.getFilePointer();
			raFile.seek(avccStartOffset);
			writeInt( (int)(avccEndOffset - avccStartOffset));
			raFile.seek(avccEndOffset);
		}
		
		// The sample entry and stsd both end here, so both sizes come from offset4.
		long offset4 = raFile.getFilePointer();
		raFile.seek(offset3);
		writeInt((int) (offset4 - offset3));
		raFile.seek(offset2);
		writeInt((int) (offset4 - offset2));
		raFile.seek(offset4);
		
		writeVideoSttsBox();
		writeVideoStssBox();
		writeVideoStscBox();
		writeVideoStszBox();
		writeVideoStcoBox();

		long offset5 = raFile.getFilePointer();
		raFile.seek(offset1);
		writeInt((int) (offset5 - offset1));
		raFile.seek(offset5);

		// offset6 equals offset5, because stbl and minf end at the same place.
		long offset6 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset6 - offset));
		raFile.seek(offset6);
	}

	/**
	 * A single entry whose sample count and delta are zero placeholders. endHeader fills them with
	 * the total video frame count and 512.
	 */
	private void writeVideoSttsBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stts");
		writeInt(0);
		writeInt(1);
		saveVideoSttsFrameNum = raFile.getFilePointer();
		writeInt(0);
		saveVideoSttsFrameRate = raFile.getFilePointer();
		writeInt(0);

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);

	}

	/**
	 * Lists the 1-based key-frame numbers gathered in writeHeader. If none were found, the table
	 * is empty.
	 */
	private void writeVideoStssBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stss");
		writeInt(0);
		writeInt(videoKeyFrames.size());
		for (int i = 0; i < videoKeyFrames.size(); i++) {
			writeInt(videoKeyFrames.get(i));
		}

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	/**
	 * The loop counts runs of equal per-call frame counts into arrayVideoChunkNum and blockNum.
	 * The table holds one entry: from chunk 1 on, one sample per chunk with description 1,
	 * matching stco's one offset per frame.
	 */
	private void writeVideoStscBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stsc");
		writeInt(0);
		int num = 0;
		blockNum = 1;
		for(int i = 0; i < videoFrameChunkSize.size(); i++){
		
			if (i == 0) {
				num++;
			}else {
				if ((videoFrameChunkSize.get(i)).equals(videoFrameChunkSize.get(i - 1))){
					num++;
				}else {
					arrayVideoChunkNum.add( num );
					blockNum ++;
					num = 1;
				}
				
				if (i == videoFrameChunkSize.size()-1){
					arrayVideoChunkNum.add( num );
				}
			}
		}
		writeInt(1);
		writeInt(1);
		writeInt(1);
		writeInt(1);
		
		
		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	/**
	 * A sample size of 0 means per-sample sizes follow, one 4-byte entry per video frame.
	 */
	private void writeVideoStszBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stsz");
		writeInt(0);
		writeInt(0);
		writeInt(totalVideoFrameCount);
		
		for(int i = 0; i < totalVideoFrameCount; i++){
			writeInt(totalVideoFrameSize.get(i));
		}

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	/**
	 * Each frame is its own chunk, so the offset count equals the frame count.
	 */
	private void writeVideoStcoBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stco");
		writeInt(0);
		
		writeInt(totalVideoFrameCount);
		for (int i = 0; i < totalVideoFrameCount; i++) {
			writeInt((int) (long)(videoFrameChunkOffset.get(i)));
		}
		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	/**
	 * Same layout as the video tkhd, but with track ID 2, volume bytes 1 and 0, and zero width and
	 * height.
	 */
	private void writeAudioTrackBox() throws IOException {

		saveAudioTrackBoxSize = raFile.getFilePointer();
		writeInt(0);
		writeString("trak");
		writeInt(92);
		writeString("tkhd");
		writeInt(0xf);
		writeInt((int) creationFileTime);
		writeInt((int) creationFileTime + 1);
		writeInt(2);
		writeInt(0);
		saveAudioTrackDuration = raFile.getFilePointer();
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeShort(0);
		writeShort(0);
		raFile.write(1);
		raFile.write(0);
		writeShort(0);
		raFile.write(matrix);
		writeInt(0);
		writeInt(0);
	}

	private void writeAudioEdtsBox() throws IOException {
		writeInt(36);
		writeString("edts");
		writeInt(28);
		writeString("elst");
		writeInt(0);
		writeInt(1);
		saveAudioEdtsDuration = raFile.getFilePointer();
		writeInt(0);
		saveAudioEdtsMediaTime = raFile.getFilePointer();
		writeInt(0);
		writeShort(1);
		writeShort(0);
	}

	/**
	 * Same as writeVideoMdiaBox, except mdhd uses the 8000 Hz scale directly and the handler is
	 * sound.
	 */
	private void writeAudioMdiaBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("mdia");
		writeInt(32);
		writeString("mdhd");
		writeInt(0);
		writeInt((int) creationFileTime);
		writeInt((int) creationFileTime + 1);
		writeInt(audioSampleRate);
		saveAudioMdhdDuration = raFile.getFilePointer();
		writeInt(0);
		writeShort(0x55c4);
		writeShort(0);
		long offset1 = raFile.getFilePointer();
		writeInt(0);
		writeString("hdlr");
		writeInt(0);
		writeInt(0);
		writeString("soun");
		writeInt(0);
		writeInt(0);
		writeInt(0);
		raFile.write("SoundHandler".getBytes());
		raFile.write(0);
		long offset2 = raFile.getFilePointer();

		raFile.seek(offset1);
		writeInt((int) (offset2 - offset1));
		raFile.seek(offset2);

		writeAudioMinfBox();
		long offset3 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset3 - offset));
		raFile.seek(offset3);
	}

	/**
	 * Same as writeVideoMinfBox, but with smhd instead of vmhd and an mp4a entry holding an esds
	 * box instead of the video entry.
	 */
	private void writeAudioMinfBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("minf");
		writeInt(16);
		writeString("smhd");
		writeInt(0);
		writeShort(0);
		writeShort(0);
		writeInt(36);
		writeString("dinf");
		writeInt(28);
		writeString("dref");
		writeInt(0);
		writeInt(1);
		writeInt(12);
		writeString("url ");
		writeInt(1);
		long offset1 = raFile.getFilePointer();
		writeInt(0);
		writeString("stbl");
		long offset2 = raFile.getFilePointer();
		writeInt(0);
		writeString("stsd");
		writeInt(0);
		writeInt(1);
		long offset3 = raFile.getFilePointer();
		writeInt(0);
		//audio section
		writeString("mp4a");
		writeInt(0);
		writeShort(0);
		writeShort(1);
		writeShort(0);
		writeShort(0);
		writeInt(0);
		// One channel of 8-bit samples. The rate is 16.16 fixed point with 8000 in the upper half.
		writeShort(1);
		writeShort(8);
		writeShort(0);
		writeShort(0);

		writeShort(audioSampleRate);
		writeShort(0);
		
		long offset_esds = raFile.getFilePointer();
		writeInt(0);
		writeString("esds");
		writeInt(0);
		// ES descriptor. Each descriptor length takes four bytes, three 0x80 continuation bytes
		// then the value. 0x1b = 27 covers 3 bytes of ID and flags, the 18-byte decoder config and
		// the 6-byte SL config.
		raFile.write(3);
		raFile.write(128);
		raFile.write(128);
		raFile.write(128);
		raFile.write(0x1b);
		writeShort(2);
		raFile.write(0);
		
		raFile.write(4);
		raFile.write(128);
		raFile.write(128);
		raFile.write(128);
		raFile.write(0x0d);
		
		// The decoder config length of 13 covers object type 1, stream type 1, buffer size 3, and
		// 4 each for max and average bit rate.
		raFile.write(0x6b);
		raFile.write(0x15);
		writeShort(0);
		raFile.write(0);
		writeInt(8000000 );
		writeInt(8000000);
		
		// SL config descriptor with a one-byte body.
		raFile.write(6);
		raFile.write(128);
		raFile.write(128);
		raFile.write(128);
		raFile.write(1);
		raFile.write(2);
		
		long offset_esds_end = raFile.getFilePointer();
		raFile.seek(offset_esds);
		writeInt((int) (offset_esds_end - offset_esds));
		//end of audio section
		raFile.seek(offset3);
		// The sample entry and stsd both end where esds ends.
		writeInt((int) (offset_esds_end - offset3));
		raFile.seek(offset2);
		writeInt((int) (offset_esds_end - offset2));
		raFile.seek(offset_esds_end);

		
		writeAudioSttsBox();
		writeAudioStscBox();
		writeAudioStszBox();
		writeAudioStcoBox();

		long offset5 = raFile.getFilePointer();
		raFile.seek(offset1);
		writeInt((int) (offset5 - offset1));
		raFile.seek(offset5);

		long offset6 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset6 - offset));
		raFile.seek(offset6);
	}

	private void writeAudioSttsBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stts");
		writeInt(0);
		writeInt(1);
		saveAudioSttsFrameNum = raFile.getFilePointer();
		writeInt(0);
		saveAudioSttsFrameRate = raFile.getFilePointer();
		writeInt(0);

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	private void writeAudioStscBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stsc");
		writeInt(0);
		// Same single entry as the video stsc: one sample per chunk, starting at chunk 1.
		blockNum = 1;
		writeInt(1);
		writeInt(1);
		writeInt(1);
		writeInt(1);
		
		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	private void writeAudioStszBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stsz");
		writeInt(0);
		writeInt(0);
		writeInt(totalAudioFrameCount);
		
		for(int i = 0; i < totalAudioFrameCount; i++){
			writeInt(totalAudioFrameSize.get(i));
		}

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	private void writeAudioStcoBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("stco");
		writeInt(0);

		writeInt(totalAudioFrameCount);
		for (int i = 0; i < totalAudioFrameCount; i++) {
			writeInt((int) (long)(audioFrameChunkOffset.get(i)));
		}

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	/**
	 * Empty free box whose size is patched to 8.
	 */
	private void writeFreeBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("free");

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset2);
	}

	/**
	 * udta holds a meta box (with a 4-byte version/flags) that contains hdlr and ilst. Both the
	 * udta and meta sizes are patched from the same end position.
	 */
	private void writeUdtaBox() throws IOException {

		long offset = raFile.getFilePointer();

		writeInt(0);
		writeString("udta");

		long offset1 = raFile.getFilePointer();
		writeInt(0);
		writeString("meta");
		writeInt(0);
		writeHdlrBox();
		writeIlstBox();

		long offset2 = raFile.getFilePointer();
		raFile.seek(offset);
		writeInt((int) (offset2 - offset));
		raFile.seek(offset1);
		writeInt((int) (offset2 - offset1));
		raFile.seek(offset2);
	}

	/**
	 * A fixed 33 bytes: 8 header, 4 version/flags, 4 predefined, two 4-byte names, 8 reserved and
	 * 1 empty name byte.
	 */
	private void writeHdlrBox() throws IOException {

		writeInt(0x21);
		writeString("hdlr");
		writeInt(0);
		writeInt(0);
		writeString("mdir");
		writeString("appl");
		writeInt(0);
		writeInt(0);
		raFile.write(0);
	}

	/**
	 * Sizes nest: ilst 45 = 8 + a 37-byte item. The item is 4 size + 4 name bytes + a 29-byte data
	 * box, and data is 8 + 4 type + 4 locale + 13 text bytes.
	 */
	private void writeIlstBox() throws IOException {

		writeInt(0x2d);
		writeString("ilst");
		writeInt(0x25);
		raFile.write(0xa9);
		writeString("too");
		writeInt(0x1d);
		writeString("data");
		writeInt(1);
		writeInt(0);
		writeString("unknownDecode");
	}

	/**
	 * Writes only the header here. endHeader fills in the size from the saved position.
	 */
	private void writeMediaDataBox() throws IOException {

		saveMediaDataBoxSize = raFile.getFilePointer();
		writeInt(0);
		writeString("mdat");
	}
	/**
	 * Builds one SRT cue body: "start --> end", the date of aviDisplayTime plus the given seconds,
	 * then a blank line. Returns null at 24 hours or more. Example: 3725 gives hour 1, then 125 s
	 * gives minute 2 and 5 s, producing 01:02:05,000 --> 01:02:06,000.
	 */
	private String getSrtTime(int seconds){
		if( seconds >=24*60*60 ) return null;
		int totalSeconds = seconds;
		String strHour="00", strMinute="00", strSecond="00" ;
		if( seconds >= 60*60 ){
			int hour = seconds/(60*60);
			// Splits the hour into tens and units digits. The 24-hour guard keeps hours below 100.
			strHour = "" + hour/10 + hour%10 ;
			seconds = seconds % (60*60);
		}
		if( seconds >= 60 ){
			int minute = seconds/60;
			strMinute = "" + minute/10 + minute%10;
			seconds = seconds % 60 ;
		}
		strSecond = "" + seconds/10 + seconds%10 ;
		strSecond += ",000 --> " ;
		seconds = totalSeconds + 1;
		// The end time is one second later and formatted directly, so 59 s ends at 00:01:00.
		strSecond += String.format(Locale.US, "%02d:%02d:%02d", seconds/3600, seconds/60%60, seconds%60);
		strSecond += ",000\n";
		
		String strTime = strHour + ":" + strMinute + ":" + strSecond ;
		Date dt = new Date(aviDisplayTime + totalSeconds * 1000);
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.getDefault());
		strTime += df.format(dt) + "\n\n";
		return strTime;
	}
	
	public void setAviDisplayTime(long time) {
		aviDisplayTime = time;
	}
}
