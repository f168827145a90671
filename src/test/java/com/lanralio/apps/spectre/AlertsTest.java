/*
 * Checks that call, SMS and app-notification events turn into frames that BLENotificationService
 * sends to the watch. Each test starts with a registered user, one favourite number stored with
 * the colour purple, vibration on and a started service. A test switches on the event kind it
 * needs, feeds the event in as a broadcast or a notification callback, runs the main looper, and
 * compares the hex frames recorded in watch.received. Sending happens off the main thread on the
 * service's timer, so tests wait in real time, and the @After step cancels that timer so it cannot
 * run on into the next test.
 */
package com.lanralio.apps.spectre;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.NotificationMonitorService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Arrays;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlertsTest extends AppTest {

    /**
     * Reassigned in appAlertBeforeTheServiceRunsWaitsForIt, so the teardown cancels the timer of
     * whichever instance ran last.
     */
    private BLENotificationService service;

    @Before
    public void startAlertService() {
        registerUser("Ann");
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", "Ann");
        // Stored without a country code, while the ringing tests send the "+886" form; the
        // stored-colour test only passes if the service matches the two forms.
        values.put("number", "0912345678");
        values.put("color", "purple");
        values.put("alternate", "");
        db.insert("spectre_phone", null, values);
        db.close();
        // Vibration starts on; the unknown-number and odd-colour tests turn it off before ringing,
        // and they expect a different frame.
        prefs().edit().putBoolean(app.getString(R.string.vibration), true).commit();
        // Flags 0 and start id 1; the built instance is kept so tests can call it again and the
        // teardown can reach its timer.
        service = Robolectric.buildService(BLENotificationService.class).create().startCommand(0, 1).get();
    }

    @After
    public void stopAlertTimer() {
        // Read by reflection under the field name "timer"; it is null when the service never
        // scheduled one.
        Timer timer = ReflectionHelpers.getField(service, "timer");
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Sends the ringing phone-state broadcast with the caller's number, then idles the main looper
     * so the registered receivers handle it before the test goes on.
     */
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
        // Waits in real time for one frame, because the frame comes from the service's timer and
        // not from the looper alone.
        waitForFrames(1);
        assertEquals(Arrays.asList("70058F0F1E315A"), watch.received);
    }

    @Test
    public void ringingCallOfAnUnknownNumberSendsRed() {
        switchOn(R.string.notification_calls);
        // With vibration off and a number that is not stored, the expected frame is the one that
        // the next test also expects for an unmapped colour.
        prefs().edit().putBoolean(app.getString(R.string.vibration), false).commit();
        ring("+886955555555");
        waitForFrames(1);
        assertEquals(Arrays.asList("70050F001EA25A"), watch.received);
    }

    @Test
    public void storedColourOutsideTheFiveIsSentAsRed() {
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        // Replaces the stored colour on every row with one the service is expected to send as red,
        // so the stored caller's frame equals the unknown caller's frame.
        db.execSQL("update spectre_phone set color = 'green'");
        db.close();
        switchOn(R.string.notification_calls);
        prefs().edit().putBoolean(app.getString(R.string.vibration), false).commit();
        ring("+886912345678");
        waitForFrames(1);
        assertEquals(Arrays.asList("70050F001EA25A"), watch.received);
    }

    private void smsArrives() {
        switchOn(R.string.notification_messaging);
        // The SMS broadcast carries no message data; the tests only need the event to be noticed.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        idle();
    }

    private void letPollsRun() {
        long from = System.currentTimeMillis();
        // The condition depends only on the clock, so this returns after about 1.5 s of
        // looper-driven real time, giving the timer room for at least one pass; the 5 s limit is a
        // backstop.
        waitFor("the alert timer to run", () -> System.currentTimeMillis() > from + 1500, 5000);
    }

    private void lineNotificationPosted() {
        // A fresh monitor is built and called directly, with a StatusBarNotification posted under
        // the package that the line switch covers.
        NotificationMonitorService monitor = Robolectric.buildService(NotificationMonitorService.class).create().get();
        monitor.onNotificationPosted(new StatusBarNotification("jp.naver.line.android", "jp.naver.line.android", 1, null,
                Process.myUid(), 0, new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void alertWaitsWhileBluetoothIsOffThenGoesOut() {
        smsArrives();
        // With the adapter off, no frame may go out during the polls; once it is on again the same
        // alert must still be sent, so it was held back, not dropped.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        letPollsRun();
        assertTrue(watch.received.isEmpty());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        waitForFrames(1);
        assertEquals("7005AFFF1E415A", watch.received.get(0));
    }

    @Test
    public void alertWaitsWhileAScreenHoldsTheWatchThenGoesOut() {
        // The edit-time screen holds the watch connection; waiting for its first frame makes the
        // count exactly 1 before the SMS arrives.
        ActivityController<EditTimeActivity> screen = Robolectric.buildActivity(EditTimeActivity.class,
                new Intent(app, EditTimeActivity.class).putExtra("fromRegister", true)).setup();
        waitForFrames(1);
        smsArrives();
        letPollsRun();
        // Only the screen's frame is there: the alert did not go out while the screen held the
        // watch.
        assertEquals(1, watch.received.size());
        // Pausing and stopping the screen releases the watch, so the alert becomes the second
        // frame.
        screen.pause().stop();
        waitForFrames(2);
        assertEquals("7005AFFF1E415A", watch.received.get(1));
    }

    @Test
    public void linkTheWatchDroppedHoldsNoAlertBack() {
        Robolectric.buildActivity(EditTimeActivity.class, new Intent(app, EditTimeActivity.class).putExtra("fromRegister", true)).setup();
        waitForFrames(1);
        // The watch drops the link while the screen holds it; the later alert must still arrive as
        // the second frame.
        watch.dropLink();
        idle();
        smsArrives();
        waitForFrames(2);
        assertEquals("7005AFFF1E415A", watch.received.get(1));
    }

    @Test
    public void alertWithNoSignedInUserWaitsForOne() {
        long userId = prefs().getLong("USERID", 0);
        // Points USERID at an id one past the registered user, which has no row, so no signed-in
        // user is found and the watch sees no connection attempt.
        prefs().edit().putLong("USERID", userId + 1).commit();
        smsArrives();
        letPollsRun();
        assertEquals(0, watch.connectionAttempts);
        prefs().edit().putLong("USERID", userId).commit();
        // Restoring the id must let the waiting alert go out; if no frame arrives, waitForFrames
        // times out and fails the test.
        waitForFrames(1);
    }

    @Test
    public void serviceStartedAgainDuringASendKeepsSending() throws InterruptedException {
        smsArrives();
        // 1.2 s of real time lets the timer begin sending before onStartCommand is called again on
        // the same instance with start id 2.
        Thread.sleep(1200);
        service.onStartCommand(new Intent(app, BLENotificationService.class), 0, 2);
        waitForFrames(1);
        assertEquals("7005AFFF1E415A", watch.received.get(0));
    }

    @Test
    public void appAlertBeforeTheServiceRunsWaitsForIt() {
        // Cancels the timer and clears the static flags, so the app sees no running service when
        // the notification arrives.
        stopAlertTimer();
        BLENotificationService.isStart = false;
        BLENotificationService.bLENotificationService = null;
        switchOn(R.string.notification_line);
        lineNotificationPosted();
        // The monitor must have asked for the service to start; that queued intent is used to
        // build the new instance.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BLENotificationService.class.getName(), start.getComponent().getClassName());
        // Assigned to the field so the @After step cancels this instance's timer.
        service = Robolectric.buildService(BLENotificationService.class, start).create().startCommand(0, 1).get();
        waitForFrames(1);
        assertEquals("7005AFFF1E415A", watch.received.get(0));
    }

    @Test
    public void callsSwitchOffSendsNothing() {
        // The calls switch was never turned on in this test, so the ring must produce neither a
        // frame nor a connection attempt.
        ring("+886912345678");
        letPollsRun();
        assertTrue(watch.received.isEmpty());
        assertEquals(0, watch.connectionAttempts);
    }

    @Test
    public void smsAndListedAppNotificationReachTheWatch() {
        smsArrives();
        waitForFrames(1);
        assertEquals("7005AFFF1E415A", watch.received.get(0));

        // After the SMS frame, the listed app's notification must add a second, identical frame.
        switchOn(R.string.notification_line);
        lineNotificationPosted();
        waitForFrames(2);
        assertEquals("7005AFFF1E415A", watch.received.get(1));
    }
}
