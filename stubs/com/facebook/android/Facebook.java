// Stand-in for the Facebook Android SDK's Facebook (com.facebook.android): keeps the session's token
// and expiry; sign-in always fails because no Facebook service can be reached.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * @param time expiry in milliseconds since the epoch, 0 for none
	 */
	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not reachable", -2, null));
	}
}
