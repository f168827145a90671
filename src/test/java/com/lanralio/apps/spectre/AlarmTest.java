/*
 * Checks the alarm screen's save path against the watch object and preferences that AppTest
 * provides. Scenarios start from a 6:00 alarm that is off; two of them set 7:30 on Monday and
 * Friday. On success a single alarm command is sent, the new values and their "_b" copies are
 * stored, and the screen closes. With no paired watch or a watch out of reach, a notice shows and
 * the stored values return to the 6:00, off state.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TimePicker;

import com.lanralio.apps.spectre.activities.AlarmActivity;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AlarmTest extends AppTest {

    /**
     * registerUser is the step the no-paired-watch test leaves out.
     */
    private AlarmActivity setMondayAndFridayAt0730() {
        registerUser("Ann");
        // The failure tests expect this starting state, 6:00 and off, to come back.
        prefs().edit().putInt("hour", 6).putInt("min", 0).putBoolean("alarm", false).commit();
        AlarmActivity activity = open(AlarmActivity.class, new Intent(app, AlarmActivity.class));
        TimePicker picker = activity.findViewById(R.id.timePicker);
        picker.setHour(7);
        picker.setMinute(30);
        activity.findViewById(R.id.buttonM).performClick();
        activity.findViewById(R.id.buttonF).performClick();
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        // Set is clicked inside the helper, so callers only wait for the outcome.
        activity.findViewById(R.id.buttonSet).performClick();
        return activity;
    }

    @Test
    public void setSavesTheAlarmWithBackupsSendsItAndCloses() {
        AlarmActivity activity = setMondayAndFridayAt0730();
        waitFor("close", activity::isFinishing, 10000);

        // Exactly one command is expected for this alarm.
        assertEquals(Arrays.asList("690523071EB65A"), watch.received);
        assertEquals(7, prefs().getInt("hour", 0));
        assertEquals(30, prefs().getInt("min", 0));
        assertTrue(prefs().getBoolean("isMon", false) && prefs().getBoolean("isFri", false));
        assertTrue(prefs().getBoolean("alarm", false));
        // After success the "_b" keys hold the same new values as the main keys.
        assertEquals(7, prefs().getInt("hour_b", 0));
        assertTrue(prefs().getBoolean("isMon_b", false) && prefs().getBoolean("alarm_b", false));
    }

    @Test
    public void noPairedWatchShowsTheNoticeAndBackupsComeBack() {
        // No user is registered here, so there is no paired watch; min is left unset.
        prefs().edit().putInt("hour", 6).putBoolean("alarm", false).commit();
        AlarmActivity activity = open(AlarmActivity.class, new Intent(app, AlarmActivity.class));
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        activity.findViewById(R.id.buttonSet).performClick();
        idle();

        assertEquals(app.getString(R.string.no_device_find), latestDialogMessage().toString());
        // Zero attempts shows that the missing pairing is detected before any connection.
        assertEquals(0, watch.connectionAttempts);
        assertFalse(prefs().getBoolean("alarm", true));
        // The hour returns to 6 even though Set was clicked with the switch on.
        assertEquals(6, prefs().getInt("hour", 0));
    }

    @Test
    public void watchOutOfReachIsRetriedOnceThenBackupsComeBack() {
        // Makes every connection fail, so the retry path runs.
        watch.inRange = false;
        AlarmActivity activity = setMondayAndFridayAt0730();
        waitForNotice(R.string.no_device_find);

        // Two attempts: the first try and one retry.
        assertEquals(2, watch.connectionAttempts);
        assertEquals(6, prefs().getInt("hour", 0));
        // The -1 default proves min was stored back as 0 rather than left missing.
        assertEquals(0, prefs().getInt("min", -1));
        assertFalse(prefs().getBoolean("isMon", true));
        assertFalse(prefs().getBoolean("alarm", true));
        // On failure the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
