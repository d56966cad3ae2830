package jp.valdefen.webbaseapp;

/**
 * Told when {@link SplashThread} has finished its launch work.
 */
public interface OnSplashThreadListener {
	void onFinishSplashThread();
}
