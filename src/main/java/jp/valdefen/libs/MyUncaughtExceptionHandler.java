package jp.valdefen.libs;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "UncaughtException";

	private final Thread.UncaughtExceptionHandler mPrevious;

	/**
	 * Keeps the current default handler to hand exceptions on to. When that is one of these (the
	 * activity was created again), its previous handler is kept instead, so they do not chain up.
	 */
	public MyUncaughtExceptionHandler() {
		final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		mPrevious = current instanceof MyUncaughtExceptionHandler ? ((MyUncaughtExceptionHandler) current).mPrevious : current;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}
}
