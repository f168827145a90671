/*
 * Shows a sleep ratio as a ring, a percentage label and a value string, plus a battery indicator
 * read from the SPECTRE shared preferences. Callers push data through setRingView and setValue,
 * which always write the static cache and touch views only while the view exists, so a view
 * rebuilt in onCreateView starts from the latest values. The fragment registers on the default
 * EventBus when its view is created and unregisters when the view is destroyed. Each BatteryEvent
 * becomes a message to uiHandler, which re-reads the stored level and redraws the battery
 * indicator.
 */
package com.lanralio.apps.spectre.fragments;

import android.app.Activity;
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

public class SleepFragment extends Fragment {
	//timer view
	private RingView mRingView;

	/**
	 * Passed as the first argument to every RingView.start call, alongside the ratio.
	 */
	private final static int TIMER_LENGTH = 1;
	private TextView textViewResult;
	private TextView textViewValue;
	private TextView textViewBattery;
	private TextView textViewDes;
	/**
	 * These are static and always hold the latest values, so the next onCreateView shows them.
	 * They are shared by every instance of this fragment.
	 */
	private static float ratioTmp=0f;
	private static String ratioStrTmp="0%";
	private static String valueTmp="";
		private ImageView imageViewBattery;

	public static SleepFragment newInstance() {
		SleepFragment sleepFragment = new SleepFragment();
		return sleepFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The guard keeps a repeated onCreateView from registering twice; EventBus rejects a
		// duplicate registration with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		View view = inflater.inflate(R.layout.fragment_sleep, container, false);

		mRingView = (RingView) view.findViewById(R.id.timer);
		textViewResult = (TextView) view.findViewById(R.id.textViewResult);
		textViewValue = (TextView) view.findViewById(R.id.textViewValue);
		textViewBattery = (TextView) view.findViewById(R.id.textViewBattery);
		imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);
		textViewDes = (TextView) view.findViewById(R.id.textViewDes);

		// Replays the cache, so values set while no view existed appear now; before any update
		// these are 0, "0%" and an empty string.
		mRingView.start(TIMER_LENGTH,ratioTmp);
		textViewResult.setText(ratioStrTmp);
		textViewValue.setText(valueTmp);
		// imageViewSclock
		imageViewSclock = (ImageView) view.findViewById(R.id.imageViewSclock);
		imageViewSclock.setVisibility(View.INVISIBLE);
		// Below half the description shows sleep_des_0, and 0.5 or more clears it, the same rule
		// setRingView applies.
		if(ratioTmp<0.5f){
			textViewDes.setText(R.string.sleep_des_0);
		}else{
			textViewDes.setText("");
		}
		// A missing BATTERY key reads as 100, which lands in the top band and leaves the indicator
		// hidden.
		int battery = getActivity().getSharedPreferences("SPECTRE",
				Activity.MODE_PRIVATE).getInt("BATTERY", 100);
		// Label and icon start hidden, and only the 0–20 band makes them visible, so the other
		// bands set an icon that stays invisible.
		textViewBattery.setText("");
		textViewBattery.setVisibility(View.INVISIBLE);
		imageViewBattery.setVisibility(View.INVISIBLE);
		// Bands: above 60 full, 41–60 three-quarter, 21–40 half, 0–20 quarter, negative empty. For
		// example 30 fails the first two tests and passes battery > 20, so it gets
		// icon_battery_50.
		if (battery > 60) {
			imageViewBattery.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_battery_100));
		} else if (battery > 40) {
			imageViewBattery.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_battery_75));
		} else if (battery > 20) {
			imageViewBattery.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_battery_50));
		} else if (battery >= 0) {
			// At 15, for example, the label reads "15%" and label and icon are shown, while
			// imageViewSclock stays hidden in this fragment.
			textViewBattery.setVisibility(View.VISIBLE);
			imageViewBattery.setVisibility(View.VISIBLE);
			
			imageViewSclock.setVisibility(View.INVISIBLE);
			textViewBattery.setText(battery+"%");

			imageViewBattery.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_battery_25));
		} else {
			imageViewBattery.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_battery_00));
		}

		return view;

	}

	@Override
	public void onDestroyView() {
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
	 * The static cache is always updated, and the view too while it exists. The ratio is
	 * truncated, not rounded, so 0.456 gives "45%".
	 */
	public void setRingView(float ratio) {
		
		
		// The cache is written before the null check, so an update that arrives with no view still
		// shows once the view is rebuilt.
		ratioTmp=ratio;
		ratioStrTmp=((int) (ratio * 100)) + "%";
		// mRingView serves as the marker for a live view, since onDestroyView nulls it.
		if (mRingView != null) {
			mRingView.start(TIMER_LENGTH, ratio);
			textViewResult.setText(ratioStrTmp);
			// Same threshold as onCreateView: 0.49 shows sleep_des_0, 0.5 clears the text.
			if(ratio<0.5f){
				textViewDes.setText(R.string.sleep_des_0);
			}else{
				textViewDes.setText("");
			}
		}
	}

	/**
	 * Always cached, and written straight to the view while it exists.
	 */
	public void setValue(String value) {
		valueTmp=value;
		if(textViewValue!=null){
			textViewValue.setText(value);	
		}
		
	}
	/**
	 * Package-private, unlike the other views; set and hidden in onCreateView, and the battery
	 * handler keeps it hidden.
	 */
	ImageView imageViewSclock;

	/**
	 * Built with no Looper argument, so it runs on the looper of the thread that constructs the
	 * fragment; onEvent posts here so the view work happens on that thread rather than on the
	 * thread that posted the event.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// After onDestroyView nulls these fields, a queued message does nothing instead of
				// touching detached views.
				if (textViewBattery != null
						&& imageViewBattery != null) {
					textViewBattery.setVisibility(View.INVISIBLE);
					imageViewBattery.setVisibility(View.INVISIBLE);
					// Repeats the banding of onCreateView: hide, read BATTERY with default 100,
					// choose an icon, and reveal label and icon only for 0–20.
					int battery = getActivity().getSharedPreferences(
							"SPECTRE", Activity.MODE_PRIVATE).getInt("BATTERY",
							100);
					textViewBattery.setText("");
					if (battery > 60) {
						imageViewBattery.setImageDrawable(getResources()
								.getDrawable(R.drawable.icon_battery_100));
					} else if (battery > 40) {
						imageViewBattery.setImageDrawable(getResources()
								.getDrawable(R.drawable.icon_battery_75));
					} else if (battery > 20) {
						imageViewBattery.setImageDrawable(getResources()
								.getDrawable(R.drawable.icon_battery_50));
					} else if (battery >= 0) {
						textViewBattery.setVisibility(View.VISIBLE);
						imageViewBattery.setVisibility(View.VISIBLE);
						imageViewSclock.setVisibility(View.INVISIBLE);
						textViewBattery.setText(battery+"%");
						imageViewBattery.setImageDrawable(getResources()
								.getDrawable(R.drawable.icon_battery_25));
						
					} else {
						imageViewBattery.setImageDrawable(getResources()
								.getDrawable(R.drawable.icon_battery_00));
					}
				}

				break;
			default:
				break;
			}

		}

	};

	/**
	 * With the default thread mode this runs on whichever thread posted the event, so it only
	 * forwards message 1 to uiHandler.
	 */
	@Subscribe
	public void onEvent(ActivityFragment.BatteryEvent eventId) {
		Message msg = new Message();
		msg.what = 1;

		uiHandler.sendMessage(msg);

	}

}
