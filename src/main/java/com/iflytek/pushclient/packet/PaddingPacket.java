/*
 * Packet with no header whose body is padLength ASCII S bytes, e.g. new PaddingPacket(3) encodes
 * SSS; zero or a negative length gives an empty body.
 */
package com.iflytek.pushclient.packet;

/**
 * 填充包
 */
public class PaddingPacket extends Packet {
    private int padLength = 1;

    public PaddingPacket(int len) {
        super();
        this.padLength = len;
    }

    @Override
    public byte[] encodeHeader() {
        return "".getBytes();
    }

    @Override
    public byte[] encodeBody() {
        String data = "";
        for (int i = 0; i < padLength; i++) {
            data = data + 'S';
        }
        return data.getBytes();
    }

}
