package jp.valdefen.libs.sound;

import android.os.AsyncTask;

import jp.valdefen.webbaseapp.StartActivity;

/**
 * Unloads every sound slot in the background, then tells the callback on the main thread. Execute
 * with the number of slots. It holds the activity until done, since it runs while the activity is
 * being destroyed and must still release its sounds.
 */
public class SoundUnLoadTask extends AsyncTask<Integer, Void, Void> {

	private final StartActivity mActivity;

	private SoundUnLoadTaskCallback mCallback;

	public SoundUnLoadTask(final StartActivity activity) {
		mActivity = activity;
	}

	/** @param callback told when done; null for none */
	public void setCallback(final SoundUnLoadTaskCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(final Integer... params) {
		final int maxSlots = params[0];
		for (int i = 0; i < maxSlots; i++) {
			mActivity.unloadSound(i);
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		if (mCallback != null) {
			mCallback.onUnloadSoundSuccess(this);
		}
	}
}
