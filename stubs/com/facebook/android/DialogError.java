// Stand-in for the Facebook Android SDK's DialogError (com.facebook.android): a sign-in dialog that
// failed.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
