/*
 * Checks the help pager opened from the main screen: six pages with their titles, the contact
 * page's button opening a mail chooser, the find-watch page's button opening ConnectActivity with
 * fromHelp1 and its coil animation started, and the firmware page offering the update button only
 * when the stored watch version is older. openHelp stores the given version before opening, so
 * each test picks which case it sees.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.ConnectActivity;
import com.lanralio.apps.spectre.activities.MainActivity;
import com.lanralio.apps.spectre.update.DfuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest extends AppTest {

    private MainActivity activity;
    private ViewPager pager;

    private void openHelp(String watchVersion) {
        registerUser("Ann");
        // Overrides the version registerUser stored, before MainActivity reads it.
        prefs().edit().putString("watchversion", watchVersion).commit();
        activity = open(MainActivity.class, new Intent(app, MainActivity.class));
        // Tapping help switches the screen to the pager; the idle lets that finish before the
        // pager is looked up.
        activity.findViewById(R.id.textViewHelp).performClick();
        idle();
        pager = activity.findViewById(R.id.viewpager);
        // The find-watch page's coils turn for an hour; from here frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString();
    }

    private Button bottom() {
        return activity.findViewById(R.id.buttonBottom);
    }

    private void page(int index) {
        // Moves the pager to the page and idles so its title and bottom button are updated.
        pager.setCurrentItem(index);
        idle();
    }

    @Test
    public void sixPagesWithTheirTitlesFeedbackAndFindWatch() {
        openHelp("SpectreX-V03B");
        assertEquals(6, pager.getAdapter().getCount());
        int[] titles = {R.string.help_title_version, R.string.help_title_firmware_update, R.string.menu_notifications,
                R.string.help_title_watches, R.string.help_title_terms, R.string.help_title_contact};
        // Pages are visited in the order 1 to 5 and then 0, each matched with the title at the
        // same index, so the loop ends on page 0, whose bottom button the next step clicks.
        int[] pages = {1, 2, 3, 4, 5, 0};
        for (int i = 0; i < pages.length; i++) {
            page(pages[i]);
            assertEquals(app.getString(titles[i]), title());
        }

        bottom().performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail must be addressed to exactly one recipient, the contact address resource.
        assertArrayEquals(new String[]{app.getString(R.string.contact_email_europe)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Page 4 is the find-watch page; its bottom button opens ConnectActivity.
        page(4);
        bottom().performClick();
        Intent find = nextStarted();
        assertEquals(ConnectActivity.class.getName(), find.getComponent().getClassName());
        assertTrue(find.getBooleanExtra("fromHelp1", false));
    }

    @Test
    public void findWatchPageTurnsItsCoils() {
        openHelp("SpectreX-V03B");
        page(4);
        Animation coil = activity.findViewById(R.id.imageViewWhiteCoil).getAnimation();
        assertNotEquals(Long.MIN_VALUE, coil.getStartTime());
    }

    @Test
    public void olderWatchGetsTheUpdateButtonWhichOpensDfu() {
        openHelp("SpectreX-V02A");
        page(1);
        // Page 1 shows the stored version string unchanged.
        assertEquals("SpectreX-V02A", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        page(2);
        // On the firmware page an older version makes the bottom button show, labelled as the
        // update button.
        assertTrue(shown(bottom()));
        assertEquals(app.getString(R.string.help_bottom_update), bottom().getText().toString());
        bottom().performClick();
        assertEquals(DfuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void targetVersionWatchGetsNoUpdateButton() {
        openHelp("SpectreX-V03B");
        page(2);
        // With the version that the update targets, the firmware page hides the bottom button.
        assertFalse(shown(bottom()));
    }
}
