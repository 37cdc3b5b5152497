/*
 * Holds one LongTimeoutRequest passed in at construction and returns it unchanged; with no setter,
 * the reference stays fixed for the holder's lifetime.
 */
package com.obdalor.cn.UI.Chat;

import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;

public class ChatContextHolder {

    private LongTimeoutRequest session;

    public ChatContextHolder(LongTimeoutRequest session) {
        this.session = session;
    }

    public LongTimeoutRequest getSession() {
        return session;
    }
}
