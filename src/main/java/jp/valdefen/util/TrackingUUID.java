package jp.valdefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The UUID that tracks this device across the maker's apps. It is kept in a file on external
 * storage that all those apps share; when that file cannot be written, the app keeps its own copy
 * in its preferences.
 */
public final class TrackingUUID {

	private static final String TAG = "TrackingUUID";

	/** Stored instead of a UUID once the user opted out: the nil UUID, which identifies nobody. */
	private static final String OPT_OUT_TEXT = "00000000-0000-0000-0000-000000000000";

	private static final String DIR_NAME = ".valdefen";
	private static final String FILE_NAME = "tracking_uuid";
	private static final String PREFS_NAME = "tracking_uuid";
	private static final String KEY_UUID = "uuid";

	private TrackingUUID() {
	}

	/**
	 * @return the stored tracking UUID (or {@link #getOptOutText()} when opted out); a random UUID
	 *         is generated and stored when none is stored yet
	 */
	public static synchronized String getGeneratedUUID(final Context context) {
		final String stored = readSharedFile();
		if (stored != null) {
			return stored;
		}
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		if (!writeSharedFile(uuid)) {
			prefs.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}

	/** @return the text stored in place of the UUID once the user opted out */
	public static String getOptOutText() {
		return OPT_OUT_TEXT;
	}

	/**
	 * Opts out of tracking: stores the opt-out marker in the shared file in place of the UUID.
	 *
	 * @return true when it was stored
	 */
	public static synchronized boolean generateOptOutTrackingUUID() {
		return writeSharedFile(OPT_OUT_TEXT);
	}

	private static File getSharedFile() {
		return new File(new File(Environment.getExternalStorageDirectory(), DIR_NAME), FILE_NAME);
	}

	/** @return the trimmed contents of the shared file, or null when it is missing or empty */
	private static String readSharedFile() {
		final File file = getSharedFile();
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			final byte[] buf = new byte[(int) Math.min(file.length(), 256)];
			int len = 0;
			int n;
			while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
			}
			final String text = new String(buf, 0, len, StandardCharsets.UTF_8).trim();
			return text.length() == 0 ? null : text;
		} catch (final IOException e) {
			Log.w(TAG, "cannot read " + file, e);
			return null;
		}
	}

	private static boolean writeSharedFile(final String text) {
		final File file = getSharedFile();
		final File dir = file.getParentFile();
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			return false;
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (final IOException e) {
			Log.w(TAG, "cannot write " + file, e);
			return false;
		}
	}
}
