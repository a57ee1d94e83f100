/*
 * Gives Facebook request listeners a default for the four failure callbacks: each one logs its
 * exception under this class's tag and ignores the state object. Subclasses implement the
 * remaining RequestListener methods and may override any of these.
 */
package me.mga.parquimetro.fb;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base of Facebook request listeners: the error callbacks log, subclasses add their own handling.
 */
public abstract class BaseRequestListener implements RequestListener {

	private static final String TAG = BaseRequestListener.class.getSimpleName();

	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "Facebook error", e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "Resource not found", e);
	}

	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "Network error", e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "Invalid URL", e);
	}
}
