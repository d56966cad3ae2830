package jp.valdefen.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * String helpers for URLs and hashes.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Reads a query parameter of a URL.
	 *
	 * @return the first value of the parameter, URL-decoded ("" when it has no value), or null when
	 *         the URL has no such parameter
	 */
	public static String getQueryParamter(final String url, final String name) {
		if (url == null || name == null) {
			return null;
		}
		final int q = url.indexOf('?');
		if (q < 0) {
			return null;
		}
		final int hash = url.indexOf('#', q);
		final String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
		for (final String pair : query.split("&")) {
			final int eq = pair.indexOf('=');
			final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (name.equals(key)) {
				return eq < 0 ? "" : decode(pair.substring(eq + 1));
			}
		}
		return null;
	}

	/**
	 * @return the MD5 hex of seed and values joined with ":" (seed:value1:value2...)
	 */
	public static String generateHashByJoiningColon(final String seed, final String[] values) {
		final StringBuilder sb = new StringBuilder(String.valueOf(seed));
		if (values != null) {
			for (final String value : values) {
				sb.append(':').append(value);
			}
		}
		return Crypto.encryptMD5(sb.toString());
	}

	private static String decode(final String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (final UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}
}
