/*
 * Shows the watch version string stored under "watchversion" in the SPECTRE preferences as one
 * help page.
 */
package com.lanralio.apps.spectre.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

/**
 * Help page 1: shows the watch version that pairing or the firmware update stored.
 */
public class VersionFragment extends Fragment {

    public static VersionFragment newInstance() {
        return new VersionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version, container, false);
        TextView textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
        // Shows an empty string when no version is stored. The value is read once, when the view
        // is built, so a later change appears only in a newly built view.
        textViewVersion.setText(getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE).getString("watchversion", ""));
        return view;
    }
}
