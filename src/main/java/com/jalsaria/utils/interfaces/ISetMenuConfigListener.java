package com.jalsaria.utils.interfaces;

/**
 * Result of writing the menu configuration; a failure gives an error code.
 */
public interface ISetMenuConfigListener {
    public void onSetMenuSuccess();
    public void onSetMenuFailed(int errorCode);
}
