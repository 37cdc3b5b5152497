/*
 * Defines an abstract chunked encode/decode contract and one shared coder, created lazily under
 * the static lock on the first getInstance call. Creation can yield null, in which case a later
 * call tries again.
 */
package com.iflytek.speex;

public abstract class AudioCoder {
    protected static Object lock = new Object();
    protected static AudioCoder instance;

    protected AudioCoder(String params) {

    }

    public static AudioCoder getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = SpeexCoder.createDefault();
            }
        }
        return instance;
    }

    public abstract CoderResult encode(byte[] buffer, int offset, int length, boolean isLast);

    public abstract CoderResult decode(byte[] buffer, int offset, int length, boolean isLast);

    public abstract boolean destroy();

    /**
     * Mutable holder handed back by encode and decode, where status 0 means success.
     */
    public static class CoderResult {
        public byte[] data = null;
        public int offset = 0;
        public int length = 0;
        public int status = 0;
    }
}
