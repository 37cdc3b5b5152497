/*
 * Converts between Packet objects and bytes. parse reads a protobuf PushPacket and wraps it in a
 * ProtoPacket, parseHttpResponse feeds it the body of an HTTP response, and serialize joins a
 * packet's header and body bytes. Parse failures are logged and returned as null rather than
 * thrown.
 */
package com.iflytek.pushclient.packet;

import com.iflytek.pushclient.http.HttpResponseData;
import com.iflytek.pushclient.core.packet.proto.PushPacket;
import com.iflytek.pushclient.util.PushLog;

/**
 * 封包编解码器
 */
public class PacketCodec {

    /**
     * 解析服务器返回包
     * 
     * @param response
     * @return 解析出的包，失败时为null
     */
    public static Packet parse(byte[] response) {

        // Empty input returns null before parsing, since protobuf would accept zero bytes as an
        // all-default message.
        if (response == null || response.length == 0) {
            return null;
        }

        try {
            PushPacket proto = PushPacket.parseFrom(response);
            return new ProtoPacket(proto);

        } catch (Exception e) {
            PushLog.logWarnWithThrowable("PacketParser", "parserPacket | error", e);
        }

        return null;

    }

    /**
     * 解析服务器返回包
     * 
     * @param httpResponse
     * @return 解析出的包，失败时为null
     */
    public static Packet parseHttpResponse(HttpResponseData httpResponse) {

        PushLog.logWarn("PacketParser", "parserPacket");
        if (httpResponse == null || httpResponse.getBody() == null || httpResponse.getBody().length == 0) {
            PushLog.logWarn("PacketParser", "parserPacket | httpResponse or body is null");
            return null;
        } else {
            return parse(httpResponse.getBody());
        }

    }

    /**
     * 序列化一个包
     * 
     * @param packet
     *            一个包
     * @return 二进制数据
     */
    public static byte[] serialize(Packet packet) {
        byte[] header = packet.encodeHeader();
        byte[] body = packet.encodeBody();

        // E.g. a 3-byte header and a 5-byte body fill indices 0 to 2 and 3 to 7 of an 8-byte
        // array; packet must not be null.
        byte[] result = new byte[header.length + body.length];
        int i = 0;
        for (i = 0; i < header.length; i++) {
            result[i] = header[i];
        }
        for (i = header.length; i < header.length + body.length; i++) {
            result[i] = body[i - header.length];
        }
        return result;
    }

}
