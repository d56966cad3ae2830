package jp.valdefen.libs.sound;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import jp.valdefen.webbaseapp.StartActivity;

/**
 * Preloads the sound effects in the background: slot i gets the raw sound "se_" + i (missing ones
 * are skipped). Execute with the number of slots. Stops when the activity is gone.
 */
public class SoundLoadTask extends AsyncTask<Integer, Void, Void> {

	private final WeakReference<StartActivity> mActivity;

	public SoundLoadTask(final StartActivity activity) {
		mActivity = new WeakReference<StartActivity>(activity);
	}

	@Override
	protected Void doInBackground(final Integer... params) {
		final int maxSlots = params[0];
		for (int i = 0; i < maxSlots && !isCancelled(); i++) {
			final StartActivity activity = mActivity.get();
			if (activity == null) {
				break;
			}
			activity.loadSound(i, "se_" + i);
		}
		return null;
	}
}
