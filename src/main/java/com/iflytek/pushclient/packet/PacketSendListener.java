package com.iflytek.pushclient.packet;

/**
 * 一个包发送监听
 */
public interface PacketSendListener {

    /**
     * 通知包发送
     * 
     * @param packet
     */
    public void onPacketSent(Packet packet);

}
