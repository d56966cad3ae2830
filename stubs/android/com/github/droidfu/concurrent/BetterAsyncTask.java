/* Stand-in for droid-fu's BetterAsyncTask (the droid-fu library, which no registry serves): runs
 * doCheckedInBackground off the main thread, then after() or handleError() on the main thread.
 * It shows no progress dialog. It sends nothing off the machine. */
package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends AsyncTask<ParameterT, ProgressT, ReturnT> {

	private final Context mAppContext;

	private Exception mError;

	/** Keeps the application context of context; it is passed to the task's methods. */
	public BetterAsyncTask(final Context context) {
		final Context app = context.getApplicationContext();
		mAppContext = app != null ? app : context;
	}

	/** The library would show a progress dialog unless disabled; this stand-in never shows one. */
	public void disableDialog() {
	}

	/** The work, off the main thread; a thrown exception goes to {@link #handleError}. */
	protected abstract ReturnT doCheckedInBackground(Context context, ParameterT... params) throws Exception;

	/** On the main thread, with the result, when the work succeeded and the task was not cancelled. */
	protected abstract void after(Context context, ReturnT result);

	/** On the main thread when the work threw and the task was not cancelled. */
	protected abstract void handleError(Context context, Exception error);

	@Override
	@SafeVarargs
	protected final ReturnT doInBackground(final ParameterT... params) {
		try {
			return doCheckedInBackground(mAppContext, params);
		} catch (final Exception e) {
			mError = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(final ReturnT result) {
		if (isCancelled()) {
			return;
		}
		if (mError != null) {
			handleError(mAppContext, mError);
		} else {
			after(mAppContext, result);
		}
	}
}
