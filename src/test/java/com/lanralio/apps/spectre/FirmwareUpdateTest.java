/*
 * Checks the firmware update screen, DfuActivity, opened from help for a watch reporting an older
 * version. In the normal run, progress broadcasts are ignored while the screen is paused, the
 * first frame goes out on resume, and the DFU service the screen starts is run by the test; the
 * transfer then ends with the bootloader's count, the watch's and the stored version updated, and
 * EditTimeActivity started with fromDFU. In the failing run the bootloader never answers; the test
 * keeps running each service the screen starts again until the retry button shows, which takes
 * more than ten uploads.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.lanralio.apps.spectre.update.DfuService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareUpdateTest extends AppTest {

    private ActivityController<DfuActivity> openUpdate() {
        registerUser("Ann");
        // Both the watch and the stored preference report the older version, so the screen treats
        // the watch as needing the update.
        watch.version = "SpectreX-V02A";
        prefs().edit().putString("watchversion", watch.version).commit();
        return Robolectric.buildActivity(DfuActivity.class, new Intent(app, DfuActivity.class).putExtra("fromHelp", true)).setup();
    }

    private boolean dfuServiceStarted() {
        // Peeks without taking the intent off the queue, so the run helper can still take it.
        Intent started = shadowOf(app).peekNextStartedService();
        return started != null && DfuService.class.getName().equals(started.getComponent().getClassName());
    }

    /** Runs the DFU service that the activity started, as Android would. */
    private void runStartedDfuService() {
        waitFor("DfuService start", this::dfuServiceStarted, 15000);
        // Robolectric does not run started services by itself, so the service is built from the
        // intent the screen queued and then created and started.
        Robolectric.buildService(DfuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void firmwareIsUploadedToTheBootloaderThenEditTimeOpens() {
        ActivityController<DfuActivity> controller = openUpdate();
        DfuActivity activity = controller.get();
        // A paused screen does not hear the update service; it does again once resumed.
        controller.pause();
        // sendBroadcastSync delivers at once, so the next check shows the paused screen did not
        // update its progress text.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, 42).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, watch.address));
        assertNotEquals("42%", ((TextView) activity.findViewById(R.id.textviewProgress)).getText().toString());
        controller.resume();
        waitForFrames(1);
        // Resuming lets the screen send its first frame, compared as exact hex.
        assertEquals("A40329D05A", watch.received.get(0));

        runStartedDfuService();
        // Up to 60 s, because the whole transfer runs before the screen finishes.
        waitFor("transfer completed", activity::isFinishing, 60000);

        assertEquals(256, watch.bootloader.received);
        assertEquals("SpectreX-V03B", watch.version);
        assertEquals(app.getString(R.string.dfu_complete), ((TextView) activity.findViewById(R.id.textviewProgress)).getText().toString());
        // The stored version must become the activity's DFU_TARGET_VERSION.
        assertEquals(DfuActivity.DFU_TARGET_VERSION, prefs().getString("watchversion", ""));
        Intent next = nextStarted();
        assertEquals(EditTimeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromDFU", false));
    }

    @Test
    public void bootloaderThatNeverAnswersIsRetriedThenRetryShows() {
        watch.bootloaderAnswers = false;
        DfuActivity activity = openUpdate().get();
        Button retry = activity.findViewById(R.id.buttonBottom2);
        int uploads = 0;
        // Each pass runs the service the screen started, then waits until either the retry button
        // shows or another service start is queued.
        while (!shown(retry)) {
            runStartedDfuService();
            uploads++;
            waitFor("the error to be handled", () -> shown(retry) || dfuServiceStarted(), 20000);
        }
        // More than ten uploads shows the failure was retried before the error was shown.
        assertTrue(uploads > 10);
        assertEquals(app.getString(R.string.dfu_error), ((TextView) activity.findViewById(R.id.textviewUploading)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
