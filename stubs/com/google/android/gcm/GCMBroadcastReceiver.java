// Stand-in for the GCM client's GCMBroadcastReceiver (com.google.android.gcm): passes GCM broadcasts
// on to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(intent.setClassName(context, context.getPackageName() + ".GCMIntentService"));
		if (isOrderedBroadcast()) setResult(Activity.RESULT_OK, null, null);
	}
}
