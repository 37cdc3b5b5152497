/*
 * Reports a call as active according to CallManager.isBusy, so a call still ringing here does not
 * count.
 */
package com.cydetra.juphoonvideolib.JCWrapper;

/**
 * Entry point of the video-call wrapper: whether a call is going on.
 */
public class JCManager {

    public static boolean isCallActive() {
        return CallManager.isBusy();
    }
}
