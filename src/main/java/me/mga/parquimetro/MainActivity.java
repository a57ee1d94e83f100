package me.mga.parquimetro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import me.mga.parquimetro.config.AdsUtils;
import me.mga.parquimetro.config.Constants;
import me.mga.parquimetro.fragments.ChallengesFragment;
import me.mga.parquimetro.fragments.MenuFragment;
import me.mga.parquimetro.fragments.StartFragment;
import me.mga.parquimetro.fragments.StatsFragment;
import me.mga.parquimetro.fragments.WankersAroundFragment;

/**
 * Hosts a sliding menu behind a single content frame. The menu fragment reports choices through
 * optionSelected, which swaps the content fragment and saves the choice as the next home screen.
 */
public class MainActivity extends SlidingFragmentActivity implements
		MenuFragment.Callbacks {
	
	/*
	 Attributes
	 */
	
	/**
	 * Menu fragment.
	 */
	protected MenuFragment mMenuFragment;  
	
	/**
	 * Main content fragment.
	 */
	protected Fragment mContentFragment;
	
	/**
	 * Wether or not to display ads in this activity.
	 */
	protected Boolean mLoadAds = null;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Call parent
		super.onCreate(savedInstanceState);
		
		// Set main content layout 
		setContentView(R.layout.content_frame);
		
		// Get home screen saved preference
		SharedPreferences prefs = getSharedPreferences(
				"USER_PREFERENCES", 
				MODE_PRIVATE);
		// The stored value must be the name of a MenuFragment.Option constant, because valueOf
		// below throws IllegalArgumentException for any other string. "START" is used while
		// nothing has been stored yet.
		String lastHomeScreen = prefs.getString(
				"home_screen", 
				"START");
		
		// Set content that is shown, whilst choosing in menu will not change this preference
		MenuFragment.Option optionHomeScreen = MenuFragment.Option.valueOf(lastHomeScreen);
	
		// Select option for home
		optionSelected(optionHomeScreen);
		
		// Set wrapped behind content to a menu fragment 
		setBehindContentView(R.layout.menu_frame);
		
		// Initialize menu in first state 
		if (savedInstanceState == null) {
			
			// Initialize menu in first state
			mMenuFragment = new MenuFragment();
			// Only on a fresh start. After recreation the fragment manager restores the menu
			// fragment itself, so adding one here would duplicate it.
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			t.replace(R.id.menu_frame, mMenuFragment);
			t.commit();
			
		} else {
			
			// Retrieve menu fragment from support fragment navigation
			mMenuFragment = (MenuFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			
		}
		
		// Set sliding menu parameters
		SlidingMenu sm = getSlidingMenu();
		// Widths come from dimension resources. A behind scroll scale of 0.2 moves the menu at a
		// fifth of the content's speed while sliding, and a fade degree of 0.35 only partly dims
		// it.
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindWidthRes(R.dimen.slidingmenu_width);
		sm.setBehindScrollScale(0.2f);
		sm.setFadeDegree(0.35f);
		// Full-screen swiping is the default. optionSelected switches to margin-only swiping for
		// the map screen.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		// Show home actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		/*
		 GCM stuff 
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			
			// Check if Google Play Services is available
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			// Any status other than SUCCESS skips GCM setup silently, without prompting the user.
			if (status == ConnectionResult.SUCCESS) {
				
				// Make sure the device is properly set up; app can be run 
				GCMRegistrar.checkDevice(this);
				// Both checks throw instead of returning a result, so an unsupported device or
				// manifest ends onCreate here.
				GCMRegistrar.checkManifest(this);

				// Read user's GCM id
				final String gcmUserId = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).getString("gcm_userid", null);
				
				// Register in GCM
				if (gcmUserId == null) {
					// Registration starts only while no "gcm_userid" is stored. Any stored value,
					// even an empty one, skips it.
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					
				} else {
					Log.d(MainActivity.class.getSimpleName(), "Device already registered in GCM");
				}
			}
		}
		
	}
	
	/**
	 * Ad settings are re-read on every resume so a change made in settings applies on return
	 * without recreating the activity. The menu is then invalidated so onCreateOptionsMenu picks
	 * the matching menu.
	 */
	@Override
	protected void onResume() {
		
		// Trigger parent
		super.onResume();
		
		// Read ads preferences
		mLoadAds = AdsUtils.adsEnabled(this);

		// Kill or load ads
		if (mLoadAds) {
			
			// Load ad
			loadBannerAd();
			
		} else {
			
			// Hide ad if found
			AdView ad = (AdView) findViewById(R.id.ad);
			// The banner may be absent from the layout, so a missing view is tolerated.
			if (ad != null) ad.setVisibility(View.GONE);
			
		}
		
		// Rebuild the options menu
		supportInvalidateOptionsMenu();
		
	}
	
	/**
	 * Defines actions from option menu calls.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Checks action depending on its ID
		switch (item.getItemId()) {
	
		// Home icon or main menu icon pressed: turn on main menu
		case android.R.id.home:
		// The action bar home icon and the dedicated menu item both toggle the menu.
		case R.id.menuShowSlideMenu:
			
			// Show / hide sliding menu
			toggle();
			
			break;
	
		// Share pressed: share app
		case R.id.menuShare:
			
			// Create intent to share
			Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
	        intent.putExtra(Intent.EXTRA_TEXT, "market://details?id=me.mga.parquimetro");
			// Share
			try {
				// The chooser makes the user pick the target app each time. A failed start is
				// logged and the item still counts as handled.
				startActivity(Intent.createChooser(intent, getText(R.string.share_this_app)));
			} catch (ActivityNotFoundException ex) {
				Log.e(MainActivity.class.getSimpleName(), "No activity found for sharing app.");
			}

			// Show action
			break;
			
		// Settings pressed: show preferences activity
		case R.id.menuSettings:
				
			// Change to configuration
			Intent intent2 = new Intent(this, PreferencesFromXml.class);
			startActivity(intent2);
			
			break;
			
		// Ads killer
		case R.id.menuAdsKiller:
			
			// Launch playstore to ad killer app
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=me.mga.parquimetroadkiller"));
			startActivity(i);
			
			break;
	
		// Default options not taken
		default:
			// Unknown ids go to the parent so its own items keep working. Handled ids break out
			// and return true.
			return super.onOptionsItemSelected(item);
		}
	
		// All options taken
		return true;
		
	}
	
	/**
	 * This can run before onResume has set mLoadAds, so null means "not read yet" and triggers a
	 * lazy read.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Check ads status
		if (mLoadAds == null) mLoadAds = AdsUtils.adsEnabled(this);
		
		// Determine which options menu to use
		int optionsMenuId;
		// Ads enabled selects the menu with the ads killer entry; disabled selects the one without
		// it.
		if (mLoadAds) {
			
			// Ads enabled: menu includes the ads killer option
			optionsMenuId = R.menu.menu_main;
			
		} else {
			
			// Ads disabled: no ads killer option
			optionsMenuId = R.menu.menu_main_no_ads;
			
		}
		
		// Inflate menu
		getSupportMenuInflater().inflate(optionsMenuId, menu);
		
		// Report menu was created
		return true;
		
	}

	/**
	 * Called by menu fragment, as it is {@link MenuFragment.Callbacks}.
	 */
	@Override
	public void optionSelected(MenuFragment.Option option) {
		
		// Store home screen option for next open of this activity
		SharedPreferences.Editor editor = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit();
		// Every selection, including the one made from onCreate, is saved by enum name, so the app
		// reopens on the last screen shown. The name matches the valueOf read in onCreate.
		editor.putString("home_screen", option.toString());
		// commit writes synchronously on the calling thread.
		editor.commit();
		
		// Check special cases for touch mode
		if (option == MenuFragment.Option.WANKERS_AROUND) {
			
			// Map screen: open menu only from the margin so the map can scroll
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			
		} else {
			
			// Set sliding menu parameters when no map
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			
		}
		
		// Set content screen and content fragment
		switch (option) {
		
		// Start pressed: show start fragment
		case START:
			
			// Replace content only if this fragment is not already shown
			if (!(mContentFragment instanceof StartFragment)) {
				
				// Create content fragment
				mContentFragment = new StartFragment();  
				
				// Instantiate into frame
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, mContentFragment)
					.commit();	
				
			}
			
			break;
			
		// Stats pressed: show stats fragment
		case STATS:
			
			// Replace content only if this fragment is not already shown
			if (!(mContentFragment instanceof StatsFragment)) {
				
				// Create content fragment
				mContentFragment = new StatsFragment();  
				
				// Instantiate into frame
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, mContentFragment)
					.commit();	
				
			}
			
			break;
			
		// Challenges pressed: show challenges fragment
		case CHALLENGES:
			
			// Replace content only if this fragment is not already shown
			if (!(mContentFragment instanceof ChallengesFragment)) {
				
				// Create content fragment
				mContentFragment = new ChallengesFragment();  
				
				// Instantiate into frame
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, mContentFragment)
					.commit();	
				
			}
			
			break;
			
		// Wankers around pressed: show wankers around fragment
		case WANKERS_AROUND:
			
			// Replace content only if this fragment is not already shown
			if (!(mContentFragment instanceof WankersAroundFragment)) {
				
				// Create content fragment
				mContentFragment = new WankersAroundFragment();  
				
				// Instantiate into frame
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, mContentFragment, "mMapFragment")
					.commit();	
				
			}
	
			break;
	
		}
		
		// Show content at the end always
		getSlidingMenu().showContent();
		
	}
	
	/*
	 * Private methods
	 */
	
	private void loadBannerAd() {
		
		// Get ad
		AdView ad = (AdView) findViewById(R.id.ad);
		// Without a banner view in the layout, no ad is requested.
		if (ad == null) return;
		
		// Show
		ad.setVisibility(View.VISIBLE);
		
		// Put device IDs for testing in case of device ID is not detected
		AdRequest adRequest = new AdRequest();
		// Each listed id is registered as a test device so it receives test ads. An empty list
		// sends a normal request.
		for (String testDeviceId : Constants.TEST_DEVICE_IDS) {
			adRequest.addTestDevice(testDeviceId);
		}
		
		// Load ad
		ad.loadAd(adRequest);
		
	}
	
}
