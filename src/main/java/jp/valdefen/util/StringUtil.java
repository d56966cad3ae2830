package jp.valdefen.util;

import android.net.Uri;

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
	public static String getQueryParameter(final String url, final String name) {
		return Uri.parse(url).getQueryParameter(name);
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
}
