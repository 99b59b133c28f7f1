/*
 * Drives ChannelViewScaleListener with synthetic two-finger and one-finger MotionEvents built by
 * touch(), and checks ChannelView's scale, horizontal image position and callbacks. The view and
 * listener are fields shared by the test. The view is given its callbacks, app setting, init and
 * position before the listener gets its scale limits. One test then runs a pinch, two drags, a
 * tap, and a touch after setStopEvent.
 */
package com.jalsaria.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.utils.interfaces.IClickViewListener;
import com.jalsaria.utils.interfaces.IScaleViewListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pinch-zoom, pan and tap on a channel's video, as the single-channel view uses them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelViewScaleListenerTest {
    /**
     * Callback names are added in the order they fire, so the pinch check can compare the whole
     * sequence.
     */
    private final List<String> seen = new ArrayList<>();
    private final ChannelView view = new ChannelView(RuntimeEnvironment.getApplication());
    private final ChannelViewScaleListener listener = new ChannelViewScaleListener(view, 400, 300);

    @Test
    public void aPinchZoomsWithinItsLimitsThenADragPansAndATapClicks() {
        view.setOnScaleListener(new IScaleViewListener() {
            public void onScaleStart() { seen.add("start"); }
            public void onScaleEnd() { seen.add("end"); }
        });
        view.setOnClickCallback(new IClickViewListener() {
            public void onClick(View v) { seen.add("click"); }
            public void onLongClick(View v) { seen.add("long"); }
        });
        // The app setting is in place before view.init runs.
        GlobalSetting.getInstance().setAppSetting((MyApp) RuntimeEnvironment.getApplication());
        view.init(null); // as LiveChannelPager makes its channel views
        view.setPosition(200, 150);
        listener.setMinScale(0.5f);
        listener.setMaxScale(3f);

        touch(MotionEvent.ACTION_DOWN, 0, 150, 100);
        // The second finger goes down 100 px to the right of the first on the same row.
        touch(MotionEvent.ACTION_POINTER_DOWN, 0, 150, 100, 250, 100); // fingers 100 px apart
        // Moving the fingers to 200 px apart doubles the 100 px start, giving a scale of 2.
        touch(MotionEvent.ACTION_MOVE, 0, 100, 100, 300, 100); // 200 px: twice as large
        assertEquals(2f, view.getScale(), 0.001f);
        touch(MotionEvent.ACTION_MOVE, 0, 0, 100, 400, 100); // 400 px would be 4x: held at the maximum
        // The 4x that 400 px would give is clamped to the 3 set by setMaxScale.
        assertEquals(3f, view.getScale(), 0.001f);
        touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 100, 400, 100);
        touch(MotionEvent.ACTION_UP, 0, 0, 100);
        // One pinch gives exactly one start and one end, fired on the second finger's down and up.
        assertEquals(List.of("start", "end"), seen);

        touch(MotionEvent.ACTION_DOWN, 1000, 200, 150); // zoomed: a drag moves the picture, within the view
        touch(MotionEvent.ACTION_MOVE, 1010, 300, 150);
        touch(MotionEvent.ACTION_UP, 1020, 300, 150);
        // A 100 px drag to the right leaves getImgX at 300.
        assertEquals(300f, view.getImgX(), 0.001f);
        touch(MotionEvent.ACTION_DOWN, 2000, 200, 150);
        touch(MotionEvent.ACTION_MOVE, 2010, 900, 150);
        touch(MotionEvent.ACTION_UP, 2020, 900, 150);
        // A 700 px drag is held at 400.
        assertEquals(400f, view.getImgX(), 0.001f);
        // Neither drag counted as a click.
        assertFalse(seen.contains("click"));

        touch(MotionEvent.ACTION_DOWN, 3000, 100, 100); // a tap
        // A down and an up 50 ms apart at the same point count as a click.
        touch(MotionEvent.ACTION_UP, 3050, 100, 100);
        assertTrue(seen.contains("click"));
        listener.setStopEvent();
        // After setStopEvent the listener returns false for a new down, so it no longer consumes
        // touches.
        assertFalse(listener.onTouch(view, MotionEvent.obtain(4000, 4000, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    /** one touch event at time ms with one or two fingers at (x, y) pairs */
    private void touch(int action, long time, float... xy) {
        // Each (x, y) pair is one finger, so two values make one finger and four make two.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids match array indexes, so the second finger is always id 1.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // For two fingers, POINTER_DOWN and POINTER_UP carry index 1 in their pointer-index bits,
        // making the second finger the one that goes down or up. Other actions pass unchanged.
        int masked = pointers > 1 && (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
                ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        // downTime is always 0, and only eventTime follows the time argument.
        listener.onTouch(view, MotionEvent.obtain(0, time, masked, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
