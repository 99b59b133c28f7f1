package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the host's display surface: a Robolectric shadow of SurfaceView, named in
 * src/test/resources/robolectric.properties. Robolectric's own holder lends no canvas; this one lends a Canvas over a
 * Bitmap the size of the view (none while the view has no size), one drawer at a time, and takes it back in
 * unlockCanvasAndPost. It keeps the callbacks that the app's views register, as the framework's holder does, and calls
 * them as a device's surface does: surfaceCreated once the view is in a shown window, visible and sized, then
 * surfaceChanged with its size and again on each new size, surfaceDestroyed when it leaves the window or is hidden.
 */
@Implements(SurfaceView.class)
public class StandInSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();
    private boolean created;
    private int width, height; // the size surfaceChanged last told

    static { // the host's graphics start ready, on the main thread: Robolectric's native graphics, first used on a
             // view's drawing thread, abort the JVM ("JniConstants: Class not found: java/nio/ShortBuffer")
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsFromBuffer(ByteBuffer.allocate(4));
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** the framework's own, which Robolectric's shadow skips: it tracks the view's and its window's visibility and
     *  has updateSurface called before each draw */
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        reflector(SurfaceViewReflector.class, realView).onAttachedToWindow();
    }

    /** called by the framework on the main thread: on a new frame, before each draw, on a visibility change, on detach */
    @Implementation
    protected void updateSurface() {
        SurfaceViewReflector view = reflector(SurfaceViewReflector.class, realView);
        boolean shown = view.getHaveFrame() && view.getRequestedVisible();
        if (created && !shown) {
            created = false;
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        } else if (shown && (!created || width != realView.getWidth() || height != realView.getHeight())) {
            if (!created) {
                created = true;
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
            width = realView.getWidth();
            height = realView.getHeight();
            holder.emitSurfaceChanged(holder.getRequestedFormat(), width, height);
        }
    }

    /** what the surface shows now (a copy), or null before it is first drawn on */
    public Bitmap shown() {
        holder.lock.lock();
        try {
            return holder.surface == null ? null : holder.surface.copy(holder.surface.getConfig(), false);
        } finally {
            holder.lock.unlock();
        }
    }

    private class Holder extends FakeSurfaceHolder {
        private final ReentrantLock lock = new ReentrantLock();
        private final Canvas canvas = new Canvas(); // lent again at each lock, its state reset, as a Surface's is
        private Bitmap surface;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rect is ignored, and a canvas is lent whenever the view has a size, even
            // before surfaceCreated or after surfaceDestroyed, whereas Android's holder gives null
            // while no surface exists.
            int width = realView.getWidth(), height = realView.getHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            lock.lock();
            if (surface == null || surface.getWidth() != width || surface.getHeight() != height) {
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            canvas.setBitmap(surface);
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lock.unlock();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onAttachedToWindow();

        @Accessor("mHaveFrame")
        boolean getHaveFrame();

        @Accessor("mRequestedVisible")
        boolean getRequestedVisible();
    }
}
