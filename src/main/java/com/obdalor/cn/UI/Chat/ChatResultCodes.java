/*
 * ShootActivity passes these constants to setResult. Changing a value changes what both sides of
 * the exchange must agree on.
 */
package com.obdalor.cn.UI.Chat;

/**
 * Request code ChatActivity starts ShootActivity with, and the result codes ShootActivity answers
 * with (none of them RESULT_OK or RESULT_CANCELED).
 */
public class ChatResultCodes {
    public static final int RESULT_CAPTURE_BASE = 100;
    public static final int RESULT_CAPTURE_ERROR = 101;
    public static final int RESULT_CAPTURE_PHOTO = 102;
    public static final int RESULT_CAPTURE_VIDEO = 103;
}
