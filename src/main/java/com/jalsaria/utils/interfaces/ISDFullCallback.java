package com.jalsaria.utils.interfaces;

public interface ISDFullCallback {
    /**
     * Called when the SD card has no space left.
     */
    public void onSDCardFull();
}
