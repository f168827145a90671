/*
 * Inflates the static terms layout as one help page. newInstance only calls the constructor, so
 * the page takes no arguments.
 */
package com.lanralio.apps.spectre.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanralio.apps.spectre.R;

/**
 * Help page 5: the terms of use.
 */
public class TermsFragment extends Fragment {

    public static TermsFragment newInstance() {
        return new TermsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms, container, false);
    }
}
