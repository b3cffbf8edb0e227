/*
 * Stand-in for the maker's ad library, which no registry serves. It shows and loads no ads: the
 * splash closes at once and the back key goes straight to the rating prompt.
 */
package hundred.five.tools.ads;

import android.app.Activity;

import hf.paperworks.sketchyvolumebooster.AppRater;

public class HfAds {

	public interface OnSplashClose {
		void onSplashClose();
	}

	private OnSplashClose onSplashClose;

	public HfAds(Activity activity, OnSplashClose onSplashClose) {
		this.onSplashClose = onSplashClose;
	}

	/**
	 * No splash ad, so the splash closes at once.
	 */
	public void onCreate() {
		onSplashClose.onSplashClose();
	}

	/**
	 * No exit ad. True when the rater showed no prompt, so the app may close.
	 */
	public boolean onBackPressed(AppRater appRater) {
		return appRater.doRate();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void loadAppNext() {
	}
}
