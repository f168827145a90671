/*
 * Checks the settings list in NotificationActivity. App switches are saved under their titles. The
 * alarm switch is saved and sent to the watch, and the alarm row is restored from backup
 * preferences when the watch cannot be reached. Edits to the moving-reminder and sleep windows
 * send frames, and a later alarm toggle still sends its own frame. Rows are found by asking the
 * adapter for each position's view and matching either a title or a button id.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.NotificationActivity;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationSettingsTest extends AppTest {

    /**
     * Set by openNotifications, which must therefore run before row or layoutRow is used.
     */
    private ListView listView;

    private NotificationActivity openNotifications() {
        registerUser("Ann");
        NotificationActivity activity = open(NotificationActivity.class, new Intent(app, NotificationActivity.class));
        listView = activity.findViewById(R.id.listView);
        return activity;
    }

    /** The row whose title, or whose adapter position's title string, is the given one. */
    private View row(int titleId) {
        // Walks the positions in order and returns the first row whose textViewTitle equals the
        // resolved string. Rows without a title view are skipped, and if nothing matches, the test
        // fails naming the wanted title.
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            TextView title = row.findViewById(R.id.textViewTitle);
            if (title != null && app.getString(titleId).equals(title.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + app.getString(titleId));
    }

    /**
     * Matches a row by a button it contains instead of by title. This is how the alarm row is
     * found, since its title shows a time such as 06:15.
     */
    private View layoutRow(int layoutButtonId) {
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            if (row.findViewById(layoutButtonId) != null) {
                return row;
            }
        }
        throw new AssertionError("no row with that button");
    }

    @Test
    public void closedScreenLeavesTheEventBus() {
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class));
        registerUser("Ann");
        // Runs the whole lifecycle through destroy; afterwards the activity must no longer be
        // registered with the default EventBus.
        controller.setup().pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }

    @Test
    public void appSwitchIsSavedUnderItsTitle() {
        openNotifications();
        ((Switch) row(R.string.notification_line).findViewById(R.id.switch1)).setChecked(true);
        // The switch state is saved under the title string itself. Another app's key is still
        // absent, so it reads back as the default false.
        assertTrue(prefs().getBoolean(app.getString(R.string.notification_line), false));
        assertFalse(prefs().getBoolean(app.getString(R.string.notification_whatsapp), false));
    }

    @Test
    public void alarmSwitchSavesAndSendsTheStoredAlarm() {
        // Seeds the alarm time of 7:30, two weekdays and repeat; the single frame expected below
        // is built from these stored values.
        prefs().edit().putInt("hour", 7).putInt("min", 30).putBoolean("isMon", true).putBoolean("isFri", true)
                .putBoolean("isRepeat", true).commit();
        openNotifications();
        View alarmRow = layoutRow(R.id.buttonAlarm);
        ((Switch) alarmRow.findViewById(R.id.switch1)).setChecked(true);
        // Exactly one frame is expected, so received must hold nothing else.
        waitForFrames(1);

        assertTrue(prefs().getBoolean("alarm", false));
        assertEquals(Arrays.asList("69052307" + "1EB65A"), watch.received);
    }

    @Test
    public void lostWatchRestoresTheAlarmRowFromTheBackups() {
        // Only the backup keys are seeded. With the watch out of reach, the failed send copies
        // them into the live alarm, hour and minute keys and back into the row.
        prefs().edit().putInt("hour_b", 6).putInt("min_b", 15).putBoolean("alarm_b", false).commit();
        watch.inRange = false;
        openNotifications();
        View alarmRow = layoutRow(R.id.buttonAlarm);
        Switch alarmSwitch = alarmRow.findViewById(R.id.switch1);
        alarmSwitch.setChecked(true);
        waitForNotice(R.string.no_device_find);

        assertEquals(2, watch.connectionAttempts);
        // The default true is passed here, so reading false proves the restored false was actually
        // written.
        assertFalse(prefs().getBoolean("alarm", true));
        assertEquals(6, prefs().getInt("hour", 0));
        assertFalse(alarmSwitch.isChecked());
        // The title prints the hour and minute as two digits each, so 6 and 15 give 06:15.
        assertEquals("06:15", ((TextView) alarmRow.findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void toggleAfterARestoreThatLeftTheSwitchAloneIsSavedAndSent() {
        // The live alarm is off and the backup is on, so the restore after the failed send leaves
        // the switch checked, as the user set it. The next toggle must still be handled: it saves
        // false and sends one frame.
        prefs().edit().putBoolean("alarm", false).putBoolean("alarm_b", true).commit();
        watch.inRange = false;
        openNotifications();
        Switch alarmSwitch = layoutRow(R.id.buttonAlarm).findViewById(R.id.switch1);
        alarmSwitch.setChecked(true);
        waitForNotice(R.string.no_device_find);
        assertTrue(alarmSwitch.isChecked());

        watch.inRange = true;
        alarmSwitch.setChecked(false);
        waitForFrames(1);
        assertFalse(prefs().getBoolean("alarm", true));
        assertEquals(Arrays.asList("6905000900" + "775A"), watch.received);
    }

    @Test
    public void movingReminderEditSendsBothWindows() {
        // Seeds one saved window from 9 to 21; adding a window and picking 7 to 11 makes it two.
        prefs().edit().putInt("TimeCount", 1).putInt("StartHour0", 9).putInt("EndHour0", 21).commit();
        openNotifications();
        View reminder = layoutRow(R.id.buttonEdit);
        reminder.findViewById(R.id.buttonAdd).performClick();
        reminder.findViewById(R.id.textViewTime1).performClick();
        pickHours(7, 11);
        reminder.findViewById(R.id.buttonEdit).performClick();
        waitForFrames(2);

        assertEquals(2, prefs().getInt("TimeCount", 0));
        assertEquals(11, prefs().getInt("EndHour1", 0));
        // Both windows are sent as separate frames, the first window before the second.
        assertEquals(Arrays.asList("6C07010900150092" + "5A", "6D070107000B0087" + "5A"), watch.received);

        ((Switch) layoutRow(R.id.buttonAlarm).findViewById(R.id.switch1)).setChecked(true);
        waitForFrames(3);
        // The alarm frame still follows the two reminder frames; passing the frame as the message
        // prints it if the prefix check fails.
        assertTrue(watch.received.get(2), watch.received.get(2).startsWith("6905"));
    }

    @Test
    public void sleepHabitEditSendsTheSleepWindow() {
        openNotifications();
        layoutRow(R.id.buttonEditSleep).findViewById(R.id.buttonEditSleep).performClick();
        waitForFrames(1);
        // With no sleep window seeded, the edit sends one frame. It equals the sleep frame
        // PairTest expects for its seeded window from 21 to 9.
        assertEquals(Arrays.asList("C6070115000900EC5A"), watch.received);

        ((Switch) layoutRow(R.id.buttonAlarm).findViewById(R.id.switch1)).setChecked(true);
        waitForFrames(2);
        assertTrue(watch.received.get(1), watch.received.get(1).startsWith("6905"));
    }
}
