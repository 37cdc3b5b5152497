/*
 * PushException built from a description and a wrapped exception as its cause.
 */
package com.iflytek.pushclient.exception;

public class NestedPushException extends PushException {

    public NestedPushException(String string, Exception ex) {
        super(string, ex);
    }
}
