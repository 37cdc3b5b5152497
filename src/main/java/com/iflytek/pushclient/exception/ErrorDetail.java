/*
 * Pairs an ErrorCode with a message; each code is fixed to a Type, which tells the caller whether
 * to wait and retry (WAIT) or fetch a new server address (CANCEL).
 */
package com.iflytek.pushclient.exception;

/**
 * 连接错误详情：错误码及其类型
 */
public class ErrorDetail {

    public enum Type {
        /** 可稍后重试 */
        WAIT,
        /** 当前地址不可用，需重新获取服务器地址 */
        CANCEL
    }

    public enum ErrorCode {
        /**
         * An unknown host means the address itself is unusable, so it maps to CANCEL; a plain I/O
         * error maps to WAIT.
         */
        UNKNOWN_HOST(Type.CANCEL),
        IO_ERROR(Type.WAIT);

        private final Type type;

        ErrorCode(Type type) {
            this.type = type;
        }
    }

    private final ErrorCode code;
    private final String message;

    public ErrorDetail(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public Type getType() {
        return code.type;
    }

    @Override
    public String toString() {
        // Prints the enum constant name, then the message.
        return code + ": " + message;
    }
}
