/*
 * Reads a text file from the app's assets and returns its lines joined together; if reading fails,
 * whatever was read so far is returned, which is empty when nothing was read.
 */
package com.iflytek.pushclient.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetReader {
	public static String readAssetFile(Context context, String filename) {
		InputStreamReader inputReader = null;
		String result = "";
		try {
			PushLog.logWarn("AssertUtils","filename = "+filename);
			inputReader = new InputStreamReader(context.getResources()
					.getAssets().open(filename));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			// readLine strips line endings, so lines a and b come back as ab.
			while ((line = bufReader.readLine()) != null)
				result += line;
			PushLog.logNotice("AssertUtils","result is:" + result); // 读到的结果
		} catch (Exception e) {
			PushLog.logWarnWithThrowable("AssertUtils","getFromAssets | read "
					+ filename + ", error", e);
		} finally {
			if (null != inputReader) {
				try {
					inputReader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return result;
	}
}
