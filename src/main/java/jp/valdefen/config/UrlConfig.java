package jp.valdefen.config;

import java.util.HashMap;

/**
 * The URLs taken from the settings, kept in memory once read.
 */
public final class UrlConfig {

	private static final HashMap<String, String> sUrls = new HashMap<String, String>();

	private UrlConfig() {
	}

	static synchronized String get(final String name) {
		return sUrls.get(name);
	}

	static synchronized void put(final String name, final String url) {
		if (url != null) {
			sUrls.put(name, url);
		}
	}

	/** Forgets every URL, so that they are read again from the current settings. */
	public static synchronized void clearAll() {
		sUrls.clear();
	}
}
