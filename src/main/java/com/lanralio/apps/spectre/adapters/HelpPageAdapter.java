/*
 * Serves six help pages to a pager, with positions 0 to 5 fixed by matching switches in getItem,
 * instantiateItem and getCurrentFragment. The pager calls instantiateItem, which asks the
 * superclass for the page and keeps the result in that position's field. The superclass falls back
 * to getItem only when the fragment manager holds nothing for the position. getCurrentFragment
 * then gives callers the fragment held in that field, so any change to page order must be made in
 * all three switches.
 */
package com.lanralio.apps.spectre.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lanralio.apps.spectre.fragments.ChangeBatteryFragment;
import com.lanralio.apps.spectre.fragments.ContactFragment;
import com.lanralio.apps.spectre.fragments.EditWatchesFragment;
import com.lanralio.apps.spectre.fragments.HabitFragment;
import com.lanralio.apps.spectre.fragments.TermsFragment;
import com.lanralio.apps.spectre.fragments.UpdateFragment;
import com.lanralio.apps.spectre.fragments.VersionFragment;

/**
 * Help pager with six pages in this order: contact, version, update, habit, edit watches, terms.
 * Each fragment is built once with the adapter. When the fragment manager gives back pages it
 * kept, instantiateItem puts them in place of those instances.
 */
public class HelpPageAdapter extends FragmentPagerAdapter {

    /**
     * Must match the six cases 0 to 5; getItem and getCurrentFragment return null for any other
     * position.
     */
    private int pageCount = 6;
    /**
     * Field order differs from page order; only the switches decide which position each fragment
     * fills.
     */
    private ContactFragment contactFragment = ContactFragment.newInstance();
    private VersionFragment versionFragment = VersionFragment.newInstance();
    private TermsFragment termsFragment = TermsFragment.newInstance();
    private EditWatchesFragment editWatchesFragment = EditWatchesFragment.newInstance();
    private HabitFragment habitFragment = HabitFragment.newInstance();
    private ChangeBatteryFragment changeBatteryFragment = ChangeBatteryFragment.newInstance();
    private UpdateFragment updateFragment = UpdateFragment.newInstance();

    public HelpPageAdapter(FragmentManager fm) {
        super(fm);
    }



    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each cast assumes the fragment at that position has the type getItem hands out, which
        // holds only while the three switches agree.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch(position) {
            case 0:
                contactFragment = (ContactFragment) fragment;
                break;
            case 1:
                versionFragment = (VersionFragment) fragment;
                break;
            case 2:
                updateFragment = (UpdateFragment) fragment;
                break;
            case 3:
                habitFragment = (HabitFragment) fragment;
                break;
            case 4:
                editWatchesFragment = (EditWatchesFragment) fragment;
                break;
            case 5:
                termsFragment = (TermsFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 5 match no case and leave null.
        Fragment fragment = null;
        switch(position) {
            case 0:
                fragment = contactFragment;
                break;
            case 1:
                fragment = versionFragment;
                break;
            case 2:
                fragment = updateFragment;
                break;
            case 3:
                fragment = habitFragment;
                break;
            case 4:
                fragment = editWatchesFragment;
                break;
            case 5:
                fragment = termsFragment;
                break;
        }
        return fragment;
    }

    /**
     * Uses the same mapping as getItem. Once instantiateItem has run, it yields the fragment the
     * manager actually shows rather than the one built with the adapter.
     */
    public Fragment getCurrentFragment(int position) {
        Fragment fragment = null;
        switch(position) {
            case 0:
                fragment = contactFragment;
                break;
            case 1:
                fragment = versionFragment;
                break;
            case 2:
                fragment = updateFragment;
                break;
            case 3:
                fragment = habitFragment;
                break;
            case 4:
                fragment = editWatchesFragment;
                break;
            case 5:
                fragment = termsFragment;
                break;
        }
        return fragment;
    }
}
