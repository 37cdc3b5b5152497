package com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager;

/**
 * ResRequest callback, it will be called when the state of the request changes
 */
public interface RequestCallback {
    /**
     * Called when the request enters Getting and again when it ends. Read state to tell which.
     */
    public void onComplete();
}
