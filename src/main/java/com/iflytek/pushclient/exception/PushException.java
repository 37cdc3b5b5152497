/*
 * Checked exception carrying a description plus either an error code or a wrapped cause; errorCode
 * stays -1 for the cause form.
 */
package com.iflytek.pushclient.exception;

public class PushException extends Exception {
    private int errorCode = -1;

    public PushException(String desc, int errorCode) {
        super(desc);
        this.errorCode = errorCode;
    }

    public PushException(String desc, Exception e) {
        super(desc, e);
    }

}
