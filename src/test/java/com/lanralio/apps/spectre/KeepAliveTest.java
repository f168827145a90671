/*
 * Checks, under Robolectric, that the app's background services keep one another running. A boot
 * broadcast, BLEService's timed task, BLEBackupService and GrayService each must lead to
 * particular service starts or to a foreground notification. Every check reads the started-service
 * queue through startedServices, which also empties it. So a test calls it once to throw away
 * starts it does not care about, then calls it again to measure the ones it does. The BLEService
 * tests also read private fields by reflection to confirm that a repeated start or a destroy
 * cancels the earlier timer and lets the earlier thread end.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.os.Looper;

import com.lanralio.apps.spectre.services.BLEBackupService;
import com.lanralio.apps.spectre.services.BLEService;
import com.lanralio.apps.spectre.services.GrayService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepAliveTest extends AppTest {

    /**
     * Pops each pending start off the shadow application's queue and returns the short class names
     * in start order. The queue is consumed, so a second call returns only starts made after the
     * first call.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void bootStartsTheServicesThatAreNotRunning() {
        // With BLEService flagged as already started, the boot broadcast is expected to start
        // exactly the three other services, in this order, and not BLEService itself.
        BLEService.isStart = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Arrays.asList(".services.BLENotificationService", ".services.BLEBackupService", ".services.GrayService"),
                startedServices());
    }

    @Test
    public void minuteTaskRestartsBackupAndNotificationMonitor() {
        Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
        assertTrue(BLEService.isStart);
        // Throws away the starts made while BLEService was being created and started, so the
        // assertion below sees only what the timed task starts.
        startedServices();
        // Runs the main-looper work due within the next 30 seconds; the test expects the
        // keep-alive task to have fired at least once in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList(".services.BLEBackupService", ".services.NotificationMonitorService"), startedServices());
    }

    @Test
    public void aSecondStartReplacesTheFirstsChainTimerAndThread() throws InterruptedException {
        ServiceController<BLEService> controller = Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
        // The timer and thread are captured before the second start, so the later assertions check
        // the objects that start replaced and not their replacements.
        Timer firstTimer = ReflectionHelpers.getField(controller.get(), "checkConnectTimer");
        Thread firstThread = ReflectionHelpers.getField(controller.get(), "randT");
        controller.startCommand(0, 2);
        startedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList(".services.BLEBackupService", ".services.NotificationMonitorService"), startedServices());
        assertCancelled(firstTimer);
        // join waits up to 2000 ms for the real thread to end; isAlive then tells whether it
        // stopped or the wait simply ran out.
        firstThread.join(2000);
        assertFalse(firstThread.isAlive());

        // The thread from the second start is read before destroy, so the effect of destroy on it
        // can be checked the same way as for the first.
        Thread secondThread = ReflectionHelpers.getField(controller.get(), "randT");
        controller.destroy();
        assertCancelled(ReflectionHelpers.getField(controller.get(), "checkConnectTimer"));
        secondThread.join(2000);
        assertFalse(secondThread.isAlive());
    }

    @Test
    public void backupServiceBringsBackBleService() {
        Robolectric.buildService(BLEBackupService.class).create().startCommand(0, 1);
        assertTrue(BLEBackupService.isStart);
        assertEquals(Arrays.asList(".services.BLEService"), startedServices());
    }

    @Test
    public void grayServiceRunsInTheForeground() {
        // IS_GRAY_SERVICE is a static flag set by the start; the shadow records the notification
        // passed when the service entered the foreground.
        GrayService service = Robolectric.buildService(GrayService.class).create().startCommand(0, 1).get();
        assertTrue(GrayService.IS_GRAY_SERVICE);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
