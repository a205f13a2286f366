/*
 * Process-wide string map reached through a single lazily created instance. getCachedValue returns
 * null for any key that is not present.
 */
package com.talbeza.android.sh_naruto.series;

import java.util.HashMap;
import java.util.Map;

public class SeriesInfoTemporaryCache {

	Map<String, String> cache = new HashMap<String, String>();

	private static SeriesInfoTemporaryCache instance;

	public static SeriesInfoTemporaryCache getInstance() {
		if (instance == null) {
			instance = new SeriesInfoTemporaryCache();
		}
		return instance;
	}

	public final String getCachedValue(String key) {
		return cache.get(key);
	}
}
