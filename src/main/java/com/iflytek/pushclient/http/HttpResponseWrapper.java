/*
 * Turns an Apache HttpClient response into its body text. readBody guards against a missing
 * response and converts I/O failures into NestedPushException. readEntity decodes the entity
 * stream as UTF-8 into one string.
 */
package com.iflytek.pushclient.http;

import com.iflytek.pushclient.exception.NestedPushException;
import com.iflytek.pushclient.util.PushLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.CharArrayBuffer;

/**
 * A class used to wrap HttpResponse and read its body as text.
 * 
 * @see HttpResponse
 */
public class HttpResponseWrapper {

	private static Pattern entityPattern = Pattern.compile("&#([0-9]{3,5});");
	private String tag = "Response";
	private final HttpResponse response;

	public HttpResponseWrapper(final HttpResponse response) {
		super();
		this.response = response;
	}

	public String readBody() throws NestedPushException {
		if (this.response == null) {
			return null;
		}
		try {
			// A null response yields null. A response without an entity throws
			// IllegalArgumentException from readEntity, which is not caught here.
			return readEntity(response.getEntity());
		} catch (IOException e) {
			throw new NestedPushException(e.getMessage(), e);
		}
	}

	private String readEntity(HttpEntity entity) throws IOException,
			NestedPushException {
		if (entity == null)
			throw new IllegalArgumentException(
					"HTTP entity may not be null");
		InputStream content = entity.getContent();
		if (content == null)
			return "";
		if (entity.getContentLength() > 2147483647L)
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		int length = (int) entity.getContentLength();
		// The content length is only a capacity hint. When it is unknown (-1), the buffer starts
		// at 4096 chars and grows as needed.
		if (length < 0)
			length = 4096;
		PushLog.logWarn(tag, length + " content length");
		Reader reader = new BufferedReader(new InputStreamReader(
				content, "UTF-8"));
		CharArrayBuffer buffer = new CharArrayBuffer(length);
		try {
			char[] chars = new char[1024];
			int read;
			while ((read = reader.read(chars)) != -1) {
				buffer.append(chars, 0, read);
			}
		} finally {
			// The reader is closed even when reading fails, and closing it also closes the entity
			// stream underneath.
			reader.close();
		}
		return buffer.toString();
	}

}
