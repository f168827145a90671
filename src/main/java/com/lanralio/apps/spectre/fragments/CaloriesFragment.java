/*
 * Shows a calories ring, its percent, a value text and a battery indicator on one pager page.
 * setRingView and setValue write into static fields and, while the view exists, onto the view as
 * well. onCreateView reads those fields back, so values set while no view exists still appear once
 * one is built. The battery level is read from shared preferences when the view is built and again
 * whenever a BatteryEvent arrives over EventBus. onCreateView registers for these events and
 * onDestroyView unregisters.
 */
package com.lanralio.apps.spectre.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.views.RingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CaloriesFragment extends Fragment {
    private static final int TIMER_LENGTH = 1;

    private RingView mRingView;
    private TextView textViewResult;
    private TextView textViewValue;
    private TextView textViewDes;
    private TextView textViewBattery;
    private ImageView imageViewBattery;
    public static CaloriesFragment newInstance() {
        CaloriesFragment fragment = new CaloriesFragment();
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState){

        // onCreateView runs again each time the pager rebuilds this page, and EventBus throws when
        // an already registered subscriber registers again.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_calories, container, false);
        mRingView = (RingView) view.findViewById(R.id.timer);
        textViewResult = (TextView) view.findViewById(R.id.textViewResult);
        textViewValue = (TextView) view.findViewById(R.id.textViewValue);
        textViewDes = (TextView) view.findViewById(R.id.textViewDes);
        textViewBattery = (TextView) view.findViewById(R.id.textViewBattery);
        imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);



        // Restores the last pushed ratio, percent text and value from the static cache.
        mRingView.start(TIMER_LENGTH, ratioTmp);
        textViewResult.setText(ratioStrTmp);
        textViewValue.setText(valueTmp);
        // Looked up before the battery check below, since the lowest visible band shows it.
        imageViewSclock = (ImageView) view.findViewById(R.id.imageViewSclock);
        imageViewSclock.setVisibility(View.INVISIBLE);

        // Threshold example: 0.49 selects calories_des_0 and 0.5 selects calories_des_1.
        if(ratioTmp < 0.5f)
            textViewDes.setText(R.string.calories_des_0);
        else
            textViewDes.setText(R.string.calories_des_1);

        // A level that was never written defaults to 100, which picks the full icon.
        SharedPreferences pref = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        int battery = pref.getInt("BATTERY", 100);

        // Everything starts hidden, and only the 0 to 20 band shows the percent, icon and clock
        // image. A level of 35 picks the half icon but leaves it hidden, and a negative level
        // picks the empty icon, also hidden.
        textViewBattery.setText("");
        textViewBattery.setVisibility(View.INVISIBLE);
        imageViewBattery.setVisibility(View.INVISIBLE);
        if( battery > 60 )
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_100));
        else if( battery > 40 )
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_75));
        else if( battery > 20 )
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_50));
        else if( battery >=  0 ) {
            textViewBattery.setVisibility(View.VISIBLE);
            imageViewBattery.setVisibility(View.VISIBLE);
            imageViewSclock.setVisibility(View.VISIBLE);
            textViewBattery.setText(battery+"%");
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_25));
        }else
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_00));


        return view;
    }

    @Override
    public void onDestroyView() {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // Later updates go to the cache alone, and a queued battery message finds no views.
        mRingView = null;
        textViewValue = null;
        textViewBattery = null;
        imageViewBattery = null;
        super.onDestroyView();
    }

    /**
     * The static cache is always updated, and the view too while it exists. The percent is
     * truncated, so 0.756 becomes "75%".
     */
    public void setRingView(float ratio) {
        ratioTmp = ratio;
        ratioStrTmp = (int)(ratio*100)+"%";
        // onCreateView sets textViewResult and textViewDes together with mRingView, so this one
        // check covers all three.
        if( mRingView != null ) {
            mRingView.start(TIMER_LENGTH, ratio);
            textViewResult.setText(ratioStrTmp);
            if(ratio < 0.5f)
                textViewDes.setText(R.string.calories_des_0);
            else
                textViewDes.setText(R.string.calories_des_1);
        }
    }

    /**
     * Follows the same pattern as setRingView: write the cache first, then the view if it exists.
     */
    public void setValue(String value) {
        valueTmp = value;
        if( textViewValue != null ) {
            textViewValue.setText(value);
        }
    }

    /**
     * These are static, so every instance shares the cache and it outlives this one. They always
     * hold the latest values.
     */
    private static float ratioTmp = 0;
    private static String ratioStrTmp = "0%";
    private static String valueTmp = "";

    /**
     * A Handler built with no arguments posts to the looper of the thread that constructs the
     * fragment. Battery updates are therefore applied on that thread, not on the thread that
     * posted the event.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case 1:
                    // onDestroyView clears these two fields, so a message that arrives after the
                    // view is gone does nothing.
                    if(textViewBattery == null || imageViewBattery == null) return;
                    // Hides all three again before choosing, so a level that rises above 20 hides
                    // a percent shown earlier; the bands then match onCreateView's.
                    textViewBattery.setVisibility(View.INVISIBLE);
                    imageViewBattery.setVisibility(View.INVISIBLE);
                    imageViewSclock.setVisibility(View.INVISIBLE);
                    SharedPreferences pref = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                    int battery = pref.getInt("BATTERY", 100);

                    textViewBattery.setText("");
                    if( battery > 60 )
                        imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_100));
                    else if( battery > 40 )
                        imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_75));
                    else if( battery > 20 )
                        imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_50));
                    else if( battery >=  0 ) {
                        textViewBattery.setVisibility(View.VISIBLE);
                        imageViewBattery.setVisibility(View.VISIBLE);
                        imageViewSclock.setVisibility(View.VISIBLE);
                        textViewBattery.setText(battery+"%");
                        imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_25));
                    }else
                        imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_00));
                    break;
            }
        }
    };

    /**
     * The event's contents are not read; the handler rereads the level from preferences.
     */
    @Subscribe
    public void onEvent(ActivityFragment.BatteryEvent event){
        Message msg = new Message();
        msg.what = 1;
        uiHandler.sendMessage (msg);
    }
    /**
     * Set in onCreateView and shown only in the 0 to 20 battery band.
     */
    ImageView imageViewSclock;
}
