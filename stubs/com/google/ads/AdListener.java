// Stand-in for AdMob's AdListener (com.google.ads): callbacks of an ad request.
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
