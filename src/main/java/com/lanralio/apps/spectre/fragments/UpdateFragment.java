/*
 * Inflates the static firmware update layout as one help page. newInstance only calls the
 * constructor, so the page takes no arguments.
 */
package com.lanralio.apps.spectre.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanralio.apps.spectre.R;

/**
 * Help page 2: the firmware update page; HelpFragment's bottom button opens DfuActivity.
 */
public class UpdateFragment extends Fragment {

    public static UpdateFragment newInstance() {
        return new UpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_info, container, false);
    }
}
