/*
 * Plugs the Nordic DFU library into the app; tapping its progress notification opens
 * NotificationActivity.
 */
package com.lanralio.apps.spectre.update;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
  @Override
  protected Class<? extends Activity> getNotificationTarget() {
    return NotificationActivity.class;
  }
}
