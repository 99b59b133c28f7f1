package com.jalsaria.utils.interfaces;

/**
 * Paired notifications for the start and end of a scaling.
 */
public interface IScaleViewListener {
    public void onScaleStart();
    public void onScaleEnd();
}
