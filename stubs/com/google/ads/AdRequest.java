// Stand-in for AdMob's AdRequest (com.google.ads): a request for an ad, with its error codes.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	public AdRequest addTestDevice(String deviceId) {
		return this;
	}
}
