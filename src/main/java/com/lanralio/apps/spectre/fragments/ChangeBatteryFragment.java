/*
 * Shows a help page whose two coil images spin for as long as its view exists. onCreateView finds
 * both images and starts the rotations, and onDestroyView cancels them. The cancel calls need
 * onCreateView to have run first, since the animation fields are set only there.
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

public class ChangeBatteryFragment extends Fragment {
    ImageView imageViewOrangeCoil;
    ImageView imageViewWhiteCoil;

    RotateAnimation rotateAnimOrange;
    RotateAnimation rotateAnimWhite;

    public static ChangeBatteryFragment newInstance() {
        ChangeBatteryFragment fragment = new ChangeBatteryFragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_change_battery, container, false);
        imageViewOrangeCoil = (ImageView) view.findViewById(R.id.imageViewOrangeCoil);
        imageViewWhiteCoil   = (ImageView) view.findViewById(R.id.imageViewWhiteCoil);

        // Must follow both findViewById calls, since startConnectAnimation attaches to those
        // views.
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
        // Orange coil: -120 × 3600 = -432000 degrees over 1000 × 3600 ms, which is one hour. That
        // makes -120 degrees a second, one counterclockwise turn every three seconds, pivoting at
        // half the parent's width and height.
        rotateAnimOrange =
                new RotateAnimation(0, -120*3600,
                        Animation.RELATIVE_TO_PARENT, 0.5f,
                        Animation.RELATIVE_TO_PARENT, 0.5f);

        // The linear interpolator keeps the speed constant, and fill-after holds the final angle
        // once the hour is up.
        rotateAnimOrange.setInterpolator(new LinearInterpolator());
        rotateAnimOrange.setDuration( 1000*3600 );
        rotateAnimOrange.setFillAfter(true);

        imageViewOrangeCoil.setAnimation( rotateAnimOrange );
        rotateAnimOrange.start();

        // White coil: 360 × 3600 degrees over the same hour is 360 degrees a second, one clockwise
        // turn each second, pivoting at offset (0, 0).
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
