package com.iflytek.pushclient.notification;

/**
 * 应用自定义的通知栏样式
 */
public interface NotificationBuilder {
}
