/*
 * Base class for Robolectric tests of the app, run before each subclass test: clears singletons
 * and static flags so none carries over from an earlier test, grants the runtime permissions the
 * screens ask for, and installs a fresh Watch. Its helpers seed the database (registerUser), drive
 * the main looper (idle, waitFor, waitForFrames) and read or answer what the screens show
 * (nextStarted, dialogs, pickers, visibility). waitFor both advances the looper clock and sleeps
 * in real time, so work posted to the main looper and work on background threads can both move on
 * while a test waits.
 */
package com.lanralio.apps.spectre;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;

import com.lanralio.apps.spectre.fragments.CaloriesFragment;
import com.lanralio.apps.spectre.fragments.RunFragment;
import com.lanralio.apps.spectre.fragments.SleepFragment;
import com.lanralio.apps.spectre.fragments.StepFragment;
import com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLEBackupService;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.services.GrayService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.watch.Watch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: fresh statics, the watch stand-in installed, and helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set in resetAndInstallWatch; subclasses use it for preferences, databases, started intents
     * and broadcasts.
     */
    protected Application app;
    /**
     * Replaced for each test; tests read its received frames, connectionAttempts, version and
     * bootloader, and set inRange, bootloaderAnswers or dropLink to shape its behaviour.
     */
    protected Watch watch;

    @Before
    public void resetAndInstallWatch() {
        // Nulls the cached instances by field name, so a test never reuses one created for an
        // earlier test's application.
        ReflectionHelpers.setStaticField(FreebeeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MyDBHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Service, receiver and fragment statics go back to the values they hold before anything
        // has run.
        BLENotificationService.isStart = false;
        BLENotificationService.bLENotificationService = null;
        BLENotificationService.haveCall = false;
        BLENotificationService.haveSMS = false;
        BLENotificationService.haveSNS = false;
        BLENotificationService.comingPhoneNumber = "";
        BLEService.isStart = false;
        BLEBackupService.isStart = false;
        GrayService.IS_GRAY_SERVICE = false;
        PhoneBroadcastReceiver.isIncoming = false;
        // Each test's first phone-state broadcast then follows the idle state, not whatever state
        // an earlier test left.
        ReflectionHelpers.setStaticField(PhoneBroadcastReceiver.class, "lastState", android.telephony.TelephonyManager.CALL_STATE_IDLE);
        // Each of the four fragments holds the same three cached display fields; they are reset to
        // a zero ratio, "0%" and no value text.
        for (Class<?> page : new Class<?>[]{StepFragment.class, RunFragment.class, CaloriesFragment.class, SleepFragment.class}) {
            ReflectionHelpers.setStaticField(page, "ratioTmp", 0f);
            ReflectionHelpers.setStaticField(page, "ratioStrTmp", "0%");
            ReflectionHelpers.setStaticField(page, "valueTmp", "");
        }
        app = RuntimeEnvironment.getApplication();
        // Granted up front so screens do not stop at permission checks; a test that needs a
        // denial, such as grantingContactsShowsAdd, revokes the permission itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        // Done last, once app is set and the statics are cleared.
        watch = Watch.install();
    }

    protected SharedPreferences prefs() {
        // The app's "SPECTRE" preferences file; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("SPECTRE", 0);
    }

    /** A registered user (170 cm, 60 kg, born 01/01/1990) paired with the stand-in watch. */
    protected long registerUser(String name) {
        // The device row is written first because the user row stores the device's generated id,
        // as text, in userDeviceId.
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues device = new ContentValues();
        device.put("deviceMac", watch.address);
        device.put("deviceName", watch.name);
        long deviceId = db.insert("spectre_device", null, device);
        ContentValues user = new ContentValues();
        user.put("userName", name);
        user.put("gender", "0");
        user.put("birth", "01/01/1990");
        user.put("units", "0");
        user.put("height", "170");
        user.put("weight", "60");
        user.put("stride", "100");
        user.put("stride_default", "1");
        user.put("userDeviceId", "" + deviceId);
        long userId = db.insert("spectre_user", null, user);
        db.close();
        // Marks the app as registered, signs in the new user and stores the watch's version, so
        // version checks agree with the watch.
        prefs().edit().putBoolean("ISREGISTER", true).putLong("USERID", userId)
                .putString("watchversion", watch.version).commit();
        return userId;
    }

    protected void idle() {
        // Runs the tasks that are due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in real time too, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        // Each pass advances the looper clock by 50 ms, checks the condition, and then sleeps 20
        // ms so other threads get real time; with a 5000 ms timeout that is at most about 250
        // passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // An always-failing assertion throws AssertionError with the message, which ends
                // the loop.
                assertTrue("timed out waiting for " + what, false);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns the checked interruption into an unchecked exception so callers need no
                // throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    protected void waitForFrames(int count) {
        // count is a running total, not a number of new frames: after one frame, waitForFrames(2)
        // waits for just one more.
        waitFor(count + " frames", () -> watch.received.size() >= count, 15000);
        // One more idle runs any main-looper work that the last frame set off.
        idle();
    }

    /** The next activity that was started, or null; permission requests are skipped. */
    protected Intent nextStarted() {
        // Each call takes an intent off the queue, so a started activity can be read only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** Builds and shows the activity that the intent names, as Android would. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and becoming
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected CharSequence latestDialogMessage() {
        // Handles the support and platform AlertDialog; it returns null when there is no dialog,
        // no message view, or a dialog of another type.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            android.widget.TextView message = dialog.findViewById(android.R.id.message);
            return message == null ? null : message.getText();
        }
        return dialog instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) dialog).getMessage() : null;
    }

    /** Clicks a button of the dialog on top, a platform or a support AlertDialog. */
    protected void clickDialogButton(int which) {
        // which is one of DialogInterface's BUTTON_ constants; a dialog that is not a support
        // AlertDialog is cast to the platform one, so the latest dialog must be one of these two
        // types.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idles so the click's handlers and anything they post have run before the caller checks
        // the result.
        idle();
    }

    /** Sets the number picker of the dialog on top, as a scroll would, and confirms it. */
    protected void pickNumber(int value) {
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.view_number_picker);
        // NumberPicker.setValue does not call the value-change listener; setValueInternal with
        // notify set to true does, as a user scroll would.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Answers a start-hour picker and the end-hour picker that follows it. */
    protected void pickHours(int start, int end) {
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(start, 0);
        // Confirming the start hour brings up the end-hour picker, which then becomes the latest
        // dialog.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(end, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    protected void waitForNotice(int messageId) {
        // String.valueOf turns a missing message into "null", so the check stays false, with no
        // NullPointerException, until the notice shows.
        waitFor("notice", () -> ShadowDialog.getLatestDialog() != null
                && app.getString(messageId).equals(String.valueOf(latestDialogMessage())), 15000);
    }

    protected int count(String table) {
        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        // count(*) always yields one row, so moveToFirst and getInt(0) give the table's row count,
        // which is 0 for an empty table.
        android.database.Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /** A cancelled Timer refuses new tasks. */
    protected void assertCancelled(java.util.Timer timer) {
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled; that
            // exception is the pass case.
            timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
        } catch (IllegalStateException cancelled) {
            return;
        }
        // The probe task was accepted, so the timer is cancelled before failing, keeping the 60 s
        // probe from staying scheduled.
        timer.cancel();
        throw new AssertionError("the timer still runs");
    }

    protected boolean shown(View view) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false, and the parents' visibility is
        // not checked.
        return view.getVisibility() == View.VISIBLE;
    }
}
