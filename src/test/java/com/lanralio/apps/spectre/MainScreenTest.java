/*
 * Exercises MainActivity with a registered user and a simulated watch. The side menu swaps
 * fragments in content_frame or starts other screens. The dashboard ViewPager shows the counts the
 * watch reports, and the battery level and one daily record are stored. Tests set the watch's
 * fields before opening the screen and read its received frames after waitForFrames. Other tests
 * cover a page rebuilt after leaving it, a battery event posted while the screen is closing, the
 * hidden battery band above twenty, and an unreachable watch.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.AccountActivity;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.MainActivity;
import com.lanralio.apps.spectre.activities.NotificationActivity;
import com.lanralio.apps.spectre.adapters.ActivityPageAdapter;
import com.lanralio.apps.spectre.fragments.ActivityFragment;
import com.lanralio.apps.spectre.fragments.HelpFragment;
import com.lanralio.apps.spectre.fragments.NotifacationFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {

    /**
     * Registers the user before opening, since the menu header is expected to show that stored
     * name.
     */
    private MainActivity openMain() {
        registerUser("Ann");
        return open(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /**
     * Returns whichever fragment currently fills content_frame. Menu clicks replace it, so callers
     * read it again after idle() rather than keeping the old reference.
     */
    private Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void menuShowsTheUserAndLeadsToEachPart() {
        MainActivity activity = openMain();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.textViewUserName)).getText().toString());
        assertTrue(content(activity) instanceof ActivityFragment);

        // Menu items that swap fragments take effect only after idle() runs the queued
        // transaction. Items that open activities are checked straight away through nextStarted.
        activity.findViewById(R.id.textViewHelp).performClick();
        idle();
        assertTrue(content(activity) instanceof HelpFragment);
        activity.findViewById(R.id.textViewActivity).performClick();
        idle();
        assertTrue(content(activity) instanceof ActivityFragment);

        activity.findViewById(R.id.textViewTimeSync).performClick();
        assertEquals(EditTimeActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.textViewNotifications).performClick();
        assertEquals(NotificationActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.textViewAccount).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Reads the text of one view inside a page fragment. The fragment must still hold a view,
     * which is only true while the pager keeps that page built.
     */
    private String page(ViewPager pager, Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsTheWatchsCountsAndStoresThem() {
        watch.battery = 15;
        watch.steps = 8000;
        watch.calories = 320;
        watch.sleepMinutes = 450;
        watch.runDistance = 3200;
        watch.runSeconds = 1500;
        MainActivity activity = openMain();
        // Waits until the app has sent three frames to the watch; the three assertions below fix
        // their exact order.
        waitForFrames(3);
        assertEquals("4202005A", watch.received.get(0));
        assertEquals("B002005A", watch.received.get(1));
        assertEquals("B102005A", watch.received.get(2));

        ViewPager pager = content(activity).getView().findViewById(R.id.viewpager);
        ActivityPageAdapter pages = (ActivityPageAdapter) pager.getAdapter();
        // All four pages are read after this move, so each of their views must still exist at this
        // point.
        pager.setCurrentItem(3);
        idle();
        assertEquals("80%", page(pager, pages.getStepFragment(), R.id.textViewResult));
        assertEquals("8000", page(pager, pages.getStepFragment(), R.id.textViewValue));
        assertEquals("64%", page(pager, pages.getRunFragment(), R.id.textViewResult));
        // Run time shows as minutes and seconds after the distance in metres: 1500 s is 25 min 0
        // s, giving 3200 m  25:00.
        assertEquals("3200 m  25:00", page(pager, pages.getRunFragment(), R.id.textViewValue));
        assertEquals("80%", page(pager, pages.getCaloriesFragment(), R.id.textViewResult));
        assertEquals("320 kcal", page(pager, pages.getCaloriesFragment(), R.id.textViewValue));
        assertEquals("93%", page(pager, pages.getSleepFragment(), R.id.textViewResult));
        // Sleep minutes are split into hours and minutes: 450 / 60 is 7 with 30 left over, giving
        // 7h 30m.
        assertEquals("7h 30m", page(pager, pages.getSleepFragment(), R.id.textViewValue));

        // A battery of 15 is stored under BATTERY. At this level the battery band shows on the
        // sleep page and in the menu; batteryAboveTwentyKeepsTheBandHidden checks the case where
        // it stays hidden.
        assertEquals(15, prefs().getInt("BATTERY", 0));
        assertTrue(shown(pages.getSleepFragment().getView().findViewById(R.id.textViewBattery)));
        View menuBattery = activity.findViewById(R.id.menu_frame).findViewById(R.id.textViewBattery);
        assertTrue(shown(menuBattery));
        assertEquals("15%", ((TextView) menuBattery).getText().toString());

        // Exactly one record row is expected, holding the five raw counts as the watch sent them,
        // not the percentages shown on screen.
        android.database.Cursor row = new com.lanralio.apps.spectre.utilities.MyDBHelper(app).getReadableDatabase()
                .rawQuery("select recordStep, recordCalories, recordSleep, recordRunDistance, recordRunTime from spectre_record", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("8000 320 450 3200 1500", row.getString(0) + " " + row.getString(1) + " " + row.getString(2)
                + " " + row.getString(3) + " " + row.getString(4));
        row.close();
    }

    @Test
    public void pageRebuiltAfterASwipeShowsTheLatestCounts() {
        watch.steps = 8000;
        MainActivity activity = openMain();
        waitForFrames(3);
        ViewPager pager = content(activity).getView().findViewById(R.id.viewpager);
        ActivityPageAdapter pages = (ActivityPageAdapter) pager.getAdapter();
        // Jumping to page 3 without smooth scrolling is expected to drop the step page's view.
        // Jumping back rebuilds that view, and the rebuilt one must show the latest counts rather
        // than empty values.
        pager.setCurrentItem(3, false);
        idle();
        assertNull(pages.getStepFragment().getView());
        pager.setCurrentItem(0, false);
        idle();
        assertEquals("8000", page(pager, pages.getStepFragment(), R.id.textViewValue));
        assertEquals("80%", page(pager, pages.getStepFragment(), R.id.textViewResult));
    }

    @Test
    public void batteryNewsQueuedAsTheScreenClosesIsDropped() {
        // The controller is built before the user is registered, but setup runs only afterwards,
        // so onCreate still finds the stored user.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class));
        registerUser("Ann");
        controller.setup();
        waitForFrames(3);
        // The battery event is posted after stop and before destroy. The test passes only if
        // running the queued work after destroy throws nothing.
        controller.pause().stop();
        EventBus.getDefault().post(new ActivityFragment.BatteryEvent());
        controller.destroy();
        idle();
    }

    @Test
    public void notificationPageMenuButtonGoesBack() {
        MainActivity activity = openMain();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new NotifacationFragment()).addToBackStack(null).commit();
        idle();
        // The menu button on the notification page is expected to pop the back stack and bring
        // back the ActivityFragment it replaced.
        content(activity).getView().findViewById(R.id.imageButtonMenu).performClick();
        idle();
        assertTrue(content(activity) instanceof ActivityFragment);
    }

    @Test
    public void batteryAboveTwentyKeepsTheBandHidden() {
        watch.battery = 80;
        MainActivity activity = openMain();
        waitForFrames(3);
        ViewPager pager = content(activity).getView().findViewById(R.id.viewpager);
        ActivityPageAdapter pages = (ActivityPageAdapter) pager.getAdapter();
        assertEquals(80, prefs().getInt("BATTERY", 0));
        assertFalse(shown(pages.getStepFragment().getView().findViewById(R.id.textViewBattery)));
        assertFalse(shown(activity.findViewById(R.id.menu_frame).findViewById(R.id.textViewBattery)));
    }

    @Test
    public void watchOutOfReachIsRetriedOnceThenTheNoticeShows() {
        watch.inRange = false;
        openMain();
        waitForNotice(R.string.no_device_find);
        // Two attempts means the first failed connection is retried exactly once. No counts
        // arrive, so no record row is written.
        assertEquals(2, watch.connectionAttempts);
        assertEquals(0, count("spectre_record"));
    }
}
