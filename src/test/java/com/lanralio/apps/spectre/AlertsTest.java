package com.lanralio.apps.spectre;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.NotificationMonitorService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Arrays;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlertsTest extends AppTest {

    private BLENotificationService service;

    @Before
    public void startAlertService() {
        registerUser("Ann");
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", "Ann");
        values.put("number", "0912345678");
        values.put("color", "purple");
        values.put("alternate", "");
        db.insert("spectre_phone", null, values);
        db.close();
        prefs().edit().putBoolean(app.getString(R.string.vibration), true).commit();
        service = Robolectric.buildService(BLENotificationService.class).create().startCommand(0, 1).get();
    }

    @After
    public void stopAlertTimer() {
        Timer timer = ReflectionHelpers.getField(service, "timer");
        if (timer != null) {
            timer.cancel();
        }
    }

    private void ring(String number) {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(ringing);
        idle();
    }

    private void switchOn(int title) {
        prefs().edit().putBoolean(app.getString(title), true).commit();
    }

    @Test
    public void ringingCallOfAStoredNumberSendsItsColour() {
        switchOn(R.string.notification_calls);
        ring("+886912345678");
        waitForFrames(1);
        assertEquals(Arrays.asList("70058F0F1E315A"), watch.received);
    }

    @Test
    public void ringingCallOfAnUnknownNumberSendsRed() {
        switchOn(R.string.notification_calls);
        prefs().edit().putBoolean(app.getString(R.string.vibration), false).commit();
        ring("+886955555555");
        waitForFrames(1);
        assertEquals(Arrays.asList("70050F001EA25A"), watch.received);
    }

    @Test
    public void callsSwitchOffSendsNothing() {
        long rungAt = System.currentTimeMillis();
        ring("+886912345678");
        waitFor("the alert timer to run", () -> System.currentTimeMillis() > rungAt + 1500, 5000);
        assertTrue(watch.received.isEmpty());
        assertEquals(0, watch.connectionAttempts);
    }

    @Test
    public void smsAndListedAppNotificationReachTheWatch() {
        switchOn(R.string.notification_messaging);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        idle();
        waitForFrames(1);
        assertEquals("7005AFFF1E415A", watch.received.get(0));

        switchOn(R.string.notification_line);
        NotificationMonitorService monitor = Robolectric.buildService(NotificationMonitorService.class).create().get();
        Notification notification = new Notification();
        monitor.onNotificationPosted(new StatusBarNotification("jp.naver.line.android", "jp.naver.line.android", 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        waitForFrames(2);
        assertEquals("7005AFFF1E415A", watch.received.get(1));
    }
}
