/*
 * Reads all of an InputStream into a String using the given charset, 1024 chars at a time, and
 * always closes the stream. It returns "" for a null stream. An unknown charset name or a read
 * error is thrown after the stream has been closed.
 */
package com.obdalor.cn.productmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class StreamUtils {

	public static String readStream(InputStream input, String encode)
			throws IOException {
		if (input == null) {
			return "";
		}
		StringWriter output = new StringWriter();
		char[] buffer = new char[1024];
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(input, encode));
			int offset;
			// The loop ends when read returns -1 at end of stream. A full 1024-char buffer never
			// makes read return 0.
			while ((offset = in.read(buffer)) > 0) {
				output.write(buffer, 0, offset);

			}
			return output.toString();
		} finally {
			input.close();
			if (in != null) {
				in.close();
			}
			output.close();
		}
	}

}
