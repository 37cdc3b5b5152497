/*
 * Completes an asynchronous push operation through one of two methods: success with its timing, or
 * error with a message.
 */
package com.iflytek.pushclient;

/**
 * 异步操作结果回调
 */
public interface Callback {

    /**
     * @param code 结果码，0 成功
     * @param time 操作耗时，毫秒
     */
    void onSuccess(int code, long time);

    void onError(int code, String msg);
}
