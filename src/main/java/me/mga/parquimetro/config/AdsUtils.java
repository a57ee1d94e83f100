/*
 * Decides whether to show ads by looking up the ad-killer package: if it is found, ads are off; if
 * the lookup throws NameNotFoundException, ads are on.
 */
package me.mga.parquimetro.config;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Ads show unless the paid ad-killer app is installed.
 */
public final class AdsUtils {

	private static final String AD_KILLER_PACKAGE = "me.mga.parquimetroadkiller";

	public static boolean adsEnabled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(AD_KILLER_PACKAGE, 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	private AdsUtils() {
	}
}
