package com.iflytek.pushclient.notification;

import java.io.Serializable;

/**
 * 通知栏样式，随广播传给推送服务
 */
public class PushNotificationBuilder implements Serializable {
}
