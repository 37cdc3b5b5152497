// Stand-in for Xiaomi MiPush's message bean.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Holds only topic, alias and content, fewer fields than MiPush's bean.
 */
public class MiPushMessage implements Serializable {
    private String topic;
    private String alias;
    private String content;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
