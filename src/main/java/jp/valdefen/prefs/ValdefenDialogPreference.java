package jp.valdefen.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A confirm-dialog preference that stores nothing and reports its positive button to a callback.
 */
public class ValdefenDialogPreference extends DialogPreference {

	/**
	 * Receives the positive button of a {@link ValdefenDialogPreference}.
	 */
	public interface ValdefenDialogPreferenceCallback {
		/**
		 * @param prefKey    key of the preference whose dialog was confirmed
		 * @param preference the preference itself
		 */
		void onClickPositiveButton(String prefKey, ValdefenDialogPreference preference);
	}

	private ValdefenDialogPreferenceCallback callback;

	public ValdefenDialogPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ValdefenDialogPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Sets the receiver of the positive button (null to clear). */
	public void setCallback(final ValdefenDialogPreferenceCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && this.callback != null) {
			this.callback.onClickPositiveButton(this.getKey(), this);
		}
	}
}
