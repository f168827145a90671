/*
 * Runs a one-shot read from the watch each time the dashboard view is built. onCreateView looks up
 * the user's device id and MAC in SQLite, then asks the shared FreebeeManager to find that device,
 * with this fragment as the callback. The manager's answers are posted to watchHandler, which
 * works through a chain on the main thread: battery, then the day's counts, then the day's run,
 * each answer sending the next request. The last answer disconnects, upserts today's record and
 * fills the four pages. steps, calories and sleep are fields because they are read in one step and
 * used two steps later.
 */
package com.lanralio.apps.spectre.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.ActivityPageAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.DBConstants;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity dashboard. When its view is made it connects to the user's watch, reads the
 * battery, today's counts and today's run, stores them and shows them on the four pages.
 */
public class ActivityFragment extends Fragment implements FreebeeManager.FreebeeManagerCallback {

    /** Daily goals that turn the watch's counts into ring ratios. */
    public static final int STEP_GOAL = 10000;
    /**
     * showRecord divides each count by its goal. With these goals, 2500 m gives a run ring of 0.5,
     * and 600 kcal gives 1.5, which RingView draws as a full ring.
     */
    public static final int RUN_DISTANCE_GOAL = 5000;   // metres
    public static final int CALORIES_GOAL = 400;        // kcal
    public static final int SLEEP_GOAL = 480;           // minutes

    /**
     * MainActivity sets this before adding the fragment; the menu button uses it to open the menu.
     */
    public SlidingMenu mSlidingMenu;
    ImageButton btnMenu;
    ViewPager mViewPager;
    ActivityPageAdapter mAdapter;
    FreebeeManager freebeeManager;

    /**
     * Read from the SPECTRE preferences; it is 0 when no user id is stored.
     */
    long userId;
    String deviceId = "";
    String deviceMac = "";
    /**
     * Counts failed searches. The first noDevice retries once, and the second shows the notice and
     * resets the count to 0.
     */
    int bluetoothFailCounter = 0;
    /**
     * Filled when the counts answer arrives and held until the run answer, when saveRecord and
     * showRecord use them.
     */
    int steps, calories, sleep;

    /** Posted when the stored battery level changes; the pages and the menu redraw their band. */
    public static class BatteryEvent {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity, container, false);
        btnMenu = (ImageButton) view.findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The pages are nested inside this fragment, so they use the child fragment manager.
        mAdapter = new ActivityPageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(getActivity());
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Both lookups expect a matching row. The user row gives the device id, which is the key
        // for the device row that holds the MAC.
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
        cursor.moveToFirst();
        deviceId = cursor.getString(0);
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceId});
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);
        cursor.close();
        db.close();
        dbhelper.close();

        // The manager is a shared instance, so setting the callback here sends its later answers
        // to this fragment.
        freebeeManager = FreebeeManager.getInstance(getActivity());
        freebeeManager.setCallback(this);
        // Starts the search; the result comes back through deviceReady or noDevice.
        freebeeManager.retrieveDevice(deviceMac);
        return view;
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSlidingMenu.showMenu();
        }
    };

    /**
     * The found device is not used here; the read chain starts in deviceReady.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
    }

    @Override
    public void deviceReady() {
        // A successful connection clears the retry count, so a later failure gets its own retry.
        bluetoothFailCounter = 0;
        // First request of the chain. Its answer returns through readApi with api_get_battery as
        // the code.
        freebeeManager.writeApi(FreebeeManager.api_get_battery, FreebeeManager.hexStringToByteArray("4202005A"));
    }

    @Override
    public void noDevice() {
        // -1 marks the no-device case for the handler, so it must differ from every api code.
        watchHandler.sendEmptyMessage(-1);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // The api code travels as what and the bytes as obj. Posting to the main looper keeps all
        // view and fragment work on the main thread.
        watchHandler.sendMessage(watchHandler.obtainMessage(apiCode, data));
    }

    /**
     * The watch's answers arrive here on the main thread, each one asking for the next read:
     * battery, then today's counts, then today's run. Numbers are read from the hex string.
     */
    private Handler watchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Answers that arrive after the fragment is detached are dropped, because getActivity
            // and getText need an attached fragment.
            if (!isAdded()) {
                return;
            }
            // The -1 message carries no bytes, so data is null in that branch and is not read.
            byte[] data = (byte[]) msg.obj;
            if (msg.what == -1) {
                // On the first failure the count is 0, so it becomes 1 and the search repeats. On
                // the second failure the count is 1, so the notice shows and the count returns to
                // 0.
                if (bluetoothFailCounter != 0) {
                    bluetoothFailCounter = 0;
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getText(R.string.notice))
                            .setMessage(R.string.no_device_find)
                            .setPositiveButton(getText(R.string.confirm), null)
                            .show();
                } else {
                    bluetoothFailCounter++;
                    freebeeManager.retrieveDevice(deviceMac);
                }
            } else if (msg.what == FreebeeManager.api_get_battery) {
                int battery = FreebeeManager.byteArrayToInt(data, 4, 6);
                // commit writes synchronously before BatteryEvent is posted, so listeners that
                // read BATTERY see the new value.
                getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE).edit().putInt("BATTERY", battery).commit();
                EventBus.getDefault().post(new BatteryEvent());
                // Each request is sent only from the previous answer, so the three reads never
                // overlap.
                freebeeManager.writeApi(FreebeeManager.api_get_record_now, FreebeeManager.hexStringToByteArray("B002005A"));
            } else if (msg.what == FreebeeManager.api_get_record_now) {
                steps = FreebeeManager.byteArrayToInt(data, 4, 12);
                calories = FreebeeManager.byteArrayToInt(data, 12, 16);
                sleep = FreebeeManager.byteArrayToInt(data, 16, 20);
                freebeeManager.writeApi(FreebeeManager.api_get_run_record_now, FreebeeManager.hexStringToByteArray("B102005A"));
            } else if (msg.what == FreebeeManager.api_get_run_record_now) {
                int runDistance = FreebeeManager.byteArrayToInt(data, 4, 12);
                int runTime = FreebeeManager.byteArrayToInt(data, 12, 20);
                // The run answer ends the chain, and the connection closes before the data is
                // saved and shown.
                freebeeManager.disconnectDevice();
                saveRecord(runDistance, runTime);
                showRecord(runDistance, runTime);
            }
        }
    };

    /** Keeps one spectre_record row per user and day, updated on each read. */
    private void saveRecord(int runDistance, int runTime) {
        // Uses the default time zone; this date plus userId identifies the day's row.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ContentValues values = new ContentValues();
        // Every value is stored as a string, matching the string arguments used in the update's
        // where clause.
        values.put(DBConstants.RECORD_USER_ID, "" + userId);
        values.put(DBConstants.RECORD_DEVICE_ID, deviceId);
        values.put(DBConstants.RECORD_DATE, today);
        values.put(DBConstants.RECORD_STEP, "" + steps);
        values.put(DBConstants.RECORD_CALORIES, "" + calories);
        values.put(DBConstants.RECORD_SLEEP, "" + sleep);
        values.put(DBConstants.RECORD_RUN_DISTANCE, "" + runDistance);
        values.put(DBConstants.RECORD_RUN_TIME, "" + runTime);
        MyDBHelper dbhelper = new MyDBHelper(getActivity());
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Tries an update first; zero rows changed means this user has no row for today, so one is
        // inserted. A second read on the same day overwrites the first.
        int updated = db.update(DBConstants.RECORD_TABLE_NAME, values,
                DBConstants.RECORD_USER_ID + "=? and " + DBConstants.RECORD_DATE + "=?",
                new String[]{"" + userId, today});
        if (updated == 0) {
            db.insert(DBConstants.RECORD_TABLE_NAME, null, values);
        }
        db.close();
        dbhelper.close();
    }

    private void showRecord(int runDistance, int runTime) {
        // Float division keeps the fraction: 7500 steps gives 0.75.
        mAdapter.getStepFragment().setRingView(steps / (float) STEP_GOAL);
        mAdapter.getStepFragment().setValue("" + steps);
        mAdapter.getRunFragment().setRingView(runDistance / (float) RUN_DISTANCE_GOAL);
        // runTime is split by 60 with two-digit seconds. runDistance 2500 and runTime 754 show
        // "2500 m  12:34".
        mAdapter.getRunFragment().setValue(String.format("%d m  %d:%02d", runDistance, runTime / 60, runTime % 60));
        mAdapter.getCaloriesFragment().setRingView(calories / (float) CALORIES_GOAL);
        mAdapter.getCaloriesFragment().setValue(calories + " kcal");
        mAdapter.getSleepFragment().setRingView(sleep / (float) SLEEP_GOAL);
        // A sleep of 425 shows "7h 05m" and gives a ring ratio of about 0.89.
        mAdapter.getSleepFragment().setValue(String.format("%dh %02dm", sleep / 60, sleep % 60));
    }
}
