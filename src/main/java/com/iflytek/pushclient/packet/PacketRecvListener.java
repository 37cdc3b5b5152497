package com.iflytek.pushclient.packet;

/**
 * 一个包接收监听
 */
public interface PacketRecvListener {

    /**
     * 通知包到达
     * 
     * @param packet
     */
    public void onPacketReceived(Packet packet);

}
