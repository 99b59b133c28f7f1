/*
 * Shows decoded camera frames on a SurfaceView, scaled to fit and optionally pannable and
 * zoomable, with a timestamp drawn over the bottom-left corner. After init, the decoder asks
 * initSize or initJPEGWithInterlace for a pixel buffer, fills it, and then calls drawImage.
 * drawImage posts a message to a handler thread, and that thread renders the buffer through
 * realDraw. A ReentrantLock is taken by the init methods and released in drawImage, so the buffer
 * is not redrawn or replaced while it is being filled. The same view also hands frames to a
 * RecordStream, saves snapshots, and holds audio buffer settings.
 */
package com.jalsaria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.OEMID;
import com.jalsaria.droidguard.R;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.RecordStream;
import com.jalsaria.utils.SnapshotIO;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IClickViewListener;
import com.jalsaria.utils.interfaces.IFPSListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.utils.interfaces.IScaleViewListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

public class ChannelView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Codec codes compared with codecType. MJPEG frames are decoded with BitmapFactory, and every
     * other code is treated as raw RGB_565 pixels.
     */
    public static final int CODEC_MJPEG = 0;
    public static final int CODEC_MPEG4 = 1;
    public static final int CODEC_H264 = 2;
    public static final int CODEC_HEVC = 3;
    //scale parameter
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 5.0f;
    /**
     * Message what codes handled by ViewHandler. DRAW_VIEW counts toward the frame rate and takes
     * the newest time text, while DRAW_VIEW_NOT_ADD_COUNT repaints the current frame without
     * counting.
     */
    public static final int DRAW_VIEW = 0;
    public static final int DRAW_VIEW_NOT_ADD_COUNT = 1;
    /**
     * Sent as arg1 with each draw message. ViewHandler dispatches on what alone.
     */
    public int index = 0;
    SurfaceHolder holder;
    HandlerThread mHandlerThread;
    Handler msgHandler;
    Bitmap videoBit;
    ByteBuffer buffer;
    private Paint bgPaint = new Paint();
    private String timeText;
    private Paint mPaintTimeText = new Paint();
    private boolean isInterlace = false;
    private boolean isChangedHeight = false;
    private int width = 0;
    private int height = 0;
    private int drawWidth = 0;
    private int drawHeight = 0;
    /**
     * Current zoom. It equals scaleXForFill when the image is at its fitted size, which is what
     * isNormalScale checks.
     */
    private float scaleAdjust = 1.0f;
    private ChannelViewScaleListener scaleListener = null;
    boolean bSetScaleListener = false;
    /**
     * Per-axis factors that stretch the decoded frame to the surface, e.g. a 1280x720 frame on a
     * 640x480 surface gives 0.5 and 0.667.
     */
    private float scaleXForFill = 1.0f;
    private float scaleYForFill = 1.0f;
    /**
     * Frame buffer the decoder fills. For raw codecs it is width*height*2 bytes, one RGB_565 pixel
     * per two bytes; for MJPEG it holds the compressed image.
     */
    byte[] mPixel = null;
    byte[] mRecord = null;
    byte[] mPreRecord = null;
    byte[] mHeader = null;
    private boolean bDrawing = false;
    /**
     * Set after the first surfaceChanged. setNormalScale does nothing until it is true, because
     * drawWidth and drawHeight are unknown before then.
     */
    private boolean bInitDrawResolution = false;
    private boolean bHideTimeDisplay = false;
    private int drawFramesPerSec = 0;
    RecordStream recordStream = null;
    private int codecType = CODEC_H264;
    private long lastFrameTime = 0;
    private long timeZoneOffset = 0;
    /**
     * Held from initSize or initJPEGWithInterlace until drawImage, and during realDraw,
     * releasePixel and the snapshot copy.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Blocks only counted draws. Repaints still run while this is set, so a paused view can be
     * redrawn after a resize.
     */
    private boolean bStopDraw = false;
    private boolean bTwowayAudio = false;
    private boolean bAutoSetScaleListener = false;
    private boolean bSetNormalScale = false;
    IChannelViewListener firstFrameCallback = null;
    private boolean bChangedCodec = false;
    private int mjpegSize = 0;
    private Date dateForText = new Date();
    private SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private String mNewTimeText = null;
    /**
     * Set while the surface is gone, so that no draw message is posted or rendered.
     */
    private boolean bPauseBySurfaceDestroyed = false;
    private int gcCount = 0;
    //event callback
    private IClickViewListener onClickCb = null;
    private IScaleViewListener onScaleCb = null;
    private IFPSListener fpsListener = null;
    //draw parameter
    private float x = 0, y = 0;
    private float centerX, centerY, hWidth, hHeight;
    //audio parameter
    private byte[] audioBuf;
    private int audioBufSize;
    private int audioPortNum;

    public ChannelView(Context context) {
        super(context);

    }

    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True installs a ChannelViewScaleListener as the touch listener, provided the frame size is
     * known. False stops and detaches any existing listener.
     */
    public void setAutoSetScaleListener(boolean _b) {
        bAutoSetScaleListener = _b;
        if (bAutoSetScaleListener) {
            setScaleListener();
        } else {
            if (null != scaleListener) {
                scaleListener.setStopEvent();
                setOnTouchListener(null);
                scaleListener = null;
            }
        }
    }

    /**
     * Resets the view to fit. For a 1280x720 frame on a 640x360 surface, scaleXForFill and
     * scaleYForFill are both 0.5 and the centre is (323, 183). The +6 matches the +6 in hWidth and
     * hHeight. The method does nothing until the surface and frame sizes are both known, which is
     * why drawImage and surfaceChanged call it again.
     */
    private void setNormalScale() {
        if (bInitDrawResolution == true && width != 0 && height != 0) {
            bSetNormalScale = true;
            centerX = (drawWidth + 6) / 2.0f;
            centerY = (drawHeight + 6) / 2.0f;
            scaleXForFill = (float) drawWidth / (float) width;
            scaleYForFill = (float) drawHeight / (float) height;
            scaleAdjust = scaleXForFill;
            x = centerX;
            y = centerY;
        }
    }

    /**
     * Only changes the time-text colour. Whether the text is drawn at all is controlled by
     * setHideTime.
     */
    public void setTimeTextVisibility(int color) {
        mPaintTimeText.setColor(color);
    }

    /**
     * Must run before any frame arrives. When no handler is passed, it starts a drawVideo
     * HandlerThread and draw messages go there; otherwise they go to the caller's handler.
     * recordStream exists only when recording is supported, and several record methods below use
     * it without a null check.
     */
    public void init(Handler msgHandler) {
        holder = getHolder();
        holder.addCallback(this);
        // These two OEM types get a translucent gray placeholder; any other type gets a random
        // opaque colour, chosen once per view.
        if (GlobalSetting.getInstance().getAppSetting().getOEMType() == OEMID.OEM_PCO || GlobalSetting.getInstance().getAppSetting().getOEMType() == OEMID.OEM_AVERTX) {
            int gray = Color.argb(50, 150, 150, 150);
            bgPaint.setColor(gray);
        } else {
            Random random = new Random();
            bgPaint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        }
        mPaintTimeText.setColor(Color.YELLOW);
        mPaintTimeText.setAntiAlias(true);
        mPaintTimeText.setTextSize(getResources().getDimension(R.dimen.channelview_fontsize));
        mPaintTimeText.setTextAlign(Paint.Align.LEFT);
        if (msgHandler == null) {
            mHandlerThread = new HandlerThread("drawVideo", 5);
            mHandlerThread.start();
            this.msgHandler = new ViewHandler(mHandlerThread.getLooper(), this);
        } else
            this.msgHandler = msgHandler;
        if (GlobalSetting.getInstance().getAppSetting().isSupportRecord()) {
            recordStream = new RecordStream();
        }
        lastFrameTime = System.currentTimeMillis();
    }

    public void setFirstFrameCallback(IChannelViewListener listener) {
        firstFrameCallback = listener;
    }

    /**
     * Takes the lock and returns with it still held; drawImage releases it. The buffer is kept
     * when the codec is already MJPEG and the buffer is larger than the frame. Otherwise a buffer
     * of twice the size is allocated, e.g. 100000 gives 200000 bytes, so later frames of up to
     * 199999 bytes reuse it.
     */
    public byte[] initJPEGWithInterlace(int _size, boolean isInterlace) {
        lock.lock();
        this.isInterlace = isInterlace;
        mjpegSize = _size;
        if (null != mPixel && codecType == ChannelView.CODEC_MJPEG && mPixel.length > _size)
            return mPixel;
        else {
            codecType = ChannelView.CODEC_MJPEG;
            // Forces drawJPEG to read the new image size and rescale on the next frame.
            bChangedCodec = true;
            bSetScaleListener = false;
            bSetNormalScale = false;
            isChangedHeight = false;
            mPixel = new byte[_size * 2];
        }
        return mPixel;
    }

    public byte[] initSizeWithInterlace(int _width, int _height, int _codec, boolean isInterlace) {
        this.isInterlace = isInterlace;
        return initSize(_width, _height, _codec);
    }

    /**
     * Takes the lock and returns with it held until drawImage. When the codec and size are
     * unchanged, the existing buffer is returned. Interlaced frames taller than 300 are compared
     * by half height: a 720x576 frame is stored as 720x288, and a later 720x576 call still
     * matches. Otherwise the method reallocates the buffer and bitmap and redoes the scale or the
     * touch listener.
     */
    public byte[] initSize(int _width, int _height, int _codec) {
        lock.lock();
        if (codecType == _codec) {
            if (isInterlace && _height > 300) {
                if ((_width == width && (_height / 2) == height)) {
                    return mPixel;
                }
            } else if (_width == width && _height == height) {
                return mPixel;
            }
        }
        codecType = _codec;
        bSetScaleListener = false;
        bSetNormalScale = false;
        isChangedHeight = false;
        DebugMessage.getInstance().debug("initSize width is " + _width + " height is " + _height, DebugMessage.DEBUG_NORMAL);
        width = _width;
        height = _height;
        // Receives the full height, because the halving for interlace happens after this call.
        if (GlobalSetting.getInstance().getAppSetting().isSupportRecord())
            recordStream.setFrameSize(width, height);
        if (isInterlace && height > 300) {
            height = height / 2;
            isChangedHeight = true;
        }
        // The bitmap is drawn at minus these values around (x, y), so the frame is centred there.
        hWidth = (width + 6) / 2.0f;
        hHeight = (height + 6) / 2.0f;
        mPixel = new byte[width * height * 2];
        videoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        if (bAutoSetScaleListener) {
            if (!bSetScaleListener) {
                setScaleListener();
            }
        } else {
            if (!(bSetNormalScale)) {
                setNormalScale();
            }
        }
        return mPixel;
    }

    /**
     * Uses the current width and height, which are already halved for interlaced frames. Requires
     * a RecordStream, so init must have run with recording supported.
     */
    public byte[] initRecord(int _size, int _codec) {
        mRecord = new byte[_size];
        recordStream.setVideoParams(width, height, _codec);
        return mRecord;
    }

    /**
     * Permanent stop: the handler thread, if this view created it, is shut down. Draw messages are
     * ignored until setPause(false).
     */
    public void setStopDraw() {
        bStopDraw = true;
        if (null != mHandlerThread) {
            mHandlerThread.quit();
            mHandlerThread.interrupt();
        }
    }

    /**
     * The codec is passed to the recorder only when starting, so recording uses whichever codec is
     * active at that moment.
     */
    public void setRecord(boolean _record) {
        if (true == _record) {
            recordStream.setCodecType(codecType);
        }
        recordStream.setRecord(_record);
    }

    public void setTwowayAudio(boolean _twoway) {
        bTwowayAudio = _twoway;
    }

    public void setFirstRecordTime() {
        recordStream.setFirstRecordTime();
        recordStream.setAviDisplyTime(dateForText.getTime());
    }

    public void setRecordFileName(String _file) {
        recordStream.setRecordFileName(_file);
    }

    public void setPause(boolean _b) {
        bStopDraw = _b;
    }

    public boolean isPause() {
        return bStopDraw;
    }

    public boolean isRecord() {
        if (null == recordStream)
            return false;
        return recordStream.isRecord();
    }

    public boolean isTwowayAudio() {
        return bTwowayAudio;
    }

    /**
     * Drops the frame size, buffer and bitmap under the lock. The next initSize call then always
     * reallocates, because width and height are zero.
     */
    public void releasePixel() {
        DebugMessage.getInstance().debug("releasePixel", DebugMessage.DEBUG_NORMAL);
        lock.lock();
        height = 0;
        width = 0;
        if (null != buffer)
            buffer.clear();
        if (null != mPixel)
            mPixel = null;
        if (null != videoBit) {
            videoBit.recycle();
            videoBit = null;
        }
        lock.unlock();
    }

    /**
     * When a time zone offset is set, the argument is ignored and the clock time minus the offset
     * is shown. Otherwise the given time is formatted in UTC. The text is shown only by the next
     * counted draw. lastFrameTime records when this was last called.
     */
    public void setTimeText(long time) {
        if (timeZoneOffset != 0) {
            dateForText.setTime(System.currentTimeMillis() - timeZoneOffset);
        } else {
            dateForText.setTime(time);

            // set timezone to UTC.
            postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        mNewTimeText = postFormater.format(dateForText);
        float[] sizeRt = new float[mNewTimeText.length()];
        mPaintTimeText.getTextWidths(mNewTimeText, sizeRt);
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The first call after surfaceCreated paints the placeholder, because the buffer was cleared.
     * Later calls refit and repaint the current frame. For MJPEG the refit is left to drawJPEG, by
     * clearing bSetNormalScale.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int _width, int _height) {
        drawWidth = _width;
        drawHeight = _height;
        if (null == mPixel) {
            noImage();
        } else if (bInitDrawResolution) {
            if (bAutoSetScaleListener) {
                setScaleListener();
            } else {
                if (codecType == CODEC_MJPEG) {
                    bSetNormalScale = false;
                } else {
                    setNormalScale();
                }
            }
            redrawImage();
        }
        bInitDrawResolution = true;
    }

    /**
     * Requires a known frame size. It resets to fit, stops any previous listener, and limits zoom
     * to MIN_SCALE and MAX_SCALE times the fill scale, e.g. 0.5 fill gives 0.25 to 2.5.
     */
    private void setScaleListener() {
        if (width == 0 || height == 0)
            return;
        bSetScaleListener = true;
        setNormalScale();
        if (scaleListener != null) {
            scaleListener.setStopEvent();
            scaleListener = null;
        }
        scaleListener = new ChannelViewScaleListener(this, drawWidth, drawHeight);
        scaleListener.setMinScale(MIN_SCALE * scaleAdjust);
        scaleListener.setMaxScale(MAX_SCALE * scaleAdjust);
        setOnTouchListener(scaleListener);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Clearing the buffer and setting codecType to -1, which matches no codec, makes the next
     * initSize or initJPEGWithInterlace allocate afresh for the new surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mPixel = null;
        codecType = -1;
        bInitDrawResolution = false;
        bPauseBySurfaceDestroyed = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        bPauseBySurfaceDestroyed = true;
    }

    /**
     * Called by the decoder after filling the buffer. It first releases the lock taken by the init
     * method, even if the frame is then skipped, so the buffer is freed for the next write.
     */
    public void drawImage() {
        if (lock.isLocked())
            lock.unlock();
        if (bStopDraw)
            return;
        if (bPauseBySurfaceDestroyed)
            return;
        if (!(bSetNormalScale)) {
            if (codecType != CODEC_MJPEG) {
                setNormalScale();
            }
        }
        Message msg = msgHandler.obtainMessage(DRAW_VIEW);
        msg.arg1 = index;
        msg.sendToTarget();
    }

    /**
     * Skipped while a draw is running, since that draw already shows the current buffer.
     */
    public void redrawImage() {
        if (bDrawing)
            return;
        if (bPauseBySurfaceDestroyed)
            return;
        Message msg = msgHandler.obtainMessage(DRAW_VIEW_NOT_ADD_COUNT);
        msg.arg1 = index;
        msg.sendToTarget();
    }

    /**
     * Runs on the handler thread. Counted frames increase drawFramesPerSec, which
     * getDrawFramesPerSec reads and clears.
     */
    public void realDraw(boolean _bAddView) {
        if (bStopDraw && true == _bAddView)
            return;
        if (bPauseBySurfaceDestroyed)
            return;
        bDrawing = true;
        lock.lock();
        if (codecType == CODEC_MJPEG) {
            drawJPEG(_bAddView);
        } else {
            drawOthers(_bAddView);
        }
        lock.unlock();
        if (_bAddView)
            drawFramesPerSec++;
        bDrawing = false;
    }

    /**
     * Decodes twice: first for the bounds only, then with a sample size so the width comes near
     * 352. For example, a 1280-wide JPEG gives ceil(3.64) = 4. A decode failure or null result
     * skips the frame. The first decoded image goes once to firstFrameCallback.
     */
    private void drawJPEG(boolean _bAddView) {
        try {
            BitmapFactory.Options bitOpt = new BitmapFactory.Options();
            bitOpt.inJustDecodeBounds = true;
            videoBit = BitmapFactory.decodeByteArray(mPixel, 0, mjpegSize, bitOpt);
            int widthPixels = 352;
            int miniScaled = (int) Math.ceil(bitOpt.outWidth / (double) widthPixels);
            if (miniScaled > 1) {
                bitOpt.inSampleSize = miniScaled;
            }
            bitOpt.inJustDecodeBounds = false;
            videoBit = BitmapFactory.decodeByteArray(mPixel, 0, mjpegSize, bitOpt);
            if (null != firstFrameCallback) {
                firstFrameCallback.onGetFirstImage(videoBit);
                firstFrameCallback = null;
            }
        } catch (Exception e) {
            videoBit = null;
        }
        if (null == videoBit) {
            DebugMessage.getInstance().debug("null image", DebugMessage.DEBUG_STREMER);
            return;
        }
        // Interlaced images taller than 300 keep only their top half.
        if (isInterlace && videoBit.getHeight() > 300) {
            videoBit = Bitmap.createBitmap(videoBit, 0, 0, videoBit.getWidth(), videoBit.getHeight() / 2);
            isChangedHeight = true;
        }
        Canvas canvas = holder.lockCanvas(null);
        if (null == canvas)
            return;
        try {
            canvas.save();
            canvas.drawARGB(0xFF, 0, 0, 0);
            // Sizes come from the decoded bitmap here, not from initJPEGWithInterlace, so the fit
            // is redone when the sample size, codec or surface changes.
            if (height != videoBit.getHeight() || width != videoBit.getWidth() || bChangedCodec || !bSetNormalScale) {
                width = videoBit.getWidth();
                height = videoBit.getHeight();
                hWidth = width / 2.0f;
                hHeight = height / 2.0f;
                if (bAutoSetScaleListener) {
                    if (!bSetScaleListener) {
                        setScaleListener();
                    }
                } else {
                    if (!(bSetNormalScale)) {
                        setNormalScale();
                    }
                }
                bChangedCodec = false;
            }
            canvas.translate(x, y);
            // At fit scale each axis is stretched independently. When zoomed, the vertical factor
            // keeps the fitted aspect ratio: scaleX 0.5, scaleY 0.75 and zoom 1.0 give a vertical
            // scale of 1.5.
            if (scaleAdjust == scaleXForFill) {
                canvas.scale(scaleXForFill, scaleYForFill);
            } else {
                canvas.scale(scaleAdjust, (scaleAdjust / scaleXForFill) * scaleYForFill);
            }
            canvas.drawBitmap(videoBit, -hWidth, -hHeight, null);
            canvas.restore();
            // Repaints keep the earlier timestamp, so the text changes only with new frames.
            if (_bAddView == true) {
                timeText = mNewTimeText;
            }
            if (bHideTimeDisplay == false) {
                if (timeText != null) {
                    canvas.drawText(timeText, 2, drawHeight - 2, mPaintTimeText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Copies the raw RGB_565 buffer into the bitmap allocated by initSize, so the buffer must hold
     * exactly that bitmap's size in bytes. The rest mirrors drawJPEG, including the one-time
     * first-frame callback.
     */
    private void drawOthers(boolean _bAddView) {
        Canvas canvas = holder.lockCanvas(null);
        if (null == canvas)
            return;
        try {
            canvas.save();
            buffer = ByteBuffer.wrap(mPixel);
            canvas.drawARGB(0xFF, 0, 0, 0);
            videoBit.copyPixelsFromBuffer(buffer);
            if (null != firstFrameCallback) {
                firstFrameCallback.onGetFirstImage(videoBit);
                firstFrameCallback = null;
            }
            canvas.translate(x, y);
            if (scaleAdjust == scaleXForFill) {
                canvas.scale(scaleXForFill, scaleYForFill);
            } else {
                canvas.scale(scaleAdjust, (scaleAdjust / scaleXForFill) * scaleYForFill);
            }
            canvas.drawBitmap(videoBit, -hWidth, -hHeight, null);
            canvas.restore();
            if (_bAddView == true) {
                timeText = mNewTimeText;
            }
            if (bHideTimeDisplay == false) {
                if (timeText != null) {
                    canvas.drawText(timeText, 2, drawHeight - 2, mPaintTimeText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * When recording and no new record data is present, the previous frame is written again; if
     * there is none yet, nothing is written. Any failure resets the recorder's count and is
     * logged.
     */
    public void recordStream() {
        try {
            if (null == mRecord || mRecord.length == 0) {
                if (recordStream.isRecord()) {
                    if (null == mPreRecord) {
                        return;
                    }
                    mRecord = mPreRecord;
                }
            }
            mPreRecord = mRecord;
            recordStream.setFrameData(mRecord, mRecord);
            recordStream.record();
        } catch (Exception e) {
            e.printStackTrace();
            recordStream.resetCount();
            Log.d("record", "Can't write stream.");
            Log.d("record", e.toString());
        }
    }

    /**
     * Fills the whole surface with the placeholder colour chosen in init.
     */
    public void noImage() {
        DebugMessage.getInstance().debug("draw noImage " + index, DebugMessage.DEBUG_VIEW_RECT);
        Canvas canvas = holder.lockCanvas(null);
        if (null == canvas)
            return;
        canvas.drawRect(0.0f, 0.0f, (float) drawWidth, (float) drawHeight, bgPaint);
        holder.unlockCanvasAndPost(canvas);
    }

    public void saveSnapShot(String _filename) {
        Bitmap temp;
        lock.lock(); // the draw thread and releasePixel replace and recycle videoBit under the lock
        try {
            if (null == videoBit) {
                Toast.makeText(getContext(), getResources().getText(R.string.Text_Snapshot_No_Image), Toast.LENGTH_LONG).show();
                return;
            }
            temp = videoBit.copy(videoBit.getConfig(), true); // mutable: createScaledBitmap then makes a new bitmap, and recycling temp spares videoBit and dstBmp
        } finally {
            lock.unlock();
        }
        // The output is always 4:3 at the decoded width, e.g. 1280 wide gives 1280x960.
        Bitmap dstBmp = Bitmap.createScaledBitmap(temp, width, width * 3 / 4, false);
        temp.recycle();
        SnapshotIO snapshot = new SnapshotIO();
        Boolean isSuccess = false;
        // With external storage, the file is written by SnapshotIO and the expected DCIM/Camera
        // path is passed to the media scanner. Otherwise it is written as a JPEG at quality 80 to
        // the app's private files under the bare file name.
        if (snapshot.checkExternalStorage()) {
            isSuccess = snapshot.saveExternal(dstBmp, _filename);
            String WriteResult = "";
            if (isSuccess) {
                WriteResult = getResources().getString(R.string.Text_Snapshot_Success);
            } else {
                WriteResult = getResources().getString(R.string.Text_Snapshot_Failed);
            }
            Toast.makeText(getContext(), WriteResult, Toast.LENGTH_LONG).show();
            String[] paths = new String[1];
            paths[0] = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + _filename + ".jpg";
            MediaScannerConnection.scanFile(getContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("record", String.format("Scanned path %s -> URI = %s", path, uri.toString()));
                }
            });
        } else {
            OutputStream out = null;
            try {
                out = getContext().openFileOutput(_filename, Context.MODE_PRIVATE);
                isSuccess = dstBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
                if (isSuccess) {
                    Toast.makeText(getContext(), getResources().getText(R.string.Text_Snapshot_Success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getResources().getText(R.string.Text_Snapshot_Failed), Toast.LENGTH_LONG).show();
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(getContext(), getResources().getText(R.string.Text_Snapshot_Failed), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getResources().getText(R.string.Text_Snapshot_Failed), Toast.LENGTH_LONG).show();
            }
        }
        dstBmp.recycle();
    }

    /**
     * Refits raw-codec frames and repaints. MJPEG refitting happens in drawJPEG.
     */
    public void reset() {
        if (null == mPixel)
            return;
        if (codecType != CODEC_MJPEG)
            setNormalScale();
        redrawImage();
    }

    /**
     * Returns the counted draws since the previous call and resets the count. Above 10 frames with
     * a frame wider than 1000, the listener is asked to lower bandwidth. Every sixth call also
     * requests garbage collection.
     */
    public int getDrawFramesPerSec() {
        int temp = drawFramesPerSec;
        if (null != fpsListener && temp > 10 && width > 1000) {
            fpsListener.onNeedToSetBandWidthLow();
        }
        drawFramesPerSec = 0;
        gcCount++;
        if (gcCount > 5) {
            gcCount = 0;
            System.gc();
        }
        return temp;
    }

    public int getCodecType() {
        return codecType;
    }

    public int getDecodedWidth() {
        return width;
    }

    /**
     * Undoes the interlace halving, so callers get the stream's full height.
     */
    public int getDecodedHeight() {
        if (isChangedHeight) {
            return height * 2;
        }
        return height;
    }

    public long getLastFrameTime() {
        return lastFrameTime;
    }

    public void setPosition(float _x, float _y) {
        x = _x;
        y = _y;
    }

    public float getImgX() {
        return x;
    }

    public float getImgY() {
        return y;
    }

    public float getScale() {
        return scaleAdjust;
    }

    public void setScale(float _adjust) {
        scaleAdjust = _adjust;
    }

    public void setHideTime(boolean _b) {
        bHideTimeDisplay = _b;
    }

    public boolean isNormalScale() {
        return scaleAdjust == scaleXForFill;
    }

    public void setOnClickCallback(IClickViewListener _cb) {
        onClickCb = _cb;
    }

    public void onClick() {
        DebugMessage.getInstance().debug("onClick", DebugMessage.DEBUG_ACTIVITY);
        if (null != onClickCb)
            onClickCb.onClick(this);
    }

    public void onLongClick() {
        if (null != onClickCb)
            onClickCb.onLongClick(this);
    }

    public void setOnScaleListener(IScaleViewListener _cb) {
        onScaleCb = _cb;
    }

    public void onScaleStart() {
        if (null != onScaleCb)
            onScaleCb.onScaleStart();
    }

    public void onScaleEnd() {
        if (null != onScaleCb)
            onScaleCb.onScaleEnd();
    }

    public void setFPSListener(IFPSListener _cb) {
        fpsListener = _cb;
    }

    public static native void InitDecoder(String LibPath);

    public static native int UninitDecoder();

    /**
     * Allocates a buffer of the size last passed to setAudioBufSize, or zero bytes if that was
     * never called.
     */
    public byte[] setAudioBuf() {
        audioBuf = new byte[audioBufSize];
        return audioBuf;
    }

    public void setAudioBufSize(int audioBufSize) {
        this.audioBufSize = audioBufSize;
    }

    public void setAudioPortNum(int audioPortNum) {
        this.audioPortNum = audioPortNum;
    }

    public byte[] getAudioBuf() {
        return audioBuf;
    }

    public int getAudioBufSize() {
        return audioBufSize;
    }

    public int getAudioPortNum() {
        return audioPortNum;
    }

    public void setTimeZoneOffset(long tz) {
        timeZoneOffset = tz;
    }

    /**
     * Holds the view weakly so the handler does not keep it alive, and turns draw codes into
     * realDraw calls on the looper's thread.
     */
    static class ViewHandler extends Handler {
        WeakReference<ChannelView> mTarget;

        ViewHandler(ChannelView view) {
            mTarget = new WeakReference<ChannelView>(view);
        }

        ViewHandler(Looper looper, ChannelView view) {
            super(looper);
            mTarget = new WeakReference<ChannelView>(view);
        }

        public void handleMessage(Message msg) {
            ChannelView view = mTarget.get();
            switch (msg.what) {
                case DRAW_VIEW:
                    view.realDraw(true);
                    break;
                case DRAW_VIEW_NOT_ADD_COUNT:
                    view.realDraw(false);
                    break;
            }
        }
    }

    /**
     * Needs the RecordStream created by init when recording is supported; unlike isRecordingNow,
     * it does not check for null.
     */
    public void recordStart(ISDFullCallback isdFullCallback) {
        recordStream.recordStart(isdFullCallback);
    }

    public boolean isRecordingNow() {
        if (null == recordStream)
            return false;
        return recordStream.isRecordingNow();
    }

    public void setAudioStatus(boolean _audioStatus) {
        if (null == recordStream)
            return;
        recordStream.setAudioStatus(_audioStatus);
    }

    public boolean isRecordTimeTooShort() {
        return recordStream.isRecordTimeTooShort();
    }

}
