// Stand-in for the ad service's classes, so the app builds without them: it fetches and shows
// nothing real.
package com.google.ads;

public interface AdViewListener {
	void onStartFetchAd();
	void onFinishFetchAd();
	void onClickAd();
}
