/*
 * Builds the main screen as a SlidingMenu: a MenuFragment in the menu frame and, in the content
 * frame, either the dashboard or the help pages. onCreate installs the menu fragment with this
 * activity as its callback, then calls clickMenu(0) so the dashboard shows first. Later menu taps
 * come back through clickMenu, which replaces whatever the content frame holds. Every content
 * fragment receives the same SlidingMenu so its own button can open the menu.
 */
package com.lanralio.apps.spectre.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.ActivityFragment;
import com.lanralio.apps.spectre.fragments.HelpFragment;
import com.lanralio.apps.spectre.fragments.MenuFragment;

/**
 * The main screen: a SlidingMenu with MenuFragment as its menu and, as its content, the
 * activity dashboard or the help pages.
 */
public class MainActivity extends AppCompatActivity implements MenuFragment.MenuFragmentCallback {

    SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMenu(R.layout.menu_frame);
        mSlidingMenu.setContent(R.layout.content_frame);
        // The SlidingMenu itself becomes the content view, so the two frame ids exist only after
        // this line and the fragment transactions below depend on it.
        setContentView(mSlidingMenu);

        MenuFragment menuFragment = new MenuFragment();
        menuFragment.setCallback(this);
        // Handing over the SlidingMenu lets the menu fragment control it directly.
        menuFragment.mSlidingMenu = mSlidingMenu;
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
        // Index 0 opens the dashboard when the screen starts.
        clickMenu(0);
    }

    /** Index 0 shows the activity dashboard, 4 the help pages. */
    @Override
    public void clickMenu(int index) {
        Fragment content;
        // Any index other than 4 falls to the dashboard, including 1 to 3 and out-of-range values.
        if (index == 4) {
            HelpFragment helpFragment = new HelpFragment();
            helpFragment.mSlidingMenu = mSlidingMenu;
            content = helpFragment;
        } else {
            ActivityFragment activityFragment = new ActivityFragment();
            activityFragment.mSlidingMenu = mSlidingMenu;
            content = activityFragment;
        }
        // replace drops the previous content fragment, so each tap builds a fresh page.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, content).commit();
    }
}
