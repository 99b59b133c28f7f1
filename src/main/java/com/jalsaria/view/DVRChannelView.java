package com.jalsaria.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsaria.utils.interfaces.IClickViewListener;
import com.jalsaria.utils.interfaces.IScaleViewListener;

/** One DVR channel tile: the ChannelView with the channel's title over it. */
public class DVRChannelView extends RelativeLayout implements IClickViewListener {
    private final TextView titleView;
    /**
     * This is null until setChannelView, and setOnScaleListener and hideTime need it set first.
     */
    private ChannelView channelView = null;

    public DVRChannelView(Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setChannelView(ChannelView view) {
        channelView = view;
        // the video under the title; a tap or long press on a zoomable video reaches this tile's listeners
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.setOnClickCallback(this);
    }

    public void setOnScaleListener(IScaleViewListener listener) {
        channelView.setOnScaleListener(listener);
    }

    public void hideTime(boolean hide) {
        channelView.setHideTime(hide);
    }

    @Override
    public void onClick(View v) {
        // A tap or long press on the video runs the listeners set on this tile.
        performClick();
    }

    @Override
    public void onLongClick(View v) {
        performLongClick();
    }
}
