/*
 * Checks the edit-time screen opened as part of registration: the frame it sends on connecting,
 * setting the hands through the hour, minute and second pickers, and the frames and next screen
 * that Set produces. It also checks that a screen stopped and restarted connects again so Set
 * still reaches the watch, and that a watch out of range leads, after five connection attempts, to
 * the no-device notice.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;

import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.SyncTimeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditTimeTest extends AppTest {

    /**
     * The fromRegister extra marks the flow that continues to SyncTimeActivity after Set.
     */
    private EditTimeActivity openFromRegister() {
        return open(EditTimeActivity.class, new Intent(app, EditTimeActivity.class).putExtra("fromRegister", true));
    }

    private void pick(EditTimeActivity activity, int layoutId, int value) {
        // Tapping the row opens its number-picker dialog; pickNumber sets the value and confirms
        // it.
        activity.findViewById(layoutId).performClick();
        pickNumber(value);
    }

    @Test
    public void setSendsPickedHandsThenSleepWindowAndOpensSyncTime() {
        registerUser("Ann");
        EditTimeActivity activity = openFromRegister();
        waitForFrames(1);
        assertEquals("6E03FF705A", watch.received.get(0));
        // The Set button shows once the first frame has been sent.
        assertTrue(shown(activity.findViewById(R.id.buttonSet)));

        pick(activity, R.id.relativeLayoutHour, 3);
        pick(activity, R.id.relativeLayoutMin, 25);
        pick(activity, R.id.relativeLayoutSec, 40);
        activity.findViewById(R.id.buttonSet).performClick();
        // Waits for three frames in total: the connect frame plus the two that Set sends.
        waitForFrames(3);

        // Decoded to text, picks of 3, 25 and 40 give "Z03:25:40/" followed by a second time that
        // is checked only for its hh:mm:ss shape.
        String hands = hexToAscii(watch.received.get(1));
        assertTrue(hands, hands.matches("Z03:25:40/\\d\\d:\\d\\d:\\d\\d"));
        // The frame that follows the hands; it is compared as exact hex.
        assertEquals("C6070115000900EC5A", watch.received.get(2));
        Intent next = nextStarted();
        assertEquals(SyncTimeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromRegister", false));
    }

    @Test
    public void returningToTheScreenReconnectsSoSetReachesTheWatch() {
        registerUser("Ann");
        ActivityController<EditTimeActivity> controller = Robolectric.buildActivity(EditTimeActivity.class,
                new Intent(app, EditTimeActivity.class).putExtra("fromRegister", true)).setup();
        waitForFrames(1);
        controller.pause().stop();
        controller.restart().resume();
        // Two attempts means one at the first setup and one after the restart; the Set button must
        // also show again before it is clicked.
        waitFor("reconnect", () -> watch.connectionAttempts == 2 && shown(controller.get().findViewById(R.id.buttonSet)), 10000);

        controller.get().findViewById(R.id.buttonSet).performClick();
        waitForFrames(2);
        assertTrue(hexToAscii(watch.received.get(1)).startsWith("Z"));
    }

    @Test
    public void fiveLostConnectionsShowTheNotice() {
        registerUser("Ann");
        // Every connection attempt then fails, which leads to the notice.
        watch.inRange = false;
        openFromRegister();
        waitForNotice(R.string.no_device_find);
        // Exactly five attempts are made before the notice.
        assertEquals(5, watch.connectionAttempts);
    }

    /**
     * Turns every two hex digits into one character; for example "5A30" becomes "Z0". An
     * odd-length string makes the last substring call throw StringIndexOutOfBoundsException.
     */
    static String hexToAscii(String hex) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return text.toString();
    }
}
