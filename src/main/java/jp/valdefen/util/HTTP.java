/*
 * Blocking GET and form-POST helpers. get passes caller headers, and post builds a UTF-8 form
 * body; both go through request. request opens the connection, copies the WebView's cookie for the
 * URL, writes any body and returns the response text only for a status from 200 to 299. Every
 * failure path returns null, so callers can't tell a network error from a non-2xx status.
 */
package jp.valdefen.util;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls to the service. The WebView's cookies for the URL go with each request.
 */
public final class HTTP {

	private static final String TAG = "HTTP";
	/**
	 * Used for both the connect and the read timeout, in milliseconds: 15 seconds each.
	 */
	private static final int TIMEOUT = 15000;

	private HTTP() {
	}

	/**
	 * @return the body of a 2xx answer, or null on any failure
	 */
	public static String get(final String url, final Map<String, String> headers) {
		return request(url, headers, null);
	}

	/**
	 * POSTs the params form-encoded in UTF-8.
	 *
	 * @return the body of a 2xx answer, or null on any failure
	 */
	public static String post(final String url, final Map<String, String> params) {
		final StringBuilder form = new StringBuilder();
		try {
			for (final Map.Entry<String, String> param : params.entrySet()) {
				// The separator goes before every pair but the first: a map holding a=1 and b="x
				// y" gives a=1&b=x+y, in the map's iteration order.
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		} catch (final Exception e) {
			// An encoding failure abandons the post before any connection is opened.
			return null;
		}
		// A non-null form is what makes request send a body, so an empty map still posts an empty
		// form "".
		return request(url, null, form.toString());
	}

	private static String request(final String url, final Map<String, String> headers, final String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			final String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			// Caller headers are set after the cookie, so a "Cookie" entry here replaces the
			// WebView's one.
			if (headers != null) {
				for (final Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (form != null) {
				// Enabling output turns the request into a POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				final OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			final int status = connection.getResponseCode();
			// Statuses such as 404 or 500 return null without reading the body.
			if (status < 200 || status >= 300) {
				return null;
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return body.toString("UTF-8");
		} catch (final Exception e) {
			// Only exceptions are logged; non-2xx returns are silent.
			Log.e(TAG, url + ": " + e);
			return null;
		} finally {
			// Runs on every return path, including the early non-2xx one.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
