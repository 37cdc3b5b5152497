/*
 * Wraps a protobuf PushPacket and frames it like an HTTP POST request: a request line, an X-Proto
 * header, a Content-Length header and a blank line, followed by the protobuf bytes. The nested
 * LoginPacket and AckPacket build their PushPacket in the constructor and install it through
 * setProto.
 */
package com.iflytek.pushclient.packet;

import com.iflytek.pushclient.core.packet.proto.PushAck;
import com.iflytek.pushclient.core.packet.proto.PushPacket;

/**
 * protobuf封装格式
 */
public class ProtoPacket extends Packet {
    protected PushPacket proto;

    public ProtoPacket() {
        super();
    }

    public ProtoPacket(PushPacket proto) {
        super();
        this.proto = proto;
    }

    @Override
    public byte[] encodeHeader() {
        StringBuffer headBuilder = new StringBuffer();
        headBuilder.append("POST / HTTP/1.1\r\n");
        headBuilder.append("X-Proto: CommonMsg\r\n");
        // getBodyLength serializes proto separately from encodeBody, so proto must not change
        // between the two calls, or Content-Length and the body will disagree.
        headBuilder.append("Content-Length: " + getBodyLength() + "\r\n");
        headBuilder.append("\r\n");
        return headBuilder.toString().getBytes();
    }

    @Override
    public byte[] encodeBody() {
        return proto == null ? "".getBytes() : proto.toByteArray();
    }

    @Override
    protected int getBodyLength() {
        // With no proto, both the body and Content-Length are zero.
        return proto == null ? 0 : proto.toByteArray().length;
    }

    public PushPacket getProto() {
        return proto;
    }

    public void setProto(PushPacket proto) {
        this.proto = proto;
    }

    public static class LoginPacket extends ProtoPacket {

        public LoginPacket(String clientNo, String token) {
            super();
            PushPacket.Builder proto_b = PushPacket.newBuilder();
            // Builds a LOGIN packet from clientNo and token.
            proto_b.setClientNo(clientNo);
            proto_b.setToken(token);
            proto_b.setType(PushPacket.Type.LOGIN);
            PushPacket proto = proto_b.build();
            setProto(proto);
        }

    }

    public static class AckPacket extends ProtoPacket {

        public AckPacket(long seqId) {
            super();
            PushPacket.Builder proto_b = PushPacket.newBuilder();
            PushAck.Builder ack = PushAck.newBuilder();
            // The ack carries only seqId, and the packet type is set to PUSHACK.
            ack.setSeqId(seqId);
            proto_b.setAck(ack);
            proto_b.setType(PushPacket.Type.PUSHACK);
            PushPacket proto = proto_b.build();
            setProto(proto);
        }

    }

}
