/*
 * Mutable static settings shared by the push client; PushManager setters change them at run time
 * and other classes read the fields directly, so a change applies to every later read. All are
 * plain statics except sendAck, an AtomicBoolean so one thread can set it and another can check
 * it.
 */
package com.iflytek.pushclient.data;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 推送参数，由PushManager的设置接口修改
 */
public class PushConstants {

    /** 心跳间隔除以该值为最短心跳间隔 */
    public static int rate = 2;

    /** 移动网络下心跳包的字符数 */
    public static int SEND_HEARTBEAT_CHARACATER_SUM = 1;

    /** 心跳重试次数上限 */
    public static int HEARTBEAT_RETRY_TIME = 3;

    /** 是否允许发送心跳包 */
    public static boolean HEARTBEATABLE = true;

    /** 心跳包网络超时时间 */
    public static int HEARTBEAT_OVERTIME = 0;

    /** 是否使用默认心跳策略 */
    public static boolean DEFAUL_THEARTBEAT = true;

    public static int ALARM_METHOD = 0;

    public static int Icon_ID = 0;

    /** 心跳回复超时的额外时间，单位分钟 */
    public static int EXTRA_TIME = 1;

    /** 应用自设的设备id */
    public static String deviceId;

    /** 网络变化时是否重连 */
    public static boolean FLAG_RECONECT_BY_NETCHANGE = true;

    /** 标签操作名，下标为tags_cmd：1 设置，2 删除，3 追加 */
    public static final String[] TAGS_OPERATIONS = {"", "setTags", "delTags", "appendTags"};

    /** 收到内容消息后置位，AckManager据此跳过一次回执计数清零 */
    public static final AtomicBoolean sendAck = new AtomicBoolean(false);
}
