/*
 * Confirmation screen for a location check-in. onCreate reads the caller's extras and shows either
 * the given location or the application's newest fix. OK starts one post task, member or guest
 * depending on isguest. Each task reports through its delegate method, which clears that task
 * field and goes to onPosted: a non-null body finishes with RESULT_OK, and null shows a network
 * error dialog whose retry posts again. The two task fields act as the busy flag, and onDestroy
 * cancels whichever is pending.
 */
package jp.valdefen.webbaseapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.dino.R;
import jp.valdefen.network.PostLocationAsGuestAsyncTask;
import jp.valdefen.network.PostLocationAsGuestAsyncTaskDelegate;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;

/**
 * Shows the measured location and, on OK, posts the check-in (member or guest).
 * <p>
 * Extras in: "location" (Location, may be null: the latest measured one is shown), "postLocationUrl",
 * and for guests "isguest", "aid", "guid", "time", "hash".<br>
 * Result: RESULT_OK with "postResult" (response body) and "isguest"; RESULT_CANCELED with
 * "manuallyCanceled"=true and "isguest" when the user cancels.
 */
public class LocationConfirmActivity extends ValdefenActivity implements PostLocationAsyncTaskDelegate,
		PostLocationAsGuestAsyncTaskDelegate {

	private TextView locationText;
	/** Location given by the caller, or null to show the latest measured one. */
	private Location location;
	private String postLocationUrl;
	private boolean isGuest;
	private String appId;
	private String guestUserId;
	private String time;
	private String hash;

	private PostLocationAsyncTask postLocationAsyncTask;
	private PostLocationAsGuestAsyncTask postLocationAsGuestAsyncTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_confirm);
		setTitle(R.string.location_confirm_title);

		final Intent intent = getIntent();
		// May be null; showLocation then falls back to the application's latest fix at display
		// time.
		this.location = intent.getParcelableExtra("location");
		this.postLocationUrl = intent.getStringExtra("postLocationUrl");
		// Defaults to false, so a missing extra posts as a member and the guest-only extras go
		// unused.
		this.isGuest = intent.getBooleanExtra("isguest", false);
		this.appId = intent.getStringExtra("aid");
		this.guestUserId = intent.getStringExtra("guid");
		this.time = intent.getStringExtra("time");
		this.hash = intent.getStringExtra("hash");

		this.locationText = (TextView) findViewById(R.id.location_confirm_location_text);
		findViewById(R.id.location_confirm_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				postLocations();
			}
		});
		findViewById(R.id.location_confirm_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				cancelByUser();
			}
		});
		showLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending post tasks are cancelled so a post does not outlive the screen.
		if (this.postLocationAsyncTask != null) {
			this.postLocationAsyncTask.cancel(true);
			this.postLocationAsyncTask = null;
		}
		if (this.postLocationAsGuestAsyncTask != null) {
			this.postLocationAsGuestAsyncTask.cancel(true);
			this.postLocationAsGuestAsyncTask = null;
		}
		// The dismissal is posted to the UI handler, so it runs after onDestroy returns.
		dismissProgressDialog();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back gives the same RESULT_CANCELED with manuallyCanceled as the Cancel button, instead
		// of a plain finish with no result data.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelByUser();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showLocation() {
		// Example: with no location extra and fixes from gps at time 1000 and network at 2000, the
		// network fix is shown.
		final Location shown = this.location != null ? this.location : getApplicationContext().getLatestLocation();
		if (shown == null) {
			this.locationText.setText(R.string.location_confirm_no_location);
		} else {
			// The format string receives latitude, longitude and accuracy in that order.
			this.locationText.setText(String.format(getString(R.string.location_confirm_location),
					shown.getLatitude(), shown.getLongitude(), shown.getAccuracy()));
		}
	}

	/** Posts a copy of the measured locations; also the network error dialog's retry. */
	private void postLocations() {
		// A non-null task field means a post is running, so a second tap on OK, or a retry during
		// a post, is ignored.
		if (this.postLocationAsyncTask != null || this.postLocationAsGuestAsyncTask != null) {
			return; // already posting
		}
		final ValdefenApplication app = getApplicationContext();
		// Like StartActivity.sendLocations: stop measuring (keeping the fixes) before the post.
		app.stopLocationMeasurement(false);
		// The task gets its own map of provider to latest fix, so later changes in the application
		// do not reach it.
		final HashMap<String, Location> locations = new HashMap<String, Location>(app.getLocations());

		// Shown before the task starts and dismissed in onPosted or onDestroy.
		showProgressDialog(getString(R.string.location_confirm_posting));
		if (this.isGuest) {
			this.postLocationAsGuestAsyncTask = new PostLocationAsGuestAsyncTask(this, this.postLocationUrl, locations,
					this.appId, this.guestUserId, this.time, this.hash);
			this.postLocationAsGuestAsyncTask.setDelegate(this);
			this.postLocationAsGuestAsyncTask.execute();
		} else {
			this.postLocationAsyncTask = new PostLocationAsyncTask(this, this.postLocationUrl, locations);
			this.postLocationAsyncTask.setDelegate(this);
			this.postLocationAsyncTask.execute();
		}
	}

	@Override
	public void onPostLocation(final String response) {
		// Clearing the field before onPosted lets the error dialog's retry start a new post.
		this.postLocationAsyncTask = null;
		onPosted(response);
	}

	@Override
	public void onPostLocationAsGuest(final String jsonString) {
		this.postLocationAsGuestAsyncTask = null;
		onPosted(jsonString);
	}

	private void onPosted(final String body) {
		dismissProgressDialog();
		// Once the screen is finishing, no result is set and no dialog is shown.
		if (isFinishing()) {
			return;
		}
		// Any non-null body, even an empty one, counts as success; only null is a failure.
		if (body != null) {
			final Intent data = new Intent();
			data.putExtra("postResult", body);
			data.putExtra("isguest", this.isGuest);
			setResult(RESULT_OK, data);
			finish();
		} else {
			// Retry calls postLocations again, which stops measurement again and posts the fixes
			// held at that moment.
			NetworkErrorDialog.create(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					postLocations();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// nothing: stay on this screen
				}
			});
		}
	}

	/** Cancel button / back key: tells the caller the user gave up. */
	private void cancelByUser() {
		// Cancelling does not stop a post already running; onDestroy cancels it when the activity
		// is destroyed.
		final Intent data = new Intent();
		data.putExtra("manuallyCanceled", true);
		data.putExtra("isguest", this.isGuest);
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
