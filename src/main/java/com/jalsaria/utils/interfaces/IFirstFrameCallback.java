/*
 * Callback with one argument-free method, onGetFirstFrame, for implementers to handle.
 */
package com.jalsaria.utils.interfaces;

public interface IFirstFrameCallback {
    public void onGetFirstFrame();
}
