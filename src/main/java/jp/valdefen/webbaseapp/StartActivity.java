/*
 * Hosts the app's full-screen WebView. After a splash thread it loads a start page, and it links
 * the page's JavaScript to native features: background music through a MediaPlayer, sound effects
 * through a SoundPool with numbered slots, a VideoView behind the page, in-app billing, location
 * check-in and device data. Native code answers the page by loading "javascript:" URLs that call a
 * method on the page-side Dino object only if that object and method exist. The inner
 * WebViewClient runs each page load: location prefetch, a 30-second watchdog that swaps in an
 * error page, and a background task that copies the session cookie into the config. The lifecycle
 * callbacks share the isRunning flag and the keyguard state to stop audio and video while the
 * activity is hidden, and they restart it on resume or unlock.
 */
package jp.valdefen.webbaseapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import com.facebook.Settings;
import com.github.droidfu.concurrent.BetterAsyncTask;
import com.github.droidfu.imageloader.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.valdefen.api.docomo.DoCoMoAPI;
import jp.valdefen.config.Config;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.dino.R;
import jp.valdefen.libs.GuestCheckinInfo;
import jp.valdefen.libs.MyUncaughtExceptionHandler;
import jp.valdefen.libs.sound.SoundLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTask;
import jp.valdefen.libs.sound.SoundUnLoadTaskCallback;
import jp.valdefen.libs.webkit.ValdefenWebChromeClient;
import jp.valdefen.network.PostLocationAsGuestAsyncTask;
import jp.valdefen.network.PostLocationAsGuestAsyncTaskDelegate;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;
import jp.valdefen.util.AnalyticsUtil;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.StringUtil;
import jp.valdefen.util.TrackingUUID;
import jp.valdefen.util.gcmtest.GCMUtil;
import jp.valdefen.view.DetectableKeyboardEventLayout;
import jp.valdefen.view.LoadingPanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the result callbacks of the member and guest location posts, the keyboard layout
 * listener and the sound unload task, so each helper reports back to this activity.
 */
public class StartActivity extends ValdefenActivity implements View.OnClickListener, PostLocationAsyncTaskDelegate, DetectableKeyboardEventLayout.KeyboardListener,
    PostLocationAsGuestAsyncTaskDelegate, SoundUnLoadTaskCallback {

    public static enum AppState {
        LOADING, LOADED, MENU_VISIBLE, ERROR,
    }

    /**
     * UI部品に表示させるフッター用のステータス
     */
    public static enum BottomBarState {
        /** 非表示 */
        GONE,
        /** フッターのみ表示 */
        FOOTER_VISIBLE,
        /** フッターとappsリストを表示 */
        APPS_VISIBLE,
    }

    /** ログ出力用に使用するタグ */
    private static final String TAG = "StartActivity";
    /** WebViewのキャッシュをクリアする最小間隔 (ミリ秒) */
    private final long MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE = 180000L;
    /** 最後にWebViewのキャッシュをクリアした時間ミリ秒 */
    private long lastClearTimeMillisClearWebViewCache = 0;

    /**
     * Name of the page-side object that getAppJavascriptCodeString targets; the other JavaScript
     * snippets in this class write the same name Dino directly, so both must change together.
     */
    private static final String JAVASCRIPT_OBJECT_NAME = "Dino";

    /**
     * Item IDs passed to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected;
     * they only need to differ from each other within this menu.
     */
    private static final int MENU_ID_GOTOTOP = 9;

    private static final int MENU_ID_RELOAD = 8;

    private static final int MENU_ID_APP_END = 5;

    /** Viewのレイヤータイプ (ソフトウェア) */
    private static final int LAYER_TYPE_SOFTWARE = 1;

    /** スプラッシュの表示時間 單位：ミリ秒 1.5秒 */
    private static final int DINO_LOGO_DISPLAY_TIME = 1500;

    /** スプラッシュ画像の切り替え時間 (ミリ秒) */
    private static final int TRANSITION_DURATION = 1000;

    /**
     * Keys under which onSaveInstanceState stores the pending purchase fields, so
     * onRestoreInstanceState can bring them back if the activity is recreated while billing is in
     * progress.
     */
    private static final String BUNDLE_KEY_PAYMENT_PRODUCTID = "bundlepid";
    private static final String BUNDLE_KEY_PAYMENT_PRODUCTNAME = "bundlepname";
    private static final String BUNDLE_KEY_PAYMENT_RETURNURL = "bundlerurl";
    private static final String BUNDLE_KEY_PAYMENT_CURRENTURL = "currenturl";

    /**
     * Set in onCreate, then destroyed and nulled in onDestroy; helpers such as getUrl,
     * checkNotifications and the notification receiver test it for null before use.
     */
    private WebView mWebView;

    /** バックグランドでサーバーに位置情報を送信する処理 */
    private PostLocationAsyncTask postLocationAsyncTask;

    /** 位置情報送信が実行中{@value} */
    private static final int POST_LOCATION_IS_RUNNING = -1;

    /** 位置情報の取得がなく、やめた{@value} */
    private static final int POST_LOCATION_NO_LOCATIONS = -2;

    /** 位置情報送信を開始した{@value} */
    private static final int POST_LOCATION_OK = 1;

    /** 位置情報の取得に失敗した場合のダイアログ */
    private AlertDialog dialogOnStartLocation;

    /**
     * Cached page URL, written by onPageStarted, shouldOverrideUrlLoading, onResume and getUrl, so
     * that getUrl can answer on non-UI threads such as JavaScript bridge calls without querying
     * the WebView there.
     */
    private String mUrlString = null;

    /**
     * Overlay that the JavaScript bridge shows and hides; getErrorPageHtml also dismisses it each
     * time it builds the error page.
     */
    private LoadingPanel loadingPanel;

    private BottomBarState bottomBarState;

    /** ページ読み込み後に実行する非同期タスク */
    private PageFinishedTask pageFinishedAsync;

    /**
     * The WebView's original layer type, read by reflection in onCreate; playback switches the
     * view to software, and pause, stop and completion put this value back.
     */
    private int mLayerType = 0;

    /** 起動画像が消えたことを表すフラグ */
    private boolean mIsCompletedInitialization = false;

    /** 位置情報の取得を継続するかどうか */
    private boolean isToContinuingLocationFetch = false;

    /**
     * Raised when the location confirm screen comes back manually cancelled; onResume then shows
     * the retry dialog once and clears the flag.
     */
    private boolean isToShowLocationRetryDialog = false;

    /**
     * Set when the member confirm screen returns OK, so the next onRestart skips location prefetch
     * even if the cached URL is the guest check-in page; onRestart clears it afterwards.
     */
    private boolean isResultOKBackFromLocationConfirmActivity = false;

    /** WebViewに登録する JavascriptInterface */
    private JavascriptInterface javascriptInterface = new JavascriptInterface();

    private static final long LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL = 300000L;// 5分

    /** 強制再起動に必要な最低限の時間 */
    private static final long MIN_INTERVAL_FOR_RESTART = 60 * 60 * 1000;

    /** 初回起動ダイアログを表示すべきかどうか */
    private boolean shouldShowFirstLaunchDialog = false;

    /**
     * Billing controller. onCreate creates and initialises it, onActivityResult asks it first,
     * payment links and restoreInventory use it, and onDestroy disposes it.
     */
    private ValdefenIabController mValdefenIabController = null;

    /** 認証情報がセットされた時間 */
    private long lastUpdateAuthenticationCookies = 0;

    /** サウンドのスロット数 */
    private static final int MAX_SLOT_ID = 59;

    /**
     * Non-null while a guest check-in post is running; startPostLocationAsGuestAsyncTask refuses a
     * second post, and both the completion callback and onStop reset it to null.
     */
    private PostLocationAsGuestAsyncTask mPostLocationAsGuestAsyncTask;
    /**
     * Purchase context taken when a payment link starts billing: the product ID and name for the
     * result callback, the link's return URL, and the page URL at that moment, which
     * notifyPurchasedImpl compares with the current page.
     */
    private String mPaymentProductId;
    private String mPaymentProductName;
    private String mPaymentReturnUrl;
    private String mPaymentCurrentUrl;

    /**
     * Created with MAX_SLOT_ID streams in initSoundPoolAndLoad, then released and nulled in
     * onUnloadSoundSuccess; for this reason unloadSound and playSound check it for null.
     */
    private SoundPool mSoundPool;

    /**
     * Maps each slot index from 0 to MAX_SLOT_ID-1 (0..58) to a SoundPool sound ID, where -1 means
     * the slot is empty; initSoundPoolAndLoad sets every entry to -1 before loading.
     */
    private int[] mSounds = new int[MAX_SLOT_ID];

    /** スプラッシュ画像用TransitionDrawable */
    private TransitionDrawable mTransitionDrawable;

    /** Activityが前面で動作中かどうか */
    private boolean isRunning = true;

    /**
     * VideoView states: setMovIdVideoView moves STOPPED to PREPARING, the prepared listener moves
     * it to PREPARED, playVideoView to PLAYING, pause and resume switch between PLAYING and
     * PAUSED, completion goes back to PREPARED and releaseVideoView to STOPPED.
     */
    private MovieState mMovieState = MovieState.STOPPED;
    /**
     * The MediaPlayer handed to the VideoView's prepared listener. It is kept so looping can be
     * changed, and playVideoView does nothing until it is set.
     */
    private MediaPlayer mMovieMediaPlayer = null;
    /**
     * ID of the last movie requested; it is echoed back to the page in the prepared and completed
     * callbacks.
     */
    private String mnowPlayMovId;
    /**
     * Loop choice of the last play call; it is applied again when the VideoView reports prepared
     * outside the PREPARING state.
     */
    private boolean mnowPlayMovIsLoop;
    /**
     * True only when pauseVideoViewBySystem, not the page, paused the video.
     * resumeVideoViewBySystem acts only in that case and clears the flag once playback is PLAYING
     * again.
     */
    private boolean mIsMoviePausedBySystem = false;

    /**
     * Created on the first registration and reused after that; registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver mNotificationReceiver;

    /**
     * Builds a receiver that passes a broadcast's extra_jsonstr payload to the page's
     * Dino.onNotificationReceived, if that function is defined; a null or empty payload, or a
     * destroyed WebView, is ignored.
     */
    private BroadcastReceiver getNotificationReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jsonStr = intent.getStringExtra("extra_jsonstr");
                Log.d(TAG, "BroadcastReceiver:onReceive jsonStr = " + jsonStr);

                if (mWebView != null && !TextUtils.isEmpty(jsonStr)) {
                    // Backslashes are escaped first and double quotes second, so the payload can
                    // sit inside a double-quoted JavaScript string; reversing the order would
                    // double the backslashes just added. Example: {"k":"v"} becomes {\"k\":\"v\"}.
                    jsonStr = jsonStr.replace("\\", "\\\\").replace("\"", "\\\"");
                    String jscode = "javascript:" + //
                            "(function(){" + //
                            "if( typeof Dino != 'undefined' && typeof Dino == 'object' && typeof Dino.onNotificationReceived == 'function' ){" + //
                            "Dino.onNotificationReceived(\"" + jsonStr + "\");" + //
                            "} " + //
                            "})();";
                    Log.d(TAG, "BroadcastReceiver:onReceive jscode = " + jscode);
                    loadUrl(jscode);
                }
            }
        };
    }

    /**
     * ページ読み込み後処理を行うPageFinishedTaskを開始する
     */
    private void startPageFinishedTask(Context context) {
        // Each page load replaces pageFinishedAsync with a new task; disableDialog turns off the
        // BetterAsyncTask progress dialog, so the cookie sync runs without visible UI.
        pageFinishedAsync = new PageFinishedTask(context);
        pageFinishedAsync.disableDialog();
        pageFinishedAsync.execute();
    }

    private void pauseMediaPlayer() {
        if (mmediaPlayer != null && mmediaPlayer.isPlaying()) {
            mmediaPlayer.pause();
        }
    }

    /**
     * Plays assets/bgm/<bgmId>.ogg through the shared player and records the ID, loop flag and
     * volume, so resumeMediaPlayer can start it again. While the activity is not running or the
     * keyguard is up, it stops the player and returns instead of playing. Any exception, such as a
     * missing asset, is printed, and the previously recorded track stays as it was.
     */
    private void playMediaPlayer(String bgmId, boolean isLoop, int vol) {
        if (mmediaPlayer != null) {
            try {
                // The blocked cases still stop the player, so a track that is already playing does
                // not go on behind another app or the lock screen.
                if (!isRunning) {
                    Log.d(TAG, "block mAudio play");
                    mmediaPlayer.stop();
                    return;
                } else if (mKeyGuardMng.inKeyguardRestrictedInputMode()) {
                    mmediaPlayer.stop();
                    return;
                }

                if (mmediaPlayer.isPlaying()) {
                    mmediaPlayer.stop();
                }

                Log.d(TAG, "mAudio play ready");

                // openFd reads the file in place by offset and length; it throws for an asset
                // stored compressed in the package, which ends in the catch below.
                AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd("bgm/" + bgmId + ".ogg");

                // reset returns the player to the idle state, which setDataSource requires when
                // the player already held a track.
                mmediaPlayer.reset();
                mmediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // The player no longer needs the caller's descriptor once setDataSource has
                // returned, so it can be closed before prepare.
                assetFileDescriptor.close();
                // prepare is synchronous and blocks the calling thread until the track is ready;
                // when called from the bridge, this is the bridge thread.
                mmediaPlayer.prepare();
                mmediaPlayer.setLooping(isLoop);
                mmediaPlayer.start();
                // The track details are recorded only after start succeeded, so a failed attempt
                // never becomes the track that resumeMediaPlayer replays.
                mnowPlayBgmId = bgmId;
                mnowPlayLoop = isLoop;
                mnowPlayVolume = vol;
                Log.d(TAG, "mAudio play success:" + bgmId);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Creates the player used by every BGM call; the field is static, so a new activity instance
     * replaces any player that an earlier instance left behind.
     */
    private void initMediaPlayer() {
        mAudio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mmediaPlayer = new MediaPlayer();
        Log.d(TAG, "initMediaPlayer");
    }

    /**
     * Plays the last recorded track again from its start, since playMediaPlayer resets and
     * re-prepares. Nothing happens if no track was recorded or if stopBgm has cleared it.
     */
    private void resumeMediaPlayer() {

        if (mnowPlayBgmId != null) {
            playMediaPlayer(mnowPlayBgmId, mnowPlayLoop, mnowPlayVolume);
        }
        Log.d(TAG, "resumeMediaPlayer:" + mnowPlayBgmId + " loop." + mnowPlayVolume + " vol." + mnowPlayVolume);
    }

    /**
     * Static, so all instances of this activity share it; after releaseMediaPlayer nulls it, BGM
     * calls do nothing until initMediaPlayer runs again.
     */
    private static MediaPlayer mmediaPlayer = null;
    /**
     * Details of the last track that started, played again by resumeMediaPlayer after onResume or
     * an unlock.
     */
    private String mnowPlayBgmId;
    private boolean mnowPlayLoop;
    private int mnowPlayVolume;
    private AudioManager mAudio;
    /**
     * Checked before audio or video starts, so neither begins while the lock screen restricts
     * input; obtained in onCreate.
     */
    private KeyguardManager mKeyGuardMng;
    /**
     * Listens for ACTION_USER_PRESENT only while the activity is resumed: onResume registers it
     * and onPause unregisters it.
     */
    private BroadcastReceiver mKeyGuardReceiver;

    /**
     * Stops and releases the shared player and nulls it; onDestroy calls it, and later BGM calls
     * then find no player.
     */
    private void releaseMediaPlayer() {
        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
            mmediaPlayer.release();
            mmediaPlayer = null;
        }
    }

    /**
     * Stops playback, marks the state STOPPED and puts back the WebView's original layer type.
     * Every link navigation and the page's stop request call it, and the layer type is restored
     * even when there is no VideoView.
     */
    private void releaseVideoView() {
        if (mVideoView != null) {
            mMovieState = MovieState.STOPPED;
            mVideoView.stopPlayback();
        }
        setLayerType(mLayerType);

    }

    /**
     * Resumes only a video that the system paused. The flag is cleared only if resumeVideoView
     * really reached PLAYING, so a resume that the keyguard blocks is tried again on the next
     * unlock or onResume.
     */
    private void resumeVideoViewBySystem() {
        if (mIsMoviePausedBySystem) {
            resumeVideoView();
            if (mMovieState == MovieState.PLAYING) {
                mIsMoviePausedBySystem = false;
            }
        }
    }

    /**
     * Called from onPause and onStop. The flag is raised only if a playing video was actually
     * paused, so a video the page paused itself is not resumed automatically.
     */
    private void pauseVideoViewBySystem() {

        if (pauseVideoView()) {
            mIsMoviePausedBySystem = true;
        }
    }

    /**
     * Stops the current playback and looks up the raw resource mov<movId>; it returns false if
     * there is no VideoView or no such resource. Otherwise it sets the URI on the UI thread and
     * returns true at once, and the page learns the outcome later through Dino.onMoviePrepared
     * with the ID, or with -1 if setVideoURI throws. Example: movId 01 looks up the raw resource
     * mov01.
     */
    private boolean setMovIdVideoView(final String movId) {
        boolean result = false;
        if (mVideoView != null) {
            mMovieState = MovieState.STOPPED;
            mVideoView.stopPlayback();
            // getIdentifier returns 0 when no resource of that name exists, and that is the
            // failure case checked next.
            int movResId = getResources().getIdentifier("mov" + movId, "raw", getPackageName());
            if (movResId != 0) {
                final Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + movResId);
                // The state change and setVideoURI are posted through handler, so they run on the
                // UI thread even when the call comes from the JavaScript bridge thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMovieState = MovieState.PREPARING;
                        mnowPlayMovId = movId;
                        try {
                            mVideoView.setVideoURI(uri);
                        } catch (Exception e) {
                            mMovieState = MovieState.STOPPED;
                            Log.e(TAG, "VideoView.setVideoURI:" + e.toString());
                            Log.e(TAG, "uri = " + uri.toString());
                            String jscode = "javascript:" + //
                                    "(function(){" + //
                                    "if( Dino != null && typeof Dino == 'object' && typeof Dino.onMoviePrepared == 'function' ){" + //
                                    "Dino.onMoviePrepared(\"-1\");" + //
                                    "} " + //
                                    "})();";
                            loadUrl(jscode);
                        }
                    }
                });
                result = true;
            }
        }
        return result;
    }

    /**
     * Starts from position 0 only when a movie is PREPARED or PAUSED, the activity is running, the
     * keyguard is down and the prepared MediaPlayer is known; otherwise it returns false and
     * changes nothing. A PAUSED movie restarts from the beginning here, unlike in resumeVideoView.
     */
    private boolean playVideoView(boolean isLoop) {
        boolean result = false;

        if( ( mVideoView != null)
            &&  ( (mMovieState == MovieState.PREPARED) || (mMovieState == MovieState.PAUSED) )
            && isRunning
            && !mKeyGuardMng.inKeyguardRestrictedInputMode()
            && mMovieMediaPlayer != null )
        {
            // The WebView stays on a software layer while the video plays; pause, stop and
            // completion switch it back to mLayerType.
            setLayerType(LAYER_TYPE_SOFTWARE);
            mnowPlayMovIsLoop = isLoop;
            try {
                // If setLooping fails, the error is logged and playback still starts.
                mMovieMediaPlayer.setLooping(isLoop);
            } catch (Exception e) {
                Log.e(TAG, "MediaPlayer.setLooping : " + e.toString());
            }
            mMovieState = MovieState.PLAYING;
            mVideoView.seekTo(0);
            mVideoView.start();
            result = true;
        }
        return result;
    }

    /**
     * Continues a PAUSED movie from where it stopped, under the same running and keyguard
     * conditions as playVideoView; any other state is left alone.
     */
    private void resumeVideoView() {
        if ((mVideoView != null) && (mMovieState == MovieState.PAUSED) && isRunning && !mKeyGuardMng.inKeyguardRestrictedInputMode()) {
            setLayerType(LAYER_TYPE_SOFTWARE);
            mMovieState = MovieState.PLAYING;
            mVideoView.start();
        }
    }

    /**
     * Pauses only a PLAYING movie, restores the original layer type and returns whether it paused.
     * pauseVideoViewBySystem uses that result to decide whether a later system resume applies.
     */
    private boolean pauseVideoView() {
        boolean result = false;

        if ((mVideoView != null) && (mMovieState == MovieState.PLAYING)) {
            mMovieState = MovieState.PAUSED;
            mVideoView.pause();
            setLayerType(mLayerType);
            result = true;
        }
        return result;
    }

    /** バックグラウンド処理(PageFinished)をキャンセル */
    private void cancelPageFinishedTask() {
        // Cancels with interruption allowed; the reference stays so that a later call does nothing
        // harmful on a finished task.
        if (pageFinishedAsync != null) {
            pageFinishedAsync.cancel(true);
        }
    }

    /**
     * 位置測位先行読み込み用のURLとの比較
     */
    private boolean isPrefetchLocationUrl(final String urlString) {
        // Compares the URL, cut at its first ';' or '?', case-insensitively with the guest
        // check-in page URL; a null URL never matches.
        if (urlString != null) {
            // Example: the check-in page URL followed by ?x=1 or ;sid=2 splits so that sp[0] is
            // the bare page URL, which then matches.
            final String[] sp = urlString.split("[;\\?]");
            if (sp[0].equalsIgnoreCase(getConfig().getUrlOfGuestCheckInPage())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 位置登録用URLへ遷移させる際に実行<br>
     * <br>
     *
     * @param checkinUrl
     *            登録用URL
     */
    private void clickHandlerWhenLocationRegisterUrl(final String checkinUrl) {
        // Posts the collected locations at once when auto-registration is on and the current
        // accuracy value is 60 or less; otherwise it opens the confirm screen. Example: accuracy
        // 45 with auto-registration on posts at once, and 61 opens the confirm screen.
        if (getConfig().isAutoRegisterSettingON() && getApplicationContext().getNowAccuracy() <= 60) {
            sendLocations(checkinUrl, true);
        } else {
            startActivityForLocationConfirm(checkinUrl, null);
        }
    }

    /**
     * エラー画面のHTMLを取得する。<br>
     * assets/error.html が存在しない場合は空文字を返す。<br>
     *
     * @return エラー画面のHTML <br>
     */
    private String getErrorPageHtml(final WebView webView, final int errorCode, final String failingUrl) {
        // Reads assets/error.html and fills %ERRORURL% with the failing URL and %TOPURL% with the
        // start URL. If the asset cannot be read, the builder stays empty and an empty string
        // comes back. The loading panel is dismissed through handler, so this runs on the UI
        // thread whatever thread builds the page.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingPanel.dismissLoadingPanel();
            }
        });
        final AssetManager mgr = getResources().getAssets();
        BufferedReader in = null;
        final StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            is = mgr.open("error.html");

            in = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine drops line terminators, so the lines are joined into one line of HTML.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e2) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e2) {
                }
            }
        }

        // String.replace substitutes every occurrence of each placeholder, and the second
        // replacement works on the result of the first.
        final String html = sb.toString().replace("%ERRORURL%", failingUrl);
        return html.replace("%TOPURL%", getConfig().getUrlOfStart());
    }

    /**
     * http や https 以外のURLがクリックされた時の処理。<br>
     * 課金用スキーム、電話番号、その他のURLを処理する。
     *
     * @param url
     *            クリックされたURL
     */
    public boolean onClickOtherSchemeLink(WebView wv, String url) {
        if (url.startsWith("colodinojs://payment/")) {
            Uri uri = Uri.parse(url);
            String paymentProductId = uri.getQueryParameter("productId");
            // A payment link without a productId is dropped without notice.
            if (paymentProductId != null) {
                Log.d(TAG, "clicked: " + url);
                if (inappbillingStart(paymentProductId)) {
                    mPaymentReturnUrl = uri.getQueryParameter("returnUrl");
                    mPaymentProductName = uri.getQueryParameter("productName");
                    mPaymentProductId = paymentProductId;
                    mPaymentCurrentUrl = wv.getUrl();
                }
            }
        } else if (url.startsWith("tel:")) {

            // ACTION_DIAL opens the dialer with the number filled in and places no call, so no
            // call permission is needed.
            final Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                startActivity(i);
            } catch (final ActivityNotFoundException e) {
            }

        } else {
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (final ActivityNotFoundException e) {
            }
        }
        return true;
    }

    /**
     * 前回から一定時間が経過していれば、キャッシュクリア時刻を更新する
     */
    private void clearWebViewCacheIfTimePassed() {
        long now = System.currentTimeMillis();
        if (now - lastClearTimeMillisClearWebViewCache > MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE) {
            lastClearTimeMillisClearWebViewCache = now;
        }
    }

    /**
     * Cancels the page-finished task and the member location post; onStop cancels the guest post
     * separately.
     */
    private void cancelAsyncTasks() {
        cancelPageFinishedTask();
        cancelPostLocationAsyncTask();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In debug builds, an app-wide handler receives uncaught exceptions from every thread.
        if (Config.debuggable) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
          WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

        DoCoMoAPI.loadLibrary();

        // requestFeature must come before setContentView, otherwise the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);// タイトルを表示しない

        setContentView(R.layout.webview);

        final ImageView mSplashView = findViewById(R.id.splash_view);
        // The splash cross-fades from splash01 to splash02 once onResume starts the transition.
        Drawable[] layer = { getResources().getDrawable(R.drawable.splash01), getResources().getDrawable(R.drawable.splash02) };
        mTransitionDrawable = new TransitionDrawable(layer);
        mSplashView.setImageDrawable(mTransitionDrawable);

        final DetectableKeyboardEventLayout rootView = findViewById(R.id.panel_root);
        rootView.setKeyboardListener(this);
        bottomBarState = BottomBarState.GONE;

        loadingPanel = findViewById(R.id.loadingPanel);

        mWebView = findViewById(R.id.webview);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setDefaultFontSize(20);

        mWebView.getSettings().setPluginsEnabled(true);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // DOM storage data lives in the app-private localstorage directory.
        mWebView.getSettings().setDomStorageEnabled(true); // for LocalStorage
        final String databasePath = getApplicationContext().getDir("localstorage", MODE_PRIVATE).getPath();
        mWebView.getSettings().setDatabasePath(databasePath);

        // The application cache path is built from the package name and limited to 32 MB
        // (1024*1024*32 = 33554432 bytes); LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an
        // expired one, before the network.
        final String appcachePath = "/data/data/" + getApplication().getPackageName() + "/cache";
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(appcachePath);
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 32);// 32MB
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mWebView.setWebViewClient(new ValdefenWebViewClient());
        mWebView.requestFocus(View.FOCUS_DOWN);
        // タッチ時にフォーカスが無い場合はrequestFocusしてフォーカスを立たせる
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                // Returning false leaves each touch to the WebView's own handling; the listener
                // only gives focus back when it was lost.
                return false;
            }
        });

        final WebSettings websettings = mWebView.getSettings();
        websettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mWebView.setWebChromeClient(new ValdefenWebChromeClient(this));

        ImageLoader.initialize(getApplicationContext());

        // inapp
        mValdefenIabController = new ValdefenIabController(this);
        // Billing setup starts here, so payment links and restoreInventory can use the controller
        // later.
        mValdefenIabController.initBilling();

        // mediaplayer
        initMediaPlayer();
        // Both audio paths are ready before the first page loads: the BGM player and a SoundPool
        // whose slots a background task fills.
        initSoundPoolAndLoad();

        // The original layer type must be read before any playback switches it to software,
        // because pauseVideoView, releaseVideoView and completion put this value back.
        mLayerType = doGetLayerType();

        mVideoView = findViewById(R.id.videoview);
        mVideoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The player is kept so looping can be changed. A prepare outside the PREPARING
                // state only applies the loop flag again and does not notify the page.
                mMovieMediaPlayer = mp;
                if (mMovieState == MovieState.PREPARING) {
                    mMovieState = MovieState.PREPARED;
                    String jscode = "javascript:"
                            + "(function(){"
                            + "if( Dino != null && typeof Dino == 'object' && typeof Dino.onMoviePrepared == 'function' ){"
                            + "Dino.onMoviePrepared(\"" + mnowPlayMovId + "\");" + "} " + "})();";
                    loadUrl(jscode);
                } else {
                    mMovieMediaPlayer.setLooping(mnowPlayMovIsLoop);
                }
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion returns the state to PREPARED, so the page can play the same movie
                // again without setting it anew; it then notifies the page and restores the layer
                // type.
                mMovieState = MovieState.PREPARED;
                String jscode = "javascript:"
                        + "(function(){"
                        + "if( Dino != null && typeof Dino == 'object' && typeof Dino.onMovieCompleted == 'function' ){"
                        + "Dino.onMovieCompleted(\"" + mnowPlayMovId + "\");" + "} " + "})();";
                loadUrl(jscode);
                setLayerType(mLayerType);

            }
        });

        mKeyGuardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "mReceiver onReceive : " + action);
                // On unlock, audio and video that playMediaPlayer and resumeVideoView refused
                // while the keyguard was up are started again.
                if(action.equals(Intent.ACTION_USER_PRESENT)){

                    resumeMediaPlayer();
                    resumeVideoViewBySystem();
                }
            }
        };
        mKeyGuardMng = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // The flag stays true until the splash thread finishes; the callback then loads the launch
        // URL and arms the first-launch dialog for the next onStart.
        mIsShowingSplash = true;
        new SplashThread(this, new OnSplashThreadListener() {
            @Override
            public void onFinishSplashThread() {
                mIsShowingSplash = false;
                dismissProgressDialog();
                loadUrlInLaunch();

                shouldShowFirstLaunchDialog = true;
            }
        }).start();
    }

    /**
     * Looks up setAppCacheMaxSize(long) by reflection and, if found, sets a 5 MB limit
     * (1024L*1024*5 = 5242880 bytes); a failed lookup or call is printed and ignored.
     */
    private void setWebViewAppCacheMaxSize(WebView webview) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            final WebSettings ws = webview.getSettings();
            Method method = null;
            try {
                method = ws.getClass().getMethod("setAppCacheMaxSize", long.class);
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (method != null) {
                try {
                    method.invoke(ws, 1024L * 1024 * 5);// 5MB
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void registerNotificationReceiver() {
        Log.d(TAG, "registerNotificationReceiver");
        // One receiver instance is reused across onStart calls, so the matching unregister in
        // onStop passes the same object.
        if (mNotificationReceiver == null) {
            mNotificationReceiver = getNotificationReceiver();
        }
        GCMUtil.registerNotificationReceiver(this, mNotificationReceiver);
    }

    private void unregisterNotificationReceiver() {
        Log.d(TAG, "unregisterNotificationReceiver");
        // Does nothing before the first registration; the field keeps the receiver for the next
        // onStart.
        if (mNotificationReceiver != null) {
            GCMUtil.unregisterNotificationReceiver(this, mNotificationReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View mSplashView = findViewById(R.id.splash_view);
        // While the splash is still showing, the cross-fade starts and a check runs after 2500 ms.
        // The splash is hidden only after both this timer and the first non-file page load have
        // fired: the first of the two only sets mIsCompletedInitialization, and the second hides
        // the view.
        if (mSplashView.getVisibility() != View.GONE) {
            mTransitionDrawable.startTransition(TRANSITION_DURATION);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsCompletedInitialization) {
                        ImageView mSplashView = findViewById(R.id.splash_view);
                        if (mSplashView.getVisibility() == View.VISIBLE) {
                            mSplashView.setVisibility(View.GONE);
                        }
                    } else {
                        mIsCompletedInitialization = true;
                    }
                }
            }, 2500L);
        }

        // isRunning is raised before the resume calls, because playMediaPlayer and resumeVideoView
        // refuse to start while it is false.
        isRunning = true;
        resumeMediaPlayer();
        resumeVideoViewBySystem();

        if (mWebView != null) {
            // The cached URL is refreshed on the UI thread, so bridge calls made after returning
            // see the current page.
            mUrlString = mWebView.getUrl();
        }

        if (isToShowLocationRetryDialog) {
            showLocationRetryDialog();
            isToShowLocationRetryDialog = false;
        }

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered here and unregistered in onPause, so the unlock receiver is active only while
        // the activity is resumed.
        this.registerReceiver(mKeyGuardReceiver, intentfilter);
    }

    @Override
    protected void onPause() {

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught and printed here.
        try {
            unregisterReceiver(mKeyGuardReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // isRunning is cleared before the audio stops, so bridge calls arriving from now on cannot
        // start BGM, sounds or video.
        isRunning = false;

        super.onPause();

        // The BGM is stopped rather than paused; resumeMediaPlayer later plays the recorded track
        // again from its start.
        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
        }
        pauseVideoViewBySystem();
    }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // setIntent makes getIntent return the new intent, which loadUrlInLaunch reads to pick the
    // page.
    setIntent(intent);

    // http data, and colopldino data for the app host, load the launch URL again. A plain launcher
    // relaunch with exactly the NEW_TASK, RESET_TASK_IF_NEEDED and BROUGHT_TO_FRONT flags goes on
    // to the restart check.
    if (intent.getData() != null
        && intent.getData().getScheme().equals("http")) {
      loadUrlInLaunch();
    } else if (intent.getData() != null
        && intent.getData().getScheme().equals("colopldino")) {
      onNewValdefenWebappSchemeIntent(intent);
    } else if (intent.getAction().equals(Intent.ACTION_MAIN)) {
      final Set<String> categories = intent.getCategories();
      if (categories != null
          && categories.contains(Intent.CATEGORY_LAUNCHER)
          && (intent
          .getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))) {
        long now = System.currentTimeMillis();
        long diff = now - timeAtOnStop;
        Log.d(TAG, "=== timeAtOnStop = " + timeAtOnStop + ", now = " + now
            + ", diff = " + diff);
        // MIN_INTERVAL_FOR_RESTART is 60*60*1000 = 3600000 ms: stopped at t and relaunched at
        // t+3600001 ms loads black.html, while t+3600000 does not. A zero timeAtOnStop means no
        // onStop has happened yet. black.html in turn leads to the start page once it finishes
        // loading.
        if (timeAtOnStop != 0
            && ((now - timeAtOnStop) > MIN_INTERVAL_FOR_RESTART)) {
          loadUrl("file:///android_asset/black.html");
        }
      }
    }
  }

    private void onNewValdefenWebappSchemeIntent(final Intent intent) {
        final Uri data = intent.getData();
        final String host = data.getHost();

        // Only hosts ending in the app host suffix load the launch page; loadUrlInLaunch then
        // checks that the host matches the configured environment exactly.
        if (host.endsWith("app.studio.example")) {
            loadUrlInLaunch();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The wake lock is held while the activity is started and released again in onStop.
        getApplicationContext().acquireWakeLock();

        // Only after the splash has finished: the first onStart after an update shows the
        // icon-change dialog and clears the flag; otherwise this version is recorded as last
        // launched and the flag stays, so the check repeats on later starts.
        if (shouldShowFirstLaunchDialog) {
            if (getConfig().isUpdatedAndFirstLaunchOfThisVersion()) {
                shouldShowFirstLaunchDialog = false;
                handler.post(new RunnableToShowInformIconChangeDialog());
            } else {
                // 今回のバージョンを最終起動バージョンとして記録する
                getConfig().updateVersionCodeOfLastLaunch();
            }
        }

        // Forwarding of notification broadcasts starts here, and the page is asked to check for
        // notifications it may have missed while stopped.
        registerNotificationReceiver();
        checkNotifications();
    }

    private void checkNotifications() {
        if (mWebView != null) {
            // getUrl is used because it answers on any thread; only pages on the service domain
            // are asked to run Dino.checkNotification, if that function is defined.
            final String urlStr = getUrl();
            if (!TextUtils.isEmpty(urlStr)) {
                final Uri uri = Uri.parse(urlStr);
                final String host = uri.getHost();

                if ((host != null) && isHostInDomain(host, "studio.example")) {
                    String jscode = "javascript:" + //
                            "(function(){" + //
                            "if( typeof Dino != 'undefined' && typeof Dino == 'object' && typeof Dino.checkNotification == 'function' ){" + //
                            "Dino.checkNotification();" + //
                            "} " + //
                            "})();";
                    loadUrl(jscode);
                }
            }
        }
    }

    /**
     * Matches the domain itself or any subdomain, ignoring case. For domain d, the host d or x.d
     * matches, but xd does not, because the dot is required.
     */
    private static boolean isHostInDomain(final String host, final String domain) {
        return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain);
    }

    private void initSoundPoolAndLoad(){
        // The pool can mix up to MAX_SLOT_ID (59) streams on the music stream; all slots are
        // marked empty before SoundLoadTask receives the slot count.
        mSoundPool = new SoundPool(MAX_SLOT_ID,AudioManager.STREAM_MUSIC,0);
        for(int i = 0;i < MAX_SLOT_ID; i++){
            mSounds[i] = -1;
        }

        SoundLoadTask loadTask = new SoundLoadTask(this);
        loadTask.execute(MAX_SLOT_ID);
    }


    public void loadSound(int slotId, String soundid){
        // Loads the raw resource named soundid into the slot and records the pool's sound ID; an
        // unknown name leaves the slot unchanged. SoundPool.load returns at once and decodes in
        // the background.
        int soundResId = getResources().getIdentifier(soundid, "raw", getPackageName());
        if (soundResId != 0)
        {
            mSounds[slotId] = mSoundPool.load(this, soundResId, 1);
            Log.d(TAG,"loadSound slotId: " + slotId + ", soundID:" + mSounds[slotId]);
        }
    }

    public void unloadAllSounds(){
        // Runs SoundUnLoadTask over all slots with this activity as its callback;
        // onUnloadSoundSuccess then releases the pool. onDestroy calls it.
        SoundUnLoadTask unloadTask = new SoundUnLoadTask(this);
        unloadTask.setCallback(this);
        unloadTask.execute(MAX_SLOT_ID);
    }

    public void unloadSound(int slotId){
        // Unloads and empties one slot; an empty slot or a pool that is already released is
        // skipped.
        int soundID = mSounds[slotId];
        if(soundID != -1 && mSoundPool != null){
            boolean ret = mSoundPool.unload(soundID);
            Log.d(TAG,"unloadSound slotId: " + slotId + ", soundID:" + soundID + ", result = " + ret);
            mSounds[slotId] = -1;
        }
    }

    @Override
    public void onUnloadSoundSuccess(SoundUnLoadTask task) {
        // Detaches the callback and releases the pool once the unload task finishes; later play
        // and unload calls see a null pool and skip.
        task.setCallback(null);
        if(mSoundPool != null){
            mSoundPool.release();
            mSoundPool = null;
        }
        Log.d(TAG,"onUnloadSoundSuccess");
    }
    /**
     * Wall-clock time of the last onStop, zero until the first one; onNewIntent measures the
     * one-hour restart interval from it.
     */
    private long timeAtOnStop;

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.e(TAG, "onRestart");
        isRunning = true;
        // Resetting this flag means the next onStop stops measuring again, unless the confirm
        // screen is opened in the meantime.
        isToContinuingLocationFetch = false;
        boolean toPrefetch;
        // 位置先行測位
        if (mWebView != null && isPrefetchLocationUrl(getUrl())) {
            toPrefetch = true;
        } else {
            toPrefetch = false;
        }

        // On return from the background, prefetch restarts on the guest check-in page, except
        // right after the member confirm screen came back OK.
        if (toPrefetch && !isResultOKBackFromLocationConfirmActivity) {
            // 先行測位開始
            Log.e(TAG, "startLocationMeasurement");
            startLocationMeasurement();
        }

        isResultOKBackFromLocationConfirmActivity = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The stop time is taken first; onNewIntent compares against it to decide on a forced
        // reload after more than an hour.
        timeAtOnStop = System.currentTimeMillis();
        isRunning = false;

        if (mmediaPlayer != null) {
            mmediaPlayer.stop();
        }

        pauseVideoViewBySystem();

        unregisterNotificationReceiver();

        getApplicationContext().releaseWakeLock();

        Log.e(TAG, "onStop");

        // 位置先行測位
        if (!isToContinuingLocationFetch) {
            Log.e(TAG, "onStop: remove updates");
            stopLocationMeasurement();
        }

        // 非同期処理をキャンセル
        cancelPostLocationAsGuestAsyncTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The watchdog timer is cancelled first, so a pending timeout cannot post the error page
        // during teardown.
        if (webViewLoadingWDT != null) {
            webViewLoadingWDT.cancel();
            webViewLoadingWDT.purge();
        }

        releaseMediaPlayer();
        releaseVideoView();
        unloadAllSounds();

        mValdefenIabController.disposeInappbillingV3();
        // Pending posts are removed before the WebView is destroyed, so queued loadUrl, layer or
        // panel calls do not reach it.
        handler.removeCallbacksAndMessages(null);

        stopLocationMeasurement();
        cancelAsyncTasks();

        dismissDialogOnStartLocation();
        dialogOnStartLocation = null;

        // The WebView is destroyed last and then nulled, which the null checks in getUrl,
        // checkNotifications and the notification receiver rely on.
        mWebView.destroy();
        mWebView = null;
    }

    private void dismissDialogOnStartLocation() {
        // Dismisses only a dialog that is still showing; a null or closed dialog is ignored.
        if (dialogOnStartLocation != null && dialogOnStartLocation.isShowing()) {
            dialogOnStartLocation.dismiss();
        }
    }

    /**
     * Kept per instance, so the install is reported at most once for each activity instance.
     */
    private boolean mIsInstallPublishedToFb = false;

    /** スプラッシュ表示中かどうか */
    private boolean mIsShowingSplash = false;

    /**
     * The keyboard listener callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
    }

    /**
     * 起動時のURLを読み込む。読み込み前にCookieに認証情報をセットする。
     */
    private void loadUrlInLaunch() {
        // Builds and loads the first page. It restores the session cookie from the config when the
        // cookie jar lacks it, sets token and brand cookies, and appends the install referrer. An
        // update requirement switches to the upgrade page; otherwise an ACTION_VIEW intent can
        // point to an http(s) page on the service domain or to a colopldino link that matches the
        // environment. A user who is not logged in and whose referrer has c between 4000 and 4999
        // may be sent once to an external conversion page instead.
        final String pt = getCookie(getConfig().getCookieDomain(), getConfig().getSession().getName());
        final String ptInConfig = getConfig().getSession().getSid();
        if (TextUtils.isEmpty(pt) && !TextUtils.isEmpty(ptInConfig)) {
            setCookie(getConfig().getCookieDomain(), getConfig().getSession().getName(), ptInConfig);
        }
        // Logged in means that the cookie or the config holds a session ID; only when both are
        // empty is the user treated as new.
        final boolean isLoggedIn = !(TextUtils.isEmpty(pt) && TextUtils.isEmpty(ptInConfig));
        setAuthenticationCookies();
        setCookie(getConfig().getCookieDomain(), "br", Build.BRAND);

        String mainUrl = getConfig().getUrlOfStart();
        final String referrer = getConfig().getReferrerAtInstalled();
        if (!TextUtils.isEmpty(referrer)) {
            // Example: a start URL with query a=1 and referrer c=4001 ends with ?a=1&c=4001;
            // without an existing query it ends with ?c=4001.
            mainUrl += mainUrl.contains("?") ? "&" : "?"; // 既にクエリがあるかどうかで区切り文字を変える
            mainUrl += referrer;
        }

        if (getApplicationContext().isUpdateRequired()) {
            mainUrl = getConfig().getUrlOfUpgrade();
        } else {
            // upgradeの表示を優先する
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                final Uri data = getIntent().getData();
                if (data != null) {
                    final String scheme = data.getScheme();
                    final String host = data.getHost();
                    final String path = data.getPath();

                    // Custom-scheme links are handled in the next branch; other schemes count only
                    // as http or https on the service domain, and everything else keeps the start
                    // URL.
                    if (!scheme.equals("colopldino")) {
                        if (scheme.matches("https?") && host != null && isHostInDomain(host, "studio.example")) {
                            mainUrl = data.toString();
                        }

                    } else if (host.endsWith("app.studio.example")
                            &&
                            // 接続先の環境と一致するホストの場合のみ
                            ((host.equals("stg.app.studio.example") && Config.URL_SETTINGS
                                            .startsWith("http://stg.app.studio.example")) || (host
                                            .equals("app.studio.example") && Config.URL_SETTINGS
                                            .startsWith("http://app.studio.example")))) {
                        // The custom scheme becomes http, keeping host, path and query. The host
                        // must match the environment that URL_SETTINGS points to, so a staging
                        // link only opens when the build connects to staging, and the production
                        // host only when it connects to production.
                        mainUrl = data.toString().replaceFirst("^" + "colopldino" + "://", "http://");

                        // 通知から起動された場合は、その通知を消す
                        final int notifyid = getIntent().getIntExtra("notifyid", 0);
                        // Links launched from a notification carry notifyid and an optional
                        // notifytag; an ID of 0 means no notification to cancel, and a missing tag
                        // becomes an empty string before cancelling.
                        if (notifyid != 0) {
                            String notifytag = getIntent().getStringExtra("notifytag");
                            if (notifytag == null) {
                                notifytag = "";
                            }
                            cancelNotification(notifytag, notifyid);
                        }

                    }
                }
            }
        }

        Log.e(TAG, "loadUrlInLaunch = " + mainUrl);

        boolean hasDoneParam = false;
        boolean isAlreadyOpenCvPage = false;
        // A _done query parameter, or a conversion page opened before, skips the conversion check;
        // _done is tested first, so the saved flag is read only when that parameter is absent.
        if (StringUtil.getQueryParameter(mainUrl, "_done") != null) {
            hasDoneParam = true;

        } else if (getConfig().getOpenConversionPageFlag() > 0) { // 広告ブラウザ表示済みなら
            isAlreadyOpenCvPage = true;
        }

        if (!isLoggedIn && !hasDoneParam && !isAlreadyOpenCvPage) { // 未ログインなら
            final String installReferrer = getConfig().getReferrerAtInstalled();
            boolean gototop = false;
            // Scans the referrer's &-separated pairs for the key c after URL decoding; its value
            // must parse as an integer from 4000 to 4999. Example: c=4123 triggers the branch,
            // while c=5000, or c=abc which stays 0, does not.
            for (final String param : installReferrer.split("&")) {
                final String[] pair = param.split("=");
                try {
                    final String key = URLDecoder.decode(pair[0], "UTF-8");
                    if (key.equals("c")) {
                        int value = 0;
                        if (pair.length > 1) {
                            final String valueText = URLDecoder.decode(pair[1], "UTF-8");
                            try {
                                value = Integer.valueOf(valueText);
                            } catch (final NumberFormatException e) {

                            }
                        }
                        if (4000 <= value && value <= 4999) {
                            gototop = true;
                            break;
                        }
                    }
                } catch (final UnsupportedEncodingException e) {

                }
            }

            if (gototop) {// 外部ブラウザでコンバージョンページを開く
                String openUrl = null;
                // The conversion page opens only when the launch URL is on the app host; the whole
                // referrer is URL-encoded into its referrer parameter.
                if (mainUrl.matches("^https?://app\\.studio\\.example.*")) {
                    String value = "";

                    try {
                        value = URLEncoder.encode(installReferrer, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        value = "";
                    }

                    openUrl = "http://s.short.example/ad/cnt_app.php?" + "referrer=" + value;
                }
                if (openUrl != null) {
                    // The flag is saved before the browser opens, so later launches skip this
                    // branch; the return means the WebView loads nothing this time.
                    getConfig().setOpenConversionPageFlag();
                    final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                    startActivity(i);
                    return;
                }
            }
        }

        loadUrl(mainUrl);
    }

    /**
     * Facebookにインストールを通知する
     */
    private void publishInstallToFacebook() {
        // Reports the install only for one specific package name and only once per activity
        // instance; the page-finished task calls it when a session cookie exists.
        if ("jp.valdefen.dino".equals(getPackageName()) && (!mIsInstallPublishedToFb)) {
            mIsInstallPublishedToFb = true;
            Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        }
    }

    private void cancelNotification(String tag, int notifyid) {
        // Cancels the notification that launched the link; if the manager is unavailable, nothing
        // happens.
        final NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancel(tag, notifyid);
        }
    }

    private void showProductionWarningDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.confirm) //
            .setMessage(R.string.dialog_message_production_warning) //
            .setPositiveButton(R.string.ok, null) //
            .show();
    }

    @Override
    public void onClick(final View v) {
        // Any click on a view that uses this activity as its listener refreshes the authentication
        // cookies.
        setAuthenticationCookies();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending purchase context is saved together with the WebView's history, so a
        // recreated activity can still match a billing result to the page that started it.
        outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTID, mPaymentProductId);
        outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTNAME, mPaymentProductName);
        outState.putString(BUNDLE_KEY_PAYMENT_RETURNURL, mPaymentReturnUrl);
        outState.putString(BUNDLE_KEY_PAYMENT_CURRENTURL, mPaymentCurrentUrl);
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The purchase fields are restored whenever a bundle is present. The WebView state is
        // restored only after the splash, because the splash callback loads the launch URL itself.
        if (savedInstanceState != null) {
            mPaymentProductId = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTID);
            mPaymentProductName = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_PRODUCTNAME);
            mPaymentReturnUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_RETURNURL);
            mPaymentCurrentUrl = savedInstanceState.getString(BUNDLE_KEY_PAYMENT_CURRENTURL);
        }
        if (!mIsShowingSplash) {// Splash表示中はrestoreStateしない
            mWebView.restoreState(savedInstanceState);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Three fixed items; their IDs decide the handling in onOptionsItemSelected.
        menu.add(0, MENU_ID_GOTOTOP, Menu.NONE, R.string.menu_gototop).setIcon(R.drawable.ic_menu_home);
        menu.add(0, MENU_ID_RELOAD, Menu.NONE, R.string.menu_reload).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_ID_APP_END, Menu.NONE, R.string.menu_quit_app).setIcon(R.drawable.main);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean returnValue = true;
        final int itemId = item.getItemId();

        // Every menu choice first refreshes the token cookies. Quit finishes the activity, reload
        // reloads the current page and top loads the start URL; unknown IDs go to the superclass.
        setAuthenticationCookies();
        switch (itemId) {
            case MENU_ID_APP_END:
                finish();
                break;
            case MENU_ID_RELOAD:
                mWebView.reload();
                break;
            case MENU_ID_GOTOTOP:
                loadUrl(getConfig().getUrlOfStart());
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * 位置測位の停止。<BR>
     */
    private void stopLocationMeasurement() {
        getApplicationContext().stopLocationMeasurement(false);

    }

    /**
     * 戻るキーでWebViewの履歴を戻る。戻れない場合はActivityを終了する。<br>
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean returnValue;

        // BACK walks the WebView history and finishes the activity at the first page; returning
        // true consumes the key, so the default back handling does not also run. Other keys go to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            returnValue = true;
        } else { // BACK以外
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

    private synchronized void startActivityForLocationConfirm(String checkinUrl, GuestCheckinInfo guestInfo) {

        // Lets measurement go on past the coming onStop, then opens the confirm screen without a
        // location; like sendLocations it is synchronized on the activity, so the two check-in
        // paths cannot run at the same time.
        isToContinuingLocationFetch = true;

        this.transitionActivityToLocationConfirm(null, checkinUrl, guestInfo);
    }

    /**
     * 位置情報を登録。<br>
     *
     * @param checkinUrl
     */
    private synchronized void sendLocations(String checkinUrl, boolean isAutoRegistered) {

        // Stops measuring first, then posts a copy of the collected locations, so fixes that
        // arrive later cannot change the map the task sends.
        stopLocationMeasurement();

        startPostLocationAsyncTask(checkinUrl, new HashMap<String, Location>(this.getLocations()));
    }

    @Override
    public void onPostLocation(final String response) {
        // A null response means the post failed. Unless the activity is finishing, a network error
        // dialog offers a retry that posts to the same check-in URL with the locations held at
        // that time.
        if (response == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NetworkErrorDialog.create(StartActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        sendLocations(postLocationAsyncTask.getCheckinUrl(), false);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        // nothing
                                    }
                                });
                            }
                        });

                    }
                }
            });

        } else {

            if (response.startsWith("http://")) {
                loadUrl(response);
            } else {
                loadDataWithBaseURL(getConfig().getBaseUrl(), response, "text/html", "UTF-8", null);
            }

        }
    }

    private void loadUrlWithCheckRequiredVersion(final WebView webView, final String url) {
        // Shows the upgrade page instead of the requested URL whenever the application reports
        // that an update is required.
        if (getApplicationContext().isUpdateRequired()) {
            loadUpdatePage(webView);
        } else {
            webView.loadUrl(url);
        }
    }

    private void loadUpdatePage(final WebView webView) {
        final String updateUrl = getConfig().getUrlOfUpgrade();
        loadUrl(updateUrl);
    }

    /**
     * 位置測位の確認画面へActivityを遷移する<br>
     * <br>
     *
     * @param location
     *            地図表示用の位置情報
     * @param checkinUrl
     */
    private void transitionActivityToLocationConfirm(Location location, String checkinUrl, GuestCheckinInfo guestCheckinInfo) {

        // The location is copied, so later changes to the caller's object do not reach the extra.
        // The guest extras are added only for guest check-ins, and isguest later routes the
        // result; onActivityResult dispatches on request code 1.
        final Location locationCopy = location != null ? new Location(location) : null;
        final Intent intent = new Intent(this, LocationConfirmActivity.class);
        intent.putExtra("location", locationCopy);
        intent.putExtra("postLocationUrl", checkinUrl);
        if (guestCheckinInfo != null) {
            intent.putExtra("isguest", true);
            intent.putExtra("aid", guestCheckinInfo.getAppId());
            intent.putExtra("guid", guestCheckinInfo.getGuestUserId());
            intent.putExtra("time", guestCheckinInfo.getTime());
            intent.putExtra("hash", guestCheckinInfo.getHash());
        }
        final int requestCode = 1;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");

        // Billing results go to the controller first, and if it claims them nothing else runs. The
        // other codes are 0 for the loading screen, 1 for location confirm and 8 for preferences;
        // any other code is ignored.
        if (mValdefenIabController.handleActivityResult(requestCode, resultCode, data)) {

        } else if (requestCode == 0) {
            onActivityResultShowLoadingScreen(requestCode, resultCode, data);

        } else if (requestCode == 1) {

            onActivityResultShowLocationConfirm(requestCode, resultCode, data);

        } else if (requestCode == 8) {

            onActivityResultShowPreference(requestCode, resultCode, data);

        }
    }

    private void onActivityResultShowPreference(int requestCode, int resultCode, Intent data) {
    }

    private void onActivityResultShowLoadingScreen(int requestCode, int resultCode, Intent data) {
        // OK loads the launch URL and arms the first-launch dialog for the next onStart; cancel
        // closes the app, and other result codes do nothing.
        if (resultCode == RESULT_OK) {
            loadUrlInLaunch();
            shouldShowFirstLaunchDialog = true;
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    private void onActivityResultShowLocationConfirm(int requestCode, int resultCode, Intent data) {

        // Dispatches on the isguest extra from the confirm screen; without result data, the
        // non-guest path handles it.
        final boolean isguest = data != null && data.getBooleanExtra("isguest", false);
        if (isguest) {
            this.onActivityResultShowLocationConfirmGuest(requestCode, resultCode, data);
        } else {
            this.onActivityResultShowLocationConfirmNonGuest(requestCode, resultCode, data);
        }
    }

    private void onActivityResultShowLocationConfirmGuest(int requestCode, int resultCode, Intent data) {

        // Measurement stops whatever the result. On OK, the post result goes to
        // Dino.onGuestCheckin together with a timestamp and a hash; a manual cancel schedules the
        // retry dialog for onResume.
        stopLocationMeasurement();

        if (resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResultShowLocationConfirmGuest: RESULT_OK");
            final String result = data.getStringExtra("postResult");

            // Dividing the milliseconds by 1000 gives whole seconds by dropping the last three
            // digits; for example 12345678 ms becomes 12345.
            final String time = Long.toString(System.currentTimeMillis() / 1000); // 10桁
            // The hash joins the guest seed, the raw result and the time with colons. The escaping
            // below only embeds the result in the script, and the JavaScript string decodes back
            // to the same text that was hashed.
            final String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] { result, time });
            final String jscode = "javascript:" + //
                    "(function(){" + //
                    "if( Dino != null && typeof Dino == 'object' && typeof Dino.onGuestCheckin == 'function' ){" + //
                    "Dino.onGuestCheckin(\"" + result.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"" + time + "\", \"" + hash + "\");" + //
                    "} " + //
                    "})();";
            loadUrl(jscode);

        } else if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                final boolean manuallyCanceled = data.getBooleanExtra("manuallyCanceled", false);
                if (manuallyCanceled) {
                    this.isToShowLocationRetryDialog = true;
                }
            }
        }
    }

    private void onActivityResultShowLocationConfirmNonGuest(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResultShowLocationConfirmNonGuest: RESULT_OK");
            isResultOKBackFromLocationConfirmActivity = true;
            final String result = data.getStringExtra("postResult");
            if (result.startsWith("http://")) {
                loadUrl(result);
            } else {
                loadDataWithBaseURL(getConfig().getBaseUrl(), result, "text/html", "UTF-8", null);
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                final boolean manuallyCanceled = data.getBooleanExtra("manuallyCanceled", false);
                if (manuallyCanceled) {
                    this.isToShowLocationRetryDialog = true;
                }
            }
        }
    }

    private void startPostLocationAsyncTask(String checkinurl, HashMap<String, Location> locations) {
        // Replaces the tracked member post task, so cancelPostLocationAsyncTask and the retry in
        // onPostLocation refer to the latest one; the result arrives through onPostLocation.
        postLocationAsyncTask = new PostLocationAsyncTask(this, checkinurl, locations);
        postLocationAsyncTask.setDelegate(this);
        postLocationAsyncTask.execute();
    }

    /**
     * {@link PostLocationAsyncTask}をキャンセル。<br>
     */
    private void cancelPostLocationAsyncTask() {
        if (postLocationAsyncTask != null) {
            postLocationAsyncTask.cancel(true);
        }
    }

    private void showLocationRetryDialog() {
        // A dialog that cannot be cancelled, with a single retry button. Retry refreshes the token
        // cookies and reloads the page, and onPageStarted restarts prefetch if that page is the
        // guest check-in page.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_location_retry) //
                .setIcon(R.drawable.ic_dialog_info) //
                .setMessage(R.string.dialog_message_location_retry) //
                .setCancelable(false) //
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        StartActivity.this.setAuthenticationCookies();
                        dialog.dismiss();
                        StartActivity.this.mWebView.reload();
                    }
                }) //
                .show();
    }

    private HashMap<String, Location> getLocations() {
        return getApplicationContext().getLocations();
    }

    /**
     * 位置測位を開始させる。開始できなかった場合はダイアログを表示する。<br>
     */
    private void startLocationMeasurement() {
        final int nReturn = getApplicationContext().startLocationMeasurement();

        // Result codes 1 and -2 show nothing. -1 and -3 show an error dialog, with -1 using the
        // configured settings wording when present; any other code shows an info dialog whose
        // message depends on whether the code is 2.
        if (nReturn != 1 && nReturn != -2) {
            int iconRid;
            int messageRid;
            String message;
            int neutralButtonMessageRid;
            final Intent i;

            if (nReturn == -1) {
                iconRid = R.drawable.ic_dialog_error;
                messageRid = R.string.location_error_title;
                neutralButtonMessageRid = R.string.cancel;
                final String[] wording = getConfig().getLocationSettingWording();
                if (wording == null) {
                    message = getString(R.string.cannot_access_location);
                } else {
                    // The wording array fills the two placeholders of cannot_access_location2;
                    // only its first two entries are used.
                    message = String.format(getString(R.string.cannot_access_location2), wording[0], wording[1]);
                }
            } else if (nReturn == -3) {
                iconRid = R.drawable.ic_dialog_error;
                messageRid = R.string.location_error_title;
                neutralButtonMessageRid = R.string.cancel;
                message = getString(R.string.required_both_location_provider);
            } else {
                iconRid = R.drawable.ic_dialog_info;
                messageRid = R.string.location_error_more;
                neutralButtonMessageRid = R.string.location_continue;
                message = getString(nReturn == 2 ? R.string.cannot_access_location3 : R.string.cannot_access_location4);
            }

            // Code 3 points the settings button to the app's preference screen, and every other
            // code to the system location settings.
            if (nReturn == 3) {
                i = new Intent(this, ValdefenPreferenceActivity.class);
            } else {
                i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }

          // Any earlier location dialog is closed first, so repeated page starts do not stack
          // dialogs; the new dialog is kept for onDestroy to dismiss.
          dismissDialogOnStartLocation();
            dialogOnStartLocation = new AlertDialog.Builder(this) //
                    .setTitle(messageRid) //
                    .setMessage(message) //
                    .setIcon(iconRid) //
                    .setCancelable(true) //
                    .setNeutralButton(neutralButtonMessageRid, null) //
                    .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            startActivity(i);
                            dialog.dismiss();
                        }
                    }) //
                    .create();
            dialogOnStartLocation.show();
        }
    }

    private void setAuthenticationCookies() {
        // The form without arguments always forces the update, whatever the interval.
        setAuthenticationCookies(true);
    }

    private void setAuthenticationCookies(boolean isSetForce) {
        final long now = System.currentTimeMillis();
        // Without force, it runs only after at least 300000 ms (5 minutes): updated at t, a call
        // at t+299999 ms is skipped and a call at t+300000 ms runs. A new token is generated on
        // each run.
        if ((isSetForce) || ((now - lastUpdateAuthenticationCookies) >= LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL)) {// インターバル5分
            // 認証情報をCookieセット
            lastUpdateAuthenticationCookies = now;

            final String generatedToken = getConfig().generateToken();

            setCookie(getConfig().getCookieWebBaseAppDomain(), getConfig().getWebBaseAppAndroidTokenCookieName(), generatedToken);
            // On API 11 and above the token is also set on the dot-prefixed domain, which covers
            // the domain's subdomains as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String domain = getConfig().getCookieWebBaseAppDomain();
                if (!domain.startsWith(".")) {
                    domain = "." + domain;
                }
                setCookie(domain, getConfig().getWebBaseAppAndroidTokenCookieName(), generatedToken);
            }

            // Debug builds add two time-based cookies on the session cookie domain, one of them
            // MD5-derived; an MD5 failure skips only that one.
            if (Config.debuggable) {
                // デバッグ用Cookieをセット
                try {
                    final String value = Crypto.encryptMD5("YOUR_DEBUG_COOKIE_SALT" + "," + String.valueOf(now));
                    setCookie(getConfig().getCookieDomain(), "_dyhsiuj", value);
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                setCookie(getConfig().getCookieDomain(), "_yomr", String.valueOf(now));
            }

            if (Config.isApDebug) {
                setCookie(getConfig().getCookieDomain(), "apdebug", "1");
            }
        }
    }

    private int startPostLocationAsGuestAsyncTask(String appId, String guestUserId, String time, String hash) {
        // Returns POST_LOCATION_IS_RUNNING (-1) while a guest post is pending and
        // POST_LOCATION_NO_LOCATIONS (-2) when no fix has been collected; otherwise it starts the
        // post and returns POST_LOCATION_OK (1). The initial 0 is never returned, and measurement
        // stops even when no locations turn up.
        int result = 0;

        if (mPostLocationAsGuestAsyncTask != null) {
            result = POST_LOCATION_IS_RUNNING;
        } else {
            stopLocationMeasurement();

            final String checkinurl = getConfig().getUrlOfGuestCheckInPost();

            final HashMap<String, Location> locations = getApplicationContext().getLocations();
            if (locations.size() == 0) {
                result = POST_LOCATION_NO_LOCATIONS;
            } else {
                mPostLocationAsGuestAsyncTask = new PostLocationAsGuestAsyncTask(this, checkinurl, locations, appId, guestUserId, time, hash);
                mPostLocationAsGuestAsyncTask.setDelegate(this);
                mPostLocationAsGuestAsyncTask.execute();

                result = POST_LOCATION_OK;
            }
        }
        return result;
    }

    /**
     * {@link PostLocationAsGuestAsyncTask}をキャンセル。<br>
     */
    private void cancelPostLocationAsGuestAsyncTask() {
        if (mPostLocationAsGuestAsyncTask != null) {
            mPostLocationAsGuestAsyncTask.cancel(true);
            mPostLocationAsGuestAsyncTask = null;
        }
    }

    @Override
    public void onPostLocationAsGuest(final String jsonString) {
        Log.d(TAG, "onPostLocationAsGuest: " + jsonString);

        // Success goes to Dino.onGuestCheckin with the payload, a timestamp in seconds and a hash,
        // built as in the confirm-screen path; a null result shows a check-in error dialog.
        if (jsonString != null) {
            final String time = Long.toString(System.currentTimeMillis() / 1000); // 10桁
            final String hash = StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] { jsonString, time });
            final String jscode = "javascript:" + //
                    "(function(){" + //
                    "if( Dino != null && typeof Dino == 'object' && typeof Dino.onGuestCheckin == 'function' ){" + //
                    "Dino.onGuestCheckin(\"" + jsonString.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"" + time + "\", \"" + hash + "\");" + //
                    "} " + //
                    "})();";
            loadUrl(jscode);

        } else {
            DialogUtil.show(new AlertDialog.Builder(this) //
                    .setTitle(R.string.checkin_error_title) //
                    .setMessage(R.string.checkin_error_message) //
                    .setPositiveButton(R.string.ok, null) //
            );
        }
        // Clearing the reference at the end allows the next guest check-in;
        // startPostLocationAsGuestAsyncTask refuses while it is set.
        mPostLocationAsGuestAsyncTask = null;
    }

    private void loadUrl(final String url) {
        // Runs WebView.loadUrl on the UI thread, posting through handler when called from bridge,
        // task or receiver threads; posted calls run later in posting order. It also carries
        // javascript: URLs, which run script in the current page.
        if (isUiThread()) {
            mWebView.loadUrl(url);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }
    }

    private void loadDataWithBaseURL(final String baseUrl, final String data, //
            final String mimeType, final String encoding, final String historyUrl) {
        // Same threading rule as loadUrl, for HTML given as a string with a base URL and a history
        // URL.
        if (isUiThread()) {
            mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
        }
    }

    private void clearCache(final boolean includeDiskFiles) {
        // Same threading rule as loadUrl; true also deletes the cached files on disk.
        if (isUiThread()) {
            mWebView.clearCache(includeDiskFiles);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.clearCache(includeDiskFiles);
                }
            });
        }
    }

    private void setLayerType(final int layerType) {
        // Same threading rule as loadUrl; doSetLayerType does the reflective call.
        if (isUiThread()) {
            doSetLayerType(layerType);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doSetLayerType(layerType);
                }
            });
        }
    }

    private int doGetLayerType() {
        // Reads the layer type by reflection; if the method is missing or fails, it returns 0, the
        // value of View.LAYER_TYPE_NONE.
        int layerType = 0;
        try {
            final Method getLayerTypeMethod = mWebView.getClass().getMethod("getLayerType", (Class<?>[])null);
            final Object ret = getLayerTypeMethod.invoke(mWebView, (Object[])null);
            if (ret != null) {
                layerType = (Integer)ret;
            }
        } catch (final Exception e) {

        }
        return layerType;
    }

    private void doSetLayerType(final int layerType) {
        // Calls setLayerType(int, Paint) with a null paint; any failure, including a missing
        // method, is ignored without notice.
        try {
            final Class<?>[] params = new Class<?>[2];
            params[0] = int.class;
            params[1] = Paint.class;
            final Method setLayerTypeMethod = mWebView.getClass().getMethod("setLayerType", params);
            setLayerTypeMethod.invoke(mWebView, layerType, (Object)null);
        } catch (final Exception e) {

        }
    }

    private String getUrl() {
        String url;
        // On the UI thread it reads and caches the live URL; elsewhere it returns the cached copy.
        // If the cache is still null, a refresh is posted to the UI thread, so a bridge call
        // before any page has started gets null now and the real URL on a later call.
        if (isUiThread() && mWebView != null) {
            mUrlString = url = mWebView.getUrl();
        } else {
            url = mUrlString;
        }
        if (mUrlString == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doGetUrl();
                }
            });
        }
        return url;
    }

    private void doGetUrl() {
        if (mWebView != null) {
            mUrlString = mWebView.getUrl();
        }
    }

    private boolean isUiThread() {
        // Compares the current thread with the main looper's thread; loadUrl and the other WebView
        // wrappers choose between a direct call and a post on this.
        return Thread.currentThread().equals(getMainLooper().getThread());
    }

    private boolean inappbillingStart(String part_commodity_code) {
        boolean result = false;
        // Starts a purchase only if the controller reports billing supported; otherwise it returns
        // false, and onClickOtherSchemeLink then records no purchase context.
        if ((mValdefenIabController.checkInappbillingV3Supported())) {
            result = mValdefenIabController.inappbillingV3Start(part_commodity_code);
        }
        return result;
    }

    public void notifyPurchasedFromIABV3(final String productId, String productName) {
        // The controller calls this on success; the confirmed product replaces the recorded one
        // before the result is reported.
        mPaymentProductName = productName;
        mPaymentProductId = productId;
        notifyPurchasedImpl();
    }

    public void notifyErrorPurchasedFromIABV3() {
        String jscode = "";
        // Reports failure with status 0 and the product recorded when the purchase began. Example:
        // ID p1 and name Gem give Dino.onPurchaseResponse(0, "p1", "Gem"); a null field appears as
        // the text null.
        final String parameterString = "0, " + "\"" + mPaymentProductId + "\", " + "\"" + mPaymentProductName + "\"";
        jscode = getAppJavascriptCodeString("onPurchaseResponse", parameterString);
        loadUrl(jscode);
    }

    private void notifyPurchasedImpl() {
        // Does nothing without a configured success URL. Status 1 with the product ID and name
        // goes to the page only when the app's process is not in the background and the page has
        // not changed since billing began, or when either URL is unknown.
        final String notifyUrl = getConfig().getUrlOfInAppBillingSuccess();

        if (notifyUrl != null) {
            String param = "";

            if (mPaymentProductName != null) {
                param += "productName=" + Uri.encode(mPaymentProductName);
            }
            if (mPaymentProductId != null) {
                param += (param != null ? "&" : "") + "productId=" + Uri.encode(mPaymentProductId);
            }

            final String url = notifyUrl + "?" + param;

            boolean shouldLoadUrl = false;
            boolean isBackground = false;

            final ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
            if (apps != null) {
                for (final ActivityManager.RunningAppProcessInfo app : apps) {
                    // The app is found by process name; only SERVICE and BACKGROUND importance
                    // count as background, so other levels such as visible count as foreground.
                    if (getApplicationInfo().processName.equals(app.processName)) {
                        if ((app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
                                || (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)) {
                            isBackground = true;
                        }
                    }
                }
            }

            if (!isBackground) {
                if (mWebView != null) {
                    final String currentUrl = getUrl();
                    if ((currentUrl != null) && (mPaymentCurrentUrl != null)) {
                        if (mPaymentCurrentUrl.equals(currentUrl)) {
                            // same url
                        } else {
                            // 課金開始時から表示中のURLが変わっている
                            shouldLoadUrl = true;
                        }
                    }
                }
            }

            if (!isBackground && !shouldLoadUrl) {

                String jscode = "";
                final String parameterString = "1, " + "\"" + mPaymentProductId + "\", " + "\"" + mPaymentProductName + "\"";
                jscode = getAppJavascriptCodeString("onPurchaseResponse", parameterString);
                loadUrl(jscode);
            }
        }
    }

    private String getAppJavascriptCodeString(String javascriptMethod, String parameterString) {
        // Targets the page object named by JAVASCRIPT_OBJECT_NAME.
        return getJavascriptCodeString(javascriptMethod, parameterString, JAVASCRIPT_OBJECT_NAME);
    }

    private String getJavascriptCodeString(final String javascriptMethod, String parameterString, final String javascriptObjectName) {
        // Wraps the call in a function that runs at once and only calls object.method when the
        // object is defined, not null, an object and has that function. Example: method m with
        // parameters 1 on Dino becomes Dino.m(1) behind those checks. A null parameter string
        // gives an empty argument list.
        parameterString = parameterString == null ? "" : parameterString;
        String jscode = "javascript:";
        jscode += "(function(){";
        jscode += "if( " + javascriptObjectName + " != undefined" + //
                " && " + javascriptObjectName + " != null" + //
                " && typeof " + javascriptObjectName + " == 'object'" + //
                " && typeof " + javascriptObjectName + "." + javascriptMethod + " == 'function'" + //
                " ){";

        jscode += javascriptObjectName + "." + javascriptMethod + "(" + parameterString + ");";

        jscode += "} ";
        jscode += "})();";
        return jscode;
    }

    //
    // 非同期タスク
    //

    /**
     * 非同期タスク: ページ読み込み完了後
     */
    private class PageFinishedTask extends BetterAsyncTask<Void, Void, Boolean> {

        /**
         * Runs after each page load. It copies the session cookie from the cookie jar into the
         * config session, then registers for push messages when needed and reports the install;
         * after and handleError are empty, so failures are dropped.
         */
        public PageFinishedTask(final Context context) {
            super(context);
        }

        @Override
        protected Boolean doCheckedInBackground(final Context context, final Void... params) throws Exception {

            boolean result = false;

            // A task cancelled before its work starts returns false without touching the session.
            if (isCancelled()) {
                result = false;
            } else {
                result = true;

                final String pt = StartActivity.this.getCookie(getConfig().getCookieDomain(), getConfig().getSession().getName());
                // Push registration and install reporting happen only when a session cookie
                // exists; registration also needs Froyo (API 8) or later and the helper reporting
                // that registration is needed.
                if (pt != null) {
                    getConfig().getSession().setSid(pt);

                    // GCM登録
                    if (getConfig().getOSVersion() >= Build.VERSION_CODES.FROYO) {
                        if (GCMUtil.isNeedToRegister(getApplicationContext(), getConfig())) {
                            GCMUtil.register(getApplicationContext());
                        }
                    }

                    // facebook install publish
                    publishInstallToFacebook();
                }
            }

            return result;
        }

        @Override
        protected void after(final Context context, final Boolean result) {
        }

        @Override
        protected void handleError(Context context, Exception e) {
        }
    }


    /**
     * Runs each page load: location prefetch and the JavaScript bridge at start, link routing,
     * splash hiding and session sync at finish, and the error page on network failures or when the
     * watchdog fires.
     */
    private class ValdefenWebViewClient extends WebViewClient {

        public ValdefenWebViewClient() {
        }

        @Override
        public void onPageStarted(final WebView view, final String urlString, final Bitmap favicon) {
            super.onPageStarted(view, urlString, favicon);
            // The cached URL is updated first, so bridge domain checks and prefetch decisions see
            // the page now loading.
            mUrlString = urlString;

            // Measurement stops on every navigation and starts again only for the guest check-in
            // page.
            StartActivity.this.stopLocationMeasurement();
            if (StartActivity.this.isPrefetchLocationUrl(urlString)) {
                // 先行測位開始
                StartActivity.this.startLocationMeasurement();
            }

            // Page scripts reach the bridge methods through the object named android.
            view.addJavascriptInterface(javascriptInterface, "android");

          // 一定時間内に読み込みが完了しなければエラーページを表示する
          if (webViewLoadingWDT == null) {
              // One daemon timer is shared across loads, and each start schedules another task
              // that fires after WATCH_DOG_TIMER_LIMIT (30000 ms) and shows the error page for
              // that URL. onPageFinished cancels the whole timer, so the error appears only if no
              // load finishes within 30 s of a start.
              webViewLoadingWDT = new Timer(true);
          }
          final String failingUrl = urlString;
          webViewLoadingWDT.schedule(new TimerTask() {
            @Override
            public void run() {
              handler.post(new Runnable() {
                    @Override
                    public void run() {
                      loadDataWithBaseURL("file:///android_asset/",
                          getErrorPageHtml(mWebView, 0, failingUrl),
                          "text/html",
                          "utf-8",
                          failingUrl);
                    }
                });
            }
          }, WATCH_DOG_TIMER_LIMIT);


        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webview, final String url) {
            Log.e(TAG, "shouldOverrideUrlLoading: url = " + url);
            // Every link click caches the target URL, refreshes the cookies and stops any video
            // before routing.
            mUrlString = url;

            setAuthenticationCookies();
            releaseVideoView();
            // The member check-in URL, compared without ';' or query, goes to location
            // registration instead of loading. Example: that URL followed by ?a=1 still matches.
            if (url.split("[;\\?]")[0].equalsIgnoreCase(getConfig().getUrlOfCheckInPost())) {
                clickHandlerWhenLocationRegisterUrl(url);
                return true;
            }
            // http and https links load in the WebView unless they contain youtube.com;
            // javascript: URLs also stay. Everything else, those YouTube links included, goes to
            // onClickOtherSchemeLink.
            if (url.startsWith("http") && (!url.contains("youtube.com"))) {
                return false;
            }
            if (url.startsWith("javascript:")) {
                return false;
            }

            return onClickOtherSchemeLink(mWebView, url);
        }

        @Override
        public void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

            super.onPageFinished(view, url);

          // Any finish cancels and discards the watchdog, so the next start creates a new Timer; a
          // cancelled Timer cannot schedule again.
          if (webViewLoadingWDT != null) {
              webViewLoadingWDT.cancel();
              webViewLoadingWDT.purge();
              webViewLoadingWDT = null;
          }

            ImageView mSplashView = findViewById(R.id.splash_view);
            if (mSplashView.getVisibility() == View.VISIBLE) {
                if (!url.startsWith("file://")) {
                    if (mIsCompletedInitialization) {
                        mSplashView.setVisibility(View.GONE);
                    } else {
                        mIsCompletedInitialization = true;
                    }
                }
            }

            // The previous page's task is cancelled before the new one starts, so only the latest
            // load syncs the session.
            cancelPageFinishedTask();
            startPageFinishedTask(StartActivity.this);

            getConfig().getDevicePixcelRatio();
            // black.html is the blank page that onNewIntent loads after a long absence; once it
            // finishes, the WebView goes to the start URL, so the page starts over.
            if (url.equals("file:///android_asset/black.html")) {
                view.loadUrl(getConfig().getUrlOfStart());
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only host lookup, timeout and connect errors swap in the error page, with the
            // failing URL as history URL and as the view's tag; other errors are only logged.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT//
            ) {
                view.setTag(failingUrl);
                view.loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(view, errorCode, failingUrl), "text/html", "utf-8", failingUrl);

            } else {
                Log.e(TAG, "ErrorCode:" + errorCode + " Description:" + description + " URL:" + failingUrl); //
            }

        }
    }

    /** WebView上のJavaScriptから呼び出されるインターフェース */
    private class JavascriptInterface {
        /**
         * Check used by the bridge methods: true only when the cached page URL is a bundled asset
         * page, or its host is one of three configured domains or their subdomains. A null or
         * empty cached URL gives false, so calls made before the first page start are refused.
         */
        private boolean isValdefenDomain() {
            boolean returnValue = false;
            final String urlString = StartActivity.this.getUrl();
            if (!TextUtils.isEmpty(urlString)) {
                final Uri uri = Uri.parse(urlString);
                final String domain = uri.getHost();
                if (urlString.startsWith("file:///android_asset/") || (domain != null && (isHostInDomain(domain, "studio.example")
                        || isHostInDomain(domain, "short.example") || isHostInDomain(domain, "corp.example")))) {
                    returnValue = true;
                }
            }
            return returnValue;
        }

        /**
         * Refreshes the token cookies only when argHash equals the hash of the guest seed, the
         * current token cookie and the decimal form of argTimeHexAsInt joined by colons; for
         * example 255 takes part as 255. A mismatch does nothing.
         */
        public void updateAuthenticationCookie(final String argHash, final int argTimeHexAsInt) {
            if (isValdefenDomain()) {
                final String nowTokenCookie = StartActivity.this.getCookie(getConfig().getCookieWebBaseAppDomain(),
                            getConfig().getWebBaseAppAndroidTokenCookieName());
                final String seed = Crypto.getGuestSeed();
                final String generatedHash = StringUtil.generateHashByJoiningColon(seed, new String[] { nowTokenCookie, String.valueOf(argTimeHexAsInt) });
                if (generatedHash.equals(argHash)) {
                    setAuthenticationCookies();
                }
            }
        }

        public void setDevicePixcelRatio(final float pixcelRatio) {
            if (isValdefenDomain()) {
                // Stores the ratio that the page reports in the config.
                getConfig().setDevicePixcelRatio(pixcelRatio);
                Log.e("devicePixcelRatio", Float.toString(getConfig().getDevicePixcelRatio()));
            }
        }

        public void showLoadingPanel() {
            if (isValdefenDomain()) {
                // Visibility is checked on the bridge thread and the panel is shown on the UI
                // thread. If the panel reports that it appeared, the cookies are refreshed unless
                // they were refreshed in the last 5 minutes.
                if (!loadingPanel.isShown()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingPanel.showLoadingPanel(R.string.loading)) {
                                setAuthenticationCookies(false);

                            }
                        }
                    });
                }
            }
        }

        public void dismissLoadingPanel() {
            if (isValdefenDomain()) {
                // Dismisses only a panel that is showing, and does so on the UI thread.
                if (loadingPanel.isShown()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingPanel.dismissLoadingPanel();
                        }
                    });
                }
            }
        }

        public int doGuestCheckin(String appId, String guestUserId, String time, String hash) {

            // Returns -2 outside the allowed domains; otherwise it returns the code of
            // startPostLocationAsGuestAsyncTask (-1 running, -2 no locations, 1 started).
            if (!isValdefenDomain()) {
                return -2;
            } else {
                return startPostLocationAsGuestAsyncTask(appId, guestUserId, time, hash);
            }
        }

        private boolean checkLocationKey(final String key) {

            // Accepts the key only if it equals the MD5 form of the configured location check key,
            // a dot and the current page's host; for key K on host h that is encryptMD5 of K.h. A
            // missing key or URL, an unparsable URL or a hashing exception gives false.
            if (!isValdefenDomain()) {
                return false;
            }

            if (key == null) {

                return false;
            }
            String md5Key = null;

            final String pageUrl = getUrl();
            if (pageUrl == null) {
                return false;
            }

            String domain;
            try {
                final URI uri = new URI(pageUrl);
                domain = uri.getHost();
            } catch (final URISyntaxException e) {
                e.printStackTrace();
                return false;
            }

            final String locationCheckKey = getConfig().getLocationCheckKey();

            try {
                md5Key = Crypto.encryptMD5(locationCheckKey + "." + domain);

            } catch (final Exception e) {
                e.printStackTrace();
            }

            if (md5Key != null && md5Key.equals(key)) {

                return true;
            }
            return false;
        }

        public String getLocation(final String key) {

            if (!isValdefenDomain()) {
                return null;
            }

            String returnValue = null;

            // Returns the latest fix as a JSON object with latitude, longitude and time, or null
            // for a wrong key, no fix or a JSON error.
            if (checkLocationKey(key)) {
                final Location location = getApplicationContext().getLatestLocation();
                if (location != null) {
                    try {
                        final JSONObject json = new JSONObject();
                        json.put("latitude", location.getLatitude());
                        json.put("longitude", location.getLongitude());
                        json.put("time", location.getTime());
                        returnValue = json.toString();

                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return returnValue;
        }

        public boolean loadSound(int slotId,String soundid)
        {
            boolean ret   = false;
            Log.d(TAG,"loadSound");

            if (!isValdefenDomain()) {
                return ret;
            }

            // Needs a non-empty name and a slot from 0 to 58. Any sound in the slot is unloaded
            // before the lookup, so an unknown name leaves the slot empty and returns false.
            if ((!TextUtils.isEmpty(soundid))&&(slotId >= 0)&&(slotId < MAX_SLOT_ID)) {

                if(mSounds[slotId] != -1){
                    unloadSound(slotId);
                }


                int soundResId = getResources().getIdentifier(soundid, "raw", getPackageName());
                if (soundResId != 0)
                {
                    mSounds[slotId] = mSoundPool.load(StartActivity.this, soundResId, 1);
                    Log.d(TAG,"loadSound soundID:" + mSounds[slotId]);
                    ret = true;
                }
            }

            return ret;
        }

        public boolean unloadAllSounds()
        {
            boolean ret   = false;
            Log.d(TAG,"unloadAllSounds");

            if (!isValdefenDomain()) {
                return ret;
            }

            // Empties every slot through the bridge's unloadSound and returns true once the domain
            // check passes, whatever the single results; the pool stays usable, unlike with the
            // activity's unloadAllSounds, which releases it.
            for(int i = 0;i < MAX_SLOT_ID; i++){
                unloadSound(i);
            }
            ret = true;

            return ret;
        }


        public boolean unloadSound(int slotId)
        {
            boolean ret   = false;
            if (!isValdefenDomain()) {
                return ret;
            }

            // Returns the result of SoundPool.unload for a loaded slot and false for an empty or
            // out-of-range slot; a loaded slot is marked empty whether the unload succeeded or
            // not.
            if((slotId >= 0)&&(slotId < MAX_SLOT_ID)){

                if ( mSounds[slotId] != -1) {
                    ret = mSoundPool.unload(mSounds[slotId]);
                    Log.d(TAG,"unloadSound soundID:" + mSounds[slotId] + ", result =" + ret);
                    mSounds[slotId] = -1;

                }
            }

            return ret;
        }

        public boolean playSound(int slotId,float volume ,int loop) {
            boolean ret = false;

            // Refused while the activity is not running. A loaded slot plays at a fixed volume of
            // 0.7 on both channels, priority 0 and normal rate; loop goes straight to SoundPool,
            // where 0 plays once and -1 repeats until stopped.
            if (!isValdefenDomain() || !isRunning) {
                return ret;
            }


            Log.d(TAG,"playSound");

            if((slotId >= 0)&&(slotId < MAX_SLOT_ID)){

                int soundID = mSounds[slotId];

                Log.d(TAG,"playSound soundID:" + soundID);

                if (soundID != -1) {

                    if(mSoundPool != null){
                        mSoundPool.play(soundID, 0.7f, 0.7f, 0, loop, 1.0f);
                    }

                    ret = true;
                }
            }



            return ret;
        }

        public String loadCssFromAsset(final String name) {

            // Reads assets/<name>.css as one line without line breaks and trims it; an unreadable
            // asset gives an empty string, while a call from outside the allowed domains gives
            // null.
            if (!isValdefenDomain()) {
                return null;
            }

            final AssetManager mgr = getResources().getAssets();
            BufferedReader in = null;
            final StringBuilder sb = new StringBuilder();
            InputStream is = null;
            try {
                is = mgr.open(name + ".css");

                in = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e2) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (final IOException e2) {
                    }
                }
            }
            return sb.toString().trim();
        }

        public void openWithBrowser(final String url) {

            if (!isValdefenDomain()) {
                return;
            }

            // A null or empty URL is ignored; any other URL goes to ACTION_VIEW.
            if ((url != null) && url.length() != 0) {
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        }

        public boolean playBgm( String bgmId , boolean isLoop ,int volume) {
            boolean ret = false;

            if (!isValdefenDomain()) {
                return ret;
            }

            Log.d(TAG,"playBgm " + bgmId + " " + isLoop + " " + volume);


            // When the same track is already playing, it returns false and leaves playback alone,
            // so repeated calls do not restart it. Any other request returns true once
            // playMediaPlayer has been called, even if that call did not start playback.
            if ((mmediaPlayer != null)&&(mmediaPlayer.isPlaying()) && (mnowPlayBgmId != null)&&(mnowPlayBgmId.equals(bgmId))) {
                // 同じBGMを再生中
            } else {
                playMediaPlayer(bgmId,isLoop,volume);
                ret = true;
            }

            return ret;
        }

        public boolean stopBgm() {
            boolean ret = false;
            Log.d(TAG,"stopBgm");

            if (!isValdefenDomain()) {
                return ret;
            }

            // Stops and resets the player and forgets the track, so onResume and unlocking no
            // longer start it again; it returns true whenever the domain check passes.
            if (mmediaPlayer != null) {

                if (mmediaPlayer.isPlaying()) {
                    mmediaPlayer.stop();
                }
                mmediaPlayer.reset();
            }

            mnowPlayBgmId = null;

            ret = true;

            return ret;
        }

        /** WebViewのキャッシュをクリアする */
        public void cacheClear() {

            if (!isValdefenDomain()) {
                return;
            }

            // true also removes the cached files on disk; clearCache posts to the UI thread when
            // needed.
            clearCache(true);
        }

        public boolean isAppInstalled(final String pkgname) {
            boolean returnValue = false;
            if (!isValdefenDomain()) {
                return returnValue;
            }

            // True if the package manager knows the package; NameNotFoundException means not
            // installed, and a null name gives false.
            if (pkgname != null) {
                PackageInfo pkgInfo = null;
                final PackageManager pm = getPackageManager();
                try {
                    pkgInfo = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
                    if (pkgInfo != null) {
                        returnValue = true;
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    // not install
                }
            }
            return returnValue;
        }

        public boolean copyToClipboard(final String text) {

            boolean returnValue = false;
            if (!isValdefenDomain()) {
                return returnValue;
            }

            // Uses the text-only ClipboardManager; returns false if the service is unavailable or
            // setText throws.
            final ClipboardManager clipboardManager = (ClipboardManager)StartActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                try {
                    clipboardManager.setText(text);
                    returnValue = true;
                } catch (final Exception e) {
                }
            }
            return returnValue;
        }

        public String getTextFromClipboard() {
            String returnValue;
            if (!isValdefenDomain()) {
                return "";
            }

            // Returns an empty string outside the domains or without the service, but null when
            // the clipboard holds no text.
            final ClipboardManager clipboardManager = (ClipboardManager)StartActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                returnValue = "";
            } else {
                final CharSequence text = clipboardManager.getText();
                returnValue = (text == null) ? null : text.toString();
            }
            return returnValue;
        }

        public void shareString(String shareText) {

            if (!isValdefenDomain()) {
                return;
            }
            // Opens the system share flow with plain text; any failure, such as no app that can
            // receive it, is ignored.
            try {

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                StartActivity.this.startActivity(sharingIntent);

            } catch (final Exception e) {
            }

        }

        public String getUniqueId(final String key) {
            String returnValue = "";
            // Returns an empty string unless the domain check passes and key equals the expected
            // constant. The first non-empty value among device ID, SIM serial, subscriber ID and
            // line number is joined with the constant and hashed with MD5. It is then prefixed
            // with version 1 and a colon and encrypted; any exception, such as a missing
            // permission, gives an empty string.
            if (!isValdefenDomain()) {

            } else if (TextUtils.isEmpty(key) || (!key.equals("YOUR_UNIQUE_ID_KEY"))) {
                // キー不一致
            } else {

                final TelephonyManager telephonyManager = (TelephonyManager)StartActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null) {
                    returnValue = "";
                } else {
                    String deviceid = telephonyManager.getDeviceId();
                    if (TextUtils.isEmpty(deviceid))
                        deviceid = telephonyManager.getSimSerialNumber();
                    if (TextUtils.isEmpty(deviceid))
                        deviceid = telephonyManager.getSubscriberId();
                    if (TextUtils.isEmpty(deviceid))
                        deviceid = telephonyManager.getLine1Number();
                    final String keySuffix = "YOUR_UNIQUE_ID_KEY";
                    try {
                        final String value = "1" + ":" + Crypto.encryptMD5(deviceid + ":" + keySuffix); // 1はバージョンを表す
                        returnValue = Crypto.encrypt(value);

                    } catch (final Exception e) {
                        returnValue = "";
                        e.printStackTrace();
                    }
                }
            }
            return returnValue;
        }

        public String getUniqueId2(final String key) {
            String returnValue;
            // Encrypts the result of getUniqueId once more, so the page receives a doubly
            // encrypted value; an empty inner result is still passed to encrypt.
            if (!isValdefenDomain()) {
                returnValue = "";
            } else {
                final String text = getUniqueId(key);
                try {
                    returnValue = Crypto.encrypt(text);
                } catch (final Exception e) {
                    e.printStackTrace();
                    returnValue = "";
                }
            }

            return returnValue;
        }

        public void loadErrorPage(final String failingUrl) {
            if (!isValdefenDomain()) {
                return ;
            }

            // Shows the bundled error page for failingUrl, as the watchdog does, with the failing
            // URL as history URL.
            loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(mWebView, 0, failingUrl), "text/html", "utf-8", failingUrl);
        }

        public int getNetworkState(){
            int ret = -1; // -1:未確認, 0:未接続, 1:接続処理中, 2:接続済み
            if (!isValdefenDomain()) {
                return ret;
            }
            ConnectivityManager mgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = mgr.getActiveNetworkInfo();
            // Maps the active network's detailed state: CONNECTED to 2; CONNECTING,
            // AUTHENTICATING, IDLE and OBTAINING_IPADDR to 1; any other state to 0. Without an
            // active network it stays -1, the same value as outside the allowed domains.
            if (nwInfo != null) {
                NetworkInfo.DetailedState state = nwInfo.getDetailedState();
                if (state == NetworkInfo.DetailedState.CONNECTED) {
                    ret = 2;
                } else if (state == NetworkInfo.DetailedState.CONNECTING
                        || state == NetworkInfo.DetailedState.AUTHENTICATING
                        || state == NetworkInfo.DetailedState.IDLE
                        || state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                        ) {
                    ret = 1;
                } else {
                    ret = 0;
                }
            }
            return ret;
        }

        public void setGAtrackPV(final String path) {
            if (!isValdefenDomain()) {
                return ;
            }

            // Only paths starting with / reach the application's analytics helper as page views.
            if (path.charAt(0) == '/') {
                final ValdefenApplication valdefen = StartActivity.this.getApplicationContext();
                final AnalyticsUtil util = valdefen.getAnalyticsUtil();
                util.trackPageView(path);
            }

        }

        public String getGoogleAccounts() {

            if (!isValdefenDomain()) {
                return "";
            }

            // Returns a JSON array with one object per Google account: its name and an encrypted
            // key made of version 1, the current time in ms and the name, joined by colons. A
            // failed encryption leaves the key empty, and no accounts give [].
            final JSONArray jArray = new JSONArray();
            final Account[] googleAccounts = AccountManager.get(StartActivity.this).getAccountsByType("com.google");
            for (final Account account : googleAccounts) {
                final JSONObject jObject = new JSONObject();
                String key = "";
                try {
                    final String prefix = "1"; // バージョン1固定
                    final long now = System.currentTimeMillis();
                    key = Crypto.encrypt(new StringBuilder().append(prefix).append(":").append(String.valueOf(now)).append(":").append(account.name).toString());

                } catch (final Exception e) {
                    e.printStackTrace();
                }

                try {
                    jObject.put("name", account.name);
                    jObject.put("key", key);

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                jArray.put(jObject);
            }

            return jArray.toString();

        }

        /**
         * WebViewの背景を白にし、必要であれば動画を一時停止する<br>
         */
        public void movieCtrlViewHide(boolean isPause) {
            if (!isValdefenDomain()) {
                return;
            }
            // The white background is set on the UI thread; the pause, when requested, is made
            // directly and repeats the domain check itself.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.setBackgroundColor(Color.WHITE);
                }
            });
            if( isPause ){
                movieCtrlPause();
            }
        }

        /**
         * WebViewの背景を透明にし、必要であれば動画を再開する<br>
         */
        public void movieCtrlViewShow(boolean isPlay) {
            if (!isValdefenDomain()) {
                return;
            }
            // A transparent background lets views behind the WebView show through; the resume,
            // when requested, only acts on a PAUSED movie.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            if( isPlay ){
                movieCtrlResume();
            }
        }

        /**
         * サーバーから呼び出される動画再生用関数(準備)<br>
         */
        public boolean movieCtrlSetMovId( String movId ) {
            if (!isValdefenDomain()) {
                return false;
            }
            // true only means the resource was found; the page learns that the movie is ready
            // later, through Dino.onMoviePrepared.
            return setMovIdVideoView(movId);
        }

        /**
         * サーバーから呼び出される動画再生用関数(再生)<br>
         */
        public boolean movieCtrlPlay( boolean isLoop) {
            if (!isValdefenDomain()) {
                return false;
            }
            // Fails unless the movie is PREPARED or PAUSED, so the page should wait for
            // Dino.onMoviePrepared before calling this.
            return playVideoView(isLoop);
        }

        /**
         * サーバーから呼び出される動画再生用関数(一時停止)<br>
         */
        public void movieCtrlPause() {
            if (!isValdefenDomain()) {
                return;
            }
            // A pause made by the page does not set the system flag, so onResume and unlocking do
            // not resume this video.
            pauseVideoView();
        }

        /**
         * サーバーから呼び出される動画再生用関数(再開)<br>
         */
        public void movieCtrlResume() {
            if (!isValdefenDomain()) {
                return;
            }
            // Continues only a movie that is PAUSED, and only while the activity is running and
            // unlocked.
            resumeVideoView();
        }

        /**
         * サーバーから呼び出される動画再生用関数(停止)<br>
         */
        public void movieCtrlStop() {
            if (!isValdefenDomain()) {
                return;
            }
            // After the stop the state is STOPPED, so a movie ID must be set again before the next
            // play.
            releaseVideoView();
        }

        public void startCARewardScreen(final String userId) {
        }

        public void notifyLaunchCAReward() {
        }

        public String getBrand() {
            if (!isValdefenDomain()) {
                return "";
            } else {
                // The same value as the br cookie that loadUrlInLaunch sets.
                return Build.BRAND;
            }

        }

        public void locateControl(final boolean isStart) {
            if (!isValdefenDomain()) {
                return ;
            }

            // Lets the page start or stop measurement; starting may show the location error dialog
            // described at startLocationMeasurement.
            if (isStart) {
                // start
                startLocationMeasurement();
            } else {
                // stop
                stopLocationMeasurement();
            }
        }

        public String getMacAddress() {
            String result;
            if (!isValdefenDomain()) {
                result = "";
            } else {

                // Returns the Wi-Fi MAC address encrypted together with version 1 and the current
                // time in ms, comma-separated in that order; it is empty when Wi-Fi info, the
                // address or encryption is unavailable.
                final WifiManager manager = (WifiManager)StartActivity.this.getSystemService(WIFI_SERVICE);
                if ((manager != null) && (manager.getConnectionInfo() != null)) {
                    final String macAddress = manager.getConnectionInfo().getMacAddress();
                    if (macAddress == null) {
                        result = "";
                    } else {
                        try {
                            final String prefix = "1"; // バージョン1固定
                            final long now = System.currentTimeMillis();
                            result = Crypto.encrypt(new StringBuilder().append(prefix).append(",").append(macAddress).append(",").append(Long.toString(now)).toString());
                        } catch (final Exception e) {
                            result = "";
                            e.printStackTrace();
                        }
                    }
                } else {
                    result = "";
                }
            }
            return result;
        }

        /**
         * 購入情報の復元を行う。
         * 
         * @param showLoadingPanel
         *            : ローディングパネルを出すかどうか
         */
        public void restoreInventory(final boolean showLoadingPanel) {
            // Asks the controller to restore earlier purchases; showLoadingPanel is passed on
            // unchanged.
            if (isValdefenDomain()) {
                mValdefenIabController.inappbillingV3Restore(showLoadingPanel);
            }
        }

        /**
         * トラッキング用のUUIDを取得して返す。オプトアウト済みの場合はnullを返す。
         */
        public String getTrackingUUID() {
            String uuid;
            // Null is returned outside the domains, when no UUID exists, or when the stored value
            // is the opt-out marker, so the page sees an opted-out user as having no ID.
            if (!isValdefenDomain()) {
                uuid = null;
            } else {
                uuid = TrackingUUID.getGeneratedUUID(StartActivity.this);
                if (uuid == null) {
                    uuid = null;
                } else if (uuid.equals(TrackingUUID.getOptOutText())) {
                    uuid = null;
                }
            }

            return uuid;
        }

        /**
         * トラッキング用UUIDをオプトアウトする
         */
        public boolean optOutTrackingUUID() {
            boolean isSuccess;
            // Returns the helper's success flag, and false outside the domains.
            if (!isValdefenDomain()) {
                isSuccess = false;
            } else {
                isSuccess = TrackingUUID.generateOptOutTrackingUUID();
            }
            return isSuccess;
        }
    }

    /**
     * onStart posts it to handler; if the builder returns no dialog, nothing is shown.
     */
    private class RunnableToShowInformIconChangeDialog implements Runnable {
        @Override
        public void run() {
            ValdefenDialog.Builder builder = new ValdefenDialog.Builder(StartActivity.this);
            ValdefenDialog dialog = builder.createInformChangeDialog();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /** WebViewロードのwatchdogタイマーのタイムアウト (ミリ秒) */
    private static final long WATCH_DOG_TIMER_LIMIT = 30000; // 30秒

    /**
     * Found in onCreate; every video helper checks it for null before use.
     */
    private VideoView mVideoView;

    /**
     * The transitions between these states are described at mMovieState.
     */
    private enum MovieState {
        STOPPED, PREPARING, PREPARED, PLAYING, PAUSED
    };

    /** WebViewロードのwatchdogタイマー */
    private Timer webViewLoadingWDT = null;

}
