package com.jalsaria.utils;

/** AsynHttpRequest run on the caller's thread (run() called directly), with no callback. */
public class SyncHttpRequest extends AsynHttpRequest {
    public SyncHttpRequest() {
        // The null is the callback this class never has.
        super(null);
    }
}
