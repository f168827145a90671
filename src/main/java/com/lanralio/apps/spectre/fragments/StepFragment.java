/*
 * Shows a step ratio as a ring with a percentage label and a value string, plus a battery
 * indicator and an extra image shown only at low battery, read from the SPECTRE shared
 * preferences. setRingView and setValue store into static fields shared by all instances and
 * update views only while one exists, and onCreateView replays the stored values. Registration on
 * the default EventBus spans onCreateView to onDestroyView. Each BatteryEvent is posted as message
 * 1 to uiHandler, which redraws the indicator from the stored level.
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

public class StepFragment extends Fragment {
	//timer view
	private RingView mRingView;

	private final static int TIMER_LENGTH = 1;
	private TextView textViewResult;
	private TextView textViewValue;
	private TextView textViewBattery;
	/**
	 * These are static and always hold the latest values, so the next onCreateView shows them.
	 * They are shared by every StepFragment.
	 */
	private static float ratioTmp=0f;
	private static String ratioStrTmp="0%";
	private static String valueTmp="";
		private ImageView imageViewBattery;

	public static StepFragment newInstance() {
		StepFragment stepFragment = new StepFragment();
		return stepFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The guard keeps a repeated onCreateView from registering twice, which EventBus would
		// reject with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		View view = inflater.inflate(R.layout.fragment_step, container, false);
		mRingView = (RingView) view.findViewById(R.id.timer);
		textViewResult = (TextView) view.findViewById(R.id.textViewResult);
		textViewValue = (TextView) view.findViewById(R.id.textViewValue);
		textViewBattery = (TextView) view.findViewById(R.id.textViewBattery);
		imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);

		// Replays the cached ratio, label and value, so updates made while no view existed show up
		// in the new view.
		mRingView.start(TIMER_LENGTH,ratioTmp);
		textViewResult.setText(ratioStrTmp);
		textViewValue.setText(valueTmp);
		
		// A missing BATTERY key reads as 100, the top band, where the indicator stays hidden.
		int battery = getActivity().getSharedPreferences("SPECTRE",
				Activity.MODE_PRIVATE).getInt("BATTERY", 100);
		// The label gets the percentage at once, but it stays hidden unless the level falls in the
		// 0–20 band.
		textViewBattery.setText(battery+"%");

		
		textViewBattery.setVisibility(View.INVISIBLE);
		imageViewBattery.setVisibility(View.INVISIBLE);
		
				
		// imageViewSclock
		imageViewSclock = (ImageView) view.findViewById(R.id.imageViewSclock);
		imageViewSclock.setVisibility(View.INVISIBLE);
		
		// For example 45 fails battery > 60 and passes battery > 40, so it gets icon_battery_75
		// and stays hidden; only 0–20 becomes visible.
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
			// show a "SCLOCK"
			textViewBattery.setVisibility(View.VISIBLE);
			imageViewBattery.setVisibility(View.VISIBLE);		
			// In this band imageViewSclock is shown with the label and icon; at 20 the label reads
			// "20%".
			imageViewSclock.setVisibility(View.VISIBLE);
			
			textViewBattery.setText(battery+"%");
			imageViewBattery.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_battery_25));
			
		} else {
			imageViewBattery.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_battery_00));
		}
		
		return view;

	}

	public void setRingView(float ratio) {
		ratioTmp=ratio;
		// Truncates rather than rounds: 0.999 gives "99%".
		ratioStrTmp=((int) (ratio * 100)) + "%";
		// Unlike SleepFragment there is no description text to update; mRingView marks a live view
		// because onDestroyView nulls it.
		if (mRingView != null) {
			mRingView.start(TIMER_LENGTH, ratio);
			textViewResult.setText(ratioStrTmp);
		}
	}

	public void setValue(String value) {
		valueTmp=value;
		if(textViewValue!=null){
			textViewValue.setText(value);	
		}
		
	}
	/**
	 * Package-private and not cleared in onDestroyView; both onCreateView and the handler toggle
	 * it together with the battery views.
	 */
	ImageView imageViewSclock;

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

	@Subscribe
	public void onEvent(ActivityFragment.BatteryEvent eventId) {
		// Runs on the posting thread, so the redraw is handed to uiHandler as message 1.
		Message msg = new Message();
		msg.what = 1;

		uiHandler.sendMessage(msg);

	}

	/**
	 * Built with no Looper argument, so messages are handled on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Once onDestroyView nulls these, a queued message does nothing.
				if (textViewBattery != null
						&& imageViewBattery != null) {
					textViewBattery.setVisibility(View.INVISIBLE);
					imageViewBattery.setVisibility(View.INVISIBLE);
					// Hidden first and shown again only for 0–20, so a level rising above 20 hides
					// it.
					imageViewSclock.setVisibility(View.INVISIBLE);
					int battery = getActivity().getSharedPreferences(
							"SPECTRE", Activity.MODE_PRIVATE).getInt("BATTERY",
							100);
					// Same banding as onCreateView, with the default 100 when BATTERY is missing.
					textViewBattery.setText(battery+"%");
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
						imageViewSclock.setVisibility(View.VISIBLE);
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

}
