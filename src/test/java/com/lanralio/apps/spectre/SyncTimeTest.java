package com.lanralio.apps.spectre;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.SyncTimeActivity;

import java.util.Calendar;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncTimeTest extends AppTest {

    private SyncTimeActivity openWithoutFlags() {
        return open(SyncTimeActivity.class, new Intent(app, SyncTimeActivity.class).putExtras(new Bundle()));
    }

    @Test
    public void sendsThePhonesDateAndTimeAndRefreshSendsItAgain() {
        registerUser("Ann");
        SyncTimeActivity activity = openWithoutFlags();
        // This checks only the shape of the text, two digits in each of three fields, and not its
        // value.
        assertTrue(((TextView) activity.findViewById(R.id.textViewTime)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        waitForFrames(1);

        Calendar c = Calendar.getInstance();
        // The expected prefix is code A0, then the year as four hex digits, then month and day as
        // two hex digits each. Calendar months start at zero, hence the +1. For example, month 12
        // becomes 0C and day 31 becomes 1F.
        String date = String.format("A0%04X%02X%02X", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        assertTrue(watch.received.get(0), watch.received.get(0).startsWith(date));
        // The 18 hex characters are nine bytes: the five bytes checked above, three bytes that are
        // not checked, and a final 5A.
        assertEquals(18, watch.received.get(0).length());
        assertTrue(watch.received.get(0).endsWith("5A"));

        activity.findViewById(R.id.imageRefreshButton).performClick();
        waitForFrames(2);
        assertTrue(watch.received.get(1).startsWith(date));
    }

    @Test
    public void closingTheScreenStopsItsClock() {
        registerUser("Ann");
        ActivityController<SyncTimeActivity> controller = Robolectric.buildActivity(SyncTimeActivity.class,
                new Intent(app, SyncTimeActivity.class).putExtras(new Bundle())).setup();
        // The private Timer is read by reflection before teardown, so the test keeps the same
        // object the activity started.
        Timer clock = ReflectionHelpers.getField(controller.get(), "clockTimer");
        controller.pause().stop().destroy();
        assertCancelled(clock);
    }

    @Test
    public void watchOutOfReachIsRetriedOnceThenTheNoticeShows() {
        registerUser("Ann");
        watch.inRange = false;
        openWithoutFlags();
        waitForNotice(R.string.no_device_find);
        // connectionAttempts counts every connection asked for, so 2 means the first attempt plus
        // exactly one retry.
        assertEquals(2, watch.connectionAttempts);
    }
}
