package com.lanralio.apps.spectre.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * DfuService's notification target. When the app is not running it opens DfuActivity with the
 * notification's extras; either way it closes at once, leaving a running DfuActivity in front.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = new Intent(this, DfuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(getIntent());
            startActivity(intent);
        }
        finish();
    }
}
