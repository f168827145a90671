/*
 * Starts LuanchActivity from the package's launcher intent and checks where each kind of user
 * lands. A first-run user waits out the splash for a Next button that opens registration. A
 * registered user goes on to MainActivity, which shows the user's name and a dashboard timer view.
 * A user whose stored watch version is an older one sees a firmware panel offering DfuActivity or
 * MainActivity. Each test advances the main looper by two seconds to get past the splash delay
 * before checking anything.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.LuanchActivity;
import com.lanralio.apps.spectre.activities.MainActivity;
import com.lanralio.apps.spectre.activities.RegisterActivity;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.GrayService;
import com.lanralio.apps.spectre.update.DfuActivity;

import java.time.Duration;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    /**
     * Resolves the intent the package manager lists as the launcher entry, so the activity starts
     * with the same action and categories it would get from the home screen.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstRunShowsNextAfterSplashAndOpensRegister() {
        LuanchActivity launch = open(LuanchActivity.class, launcher());
        Button next = launch.findViewById(R.id.buttonNext);
        assertFalse(shown(next));
        // Opening the launch screen starts BLENotificationService and then GrayService, in that
        // order; each getNextStartedService call takes one entry off the queue.
        assertEquals(BLENotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(GrayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(next));
        // Once the splash is over, Next is visible but nothing has been started yet; only the
        // click below is allowed to open RegisterActivity.
        assertNull(nextStarted());
        next.performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void registeredUserGetsMainScreenWithMenuAndDashboard() {
        registerUser("Ann");
        open(LuanchActivity.class, launcher());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = open(MainActivity.class, main);
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.textViewUserName)).getText().toString());
        assertTrue(activity.findViewById(R.id.timer) != null);
    }

    @Test
    public void olderWatchGetsTheFirmwarePanelInsteadOfTheMainScreen() {
        registerUser("Ann");
        // Stores a watch version that the launch screen treats as needing new firmware. With this
        // set, no activity starts after the splash, and the bottom panel is shown instead.
        prefs().edit().putString("watchversion", "SpectreX-V02A").commit();
        LuanchActivity launch = open(LuanchActivity.class, launcher());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(launch.findViewById(R.id.relativeLayoutBottomLaunch)));
        assertNull(nextStarted());

        launch.findViewById(R.id.buttonFirmwareUpdate).performClick();
        assertEquals(DfuActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Later works on the same panel after the firmware button has already fired. It opens the
        // main screen and also finishes the launch screen.
        launch.findViewById(R.id.buttonLater).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
