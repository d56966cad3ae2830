/*
 * Runs the app's startup sequence off the UI thread: it counts the launch, records the install
 * date, sends analytics page views, then checks the network, loads server settings, sets cookies
 * and waits out a minimum splash time before calling the listener. mRunnable holds the
 * network-and-settings step, and the retry and debug dialogs start it again, so it can run more
 * than once per instance. On a first launch or in a debug build, mRunnable fetches the settings
 * itself, and a failure ends in a quit-only alert. On later launches the settings are refreshed on
 * a separate thread that the listener does not wait for.
 */
package jp.valdefen.webbaseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valdefen.config.Config;
import jp.valdefen.config.UrlConfig;
import jp.valdefen.dino.R;
import jp.valdefen.util.AnalyticsUtil;
import jp.valdefen.util.HTTP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 起動時のスレッド
 *
 */
public class SplashThread extends Thread {
	
	/** ロガー用のTAG */
	private static final String TAG = "SplashThread";
	
	/** 最低スプラッシュ表示時間(msec) */
	private static final int MINIMUM_SPLASHTIME = 1000;
	
	/** 最低スプラッシュ表示時間(msec)/初回 */
	private static final int MINIMUM_SPLASHTIME_FIRSTTIME = 2500;
	
	/** 親のアクティヴィティ */
	private ValdefenActivity mActivity;
	
	/** リスナー */
	private OnSplashThreadListener mListener;
	
	/** 初回起動かどうか */
	private boolean mIsFirstLaunch = true;
	
	/** Debugダイアログ */
	private Dialog mDialog;

	/**
	 * コンストラクタ
	 * @param activity	アクティヴィティ
	 * @param listener	リスナー
	 */
	public SplashThread(final ValdefenActivity activity, final OnSplashThreadListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
	}
	
	@Override
	public void run() {
		// The application, config and analytics helpers are read once here, on this thread, before
		// any other thread is started.
		final ValdefenApplication application = mActivity.getApplicationContext();
		final Config config = mActivity.getConfig();
		final AnalyticsUtil analyticsUtil = application.getAnalyticsUtil();
		
		// Resets the stored dialog URL to an empty string on every launch.
		application.setUrlOfShowSPModeDialog("");
		
		config.incrementNumberOfLaunches();
		
		String trackingURI = config.getVersionName();
		// mRunnable reads this field later on another thread, so its field default of true matters
		// only if mRunnable ran before this assignment.
		mIsFirstLaunch = application.isFirstLaunch();
		String installDate = null;
		// On a first launch the install date is formatted as yyyyMMdd, stored in config and
		// reported with an install page view.
		if (mIsFirstLaunch) {
			final Date date = new Date();
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			installDate = sdf.format(date);
			config.setInstallDate(installDate);
			
			// タグの設定
			analyticsUtil.trackPageView("/install/a/" + trackingURI);
		}
		// On later launches the date comes from config instead, so the custom variable below gets
		// an install date on every launch.
		if (installDate == null) {
			installDate = config.getInstallDate();
		}
		// Action情報の記録
		analyticsUtil.setCustomVar(AnalyticsUtil.SLOT_NO1, "installDate", installDate, AnalyticsUtil.SCOPE_PAGE);

		// タグの設定
		analyticsUtil.trackPageView("/start/a/" + trackingURI);
		
		// Debug builds only show the URL dialog here, and mRunnable starts once OK is pressed.
		// Other builds start mRunnable right away.
		if (Config.debuggable) {
			showDebugDialog();
		} else {
			// 非同期通信でネットワーク接続できるか確認し、settings.jsonを取得
			new Thread(mRunnable).start();
			// On later launches, cookies are set now and settings are fetched in parallel.
			// mRunnable then skips its own fetch, because neither debuggable nor mIsFirstLaunch
			// holds.
			if (!mIsFirstLaunch) {
				setVersionCookie();

				// 2回目以降の起動では設定情報をバックグラウンドで取得
				new Thread(new Runnable() {
					public void run() {
						getJSONSettings();
					}
				}).start();
			}
		}
	}

	/** 非同期通信用 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			// The splash minimum is measured from this point, so the network wait and any settings
			// fetch count toward it.
			long startTime = System.currentTimeMillis();
			// ネットワークに繋がるまで500msecごとに５回試みる
			for (int i = 0, imax = 5; i < imax; i++) {
				boolean networkIsConnected = mActivity.getApplicationContext().networkIsConnected();
				if(networkIsConnected) {
					break;
				}
				
				if(i == 4) { // NW接続失敗5回で終了
					mActivity.dismissProgressDialog();
					// Retrying from the alert starts mRunnable on a new thread, so the loop and
					// startTime begin again.
					mActivity.handler.post(new NetworkTimeoutTask());
					return;
				}
					
				try {
					sleep(500);		// 500msec待つ
				} catch (Exception e) {
				}
			}
			
			if (Config.debuggable || mIsFirstLaunch) {
				Log.d(TAG, "isFirstLaunch call getJSONSettings");
				boolean result = getJSONSettings();
				// Cookies are set even when the fetch failed, before the error alert is posted.
				setVersionCookie();
				if (!result) {
					mActivity.dismissProgressDialog();
					finishAfterAlert(
							mActivity.getString(R.string.settings_error),
							mActivity.getString(R.string.settings_error_occurred));
					return;
				}
			}
			final Config config = mActivity.getConfig();
			// The request-token cookie is reset to an empty value. The session cookie is added
			// only if a session ID exists.
			mActivity.setCookie(config.getCookieDomain(), "androidRequestToken", "");
			
			// セッションがあればCookieに設定
			String cookie = config.getSession().getSid();
			if (cookie != null) {
				mActivity.setCookie(config.getCookieDomain(), config.getSession().getName(), cookie);
			}
			
			// 意図的にロード画面が表示される様に
			long endTime = System.currentTimeMillis();
			long loadingTime = endTime - startTime;
			long minimumSplashTime;
			
			// For example, if loading took 400 msec, a later launch sleeps 600 msec and a first
			// launch sleeps 2100 msec. If loading already took longer than the minimum, nothing
			// sleeps, and the listener is called either way.
			if (mIsFirstLaunch) {
				minimumSplashTime = MINIMUM_SPLASHTIME_FIRSTTIME;
			} else {
				minimumSplashTime = MINIMUM_SPLASHTIME;
			}
			if (endTime - startTime < minimumSplashTime) {
				try {
					sleep(minimumSplashTime - loadingTime);
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
				}
			}

			// コールバック
			mListener.onFinishSplashThread();
		}
	};

	/**
	 * 設定情報取得
	 * 
	 * @return 設定情報を取得できたかどうか
	 */
	private boolean getJSONSettings() {
		// Makes up to three attempts with 500 msec between them. A null or unparsable response
		// counts as a failure, and so does a settings object that config rejects. Success marks
		// the config dirty. After the third failure it returns false without sleeping.
		Log.d(TAG, "getJSONSettings -- start --");
		boolean settingsComplete = true;
		for (int i = 0, imax = 3; i < imax; i++) {
			JSONObject settings = getSettings();
			if (settings != null) {
				if (mActivity.getConfig().setSettings(settings)) {
					mActivity.getApplicationContext().setConfigDirty(true);
					break;
				}
			}
			if (i == 2) {
				settingsComplete = false;
				break;
			}
			try {
				sleep(500);
			} catch (Exception e) {
			}
		}
		return settingsComplete;
	}

	/**
	 * JSONからsettingsデータを読み込む
	 * @return 設定データ。取得できなかった場合はnull
	 */
	private JSONObject getSettings() {
		// A null HTTP result gives null. Text that fails to parse is logged and also gives null.
		String settingsStr = HTTP.get(Config.URL_SETTINGS, null);
		JSONObject settings = null;
		if (settingsStr != null) {
			try {
				settings = new JSONObject(settingsStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return settings;
	}

	/**
	 * エラーが発生した時にアラートを表示して、ボタン押下後にアプリを終了させる
	 * 
	 * @param title
	 * @param message
	 */
	private void finishAfterAlert(final String title, final String message) {
		// The alert is posted to the handler because this method runs on a worker thread. It
		// cannot be cancelled, so its quit button is the only way out. Nothing is shown if the
		// activity is already finishing.
		mActivity.handler.post(new Runnable() {
			public void run() {
			
				if(!mActivity.isFinishing()) {
					new AlertDialog.Builder(mActivity)
						.setIcon(R.drawable.ic_dialog_error)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setNeutralButton(R.string.quit_app, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mActivity.finish();
							}
						})
						.show();
				}
			}
		});
	}

	/** ネットワークでタイムアウトした時の処理 */
	private class NetworkTimeoutTask implements Runnable {
		/**
		 * The retry button shows a progress dialog and starts mRunnable on a new thread. The quit
		 * button finishes the activity.
		 */
		public void run() {
			if(!mActivity.isFinishing()) {
				new AlertDialog.Builder(mActivity)
					.setIcon(R.drawable.ic_dialog_error)
					.setTitle(mActivity.getString(R.string.network_error))
					.setMessage(mActivity.getString(R.string.network_error_occurred))
					.setCancelable(false)
					.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mActivity.showProgressDialog(mActivity.getString(R.string.waiting_for_network));
							new Thread(mRunnable).start();
						}
					})
					.setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mActivity.finish();
						}
					})
					.show();
			}
		}
	}

	/**
	 * Debugダイアログを表示する.
	 */
	private void showDebugDialog() {
		mActivity.handler.post(new Runnable() {
			public void run() {
				// The session is signed out each time the dialog is posted, before anything is
				// shown.
				mActivity.getConfig().getSession().signOut();
				
				// The dialog is built once and reused. Its text field is set from
				// Config.URL_SETTINGS only when the dialog is built.
				if (mDialog == null) {
					final LayoutInflater factory = LayoutInflater.from(mActivity);
					final View entryView = factory.inflate(R.layout.dialog, null);
					final EditText edit = entryView.findViewById(R.id.dialog_text);

					edit.setText(Config.URL_SETTINGS);
					
					mDialog = new AlertDialog.Builder(mActivity)
							.setTitle("URL設定")
							.setIcon(R.drawable.ic_dialog_info)
							.setMessage("サーバのURLを入力してください")
							.setView(entryView)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// This overwrites the static settings URL and clears the
									// caches and URL settings. It then starts mRunnable, which
									// fetches from the new URL because debuggable holds.
									Config.URL_SETTINGS = edit.getText().toString();

									// テストのため Cacheなど全てクリア
									Config.allClear(mActivity);
									UrlConfig.clearAll(); // 各URLの設定など
									
									// 非同期通信でネットワーク接続できるか確認し、settings.jsonを取得
									new Thread(SplashThread.this.mRunnable).start();
								}
							})
							.create();
				}
				// This check keeps a second post from showing the same dialog twice.
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			}
		});
	}
	
	/**
	 * バージョンクッキーをセットする.
	 */
	private void setVersionCookie() {
		// Sets three cookies on the config's cookie domain: the version code and the OS version as
		// decimal strings, and the app type value.
		final Config config = mActivity.getConfig();
		final String versionString = Integer.toString(config.getVersionCode());
		final String osVersionString = Integer.toString(config.getOSVersion());
		mActivity.setCookie(config.getCookieDomain(), config.getAppVersionCookieName(), versionString);
		mActivity.setCookie(config.getCookieDomain(), config.getOSVersionCookieName(), osVersionString);
		mActivity.setCookie(config.getCookieDomain(), config.getAppTypeCookieName(), config.getAppTypeCookieValue());
	}
	
}
