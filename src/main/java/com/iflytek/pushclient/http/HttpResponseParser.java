/*
 * Reads one reply from a push connection stream byte by byte. parseResponse looks at the first
 * byte: an 'A' alone becomes an acknowledgement, and anything else starts an HTTP-style status
 * line. That line is followed by CRLF-terminated "Name: value" headers up to a blank line, then
 * exactly Content-Length body bytes. All helpers consume the same stream in that order, so each
 * must stop exactly at the boundary the next one expects.
 */
package com.iflytek.pushclient.http;

import com.iflytek.pushclient.util.PushLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpResponseParser {

	private static final byte[] CRLF = new byte[] { '\r', '\n' };

	public static HttpResponseData parseResponse(InputStream is)
			throws IOException {
		int b = is.read();
		PushLog.logWarn("HttpResponseParser",
				"readResponse | " + (byte) b);
		// A zero byte is treated the same as end of stream, so the connection is reported as
		// broken.
		if (b == 0 || b == -1) {
			PushLog.logWarn("HttpResponseParser", "readResponse | b = 0 or -1, it's exception");
			throw new IOException("the reader return -1");
		}

		// A == ack
		if (b == 'A') {
			PushLog.logWarn("HttpResponseParser", "readResponse | packet: A");
			HttpResponseData response = new HttpResponseData();
			response.setAck(true);
			return response;
		}
		// The byte already consumed is passed on so that it becomes the first character of the
		// status line.
		String statusLine = readStatusLine(is, b);
		PushLog.logWarn("HttpResponseParser",
				"readResponse | " + "statusLine = " + statusLine);
		Map<String, String> headers = readHeaders(is);
		// The body size comes only from the Content-Length header, and the header name is matched
		// exactly as sent.
		int contentLength = Integer.valueOf(headers.get("Content-Length"));
		PushLog.logWarn("HttpResponseParser",
				"readResponse | " + "contentLength = " + contentLength);
		byte[] body = readBody(is, contentLength);
		PushLog.logWarn("HttpResponseParser", "readResponse | " + "body = " + new String(body));

		return new HttpResponseData(statusLine, headers, body);
	}

	private static byte[] readBody(InputStream is, int contentLength)
			throws IOException {
		if (contentLength < 0) {
			PushLog.logWarn("HttpResponseParser", "readResponseBody | contentLength < 0, it's exception");
			throw new IOException("invalid content length: " + contentLength);
		}
		ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
		// The buffer is capped at 4096 bytes. For a length of 10000 the reads ask for 4096, 4096,
		// then 1808 bytes. A length of 0 skips the loop and yields an empty body.
		byte[] tmp = new byte[Math.min(contentLength, 4096)];
		int total = 0;
		while (total < contentLength) {
			int len = is.read(tmp, 0, Math.min(tmp.length, contentLength - total));
			// End of stream before any byte is an error, but after some bytes the partial body is
			// returned as it is.
			if (len == 0 || len == -1) {
				if (total == 0) {
					PushLog.logWarn("HttpResponseParser", "readResponseBody | len = 0 or -1, it's exception");
					throw new IOException("the reader return -1");
				}
				break;
			}
			bodyBuffer.write(tmp, 0, len);
			total += len;
		}

		byte[] body = bodyBuffer.toByteArray();
		//teardown
		bodyBuffer.close();
		
		return body;
	}

	private static Map<String, String> readHeaders(InputStream is)
			throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String tmp;
		String[] keyValues;
		while (true) {
			tmp = readLine(is);
			// An empty line, produced by an immediate CRLF, ends the header block and leaves the
			// stream at the first body byte.
			if ("".equals(tmp)) {
				return headers;
			}
			keyValues = tmp.split(": ");
			headers.put(keyValues[0], keyValues[1]);
		}
	}

	private static String readStatusLine(InputStream is, int startByte)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(startByte);
		int b;
		while (true) {
			b = is.read();
			if (b == '\r') {
				break;
			}
			if (b == -1) {
				throw new IOException("the reader return -1");
			}
			baos.write(b);
		}
		is.read(); // read another byte, which should be '\n'
		baos.flush();
		// The bytes are decoded with the platform default charset.
		String statusLine = baos.toString();
		baos.close();
		return statusLine;
	}

	private static String readLine(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		while (true) {
			b = is.read();
			if (b == '\r') {
				break;
			}
			if (b == -1) {
				throw new IOException("the reader return -1");
			}
			baos.write(b);
		}
		is.read(); // read another byte, which should be '\n'
		String line = baos.toString();
		PushLog.logWarn("HttpResponseParser", "readLine | " + line);
		return line;
	}

}
