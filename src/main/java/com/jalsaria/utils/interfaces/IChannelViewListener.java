/*
 * Single-method callback that hands one Bitmap to its implementer.
 */
package com.jalsaria.utils.interfaces;

import android.graphics.Bitmap;

public interface IChannelViewListener {
    public void onGetFirstImage( Bitmap bitmap );
}
