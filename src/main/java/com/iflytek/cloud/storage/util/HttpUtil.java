/*
 * Builds HTTP request pieces: a single-part multipart/form-data body from a FormFile, and a URL
 * with a query string from a parameter map. The delimiter line is "-----" plus the shared boundary
 * constant. Multipart delimiters are "--" plus the declared boundary, so the header must declare
 * "---" plus that constant.
 */
package com.iflytek.cloud.storage.util;

import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.cloud.storage.file.FormFile;
import com.iflytek.http.request.HttpRequestListener2;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class HttpUtil {

	/**
	 * Writes the part headers, a blank line, the bytes from getValue and CRLF, then the closing
	 * delimiter ending in "--". Any exception prints a stack trace and makes the method return
	 * null.
	 */
	public static byte[] buildMultiPartBody(FormFile formFile) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream outputStream = null;
		byte[] body = null;
		try {
			outputStream = new ByteArrayOutputStream();
			sb.append("-----" + HttpRequestListener2.BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data;name=\"" + formFile.getName() + "\"; filename=\"" + formFile
					.getFileName() + "\"\r\n");
			sb.append("Content-Type: application/octet-stream\r\n\r\n");
			outputStream.write(sb.toString().getBytes("utf-8"));
			outputStream.write(formFile.getValue());
			outputStream.write("\r\n".getBytes("utf-8"));
			sb.delete(0, sb.length());
			sb.append("-----" + HttpRequestListener2.BOUNDARY);
			sb.append("--");
			sb.append("\r\n");
			outputStream.write(sb.toString().getBytes("utf-8"));

			body = outputStream.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return body;
	}

	/**
	 * An empty map gives null. Null or empty values are dropped. "fid" becomes an escaped path
	 * segment. With url "base", {fid=7, a=b c} gives "base/7?a=b+c". The order of the other
	 * parameters follows HashMap iteration.
	 */
	public static String buildUrl(Map<String, String> params, String url) {
		if (params.size() == 0) {
			return null;
		}
		// Works on a copy, so removing "fid" below leaves the caller's map unchanged.
		params = copyNonEmpty(params);
		if (params != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(url);
			if (params.containsKey("fid")) {
				sb.append("/" + Uri.encode(params.get("fid")));
				params.remove("fid");
			}

			// Marks the length after the base URL and fid segment; the first parameter appended
			// after it gets "?" and every later one gets "&".
			int size = sb.length();
			Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				sb.append(sb.length() == size ? "?" : "&");
				sb.append(key);
				sb.append("=");

				String encode = urlEncode(value.toString());
				sb.append(encode);
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Keeps entries whose value is neither null nor empty; keys are copied as they are.
	 */
	static Map<String, String> copyNonEmpty(Map<String, String> params) {
		Map<String, String> copy = new HashMap<String, String>();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			String value = entry.getValue();
			String key = entry.getKey();
			if (!TextUtils.isEmpty(value)) {
				copy.put(key, value);
			}
		}
		return copy;
	}

	/**
	 * Form-encodes with UTF-8, so a space becomes "+" and "/" becomes "%2F". If encoding fails,
	 * the raw input is returned.
	 */
	static String urlEncode(String input) {
		String output = null;
		try {
			output = URLEncoder.encode(input, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return output != null ? output : input;
	}
}
