package com.lanralio.apps.spectre.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * BLEService's twin: each start brings BLEService back when its flag says it is not running, as
 * BLEService's minute task does for this one.
 */
public class BLEBackupService extends Service {

    public static boolean isStart = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isStart = true;
        if (!BLEService.isStart) {
            startService(new Intent(this, BLEService.class));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isStart = false;
        super.onDestroy();
    }
}
