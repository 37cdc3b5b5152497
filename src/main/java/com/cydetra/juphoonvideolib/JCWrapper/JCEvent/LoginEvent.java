/*
 * Carries a login result as a success flag plus an integer reason, typed LOGIN.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

public class LoginEvent extends JCEvent {
    public boolean success;
    public int reason;

    public LoginEvent(boolean success, int reason) {
        super(EventType.LOGIN);
        this.success = success;
        this.reason = reason;
    }
}
