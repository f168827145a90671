/*
 * Serves a four-page pager in the order steps, run, calories, sleep. The pager calls
 * instantiateItem, which gets the page through the superclass and stores it in the matching field.
 * The superclass falls back to getItem only when the fragment manager has no fragment for that
 * page. The getters let outside code reach whichever fragment those fields hold, to push values
 * into it.
 */
package com.lanralio.apps.spectre.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lanralio.apps.spectre.fragments.CaloriesFragment;
import com.lanralio.apps.spectre.fragments.RunFragment;
import com.lanralio.apps.spectre.fragments.SleepFragment;
import com.lanralio.apps.spectre.fragments.StepFragment;

/**
 * Four-page pager adapter. Each page's fragment is created once with the adapter, and getItem and
 * the getters hand out those same instances. When the fragment manager gives back pages it kept,
 * instantiateItem puts them in place of those instances.
 */
public class ActivityPageAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of cases in getItem and instantiateItem; for a position past 3,
     * getItem returns null.
     */
    private int pageCount = 4;
    StepFragment stepFragment = StepFragment.newInstance();
    RunFragment runFragment = RunFragment.newInstance();
    CaloriesFragment caloriesFragment = CaloriesFragment.newInstance();
    SleepFragment sleepFragment = SleepFragment.newInstance();

    public ActivityPageAdapter(FragmentManager fm) {
        super(fm);
    }



    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns a fragment the manager already holds for this position and calls
        // getItem only when it holds none. After the activity is recreated, the field is therefore
        // replaced with the fragment actually shown. Each cast relies on the position keeping the
        // type that getItem gives it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch(position) {
            case 0:
                stepFragment = (StepFragment) fragment;
                break;
            case 1:
                runFragment = (RunFragment) fragment;
                break;
            case 2:
                caloriesFragment = (CaloriesFragment) fragment;
                break;
            case 3:
                sleepFragment = (SleepFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch(position) {
            case 0:
                fragment = stepFragment;
                break;
            case 1:
                fragment = runFragment;
                break;
            case 2:
                fragment = caloriesFragment;
                break;
            case 3:
                fragment = sleepFragment;
                break;
        }
        return fragment;
    }

    /**
     * Returns whatever instantiateItem last stored, which stays the instance built with the
     * adapter until that page is instantiated.
     */
    public StepFragment getStepFragment() {
        return stepFragment;
    }

    public RunFragment getRunFragment() {
        return runFragment;
    }

    public CaloriesFragment getCaloriesFragment() {
        return caloriesFragment;
    }

    public SleepFragment getSleepFragment() {
        return sleepFragment;
    }


}
