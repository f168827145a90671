/*
 * Watches status-bar notifications and, while Bluetooth is on, signals the BLE notification
 * service for a fixed set of chat, social and mail apps the user has switched on. Each posted
 * notification's package name is compared with the package constants in a chain of exact matches.
 * The matching branch reads a boolean from the "SPECTRE" shared preferences. Only when that
 * boolean is true does it call a static method on BLENotificationService: receiveSMS for the two
 * mail packages and receiveNotification for the rest. Removal of a notification is only logged.
 */
package com.lanralio.apps.spectre.services;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lanralio.apps.spectre.R;

public class NotificationMonitorService extends NotificationListenerService {

  static final String WECHATPKGNAME = "com.tencent.mm";
  static final String SKYPEPKGNAME = "com.skype.raider";
  static final String GEMAILPKGNAME = "com.google.android.gm";
  static final String EMAILPKGNAME = "com.android.email";
  static final String LINEPKGNAME = "jp.naver.line.android";
  static final String FACEBOOKPKGNAME = "com.facebook.katana";
  static final String INSTAGRAMPKGNAME = "com.instagram.android";
  static final String WHATSAPPPKGNAME = "com.whatsapp";
  static final String FACEBOOKMSGPKGNAME = "com.facebook.orca";

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    Log.i("SevenNLS", "Notification posted " + sbn.getPackageName());

    // Starts the BLE service when its static flag reports it is not running; the relay below still
    // runs in this same call, and its flag waits for the service's first poll.
    if (!(BLENotificationService.isStart)) {
      Intent mIntent = new Intent(this, BLENotificationService.class);
      startService(mIntent);  //Start BLE Service
    }
    /*      only forward notifications while Bluetooth is enabled    */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // When Bluetooth is off nothing is relayed, even though the BLE service may just have been
    // started above.
    if (mBluetoothAdapter.isEnabled()) {
      // Package names not matched by any branch fall through silently, so adding an app means
      // adding both a constant and a branch here.
      if (sbn.getPackageName().equals(LINEPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // The default of false means an app is relayed only after its switch has been saved as
        // true under this resource's key.
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_line), false);
        if (ischeck) {
          BLENotificationService.receiveNotification();
        }
      } else if (sbn.getPackageName().equals(EMAILPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // This branch reads the same key as the Google mail branch below, so one setting turns
        // both mail apps on or off together.
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_gmail), false);

        if (ischeck) {
          // Mail packages go through receiveSMS rather than receiveNotification, so the device
          // receives a different signal for mail.
          BLENotificationService.receiveSMS();
        }

      } else if (sbn.getPackageName().equals(GEMAILPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_gmail), false);

        if (ischeck) {
          BLENotificationService.receiveSMS();
        }

      } else if (sbn.getPackageName().equals(WECHATPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_wechat), false);

        if (ischeck) {
          BLENotificationService.receiveNotification();
        }
      } else if (sbn.getPackageName().equals(SKYPEPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_skype), false);

        if (ischeck) {
          BLENotificationService.receiveNotification();
        }
      } else if (sbn.getPackageName().equals(FACEBOOKPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_facebook), false);

        if (ischeck) {
          BLENotificationService.receiveNotification();
        }
      } else if (sbn.getPackageName().equals(FACEBOOKMSGPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Messenger shares the Facebook key, so the single Facebook setting controls both
        // packages.
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_facebook), false);

        if (ischeck) {
          BLENotificationService.receiveNotification();
        }
      } else if (sbn.getPackageName().equals(WHATSAPPPKGNAME)) {
        SharedPreferences prefs = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        boolean ischeck = prefs.getBoolean(getString(R.string.notification_whatsapp), false);

        if (ischeck) {
          BLENotificationService.receiveNotification();
        }
      }
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    // Removals send nothing to the BLE service; only postings are forwarded.
    Log.i("SevenNLS", "Notification removed");
  }
}
