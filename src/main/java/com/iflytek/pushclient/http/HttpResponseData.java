/*
 * Holds one parsed push-server reply: either just an acknowledgement flag, set when the reply was
 * a single ack byte, or a status line, header map and body bytes.
 */
package com.iflytek.pushclient.http;

import java.util.Map;

public class HttpResponseData {
	private final String tag = "HttpResponse";
	private String statusLine; 
	private Map<String, String> headers;
	private byte[] body;
	private boolean ack;

	public HttpResponseData() {
	}

	public HttpResponseData(String statusLine, Map<String, String> headers,
			byte[] body) {
		super();
		this.statusLine = statusLine;
		this.headers = headers;
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}

	public boolean getAck() {
		return this.ack;
	}

	public void setAck(boolean ack) {
		this.ack = ack;
	}

}
