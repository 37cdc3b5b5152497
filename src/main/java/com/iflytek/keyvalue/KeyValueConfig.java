/*
 * Holds string settings parsed from, and written back to, comma-separated "k1=v1,k2=v2" text.
 * parse adds or replaces entries, reset clears the entries first, and copy or clone give an
 * instance with its own map.
 */
package com.iflytek.keyvalue;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class KeyValueConfig {

	HashMap<String, String> entries = new HashMap<String, String>();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
	public void reset(String content){
		entries.clear();
		parse(content);
	}

	/**
	 * keyvalue 格式: k1=v1,k2=v2
	 */
	public void parse(String keyvalues) {
		if (!TextUtils.isEmpty(keyvalues)) {
			for (String item : keyvalues.split(",")) {
				int pos = item.indexOf("=");
				// Only the first "=" splits an item, so "a=b=c" stores a mapped to "b=c". Items
				// like "=v" or "x" are skipped, "k=" stores an empty value, and a later duplicate
				// key replaces an earlier one.
				if (pos > 0 && pos < item.length()) {
					String k = item.substring(0, pos);
					String v = item.substring(pos + 1);
					entries.put(k, v);
				}
			}
		}
	}

	public KeyValueConfig copy() {
		KeyValueConfig c = new KeyValueConfig();
		c.entries = (HashMap<String, String>) entries.clone();
		return c;
	}

	public void put(String k, String v) {
		putWithOverwrite(k, v, true);
	}

	public void putWithOverwrite(String k, String v, boolean overwrite) {
		// Null or empty keys and values are ignored here, unlike parse, which keeps empty values.
		if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
			if (overwrite || !entries.containsKey(k)) {
				entries.put(k, v);
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer toStr = new StringBuffer();
		Iterator<Entry<String, String>> iterator = entries.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			toStr.append(entry.getKey());
			toStr.append("=");
			toStr.append(entry.getValue());
			toStr.append(",");
		}
		// Drops the trailing comma. The order of pairs follows HashMap iteration.
		if (toStr.length() > 0) {
			toStr.deleteCharAt(toStr.length() - 1);
		}
		return toStr.toString();
	}

	public String get(String k) {
		return entries.get(k);
	}

	public String getOrDefault(String k, String defaultV) {
		String v = entries.get(k);
		return v == null ? defaultV : v;
	}

	public int getInt(String k, int defaultV) {
		String v = entries.get(k);
		try {
			// A value that does not parse as an int, such as "12a", yields defaultV.
			return v != null ? Integer.parseInt(v) : defaultV;
		} catch (Exception e) {
		}
		return defaultV;
	}
}
