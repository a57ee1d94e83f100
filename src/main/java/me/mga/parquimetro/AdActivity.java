/*
 * Base activity that loads ads each time it resumes and gives the action bar an up button that
 * closes the screen. onResume asks AdsUtils whether ads are on. If they are, it shows and loads
 * the banner with id ad. When a subclass has set mLoadInterstitial, it also creates one
 * interstitial whose listener shows it as soon as it arrives. With ads off, the banner is hidden.
 * Both kinds of request register every id in Constants.TEST_DEVICE_IDS as a test device.
 */
package me.mga.parquimetro;

import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import me.mga.parquimetro.config.AdsUtils;
import me.mga.parquimetro.config.Constants;

public class AdActivity extends SherlockActivity {

	/**
	 * Protected so subclasses can ask for an interstitial before onResume runs; it is cleared once
	 * the interstitial is presented.
	 */
	protected boolean mLoadInterstitial = false;
	private InterstitialAd mInterstitialAd = null;

	@Override
	protected void onResume() {
		super.onResume();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		boolean loadAds = AdsUtils.adsEnabled(this);

		if (loadAds) {
			loadBannerAd();
			
			// The null check means at most one interstitial is created per activity instance. If
			// it fails to load, the failure is only logged and later resumes do not request it
			// again.
			if (mLoadInterstitial && mInterstitialAd == null) {
				// Create an interstitial ad
				mInterstitialAd = new InterstitialAd(this,
						getString(R.string.admob_interstitial_id));

				// Add an ad listener to show the interstitial when ready
				mInterstitialAd.setAdListener(new AdListener() {
					/* (non-Javadoc)
					 * @see com.google.ads.AdListener#onReceiveAd(com.google.ads.Ad)
					 */
					@Override
					public void onReceiveAd(Ad ad) {
						Log.d(AdActivity.class.getSimpleName(),
								"Ad received: " + ad);
						// show only when appropriate
						if (mInterstitialAd.isReady()) {
							mInterstitialAd.show();
						} else {
							Log.d(AdActivity.class.getSimpleName(),
									"Interstitial ad was not ready to be shown.");
						}
					}

					/* (non-Javadoc)
					 * @see com.google.ads.AdListener#onPresentScreen(com.google.ads.Ad)
					 */
					@Override
					public void onPresentScreen(Ad ad) {
						Log.d(AdActivity.class.getSimpleName(),
								"onPresentScreen: " + ad);
						mLoadInterstitial = false;
					}

					/* (non-Javadoc)
					 * @see com.google.ads.AdListener#onLeaveApplication(com.google.ads.Ad)
					 */
					@Override
					public void onLeaveApplication(Ad ad) {
						Log.d(AdActivity.class.getSimpleName(),
								"onLeaveApplication: " + ad);
					}

					/* (non-Javadoc)
					 * @see com.google.ads.AdListener#onFailedToReceiveAd(com.google.ads.Ad, com.google.ads.AdRequest.ErrorCode)
					 */
					@Override
					public void onFailedToReceiveAd(Ad ad,
							AdRequest.ErrorCode errorCode) {
						Log.d(AdActivity.class.getSimpleName(),
								"onFailedToReceiveAd: " + ad + ", errorCode: "
										+ errorCode);
					}

					/* (non-Javadoc)
					 * @see com.google.ads.AdListener#onDismissScreen(com.google.ads.Ad)
					 */
					@Override
					public void onDismissScreen(Ad ad) {
						Log.d(AdActivity.class.getSimpleName(),
								"onDismissScreen: " + ad);
					}
				});

				// Load the ad
				loadInterstitialAd();
			}
		} else {
			
			// INVISIBLE hides the banner but keeps its space in the layout, and the null check
			// lets layouts without an ad view use this class.
			AdView ad = (AdView) findViewById(R.id.ad);

			if (ad != null) {
				ad.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest();

		for (String device : Constants.TEST_DEVICE_IDS) {
			adRequest.addTestDevice(device);
		}

		mInterstitialAd.loadAd(adRequest);
	}

	private void loadBannerAd() {
		AdView ad = (AdView) findViewById(R.id.ad);

		if (ad != null) {
			ad.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest();

			for (String device : Constants.TEST_DEVICE_IDS) {
				adRequest.addTestDevice(device);
			}

			ad.loadAd(adRequest);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// The up button just finishes this activity rather than navigating to a declared parent.
		case android.R.id.home:

			finish();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
