/*
 * Starts the app's Bluetooth and background services when the broadcast this receiver is
 * registered for arrives. BLENotificationService is started every time, while BLEService,
 * BLEBackupService and GrayService are started only when their static flags report them not
 * started.
 */
package com.lanralio.apps.spectre.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanralio.apps.spectre.services.BLEBackupService;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.services.GrayService;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, BLENotificationService.class);
        // startService on a running service delivers another start command, so this call needs no
        // flag check.
        context.startService(startServiceIntent);
        if(!BLEService.isStart){
        	Intent intentBLEService = new Intent(context, BLEService.class);
            context.startService(intentBLEService);
        }
        if(!BLEBackupService.isStart){
        	Intent intentBLEService = new Intent(context, BLEBackupService.class);
            context.startService(intentBLEService);
        }
        if(!GrayService.IS_GRAY_SERVICE){
        	Intent intent2 = new Intent(context, GrayService.class);
            context.startService(intent2);
        }
	}

}
