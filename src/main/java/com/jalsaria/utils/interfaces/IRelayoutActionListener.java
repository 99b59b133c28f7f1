package com.jalsaria.utils.interfaces;

/**
 * Result of setting the relayout status; a failure carries no error code.
 */
public interface IRelayoutActionListener {
    public void onSetRelayoutSuccess();
    public void onSetRelayoutFailed();
}
