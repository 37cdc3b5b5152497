/*
 * Base client packet with an empty header and body and a zero body length; subclasses override
 * these to produce the bytes that PacketCodec.serialize joins.
 */
package com.iflytek.pushclient.packet;

/**
 * 客户端封包
 */
public class Packet {

    protected final String lineSeparator = "\r\n";

    public byte[] encodeHeader() {
        return "".getBytes();
    }

    public byte[] encodeBody() {
        return "".getBytes();
    }

    protected int getBodyLength() {
        return 0;
    }

}
