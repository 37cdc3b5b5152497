/*
 * Pairs a success flag with the message channel item it concerns, tagged with the MESSAGE event
 * type for the superclass.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

import com.juphoon.cloud.JCMessageChannelItem;

public class MessageEvent extends JCEvent {
    public boolean success;
    public JCMessageChannelItem channelItem;

    public MessageEvent(boolean success, JCMessageChannelItem channelItem) {
        super(EventType.MESSAGE);
        this.success = success;
        this.channelItem = channelItem;
    }
}
