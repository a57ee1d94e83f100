/*
 * Handles Google Cloud Messaging callbacks for the app. A new registration id is saved in the
 * USER_PREFERENCES shared preferences, and errors, deletions and unregistering are only logged. A
 * message whose type is CHALLENGE_WANK becomes a status-bar notification. The notification shows
 * the sender's nick and animal avatar and plays the user's chosen effect sound. Tapping it opens
 * ChallengeStatsViewActivity with the challenge code.
 */
package me.mga.parquimetro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();
    /**
     * Base for both the notification id and the PendingIntent request code. The challenge id is
     * added to it so each challenge gets its own; for example, challenge 42 gives 1871.
     */
    private static final int ALARM_CHALLENGE_WANK_CODE = 1829;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        SharedPreferences prefs = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        // Saved in the same USER_PREFERENCES file that generateNotification later reads the effect
        // index from. commit writes synchronously before the callback returns.
        prefs.edit().putString("gcm_userid", registrationId).commit();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on receiving a new message.
     *
     * @param context Context
     * @param intent  Intent
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        if (null != intent.getExtras()) {
            Bundle bundle = intent.getExtras();

            // Only CHALLENGE_WANK messages produce a notification. Messages of any other type, or
            // with no extras, are only logged.
            if ("CHALLENGE_WANK".equals(bundle.get("type"))) {
                generateNotification(context, bundle);
            }
        }
    }

    /**
     * Method called on receiving a deleted message.
     *
     * @param context       Context
     * @param total Integer
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    /**
     * Method called on error.
     *
     * @param context Context
     * @param errorId String
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, Bundle bundle) {

        if ("CHALLENGE_WANK".equals(bundle.get("type"))) {

            String challengeCode = (String) bundle.get("challengeCode");
            // The challenge id is the number before the first '-', so "42-ab" gives 42. A code
            // with no '-' or a non-numeric prefix throws here, and no notification is shown.
            Long challengeId = Long.parseLong(challengeCode.substring(0, challengeCode.indexOf('-')));

            // intent que abre las estadísticas del desafío
            Intent myIntent = new Intent(context, ChallengeStatsViewActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra("challengeCode", challengeCode);
            PendingIntent myPendingIntent = PendingIntent.getActivity(context, ALARM_CHALLENGE_WANK_CODE + challengeId.intValue(), myIntent, 0);

            // obtiene el avatar del animal que ha lanzado el desafío
            String wankAnimal = bundle.getString("wankAnimal");
            // Takes the animal name up to its first '.', so "fox.png" looks up the drawable
            // map_fox. getIdentifier returns 0 when no such drawable exists.
            int mapId = context
                    .getResources()
                    .getIdentifier("map_" + wankAnimal.substring(0, wankAnimal.indexOf('.')),
                            "drawable",
                            context.getPackageName());

            // genera la notificación en la barra de notificaciones
            SharedPreferences prefs = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
            // The user's effect-sound index into EnjoingActivity.FX_SOUNDS defaults to 1. The
            // chosen raw resource id is turned into an android.resource URI used as the
            // notification sound.
            int fxIndex = prefs.getInt("fx_index", 1);
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + EnjoingActivity.FX_SOUNDS[fxIndex]);

            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mapId))
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.challenge_alert_title, bundle.get("nick")))
                    .setContentText(context.getString(R.string.challenge_alert_desc, bundle.get("nick"), challengeCode))
                    .setSound(alarmSound)
                    .setContentIntent(myPendingIntent);

            // Finalmente creamos el manager para controlar las notificaciones
            // y le comunicamos la notificación.
            long[] vibrationPattern = new long[6];
            // Element 0 is left at 0, so vibration starts at once. The rest alternate on and off
            // in milliseconds: 200 on, 100 off, 50 on, 50 off, 200 on.
            vibrationPattern[1] = 200;
            vibrationPattern[2] = 100;
            vibrationPattern[3] = 50;
            vibrationPattern[4] = 50;
            vibrationPattern[5] = 200;
            Notification n = mNotifyBuilder
                    .setVibrate(vibrationPattern)
                    .setAutoCancel(true)
                    .getNotification();

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Using the same id means a repeated message for one challenge replaces its earlier
            // notification instead of stacking a new one.
            mNotificationManager.notify(ALARM_CHALLENGE_WANK_CODE + challengeId.intValue(), n);
        }
    }
}
