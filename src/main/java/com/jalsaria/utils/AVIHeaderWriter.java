/*
 * Writes an AVI (RIFF) file in place on a single RandomAccessFile. The constructor lays down the
 * headers with zeroed size, count and rate fields and remembers each field's file offset in the
 * save* longs. writeHeader then appends audio and video data chunks to the movi list, recording
 * where each chunk sits and how large it is. endHeader, called once after the last writeHeader,
 * writes the idx1 index from those records, seeks back to fill every remembered field, closes the
 * file, and may write an .srt sidecar or delete the file. Every method that seeks backwards
 * returns the pointer to the end before more data is appended.
 */
package com.jalsaria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Each save* long holds the offset of a placeholder written as zero and later overwritten by
 * seeking back to it.
 */
public class AVIHeaderWriter {

    public static final int RECORD_AUDIO = 0;
    public static final int RECORD_VIDEO = 1;
    private static final int CODEC_MJPEG = 0;
    private static final int CODEC_MPEG4 = 1;
    private static final int CODEC_H264 = 2;
    /**
     * Written as the audio strh rate and the strf sample rate; endHeader later overwrites the strh
     * rate field.
     */
    private static final int audioSampleRate = 8000;
    /**
     * Written verbatim as the payload of each strn chunk, with its length (16) as that chunk's
     * size.
     */
    private static byte[] strnText = {0x46, 0x69, 0x6c, 0x65, 0x41, 0x76, 0x69, 0x20, 0x77, 0x72, 0x69, 0x74, 0x65, 0x20, 0x20, 0x0};
    private static byte[] dataSignature = {0x30, 0x30, 0x64, 0x63};//00dc
    private static byte[] dataSignature2 = {0x30, 0x31, 0x77, 0x62};//01wb

    /**
     * Holds 3 and is never reassigned here, so frame payloads are written in writeHeader and the
     * video strf bit count is 24.
     */
    private static int bytesPerPixel = 3;

    private boolean bWriteAudio = false;
    private boolean bWriteEmbedSrt = false;
    /**
     * When set, endHeader writes a .srt file next to the AVI, but only if frameTotalTime is
     * nonzero.
     */
    private boolean bWriteSrt = true;
    private String recordFileName;
    private int frameWidth;
    private int frameHeight;
    private int codecType;
    /**
     * Recording length in seconds, set through setFrameTotalTime; it drives the frame rate, audio
     * rate and srt entry count, and zero makes endHeader delete the AVI.
     */
    private int frameTotalTime;
    /**
     * Counts audio and video chunks together until endHeader subtracts audioFrameCount, after
     * which it counts video frames only.
     */
    private int frameTotalNum = 0;
    private int audioFrameCount = 0;
    private RandomAccessFile raFile;
    /**
     * Offset of the "movi" fourcc; idx1 offsets are measured from here.
     */
    private long saveAviDCLength_start;
    private long saveLISTmoviSize;
    private long saveLISThdrlSize;
    private long saveFileSize;
    private long saveAvihFrameMSPF;
    private long saveAvihFrameTotalNum;
    private long saveVidFrameRate;
    private long saveVidFrameScale;
    private long saveVidFrameTotalNum;
    private long saveTxtFrameTotalNum;
    private long saveAudDwScale;
    private long saveAudDwRate;
    private long saveAudDwLength;
    private int xPad;
    private int xMod;
    /**
     * Three parallel lists with one entry per chunk in write order; endHeader walks them by index
     * up to frameTotalNum.
     */
    ArrayList<Long> saveAviDCLength = new ArrayList<>();
    ArrayList<Integer> totalFrameSize = new ArrayList<>();
    ArrayList<Integer> totalFrameType = new ArrayList<>();
    private int newFrameRate;
    private int microSecPerFrame;
    private int subtitleCount = 0;//record how many subtitle has been saved so far
    private long[] saveTxtsDCLength;
    private int[] totalSubtitleSize = new int[frameTotalTime + 1];
    private long saveTxtSize;
    private int subtitleWidth;
    private int subtitleHeight;
    private long saveRLEdata;
    private String path;
    private long aviDisplayTime;

    /**
     * The header writers must run in this order, because each appends at the current pointer and
     * the stream lists patch the hdrl size saved by writeAvihList.
     */
    public AVIHeaderWriter(String recordName, int width, int height, int codecType, int totalTime, boolean bWriteAudioFrame) throws IOException {
        this.recordFileName = recordName;
        this.frameWidth = width;
        this.frameHeight = height;
        this.codecType = codecType;
        this.bWriteAudio = bWriteAudioFrame;

        // The output directory is created if it does not exist.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/DroidGuard-Record/";
        File dir = new File(path);
        if (!dir.exists()) {
            System.out.println("dir not exists. create it.");
            dir.mkdirs();
        }

        File mediaFile = new File(path, recordFileName + ".avi");

        // Opened read/write so later methods can seek back and fill placeholders.
        raFile = new RandomAccessFile(mediaFile, "rw");

        writeRIFFHeader();
        writeAvihList();
        writeVidsList();
        if (bWriteAudio) {
            writeAudsList();
        }
        if (bWriteEmbedSrt) {
            writeTxtsList();
        }
        writeMoviList();

    }

    /**
     * Each record becomes a chunk: a 4-byte id, a 4-byte size rounded up to a multiple of 4, then
     * the payload padded with zeros to that size.
     */
    public synchronized void writeHeader(ArrayList<RecordStream.RecordData> recordDataSet) throws IOException {
        int size = recordDataSet.size();
        frameTotalNum += size;

        for (int i = 0; i < size; i++) {
            totalFrameSize.add(recordDataSet.get(i).frameData.length);
        }


        for (int i = 0; i < size; i++) {
            totalFrameType.add(recordDataSet.get(i).recordType);
        }


        for (int i = 0; i < size; i++) {
            //write into ~.avi
            if (recordDataSet.get(i).recordType == RECORD_AUDIO) {
                audioFrameCount++;
                raFile.write(dataSignature2);
            } else if (recordDataSet.get(i).recordType == RECORD_VIDEO) {
                raFile.write(dataSignature);
            }

            // Saved position is the chunk's size field, 4 bytes past its id; endHeader subtracts
            // saveAviDCLength_start + 4 to get the id's offset from the "movi" fourcc.
            saveAviDCLength.add(raFile.getFilePointer());

            // Rounds up to a multiple of 4: 1001 bytes gives 1001 - 1 + 4 = 1004, while 1000 stays
            // 1000, matching the zero padding writeCompressedFrame adds.
            writeInt((recordDataSet.get(i).frameData.length % 4) == 0 ? recordDataSet.get(i).frameData.length
                    : recordDataSet.get(i).frameData.length - recordDataSet.get(i).frameData.length % 4 + 4);

            if (bytesPerPixel != 1) {
                writeCompressedFrame(recordDataSet.get(i).frameData);
            }
        }


        // One subtitle chunk is added per writeHeader call, with subtitleCount used as the elapsed
        // second.
        if (bWriteEmbedSrt) {
            raFile.write(dataSignature2);//need to modify RecordIndx information
            // Both saved positions mark the chunk's size placeholder, filled once the chunk's end
            // is known.
            saveTxtsDCLength[subtitleCount] = raFile.getFilePointer();
            saveTxtSize = raFile.getFilePointer();
            writeInt(0);

            // writeSubtitle Information
            subtitleWidth = 412;
            subtitleHeight = 50;

            String sHour = "00", sMinute = "00", sSecond = "00";
            // Converts subtitleCount to two-digit hours, minutes and seconds via /10 and %10; 3725
            // gives "01", 125/60 = 2 gives "02" and 5 gives "05", so the text is
            // "[01:02:05.000-01:02:05.999]".
            if (this.subtitleCount >= 3600) {
                sHour = "" + (this.subtitleCount / 3600) / 10 + (this.subtitleCount / 3600) % 10;
            }
            if ((this.subtitleCount % 3600) >= 60) {
                sMinute = "" + (((this.subtitleCount % 3600) / 60)) / 10 + ((this.subtitleCount % 3600) / 60) % 10;
            }
            sSecond = "" + ((this.subtitleCount % 3600) % 60) / 10 + ((this.subtitleCount % 3600) % 60) % 10;
            String text = "[" + sHour + ":" + sMinute + ":" + sSecond + ".000-" + sHour + ":" + sMinute + ":"
                    + sSecond + ".999]";
            writeString(text);

            // Six shorts: width, height, then left, top, right and bottom; at 640×480 these are
            // 114, 395, 525 and 444.
            writeShort((short) subtitleWidth);
            writeShort((short) subtitleHeight);
            writeShort((short) ((frameWidth - subtitleWidth) / 2));//Left
            writeShort((short) ((frameHeight - 35 - subtitleHeight)));//top
            writeShort((short) ((frameWidth + subtitleWidth) / 2 - 1));//right
            writeShort((short) ((frameHeight - 36)));//bottom

            // Two-byte placeholder for the encoded length, filled below with endRLE - saveRLEdata
            // - 4.
            saveRLEdata = raFile.getFilePointer();
            writeShort((short) 0);//需要write完後再檢查RunLengthEncoding的長度佔幾個char

            // RandomAccessFile.write(int) emits only the low 8 bits of its argument, so these four
            // calls add four bytes in total.
            raFile.write(0x030201);
            raFile.write(0x00ffff00);
            raFile.write(0x00000000);
            raFile.write(0x00ff0000);

            byte[] rle = encodeRLEBitmap(getGlyphBitmap(sHour, sMinute, sSecond));
            raFile.write(rle);

            // Back-patches the length field, then the chunk size, which excludes the 4-byte size
            // field itself, then returns to endRLE so the next chunk follows this one.
            long endRLE = raFile.getFilePointer();
            raFile.seek(saveRLEdata);//-->回到執行RunLengthEncoding前存的指標
            writeShort((short) (endRLE - saveRLEdata - 4));//write RunLengthEncoding的長度

            raFile.seek(saveTxtSize);//-->回到原本的"0000"指標
            writeInt((int) (endRLE - saveTxtSize - 4));
            raFile.seek(endRLE);
            // Stored so endHeader can write this chunk's size into its idx1 entry.
            totalSubtitleSize[subtitleCount] = (int) (endRLE - saveTxtSize - 4);
            subtitleCount++;

        }//end of bWriteEmbedSrt
    }//end of writeHeader(recordDataSet)


    /**
     * Must run once, after every writeHeader call, because it closes raFile; any later write
     * through this object fails.
     */
    public void endHeader() throws IOException {
        long saveEndTime = raFile.getFilePointer();
        raFile.seek(saveLISTmoviSize);
        // The movi size counts everything after its own size field: the "movi" fourcc plus all
        // chunks.
        writeInt((int) (saveEndTime - (saveLISTmoviSize + 4)));//write the LISTmovi size
        raFile.seek(saveEndTime);
        writeString("idx1");//write idx1 that is tag for videosteam index table

        // Placeholder for the idx1 size; each entry that follows is 16 bytes: id, flags, offset
        // and size.
        long posOfIndexSize = raFile.getFilePointer();
        writeInt(0);//write index size(0) now, need to modify later

        // Audio entries and the first video entry get flag 0x10; later video entries get 0x10 only
        // when no audio stream was written, otherwise 0.
        for (int i = 0; i < frameTotalNum; i++) {
            if (totalFrameType.get(i) == RECORD_AUDIO) {
                raFile.write(dataSignature2);
                writeInt(0x10);//record type is audio
            } else if (totalFrameType.get(i) == RECORD_VIDEO) {
                raFile.write(dataSignature);

                if (i == 0) {
                    writeInt(0x10);
                } else {
                    if (!bWriteAudio) {
                        writeInt(0x10);
                    } else {
                        writeInt(0x00);//might have some problem
                    }
                }
            }
            // Offset of the chunk id from the "movi" fourcc, e.g. the first chunk, placed right
            // after that fourcc, gets 4.
            writeInt((int) (saveAviDCLength.get(i) - (saveAviDCLength_start + 4)));

            // Same rounding to a multiple of 4 as the chunk size written in writeHeader, so the
            // index and the chunk agree.
            if (totalFrameSize.get(i) % 4 == 0) {
                writeInt(totalFrameSize.get(i));
            } else {
                writeInt(totalFrameSize.get(i) - totalFrameSize.get(i) % 4 + 4);//need to add size by 每張圖片檔案與4的餘數
            }
        }

        //write INDX TABLE FOR TXTS
        if (bWriteEmbedSrt) {
            // One index entry per second, from 0 to frameTotalTime - 1.
            for (int i = 0; i < frameTotalTime; i++) {
                raFile.write(dataSignature2);
                writeInt(0x10);//Add Chunk flag
                writeInt((int) (saveTxtsDCLength[i] - 4 - saveAviDCLength_start));
                writeInt(totalSubtitleSize[i]);
            }
        }


        // saveTemp is the end of the index, which is the end of the file; the RIFF size excludes
        // the 8-byte "RIFF" id and size field, so a 10,008-byte file records 10,000.
        long saveTemp = raFile.getFilePointer();
        raFile.seek(saveFileSize);
        writeInt((int) (saveTemp - (saveFileSize + 4)));

        //if has audio, need to modify strh-auds-Length.
        float audioFrameRate;
        // Audio chunks per second, stored as dwRate over a dwScale of 9; 90 chunks over 10 s gives
        // 9.0, written as rate 81 and scale 9.
        if (frameTotalTime != 0) {
            audioFrameRate = (float) audioFrameCount / (float) frameTotalTime;
        } else {
            audioFrameRate = 0;
        }
        if (bWriteAudio) {
            raFile.seek(saveAudDwScale);
            writeInt(9);
            raFile.seek(saveAudDwRate);
            writeInt((int) (audioFrameRate * 9));

            raFile.seek(saveAudDwLength);
            writeInt(audioFrameCount);
        }


        // Equals 16 times the number of index entries, since nothing else follows the size field.
        raFile.seek(posOfIndexSize);
        writeInt((int) (saveTemp - (posOfIndexSize + 4)));//write the idx1 size


        // Uses video chunks only: 300 chunks, 50 of them audio, over 10 s gives 25 fps and 40,000
        // microseconds per frame.
        if (this.frameTotalTime != 0) {
            microSecPerFrame = (int) ((1.0 / ((float) (frameTotalNum - audioFrameCount) / (frameTotalTime))) * 1000000);
        } else {
            microSecPerFrame = 0;
        }
        raFile.seek(saveAvihFrameMSPF);
        writeInt(microSecPerFrame);

        // From here frameTotalNum is the video frame count used in avih, strh and the rate.
        frameTotalNum -= audioFrameCount;

        raFile.seek(saveAvihFrameTotalNum);
        writeInt(frameTotalNum);

        // Frame rate is stored as frameTotalNum / frameTotalTime, so 250 frames in 10 s becomes
        // rate 250 and scale 10, keeping fractional rates exact.
        if (frameTotalTime != 0) {
            newFrameRate = frameTotalNum; // frames per frameTotalTime seconds: rate/scale
        } else {
            newFrameRate = 0;
        }
        raFile.seek(saveVidFrameScale);
        // Falls back to a scale of 1 when no duration was set, so the scale is never zero.
        writeInt(frameTotalTime != 0 ? frameTotalTime : 1);
        raFile.seek(saveVidFrameRate);
        writeInt(newFrameRate);

        raFile.seek(saveVidFrameTotalNum);
        writeInt(frameTotalNum);

        if (bWriteEmbedSrt) {
            raFile.seek(saveTxtFrameTotalNum);
            writeInt(frameTotalNum + 1);//有需要+1????
        }

        Log.d("header", "VideoFrameTotalNum = " + frameTotalNum);
        Log.d("header", "VideoFrameRate = " + newFrameRate);
        Log.d("header", "After add header, total size is " + raFile.length());
        // Closed before the file is deleted or the sidecar is written.
        raFile.close();

        // A recording with zero duration is discarded.
        if (frameTotalTime == 0) {
            File file = new File(path, recordFileName + ".avi");
            boolean delete = file.delete();
            if (!delete) {
                Log.d("record", "Delete AVI file failed.");
            }
        }
        // The loop runs frameTotalTime + 1 times; each entry is its 1-based number, a time line
        // and a date line from getSrtTime, then a blank line.
        if (bWriteSrt && frameTotalTime != 0) {
            File saveSrt = new File(path, recordFileName + ".srt");
            FileOutputStream out = new FileOutputStream(saveSrt);
            try {
                for (int i = 0; i <= frameTotalTime; i++) {
                    out.write(((i + 1) + "\n").getBytes());
                    out.write(getSrtTime(i).getBytes());
                }
            } finally {
                out.close();
            }
        }
    }

    /**
     * Appends the payload then zero bytes up to the next multiple of 4, e.g. 1001 bytes gets 3
     * zero bytes; I/O errors are printed and rethrown.
     */
    public void writeCompressedFrame(byte[] frameData) throws IOException {
        try {
            int written = 0;
            raFile.write(frameData);
            written = frameData.length;

            if ((written % 4) != 0) {
                for (int i = 0; i < 4 - (written % 4); i++) {
                    raFile.write(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Chunk ids here are ASCII, so each encodes to exactly four bytes.
     */
    final void writeString(String str) throws IOException {
        byte[] bstr = str.getBytes("UTF-8");
        raFile.write(bstr);
    }

    /**
     * Writes little-endian, low byte first, as RIFF requires: 0x12345678 becomes 78 56 34 12.
     */
    final void writeInt(int n) throws IOException {
        raFile.write(n & 0xff);
        raFile.write((n >> 8) & 0xff);
        raFile.write((n >> 16) & 0xff);
        raFile.write((n >> 24) & 0xff);
    }

    /**
     * Keeps only the low 16 bits, little-endian, so a short cast that sign-extends still writes
     * two correct bytes.
     */
    final void writeShort(int n) throws IOException {
        raFile.write(n & 0xff);
        raFile.write((n >> 8) & 0xff);
    }

    /**
     * The header was already written by the constructor, so a new name only changes the file names
     * endHeader deletes or writes.
     */
    public void setRecordName(String name) {
        this.recordFileName = name;
    }

    /**
     * Frame size only affects subtitle placement once the constructor has run.
     */
    public void setFrameSize(int width, int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    /**
     * Must be set before endHeader; zero causes the AVI to be deleted.
     */
    public void setFrameTotalTime(int seconds) {
        this.frameTotalTime = seconds;
    }

    /**
     * codecType is read only while the constructor writes the stream header, so a later change
     * does not alter the file.
     */
    public void setCodecType(int type) {
        this.codecType = type;
    }


    /**
     * A 12-byte RIFF header; saveFileSize marks its size field, filled by endHeader.
     */
    private void writeRIFFHeader() throws IOException {
        writeString("RIFF");

        saveFileSize = raFile.getFilePointer();
        writeInt(0);

        writeString("AVI ");
    }

    /**
     * Opens the hdrl list and writes the 56-byte avih chunk, leaving placeholders for microseconds
     * per frame and the total frame count.
     */
    private void writeAvihList() throws IOException {
        writeString("LIST");

        saveLISThdrlSize = raFile.getFilePointer();
        writeInt(0);
        writeString("hdrl");

        writeString("avih");
        writeInt(0x38);

        saveAvihFrameMSPF = raFile.getFilePointer();
        writeInt(0x0); // time delay between frames.
        writeInt(0);    //dwMaxBytesPerSec
        writeInt(0);    //Reserved

        int moreFlagB = 0;

        if (bWriteAudio) {
            moreFlagB = 0x910;
        } else {
            moreFlagB = 0x10;
        }

        writeInt(moreFlagB);    //Flags: HAS_INDEX

        // Rounds the width up to a multiple of 4 before it is written, e.g. 638 gives xMod 2, xPad
        // 2 and 640; every later use of frameWidth sees the padded value.
        xPad = 0;
        xMod = frameWidth % 4;
        if (xMod != 0) {
            xPad = 4 - xMod;
            frameWidth += xPad;
        }

        saveAvihFrameTotalNum = raFile.getFilePointer();
        writeInt(0);    // nb frames
        writeInt(0);    // initial frames

        if (bWriteAudio) {
            writeInt(2);    // nb streams
        } else {
            writeInt(1);    // nb streams
        }

        writeInt(0);    // sugg buffer size

        writeInt(frameWidth);
        writeInt(frameHeight);

        writeInt(0);    // reserved
        writeInt(0);    // reserved
        writeInt(0);    // reserved
        writeInt(0);    // reserved

    }

    /**
     * Opened last, so every chunk from writeHeader lands inside it; endHeader fills its size.
     */
    private void writeMoviList() throws IOException {
        writeString("LIST");

        saveLISTmoviSize = raFile.getFilePointer();
        writeInt(0);

        saveAviDCLength_start = raFile.getFilePointer();
        writeString("movi");
    }

    /**
     * Writes the video strl list (strh, strf, strn), patches the hdrl and strl sizes to the
     * current position, then adds a JUNK chunk.
     */
    private void writeVidsList() throws IOException {
        writeString("LIST");

        long saveStrlSize = raFile.getFilePointer();
        writeInt(0);

        writeString("strl");

        writeString("strh");
        writeInt(0x38);
        writeString("vids");

        // The codec selects the four-character handler written in strh and again in strf.
        switch (codecType) {
            case CODEC_MJPEG:
                writeString("MJPG");
                break;
            case CODEC_MPEG4:
                writeString("MPEG");
                break;
            case CODEC_H264:
                writeString("H264");
                break;
            default: Log.d("record", "this codec is not Support.");
        }

        writeInt(0);    //dwFlags
        writeInt(0);    //wPriority//-Language----
        writeInt(0);    //dwInitialFrames//-fillWrite----
        // Scale starts at 1 and rate at 0; endHeader overwrites both.
        saveVidFrameScale = raFile.getFilePointer();
        writeInt(1);    //rate/dwScale//----

        saveVidFrameRate = raFile.getFilePointer();
        writeInt(0);    //to set fps, rate/scale//----
        writeInt(0);    //dwStart (in scale units)//----

        saveVidFrameTotalNum = raFile.getFilePointer();
        writeInt(0);     //dwLength               //再更新//----

        writeInt(0);    //dwSuggestedBufferSize//mJpeg Buffer
        writeInt(-1);   //dwQuality//----
        writeInt(0);    //dwSampleSize(frame size)

        // rcFrame
        writeShort(0);  //left//---
        writeShort(0);  //top//---
        writeShort((short) frameWidth);   //right//---
        writeShort((short) frameHeight);  //bottom//---


        // strf
        writeString("strf");
        // The strf chunk size and the biSize field that follows are both 40.
        writeInt(0x28);
        writeInt(0x28);

        writeInt(frameWidth);
        writeInt(frameHeight);
        writeShort(1);

        int bpp = 24;
        if (bytesPerPixel == 3) {
            bpp = 24;
        } else {
            bpp = 8;
        }

        writeShort((short) bpp);

        switch (codecType) {
            case CODEC_MJPEG:
                writeString("MJPG");
                break;
            case CODEC_MPEG4:
                writeString("MPEG");
                break;
            case CODEC_H264:
                writeString("H264");
                break;
        }

        // Image size for 3 bytes per pixel: 640×480 gives 921,600.
        writeInt((frameWidth * 3) * frameHeight);

        writeInt(0);
        writeInt(0);

        if (bpp == 8) {
            writeInt(256);
        } else {
            writeInt(0);
        }
        writeInt(0);

        // write strn
        writeString("strn");
        writeInt(strnText.length);
        raFile.write(strnText);

        // Each stream writer rewrites the hdrl size to its own end, so the value left is that of
        // the last stream list written.
        long saveFP = raFile.getFilePointer();
        raFile.seek(saveLISThdrlSize);
        writeInt((int) (saveFP - (saveLISThdrlSize + 4)));  // write LIST-hdrl size


        raFile.seek(saveStrlSize);
        writeInt((int) (saveFP - (saveStrlSize + 4)));


        raFile.seek(saveFP);
        writeString("JUNK");
        // For an even junkSize, the 8-byte JUNK header plus junkSize bytes end at offset 4084; at
        // saveFP 200, junkSize is 3876 and the pointer ends at 200 + 8 + 3876 = 4084.
        final int junkSize = (int) (4084 - (saveFP + 8));
        writeInt(junkSize);
        for (int i = 0; i < junkSize / 2; i++)
            writeShort(0);

    }

    /**
     * Writes the audio strl list; endHeader later fills its scale, rate and length.
     */
    private void writeAudsList() throws IOException {
        writeString("LIST");

        final long saveLIST;
        saveLIST = raFile.getFilePointer();
        writeInt(0);

        writeString("strl");


        writeString("strh");
        writeInt(0x38);// fixed:56

        writeString("auds");

        writeString("    ");

        writeInt(0);
        writeInt(0);
        writeInt(0);
        saveAudDwScale = raFile.getFilePointer();
        writeInt(1);


        saveAudDwRate = raFile.getFilePointer();
        writeInt(audioSampleRate);

        writeInt(0);
        saveAudDwLength = raFile.getFilePointer();
        writeInt(0);//record audio frame total

        writeInt(0);
        writeInt(-1);
        writeInt(0);


        writeShort(0);
        writeShort(0);
        writeShort(0);
        writeShort(0);


        // strf
        writeString("strf");
        // The 30 bytes are the 18 bytes of shorts and ints up to the value 12, then the 12 bytes
        // after it.
        writeInt(12 + 18);// chunk size : 30

        writeShort(85);        // format tag

        writeShort(1); // channels 1 or 2
        writeInt(audioSampleRate); // samplerate

        writeInt(4000);
        writeShort(1152);
        writeShort(0);
        writeShort(12);
        writeShort(1);
        writeInt(2);
        writeShort(1152);
        writeShort(1);
        writeShort(1393);

        // write strn
        writeString("strn");
        writeInt(strnText.length);
        raFile.write(strnText);

        long saveFP = raFile.getFilePointer();
        raFile.seek(saveLISThdrlSize);
        writeInt((int) (saveFP - (saveLISThdrlSize + 4)));  // write LIST-hdrl size


        raFile.seek(saveLIST);
        writeInt((int) (saveFP - (saveLIST + 4)));


        // write JUNK atom
        raFile.seek(saveFP);
        writeString("JUNK");
        // Padding is sized from the length of this strl list, measured from saveLIST, rather than
        // from the absolute offset.
        final int junkSize = (int) (4084 - (saveFP - saveLIST + 8));
        writeInt(junkSize);
        for (int i = 0; i < junkSize / 2; i++)
            writeShort(0);

    }

    /**
     * Writes the subtitle strl list; its length placeholder at saveTxtFrameTotalNum is filled by
     * endHeader, and the pointer is returned to the end with no JUNK chunk.
     */
    private void writeTxtsList() throws IOException {
        writeString("LIST");

        final long saveLIST;
        saveLIST = raFile.getFilePointer();
        writeInt(0);

    /* write strl  */
        writeString("strl");


    /* write strh  */
        writeString("strh");
        writeInt(0x38);// Chunk size includes all fields not jsut length of string

        /* write txts_1  */
        writeString("vids");
        // tack on the encoding type
        writeString("DIVX");
        writeInt(1);
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeInt(0);
        saveTxtFrameTotalNum = raFile.getFilePointer();
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeShort(0);
        writeShort(0);

        float scale = 1.0f;
        // With scale 1.0 the subtitle frame matches the video frame size.
        int txts_1_width = (int) (frameWidth * scale);
        int txts_1_height = (int) (frameHeight * scale);
        writeShort((short) txts_1_width);
        writeShort((short) txts_1_height);


    /* write txts_1 strf */
        writeString("strf");
        // The strf size placeholder is filled once its fields are written.
        long strf_saveStart = raFile.getFilePointer();
        writeInt(0x28);


    /* write srt_1 biSize  */
        writeInt(0x28);

        writeInt(txts_1_width);
        writeInt(txts_1_height);


    /* write srt_1 biPlanes  */
        writeShort(1);

    /* write srt_1 biBitCount  */
        writeShort(4);

    /* write txts_1 color format  */
        writeString("DXSB");

    /* write txts_1 subtitle picture size  */
        writeInt(txts_1_width * txts_1_height / 2);

    /* write biXPixelsPerMeter, biYPixelsPerMeter, biClrUsed, biClrImportant */
        writeInt(0);
        writeInt(0);
        writeInt(0);
        writeInt(0);

    /* update txts_1 strf Chunk Size  */
        long strf_saveEnd = raFile.getFilePointer();
        raFile.seek(strf_saveStart);
        writeInt((int) (strf_saveEnd - (strf_saveStart + 4)));
        raFile.seek(strf_saveEnd);

    /* write strn  */
        writeString("strn");
        writeInt(strnText.length);
        raFile.write(strnText);

    /* update Chunk Size  */
        long endOfHeader = raFile.getFilePointer();
        raFile.seek(saveLISThdrlSize);
        writeInt((int) (endOfHeader - (saveLISThdrlSize + 4)));//write LIST-hdrl size
        raFile.seek(saveLIST);//jump to strl LIST size field
        writeInt((int) (endOfHeader - (saveLIST + 4)));//write strl LIST size
        raFile.seek(endOfHeader);//回到半個avi檔案最後,準備write audio/video frame
    }

    /**
     * Formats the start and end of one second, e.g. 3725 gives "01:02:05,000 --> 01:02:06,000",
     * followed by a date line for aviDisplayTime plus that many seconds; it returns null from
     * 86400 on.
     */
    private String getSrtTime(int second) {
        String sHour = "00", sMinute = "00", sSecond = "00";
        if (second >= 86400) {
            return null;
        }
        final int elapsedSecond = second;
        if (second >= 3600) {
            sHour = "" + (second / 3600) / 10 + (second / 3600) % 10;
            second = second % 3600;
        }
        if (second >= 60) {
            sMinute = "" + ((second / 60)) / 10 + (second / 60) % 10;
            second = second % 60;
        }
        sSecond = "" + second / 10 + second % 10;
        final int endSecond = elapsedSecond + 1;
        String out = sHour + ":" + sMinute + ":" + sSecond + ",000 --> " + String.format(Locale.US, "%02d:%02d:%02d",
                endSecond / 3600, endSecond / 60 % 60, endSecond % 60) + ",000" + "\n";

        // The int product stays in range because second is below 86400, at most 86,399,000.
        Date date = new Date(aviDisplayTime + elapsedSecond * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.getDefault());
        String dateFormat = sdf.format(date);
        out += dateFormat + "\n\n";

        return out;
    }

    /**
     * Renders the current date into an ALPHA_8 bitmap of subtitleWidth × subtitleHeight, with text
     * size subtitleHeight - 14, i.e. 36 for a height of 50.
     */
    private Bitmap getGlyphBitmap(String sHour, String sMinute, String sSecond) {
        String sTime = "";
        Date date = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-", Locale.getDefault());
        String dateFormat = sdf.format(date);
        sTime = dateFormat;
        Bitmap bitmap = Bitmap.createBitmap(subtitleWidth, subtitleHeight, Bitmap.Config.ALPHA_8);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(subtitleHeight - 14);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(sTime, 0, 0, paint);

        // Saves a JPEG copy of each rendered bitmap.
        debugBitmap(bitmap);//---test

        return bitmap;
    }

    /**
     * Writes the bitmap as JPEG to a file named after the current time in milliseconds; I/O errors
     * are printed, not thrown.
     */
    private void debugBitmap(Bitmap bitmap) {
        path = Environment.getExternalStorageDirectory() + "/DCIM/100ANDRO/Record/";
        File dir = new File(path);
        if (!dir.exists()) {
            System.out.println("dir not exists. create it.");
            dir.mkdirs();
        }

        File f = new File(path, System.currentTimeMillis() + ".jpg");

        try {
            FileOutputStream fos = new FileOutputStream(f, true);
            ByteArrayOutputStream btos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, btos);

            byte[] jpegData = btos.toByteArray();
            fos.write(jpegData);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Base time in epoch milliseconds for the srt date lines; set it before endHeader.
     */
    public void setAviDisplayTime(long millis) {
        this.aviDisplayTime = millis;
    }


    private byte[] encodeRLEBitmap(Bitmap bp) {
        return null;
    }


}
