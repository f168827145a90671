/*
 * Runs as a started foreground service with a minimal-importance notification, and exposes whether
 * it is running through a static flag. Each start sets the flag, makes sure the channel exists on
 * Android 8 and later, and promotes the service using a fixed notification id. onDestroy clears
 * the flag and removes the notification.
 */
package com.lanralio.apps.spectre.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanralio.apps.spectre.R;

/**
 * Keeps the process in the foreground with a plain notification, so that the call and app alerts
 * keep reaching the watch.
 */
public class GrayService extends Service {

    /**
     * Other classes can check this without binding. In a new process it is false until
     * onStartCommand runs again.
     */
    public static boolean IS_GRAY_SERVICE = false;

    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "spectre";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IS_GRAY_SERVICE = true;
        // Notification channels exist only from API 26. Creating a channel that already exists has
        // no further effect, so repeated starts are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.keep_alive))
                .build();
        // Every start uses the same id, so it replaces the notification rather than adding
        // another.
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after the process is killed, which
        // sets the flag again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        IS_GRAY_SERVICE = false;
        stopForeground(true);
        super.onDestroy();
    }
}
