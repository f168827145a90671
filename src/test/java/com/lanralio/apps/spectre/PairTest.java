/*
 * Walks ConnectActivity through pairing, as reached from registration, against the simulated
 * watch. This covers scanning, the confirm-button check, the setup frames, storing the device and
 * the user link, and the next screen, which depends on the watch's mode. intentFromRegister
 * inserts the user row and stores the reminder and sleep windows before building the extras, so
 * the activity finds them as registration would have left them. Other tests cover no watch in
 * range, a refused confirm, a rescan on resume replacing the scan timer, and a watch lost after
 * the scan.
 */
package com.lanralio.apps.spectre;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.lanralio.apps.spectre.activities.ConnectActivity;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PairTest extends AppTest {

    /** Opens ConnectActivity as RegisterActivity does, after it stored the user and two windows. */
    private ConnectActivity openFromRegister() {
        return open(ConnectActivity.class, intentFromRegister());
    }

    private Intent intentFromRegister() {
        // Inserts a user with only a name. The returned row id travels in the extras, and the
        // pairing test later expects the device row to carry that same id.
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues user = new ContentValues();
        user.put("userName", "Ann");
        long userId = db.insert("spectre_user", null, user);
        db.close();
        prefs().edit().putInt("TimeCount", 2).putInt("StartHour0", 9).putInt("EndHour0", 21)
                .putInt("StartHour1", 7).putInt("EndHour1", 11)
                .putInt("SleepTimeCount", 1).putInt("StartSleepHour", 21).putInt("EndSleepHour", 9).commit();
        Bundle bundle = new Bundle();
        bundle.putLong("userId", userId);
        bundle.putInt("height", 170);
        bundle.putInt("weight", 60);
        bundle.putInt("stride", 100);
        bundle.putInt("check_stride", 1);
        bundle.putString("birthday", "01/01/1990");
        bundle.putBoolean("fromRegister", true);
        return new Intent(app, ConnectActivity.class).putExtras(bundle);
    }

    /**
     * Counts age by year only, as the current year minus 1990, to match the 01/01/1990 birthday
     * extra.
     */
    private static int age() {
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.YEAR) - 1990;
    }

    @Test
    public void oneWatchIsPairedAndSetUpThenEditTimeOpens() {
        ConnectActivity activity = openFromRegister();
        // Pairing counts as over once the activity finishes; the last argument bounds how long
        // waitFor keeps trying.
        waitFor("pairing", activity::isFinishing, 20000);

        assertEquals(Arrays.asList("CA02015A",
                String.format("630A01AA3C0000%02X00006D5A", age()),
                "BB02005A",
                "6C07010900150092" + "5A",
                "6D070107000B0087" + "5A",
                "AE05000000B35A",
                "C6070115000900EC5A",
                "C502005A"), watch.received);

        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        Cursor row = db.rawQuery("select d.deviceMac, d.deviceName, d.deviceUserId, u._id from spectre_user u "
                + "join spectre_device d on d._id = u.userDeviceId", null);
        assertTrue(row.moveToFirst());
        assertEquals(watch.address, row.getString(0));
        assertEquals(watch.name, row.getString(1));
        // The device row stores the user's id, and the user row points back at the device, so the
        // join checks both links and the stored USERID.
        assertEquals(row.getString(3), row.getString(2));
        assertEquals(row.getLong(3), prefs().getLong("USERID", 0));
        row.close();
        db.close();
        assertTrue(prefs().getBoolean("ISREGISTER", false));
        // The watch version reported during pairing is saved. The launch screen reads this value
        // to decide whether to offer firmware.
        assertEquals("SpectreX-V03B", prefs().getString("watchversion", ""));

        Intent next = nextStarted();
        assertEquals(EditTimeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromRegister", false));
    }

    @Test
    public void watchInSuspendModeGetsTheTimeAndSyncTimeOpens() {
        watch.suspendMode = true;
        ConnectActivity activity = openFromRegister();
        waitFor("pairing", activity::isFinishing, 20000);

        // In suspend mode, C502005A is the second-to-last frame, followed by one more frame; only
        // that frame's fixed prefix is compared.
        assertEquals("C502005A", watch.received.get(watch.received.size() - 2));
        assertTrue(watch.received.get(watch.received.size() - 1).startsWith("5A31303A31303A33302F"));
        Intent next = nextStarted();
        assertEquals(SyncTimeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromHelp1", false));
    }

    @Test
    public void noWatchShowsTheNoWatchPanel() {
        watch.inRange = false;
        ConnectActivity activity = openFromRegister();
        // Scanning is over once the Rescan button shows, with a shorter bound than for pairing.
        waitFor("scan end", () -> shown(activity.findViewById(R.id.buttonRescan)), 10000);

        assertTrue(shown(activity.findViewById(R.id.relativeLayoutNoWatch)));
        // No link was made, so the watch received nothing at all.
        assertTrue(watch.received.isEmpty());
    }

    @Test
    public void refusedConfirmDropsTheLinkAndEmptiesTheList() {
        watch.buttonPressed = false;
        ConnectActivity activity = openFromRegister();
        // After the first frame has been sent, idle() lets the activity handle the watch's report
        // that the button was not pressed.
        waitForFrames(1);
        idle();

        assertEquals(Arrays.asList("CA02015A"), watch.received);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(0, count("spectre_device"));
        assertTrue(!prefs().getBoolean("ISREGISTER", false));
        // The refusal must also cancel checkButtonTimer, not just clear the list and skip storing
        // the device.
        assertCancelled(ReflectionHelpers.getField(activity, "checkButtonTimer"));
    }

    @Test
    public void aRescanOnReturnReplacesTheEarlierScanTimer() {
        watch.inRange = false;
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class, intentFromRegister()).setup();
        Timer first = ReflectionHelpers.getField(controller.get(), "scanTimer");
        // Pausing and resuming starts a new scan, and the timer from the first scan must be
        // cancelled by then.
        controller.pause().resume();
        assertCancelled(first);
        // Cancels the timer the resume left running, so it stops scheduling work once the test has
        // finished.
        ReflectionHelpers.<Timer>getField(controller.get(), "scanTimer").cancel();
    }

    @Test
    public void watchLostAfterTheScanIsRetriedOnceThenTheNoticeShows() {
        ConnectActivity activity = openFromRegister();
        idle();
        // The watch drops out only after the scan has found it, so the failure happens while
        // connecting and triggers one retry.
        watch.inRange = false;
        waitForNotice(R.string.no_device_find);

        assertEquals(2, watch.connectionAttempts);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
