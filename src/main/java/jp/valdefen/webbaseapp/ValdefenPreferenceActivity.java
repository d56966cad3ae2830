/*
 * Shows the settings screen built from the preferences XML. A group of carrier-specific entries is
 * removed unless the carrier check passes. The entries are disabled when there is no mobile
 * connectivity, and otherwise each one opens a web page in a browser. The location summary is
 * rebuilt on each resume, the shortcut dialog's positive button creates a shortcut icon, and Back
 * returns RESULT_OK. The progress dialog helpers post to a Handler made when the activity is
 * constructed, so their dialog work runs on that Handler's thread.
 */
package jp.valdefen.webbaseapp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.valdefen.dino.R;
import jp.valdefen.libs.ShortCutIcon;
import jp.valdefen.prefs.ValdefenDialogPreference;

/**
 * 設定画面
 */
public class ValdefenPreferenceActivity extends PreferenceActivity implements ValdefenDialogPreference.ValdefenDialogPreferenceCallback {
	// 結果を渡す場合のキー
	public static final String EXTRA_CHANGED_SORTINGAPP = "changedSotringApp";
	public static final String EXTRA_CHANGED_NOTIFICATION = "changedNotification";
	public static final String EXTRA_NOTIFICATION_SETTING_VALUE = "value_notification";

	/**
	 * Kept as a field because onResume rewrites its summary every time.
	 */
	private Preference locationServicePref;
	private Dialog progressDialog;
	protected Handler handler;
	
	public ValdefenPreferenceActivity() {
		this.handler = new Handler();
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		this.locationServicePref = findPreference(this.getString(R.string.pref_key_location_service));

		Preference docomoSpMode = findPreference(this.getString(R.string.pref_key_docomospmode));
		Preference docomoSpMode2 = findPreference(this.getString(R.string.pref_key_docomospmode2));
		// There are three outcomes: the whole category is removed, both entries are disabled with
		// a summary saying mobile connectivity is needed, or both entries get click listeners.
		PreferenceCategory docomoCategory = (PreferenceCategory) findPreference(this.getString(R.string.prefs_category_docomospmode_category));

		// ドコモ以外はspモード対応外なので項目自体非表示。
		if(!this.getApplicationContext().isCarrierDoCoMo()) {
			this.getPreferenceScreen().removePreference(docomoCategory);
		} else if(!this.getApplicationContext().isMobileConnectivity()) {
			// モバイル通信でない場合は無効化
			docomoSpMode.setEnabled(false);
			docomoSpMode.setSummary(R.string.prefs_needed_mobile_connectivity);
			docomoSpMode2.setEnabled(false);
			docomoSpMode2.setSummary(R.string.prefs_needed_mobile_connectivity);
		} else {

			
			docomoSpMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do")));
					// Returning true marks the click as handled.
					return true;
				}
			});
			
			docomoSpMode2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY")));
					return true;
				}
			});
		}

		// ショートカットアイコン追加
		final ValdefenDialogPreference shortcutIconPrefs = (ValdefenDialogPreference) this
		        .findPreference(this.getString(R.string.pref_key_create_shortcut));
		// The activity registers itself as the callback, so the shortcut dialog's positive button
		// reaches onClickPositiveButton.
		shortcutIconPrefs.setCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The summary is recomputed on each resume, so location settings changed outside the app
		// show up when the screen returns.
		this.setLocationServicePrefSummary();
	}

	private void setLocationServicePrefSummary() {
		final boolean networkOn = this.getApplicationContext().isNetworkLocationEnabled();
		final boolean gpsOn = this.getApplicationContext().isGPSLocationEnabled();

		// The format string gets "する" or "しない" for network location and then for GPS, and the
		// result is parsed as HTML. For example, network on and GPS off gives "する" then "しない".
		this.locationServicePref.setSummary(Html.fromHtml(String.format(
		        this.getString(R.string.pref_location_services_summary),
		        (networkOn ? "する" : "しない"),
		        (gpsOn ? "する" : "しない"))));
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;
		// バックキーを押した場合は、設定画面を終了
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always finishes with RESULT_OK and an empty Intent, and skips the default
			// handling. Other keys go to the superclass.
			final Intent data = new Intent();
			this.setResult(RESULT_OK, data);
			this.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void onClickPositiveButton(final String prefKey, final ValdefenDialogPreference preference) {
		// Only the shortcut key is acted on. Callbacks for any other key do nothing.
		if (this.getString(R.string.pref_key_create_shortcut).equals(prefKey)) {
			this.onClickCreateShortCutPositiveButton();
		}
	}

	private void onClickCreateShortCutPositiveButton() {
		ShortCutIcon.createAppShortCutIcon(this);
	}

	protected void showProgressDialog(final String message, final boolean cancelable) {
		this.handler.post(new Runnable() {
			public void run() {
				// Each call creates a new dialog and stores it in the field, so the field holds
				// only the latest one.
				ValdefenPreferenceActivity.this.progressDialog = new Dialog(ValdefenPreferenceActivity.this, R.style.Dialog);
				ValdefenPreferenceActivity.this.progressDialog.setCancelable(cancelable);
				ValdefenPreferenceActivity.this.progressDialog.setContentView(R.layout.custom_progress_dialog);
	
				final TextView dialogMessage = ValdefenPreferenceActivity.this.progressDialog.findViewById(R.id.progressDialogMessage);
				dialogMessage.setText(message);
				
				ValdefenPreferenceActivity.this.progressDialog.show();
			}
		});
	}
	
	protected void dismissProgressDialog() {
		this.handler.post(new Runnable() {
			public void run() {
				// The null check covers a dismiss that runs before any show. Both helpers post to
				// the same handler, so a dismiss posted after a show runs after that show.
				if(ValdefenPreferenceActivity.this.progressDialog != null &&
						ValdefenPreferenceActivity.this.progressDialog.isShowing()) {
					ValdefenPreferenceActivity.this.progressDialog.dismiss();
				}
			}
		});
	}

	// Application ////////////////////////////////////////////////////////////

	public ValdefenApplication getApplicationContext() {
		// The cast throws if the process's Application is not a ValdefenApplication.
		return (ValdefenApplication) super.getApplicationContext();
	}
}
