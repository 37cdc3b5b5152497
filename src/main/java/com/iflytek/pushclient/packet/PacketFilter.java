package com.iflytek.pushclient.packet;

/**
 * Decides per packet whether a receiver should handle it or drop it.
 */
public interface PacketFilter {

    /**
     * Returns true if the packet passes the filter test. If it returns false,
     * it should be ignored by the receiver.
     * 
     * @param packet
     *            the packet to check.
     * @return true if the packet passes the filter test.
     */
    boolean accept(Packet packet);

}
