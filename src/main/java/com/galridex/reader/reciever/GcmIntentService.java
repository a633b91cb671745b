/*
 * IntentService runs onHandleIntent on its worker thread, one intent at a time. Each intent whose
 * extras hold "message" becomes one notification through showNotification; any other intent shows
 * nothing. The finally block hands the intent back to the receiver on every path past the null
 * check, even when building the notification throws.
 */
package com.galridex.reader.reciever;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.galridex.learn.reader.R;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.utility.BundleKeys;

/**
 * Shows a push message that GcmBroadcastReceiver forwarded as a notification: its "title" and
 * "message", opening the home screen with the push's data (GO_TO_TAB and the rest) when tapped.
 * Releases the receiver's wake lock when done.
 */
public class GcmIntentService extends IntentService {

    static final String CHANNEL_ID = "push";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns before the try, so the finally's completeWakefulIntent does not run for a null
        // intent.
        if (intent == null) {
            return;
        }
        try {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("message")) {
                showNotification(extras);
            }
        } finally {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void showNotification(Bundle extras) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (O). Creating a channel whose id already exists is
        // allowed, so this runs on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, HomeActivity.class)
                .putExtras(extras)
                .putExtra(BundleKeys.isFromNotificiation, true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The time in ms, cut to an int, is both the notification id and the request code. Each
        // push therefore gets its own notification and pending intent instead of replacing the
        // last.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A push without "title" is shown under the app's name.
        String title = extras.getString("title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_home_tab)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(extras.getString("message"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(notificationId, builder.build());
    }
}
