/*
 * Maps a file name's suffix to a MIME type through one static table that every instance shares.
 * Each constructor call re-adds the built-in entries, and addMime changes the table for all
 * instances.
 */
package com.iflytek.cloud.storage.file;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FileSuffixToMime {
	private static Map<String, String> mimeTypes = new HashMap<String, String>();

	public FileSuffixToMime() {
		mimeTypes.put("bmp", "application/x-bmp");
		mimeTypes.put("doc", "application/msword");
		mimeTypes.put("html", "text/html");
		mimeTypes.put("img", "application/x-img");
		mimeTypes.put("jpeg", "image/jpeg");
		mimeTypes.put("jpg", "application/x-jpg");
		mimeTypes.put("png", "application/x-png");
		mimeTypes.put("ppt", "application/x-ppt");
		mimeTypes.put("swf", "application/x-shockwave-flash");
		mimeTypes.put("wav", "audio/wav");
		mimeTypes.put("xml", "text/xml");
		mimeTypes.put("apk", "application/vnd.android.package-archive");

		mimeTypes.put("txt", "text/plain");
		mimeTypes.put("mp3", "audio/mpeg");
	}

	/**
	 * Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name is
	 * returned.
	 */
	private String extractSuffix(String filename) {
		return filename.substring(filename.lastIndexOf(".") + 1);
	}

	/**
	 * The scan compares exactly and is case-sensitive, so "a.JPG" finds no entry and returns null.
	 */
	public String getMime(String filename) {
		String extension = extractSuffix(filename);
		Iterator<Entry<String, String>> iterator = mimeTypes.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			if (entry.getKey().equals(extension)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public void addMime(String suffix, String mime) {
		mimeTypes.put(suffix, mime);
	}
}
