package jp.valdefen.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dark box with a spinner and a message, shown over the page while it works. Touches on it do not
 * reach the views below. Starts hidden.
 */
public class LoadingPanel extends FrameLayout {

	private TextView mMessageView;

	public LoadingPanel(final Context context) {
		super(context);
		init(context);
	}

	public LoadingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		final int padding = (int) (16 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setBackgroundColor(0xB0000000);
		setClickable(true);

		final LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.addView(new ProgressBar(context), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mMessageView = new TextView(context);
		mMessageView.setTextColor(Color.WHITE);
		mMessageView.setGravity(Gravity.CENTER);
		box.addView(mMessageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setVisibility(GONE);
	}

	/**
	 * Shows the panel with the message.
	 *
	 * @return false when it was already shown (the message stays as it was)
	 */
	public boolean showLoadingPanel(final int messageResId) {
		if (getVisibility() == VISIBLE) {
			return false;
		}
		mMessageView.setText(messageResId);
		setVisibility(VISIBLE);
		return true;
	}

	/** Hides the panel. */
	public void dismissLoadingPanel() {
		setVisibility(GONE);
	}
}
