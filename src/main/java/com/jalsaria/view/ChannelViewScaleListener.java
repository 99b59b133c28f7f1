/*
 * Turns touches on a ChannelView into zoom, pan and click calls on that view. A down records the
 * start point and the image position. A second finger more than 10 px away switches to ZOOM, which
 * scales from the pinch distance, and moves in DRAG pan the image only while it is zoomed. An up
 * with no movement becomes a click or a long click by how long the finger was down. setStopEvent
 * turns the listener off for good, since nothing shown clears it.
 */
package com.jalsaria.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalsaria.utils.MathUtils;

/** Pinch-zoom and pan of a ChannelView's picture; a tap or long press goes to the view's click callback. */
public class ChannelViewScaleListener implements View.OnTouchListener {
    /**
     * NONE means no gesture, DRAG means one finger and ZOOM means a pinch. Any finger lifting
     * returns the mode to NONE.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    private final ChannelView view;
    /**
     * The pan limits: the image position is clamped to 0..drawWidth and 0..drawHeight.
     */
    private final int drawWidth, drawHeight;
    private float minScale = ChannelView.MIN_SCALE, maxScale = ChannelView.MAX_SCALE;
    private boolean stopped = false;
    private int mode = NONE;
    private boolean moved = false;
    private long downTime;
    /**
     * The finger and image positions at the down, so each move is applied from the gesture's start
     * rather than adding up step by step.
     */
    private final PointF start = new PointF(), startImg = new PointF(), mid = new PointF();
    private float startDist = 1f, startScale = 1f;

    public ChannelViewScaleListener(ChannelView view, int drawWidth, int drawHeight) {
        this.view = view;
        this.drawWidth = drawWidth;
        this.drawHeight = drawHeight;
    }

    public void setMinScale(float scale) {
        minScale = scale;
    }

    public void setMaxScale(float scale) {
        maxScale = scale;
    }

    public void setStopEvent() {
        stopped = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (stopped) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                moved = false;
                downTime = event.getEventTime();
                start.set(event.getX(), event.getY());
                startImg.set(view.getImgX(), view.getImgY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger closer than 10 px is ignored, so the gesture stays a drag.
                // Setting moved here stops a pinch from ending as a click.
                startDist = MathUtils.distance(event);
                if (startDist > 10f) {
                    mode = ZOOM;
                    moved = true;
                    startScale = view.getScale();
                    MathUtils.midpoint(event, mid);
                    view.onScaleStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM && event.getPointerCount() > 1) {
                    // The scale follows the ratio of distances. For example, startScale 1.0,
                    // startDist 100 and a current distance of 250 give 2.5, which is then clamped
                    // to minScale..maxScale.
                    float scale = startScale * MathUtils.distance(event) / startDist;
                    view.setScale(Math.max(minScale, Math.min(maxScale, scale)));
                    view.redrawImage();
                } else if (mode == DRAG) {
                    float dx = event.getX() - start.x, dy = event.getY() - start.y;
                    // A move counts only beyond the system touch slop, so a little jitter still
                    // ends as a tap.
                    if (MathUtils.distance(0, 0, dx, dy) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        moved = true;
                    }
                    // At normal scale a drag does not pan. For example, startImg.x 300 with dx 50
                    // gives 350, clamped to drawWidth.
                    if (moved && !view.isNormalScale()) {
                        view.setPosition(Math.max(0, Math.min(drawWidth, startImg.x + dx)), Math.max(0, Math.min(drawHeight, startImg.y + dy)));
                        view.redrawImage();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture. The finger left on the screen does not
                // resume a drag, because the mode stays NONE until the next down.
                if (mode == ZOOM) {
                    view.onScaleEnd();
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG && !moved) {
                    // A long press is judged at release from the time held, not by a timer, so it
                    // fires only when the finger lifts.
                    if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                        view.onLongClick();
                    } else {
                        view.onClick();
                    }
                }
                mode = NONE;
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }
}
