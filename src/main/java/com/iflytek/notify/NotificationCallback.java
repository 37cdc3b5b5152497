package com.iflytek.notify;

/**
 * Hook of the download notifications; this default one adds nothing to them.
 */
public class NotificationCallback {
}
