/*
 * Displays a progress ring with its percentage, a value text and the battery level. setRingView
 * and setValue store results in static fields shared by all instances and push them to the views
 * only while a view exists. onCreateView replays the stored values, so a fragment recreated after
 * a result still shows it. Battery handling follows MenuFragment: each BatteryEvent from EventBus
 * posts message 1 to uiHandler, which redraws the icon from the SPECTRE preferences, and
 * onDestroyView unregisters and clears the views.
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

public class RunFragment extends Fragment {

	private static final int TIMER_LENGTH = 1;

	private RingView mRingView;
	private TextView textViewResult;
	private TextView textViewValue;
	private TextView textViewBattery;
	private ImageView imageViewBattery;

	public RunFragment() {
		// Required empty public constructor
	}


    /**
     * These statics always hold the latest values, and onCreateView replays them. They are shared
     * by every RunFragment instance.
     */
    private static float ratioTmp = 0;
    private static String ratioStrTmp = "0%";
    private static String valueTmp = "";
    public static RunFragment newInstance() {
		RunFragment fragment = new RunFragment();
		return fragment;
	}

    /**
     * Bound to the looper of the constructing thread; unlike the menu's handler, it redraws only
     * the battery and does not reload a user name.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case 1:
                    // Null before onCreateView, and then the message is dropped.
                    if (textViewBattery != null && imageViewBattery != null) {
                        textViewBattery.setVisibility(View.INVISIBLE);
                        imageViewBattery.setVisibility(View.INVISIBLE);
                        // Bands match onCreateView: levels above 60, 41 to 60 and 21 to 40 pick an
                        // icon but keep it hidden, while 0 to 20 shows the icon and percent, so 8
                        // gives "8%".
                        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                        int battery = settings.getInt("BATTERY", 100);
                        textViewBattery.setText("");
                        if (battery > 60) {
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_100));
                        } else if (battery > 40) {
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_75));
                        } else if (battery > 20) {
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_50));
                        } else if (battery >= 0) {
                            textViewBattery.setVisibility(View.VISIBLE);
                            imageViewBattery.setVisibility(View.VISIBLE);
                            textViewBattery.setText(battery + "%");
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_25));
                        } else {
                            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_00));
                        }
                    }
                    break;
            }
        }

    };

    /**
     * Shown only when the view is created with a level from 0 to 20; the handler does not change
     * it afterwards.
     */
    ImageView imageViewSclock;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Guarded so a second onCreateView on the same instance does not register twice, which
        // EventBus refuses with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View view = inflater.inflate(R.layout.fragment_run, container, false);

		mRingView = (RingView) view.findViewById(R.id.timer);
		textViewResult = (TextView) view.findViewById(R.id.textViewResult);
		textViewValue = (TextView) view.findViewById(R.id.textViewValue);
		textViewBattery = (TextView) view.findViewById(R.id.textViewBattery);
		imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);


		// Replays the cached ratio and strings, which hold 0, "0%" and no value text before any
		// result arrives.
		mRingView.start(TIMER_LENGTH,ratioTmp);
        textViewResult.setText(ratioStrTmp);
        textViewValue.setText(valueTmp);

        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        int battery = settings.getInt("BATTERY", 100);
        // The text is cleared and both views are hidden first; only the 0 to 20 branch below
        // brings them back.
        textViewBattery.setText("");
        textViewBattery.setVisibility(View.INVISIBLE);
        imageViewBattery.setVisibility(View.INVISIBLE);

        imageViewSclock = (ImageView)view.findViewById(R.id.imageViewSclock);
        imageViewSclock.setVisibility(View.INVISIBLE);

        if(battery > 60)
        {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_100));
        }
        else if(battery > 40)
        {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_75));
        }
        else if(battery > 20)
        {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_50));
        }
        else if(battery >= 0)
        {
            textViewBattery.setVisibility(View.VISIBLE);
            imageViewBattery.setVisibility(View.VISIBLE);
            imageViewSclock.setVisibility(View.VISIBLE);
            textViewBattery.setText(battery + "%");
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_25));
        }
        else
        {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_00));
        }
		return view;

	}

    @Override
    public void onDestroyView() {
        // textViewResult is not cleared, but setRingView only writes it while mRingView is
        // non-null, so it is not written after this point.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Later updates go to the cache alone, and a queued battery message finds no views.
        mRingView = null;
        textViewValue = null;
        textViewBattery = null;
        imageViewBattery = null;
        super.onDestroyView();

    }


    /**
     * val is a fraction, and the cast truncates, so 0.756 gives "75%". The value is always cached
     * for onCreateView.
     */
    public void setRingView(float val) {
        ratioTmp = val;
        // Values above 1 are not clamped here, so 1.2 gives "120%", and 0.5 gives "50%".
        ratioStrTmp = (int) (val * 100) + "%";
        if (mRingView != null) {
            // Uses the same TIMER_LENGTH as the replay in onCreateView, so a live update and a
            // recreated view start the ring the same way.
            mRingView.start(TIMER_LENGTH, val);
            textViewResult.setText(ratioStrTmp);
        }
    }
    public void setValue(String value) {


        // The text is kept in valueTmp, which onCreateView shows, and set on the view if any.
        valueTmp = value;
        if (textViewValue != null)
        {
            textViewValue.setText(value);
        }



    }
    /**
     * The event's contents are ignored; the handler reads the level back from the preferences, so
     * the icon shows whatever BATTERY holds when the message runs.
     */
    @Subscribe
    public void onEvent(ActivityFragment.BatteryEvent eventId) {
        Message msg = new Message();
        msg.what = 1;
        uiHandler.sendMessage(msg);
    }


}
