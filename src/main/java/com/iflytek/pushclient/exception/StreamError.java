/*
 * Holds a stream error string, returned by getError and shown by toString as stream:error (error).
 */
package com.iflytek.pushclient.exception;

/**
 * 流错误
 */
public class StreamError {
    private String error;

    /**
     * 获取错误码
     * 
     * @return
     */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "stream:error (" + error + ")";
    }
}
