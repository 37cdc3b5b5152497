package com.iflytek.pushclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.pushclient.core.packet.proto.PushPacket;
import com.iflytek.pushclient.http.HttpResponseData;
import com.iflytek.pushclient.http.HttpResponseParser;
import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketCodec;
import com.iflytek.pushclient.packet.PaddingPacket;
import com.iflytek.pushclient.packet.ProtoPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The push socket's framing, both ways. */
public class PacketCodecTest {

    @Test
    public void clientFramesCarryTheirBodyLengthAndHeartbeatsArePadding() throws Exception {
        byte[] frame = PacketCodec.serialize(new ProtoPacket.LoginPacket("d1", "app-1"));
        String text = new String(frame, StandardCharsets.ISO_8859_1);
        int bodyStart = text.indexOf("\r\n\r\n") + 4;
        assertTrue(text, text.startsWith("POST / HTTP/1.1\r\nX-Proto: CommonMsg\r\n"));
        assertTrue(text, text.contains("Content-Length: " + (frame.length - bodyStart) + "\r\n"));

        PushPacket login = PushPacket.parseFrom(Arrays.copyOfRange(frame, bodyStart, frame.length));
        assertEquals(PushPacket.Type.LOGIN, login.getType());
        assertEquals("d1", login.getClientNo());
        assertEquals("app-1", login.getToken());

        assertEquals("SSS", new String(PacketCodec.serialize(new PaddingPacket(3)), StandardCharsets.US_ASCII));
    }

    @Test
    public void serverFramesDecodeToPacketsAndABareAIsAHeartbeatAck() throws Exception {
        byte[] body = new ProtoPacket.AckPacket(7).getProto().toByteArray();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        stream.write(body);
        stream.write('A');
        InputStream in = new ByteArrayInputStream(stream.toByteArray());

        HttpResponseData data = HttpResponseParser.parseResponse(in);
        assertArrayEquals(body, data.getBody());
        Packet packet = PacketCodec.parseHttpResponse(data);
        assertEquals(7, ((ProtoPacket) packet).getProto().getAck().getSeqId());

        assertTrue(HttpResponseParser.parseResponse(in).getAck());
    }
}
