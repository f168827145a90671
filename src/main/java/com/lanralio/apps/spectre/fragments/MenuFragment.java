/*
 * Builds the side menu view. It shows the name of the user whose id is stored under USERID, read
 * from the local spectre_user table, and a battery icon picked from the level in the SPECTRE
 * preferences. Its entries either open other activities or pass an index to the host through
 * MenuFragmentCallback. onCreateView registers the fragment on the default EventBus and does the
 * first render; each BatteryEvent then posts message 1 to uiHandler, which redraws the battery
 * views and reloads the user name on the handler's thread. The host must set mSlidingMenu and
 * callback, since the menu, activity and help entries use them with no null check.
 */
package com.lanralio.apps.spectre.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.AccountActivity;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.activities.NotificationActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MenuFragment extends Fragment {

    ImageButton btnMenu;
    TextView textViewUserName;
    TextView textViewTimeSync;
    TextView textViewActivity;
    ImageView imageViewSclock;
    TextView textViewHelp;
    TextView textViewNotifications;
    TextView textViewAccount;
    public SlidingMenu mSlidingMenu;
    private TextView textViewBattery;
    private ImageView imageViewBattery;

    /**
     * Lets the host react to entries that stay on the same screen; this fragment passes 0 for the
     * activity entry and 4 for the help entry.
     */
    public interface MenuFragmentCallback {
        void clickMenu(int index);
    }

    public MenuFragmentCallback callback;

    public void setCallback(MenuFragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds the
     * fragment; onEvent may run on the posting thread, and routing through this handler keeps the
     * view updates on that looper.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case 1:
                    // Both views are null before the first onCreateView, and then the whole
                    // refresh, user name included, is skipped.
                    if (textViewBattery != null && imageViewBattery != null) {
                        // Hidden first so that only the 0 to 20 band below shows them again; every
                        // other level leaves them invisible.
                        textViewBattery.setVisibility(View.INVISIBLE);
                        imageViewBattery.setVisibility(View.INVISIBLE);
                        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                        // A missing key reads as 100, which falls in the top band. The bands are
                        // above 60, 41 to 60, 21 to 40, 0 to 20 and negative; for example 35 picks
                        // icon_battery_50 and stays hidden, while 15 shows "15%" with
                        // icon_battery_25.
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

                        // USERID defaults to 0 when absent and is turned into a string for the
                        // selection argument, so 7 becomes "7".
                        long userId = settings.getLong("USERID", 0);
                        // Opens a fresh helper and readable database for each message and closes
                        // both once the name is read.
                        MyDBHelper dbhelper = new MyDBHelper(getActivity());
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        Cursor cursor = db.rawQuery("select userName from spectre_user where _id =?", new String[]{userId + ""});
                        cursor.moveToFirst();
                        String userName = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();
                        // The name is refreshed along with the battery, so a changed userName in
                        // the table shows on the next battery event.
                        textViewUserName.setText(userName);
                    }
                    break;
            }
        }

    };

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers before inflating so battery events from here on reach onEvent; the
        // isRegistered check stops a second onCreateView on the same instance from registering
        // twice, which EventBus refuses with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        textViewUserName = (TextView) view.findViewById(R.id.textViewUserName);
        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        long userId = settings.getLong("USERID", 0);
        String watchVersion = settings.getString("watchversion", "");
        Log.i("watchVersion",watchVersion);
        MyDBHelper dbhelper = new MyDBHelper(getActivity());
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        String userName = "";
        String deviceId = "";
        // Columns come back in select order, so index 0 is userDeviceId and index 1 is userName.
        Cursor cursor = db.rawQuery("select userDeviceId,userName from spectre_user where _id =?", new String[]{userId + ""});
        cursor.moveToFirst();

        deviceId = cursor.getString(0);
        userName = cursor.getString(1);
        cursor.close();


        cursor = db.rawQuery("select deviceName from spectre_device where _id =?", new String[]{deviceId + ""});
        cursor.moveToFirst();
        cursor.getString(0);
        db.close();
        dbhelper.close();
        cursor.close();
        textViewUserName.setText(userName);


        // The listeners are field initialisers that run at construction, so they already exist
        // when they are attached here.
        textViewTimeSync = (TextView) view.findViewById(R.id.textViewTimeSync);
        textViewTimeSync.setOnClickListener(timeSyncClickListener);

        textViewActivity = (TextView) view.findViewById(R.id.textViewActivity);
        textViewActivity.setOnClickListener(activityClickListener);

        textViewHelp = (TextView) view.findViewById(R.id.textViewHelp);
        textViewHelp.setOnClickListener(helpClickListener);


        textViewAccount = (TextView) view.findViewById(R.id.textViewAccount);
        textViewAccount.setOnClickListener(accountClickListener);

        textViewNotifications = (TextView) view.findViewById(R.id.textViewNotifications);
        textViewNotifications.setOnClickListener(notificationsClickListener);

        btnMenu = (ImageButton) view.findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);
        textViewBattery = (TextView) view.findViewById(R.id.textViewBattery);
        imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);
        // Same banding as the handler, but here the 0 to 20 band also reveals imageViewSclock; the
        // handler never touches that icon, so it keeps the state set when the view was created.
        int battery = settings.getInt("BATTERY", 100);
        textViewBattery.setText(battery + "%");
        textViewBattery.setVisibility(View.INVISIBLE);
        imageViewBattery.setVisibility(View.INVISIBLE);

        imageViewSclock = (ImageView)view.findViewById(R.id.imageViewSclock);
        imageViewSclock.setVisibility(View.INVISIBLE);

        if (battery > 60) {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_100));
        } else if (battery > 40) {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_75));
        } else if (battery > 20) {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_50));
        } else if (battery >= 0) {
            textViewBattery.setVisibility(View.VISIBLE);
            imageViewBattery.setVisibility(View.VISIBLE);
            imageViewSclock.setVisibility(View.VISIBLE);
            textViewBattery.setText(battery + "%");
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_25));
        } else {
            imageViewBattery.setImageDrawable(getResources().getDrawable(R.drawable.icon_battery_00));
        }

        // Runtime permission checks only exist from API 23; below that, WRITE_EXTERNAL_STORAGE is
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionNotification = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionNotification != PackageManager.PERMISSION_GRANTED) {
                // commit writes NotificationFlag synchronously, so the flag is stored before the
                // permission dialog appears; 100 is the request code the result callback receives.
                SharedPreferences Iset = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                Iset.edit().putInt("NotificationFlag", 1).commit();
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }
        return view;
    }


    @Override
    public void onDestroyView() {
        // Unregistering stops onEvent from queuing further messages for this view.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // A battery message still queued then finds no views.
        textViewBattery = null;
        imageViewBattery = null;
        super.onDestroyView();
    }

    public static class ShowActivityEvent {
    }

    /**
     * Returns from the menu to the content view without choosing an entry.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mSlidingMenu.showContent();


        }
    };

    View.OnClickListener timeSyncClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Opens EditTimeActivity with an empty extras bundle and does not call showContent, so
            // the menu state is left as is.
            Intent intent = new Intent(getActivity(), EditTimeActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    View.OnClickListener activityClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reports index 0 to the host before closing the menu; the help entry closes first and
            // then reports 4.
            callback.clickMenu(0);
            mSlidingMenu.showContent();
        }
    };
    View.OnClickListener notificationsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts NotificationActivity with no extras and leaves the menu state as is.
            Intent intent = new Intent(getActivity(), NotificationActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener helpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mSlidingMenu.showContent();
            callback.clickMenu(4);


        }
    };

    View.OnClickListener accountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Follows the same pattern as the time-sync entry, opening AccountActivity with an
            // empty bundle.
            Bundle bundle = new Bundle();
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * The event's contents are ignored; the handler reads the level back from the SPECTRE
     * preferences, so the icon shows whatever BATTERY holds when the message runs.
     */
    @Subscribe
    public void onEvent(ActivityFragment.BatteryEvent eventId) {
        // Each event gets its own message, so several events in a row each trigger a full refresh,
        // database read included.
        Message msg = new Message();
        msg.what = 1;
        uiHandler.sendMessage(msg);
    }

}
