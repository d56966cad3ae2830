package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A root layout that tells when the soft keyboard opens or closes: at the same width, a height
 * that shrinks by more than {@link #THRESHOLD_DP} means the keyboard was shown, one that grows by
 * more than that means it was hidden.
 */
public class DetectableKeyboardEventLayout extends FrameLayout {

	/** Listener of soft keyboard events. */
	public interface KeyboardListener {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	/** Height change (dp) taken as the soft keyboard. */
	private static final int THRESHOLD_DP = 100;

	private KeyboardListener mListener;
	private int mLastWidth = -1;
	private int mLastHeight = -1;

	public DetectableKeyboardEventLayout(final Context context) {
		super(context);
	}

	public DetectableKeyboardEventLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardListener(final KeyboardListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mListener != null && width == mLastWidth && mLastHeight > 0) {
			final float threshold = THRESHOLD_DP * getResources().getDisplayMetrics().density;
			final int diff = mLastHeight - height;
			if (diff > threshold) {
				mListener.onKeyboardShown();
			} else if (-diff > threshold) {
				mListener.onKeyboardHidden();
			}
		}
		mLastWidth = width;
		mLastHeight = height;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
