/*
 * Shows a help page with two coil images that rotate while its view exists. onCreateView finds the
 * images and starts both rotations, and onDestroyView cancels them. The cancel calls need
 * onCreateView to have run first, because the animation fields are set only there.
 */
package com.lanralio.apps.spectre.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lanralio.apps.spectre.R;

public class EditWatchesFragment extends Fragment {
    ImageView imageViewOrangeCoil;
    ImageView imageViewWhiteCoil;

    RotateAnimation rotateAnimOrange;
    RotateAnimation rotateAnimWhite;

    public static EditWatchesFragment newInstance() {
        EditWatchesFragment fragment = new EditWatchesFragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_edit_watches, container, false);
        imageViewOrangeCoil = (ImageView) view.findViewById(R.id.imageViewOrangeCoil);
        imageViewWhiteCoil   = (ImageView) view.findViewById(R.id.imageViewWhiteCoil);

        // Runs after both images are found, since the animations are attached to them.
        startConnectAnimation();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The coils turn while the page's view lives.
        rotateAnimOrange.cancel();
        rotateAnimWhite.cancel();
        super.onDestroyView();
    }

    void startConnectAnimation() {
        // Orange coil: -120 × 3600 = -432000 degrees over 1000 × 3600 ms, one hour. That is -120
        // degrees a second, a counterclockwise turn every three seconds, pivoting at half the
        // parent's width and height.
        rotateAnimOrange =
                new RotateAnimation(0, -120*3600,
                        Animation.RELATIVE_TO_PARENT, 0.5f,
                        Animation.RELATIVE_TO_PARENT, 0.5f);

        // Linear timing gives a steady speed, and fill-after keeps the last angle when the hour
        // ends.
        rotateAnimOrange.setInterpolator(new LinearInterpolator());
        rotateAnimOrange.setDuration( 1000*3600 );
        rotateAnimOrange.setFillAfter(true);

        imageViewOrangeCoil.setAnimation( rotateAnimOrange );
        rotateAnimOrange.start();

        // White coil: 360 × 3600 degrees in the same hour is 360 degrees a second, one clockwise
        // turn per second, pivoting at offset (0, 0).
        rotateAnimWhite =
                new RotateAnimation(0, 360*3600,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f);

        rotateAnimWhite.setInterpolator(new LinearInterpolator());
        rotateAnimWhite.setDuration( 1000*3600 );
        rotateAnimWhite.setFillAfter(true);
        imageViewWhiteCoil.setAnimation( rotateAnimWhite );
        rotateAnimWhite.start();
    }
}
