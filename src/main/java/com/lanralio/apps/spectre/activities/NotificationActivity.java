/*
 * Shows the notification list, and when a SynTimeEvent arrives on EventBus, sends the phone's
 * current time to the user's watch. The event posts message 3 to the main-looper ringHandler. That
 * case shows a spinner, finds the watch MAC through two local database lookups, and asks
 * FreebeeManager to retrieve the device with this activity as callback. FreebeeManager then
 * answers through deviceReady, which writes the set-time frame, or noDevice, which retries once
 * before showing a notice. readApi ends the exchange by disconnecting and posting the success
 * toast. The activity listens on EventBus from onCreate until onDestroy.
 */
package com.lanralio.apps.spectre.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.NotificationListAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    ImageButton btnMenu;
    ListView listView;
    NotificationListAdapter notificationListAdapter;

    /**
     * Shared instance from getInstance. Its callbacks reach this activity only after setCallback
     * in case 3.
     */
    FreebeeManager freebeeManager;

    private ProgressDialog loadingDialog;
    /**
     * Read from preferences as 0 when missing, and used as the spectre_user _id in case 3.
     */
    private long userId;

    private long deviceId;

    int autoTimeSynFlag = 0;
    View.OnClickListener menuClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    /**
     * 0 means the next "no device" result retries. Any other value means it shows the notice. The
     * counter is reset after the notice and after a successful exchange.
     */
    int bluetoothFailCounter = 0;
    /**
     * Empty until case 3 finds the device row. The retry in case 4 reuses whatever value is here.
     */
    String deviceMac = "";

    public int getAutoTimeSynFlag() {
        return autoTimeSynFlag;
    }

    public void setAutoTimeSynFlag(int autoTimeSynFlag) {
        this.autoTimeSynFlag = autoTimeSynFlag;
    }


    AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any earlier registration is dropped first, because EventBus raises an error when the
        // same subscriber registers twice.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_notification);

        btnMenu = (ImageButton) findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);

        listView = (ListView) findViewById(R.id.listView);
        notificationListAdapter = new NotificationListAdapter(this);
        listView.setAdapter(notificationListAdapter);
        listView.setOnItemClickListener(notificationClickListener);

        SharedPreferences settings = getSharedPreferences( "SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
        freebeeManager = FreebeeManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phonestate = ActivityCompat.checkSelfPermission(NotificationActivity.this, android.Manifest.permission.READ_PHONE_STATE);
            int smsstate = ActivityCompat.checkSelfPermission(NotificationActivity.this, android.Manifest.permission.RECEIVE_SMS);
            int contactsstate = ActivityCompat.checkSelfPermission(NotificationActivity.this, android.Manifest.permission.READ_CONTACTS);
            int writestate = ActivityCompat.checkSelfPermission(NotificationActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int locstate = ActivityCompat.checkSelfPermission(NotificationActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION );
            // If any of the five permissions is missing, NotificationFlag is stored as 1 and all
            // of them are requested with code 100.
            if (phonestate != PackageManager.PERMISSION_GRANTED || smsstate != PackageManager.PERMISSION_GRANTED || contactsstate != PackageManager.PERMISSION_GRANTED || writestate != PackageManager.PERMISSION_GRANTED || locstate != PackageManager.PERMISSION_GRANTED ) {
                settings.edit().putInt("NotificationFlag", 1).commit();
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh adapter on each resume replaces the one from onCreate rather than reusing it.
        notificationListAdapter = new NotificationListAdapter(this);
        listView.setAdapter(notificationListAdapter);

    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months run from 0, hence the +1 when the frame is built below.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        // The frame is "A0", then the year as four lowercase hex digits, then month, day, hour,
        // minute and second as two hex digits each, then "5A". For example, 14:05:09 contributes
        // "0e0509", and a Calendar month of 0 becomes "01".
        String api_set_time = "A0"+String.format("%04x",year)+String.format("%02x",month+1)+String.format("%02x",day)+String.format("%02x",hour)+String.format("%02x",min)+String.format("%02x",sec)+"5A";
        freebeeManager.writeApi(FreebeeManager.api_set_time, FreebeeManager.hexStringToByteArray(api_set_time));
    }

    @Override
    public void noDevice() {
        // Routed through ringHandler so the retry or notice logic in case 4 runs on the main
        // looper.
        Message message = new Message();
        message.what = 4;
        ringHandler.sendMessage(message);
    }

    @Override
    public void readApi(int apiCode, byte[] value) {
        // Any read reply ends the exchange. Neither apiCode nor value is inspected.
        endConnectDevice();
    }


    /**
     * Message codes: 3 starts a time sync, 2 shows a spinner, 1 dismisses it with a success toast,
     * and 4 handles a device that was not found.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Fetches the shared manager again before use.
                    freebeeManager = FreebeeManager.getInstance(NotificationActivity.this);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.d("SyncTimeActivity sleep","error");
                    }

                    loadingDialog = new ProgressDialog(NotificationActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    // The spinner is shown only while the activity is not finishing, so no dialog
                    // window is opened for an activity on its way out.
                    if(!NotificationActivity.this.isFinishing()){
                        loadingDialog.show();
                    }

                    // look up the user's device and its MAC address
                    MyDBHelper dbhelper = new MyDBHelper(NotificationActivity.this);
                    SQLiteDatabase db = dbhelper.getReadableDatabase();
                    Cursor cursor;
                    // Two-step lookup: the user row gives userDeviceId, and that device row gives
                    // deviceMac. With no user row, or no device row for it, the notice shows as
                    // for a watch out of reach.
                    cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{""+userId});
                    Log.d("kufuchung debug :","select userDeviceId from spectre_user where _id =?");
                    // With no user row, result is null, so the next query searches for the id
                    // "null", finds nothing and falls into the notice branch.
                    String result = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                    cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{""+result});
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        db.close();
                        dbhelper.close();
                        // Setting the counter to 1 makes case 4 show the notice at once instead of
                        // retrying with no MAC.
                        bluetoothFailCounter = 1;
                        ringHandler.sendEmptyMessage(4);
                        break;
                    }
                    // The device row's id is the numeric text of userDeviceId.
                    deviceId = Long.valueOf(result);
                    deviceMac = cursor.getString(0);
                    cursor.close();


                    // The callback must be set before retrieveDevice so that deviceReady or
                    // noDevice arrive here.
                    freebeeManager.setCallback(NotificationActivity.this);
                    freebeeManager.retrieveDevice(deviceMac);

                    db.close();
                    dbhelper.close();
                    break;

                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(NotificationActivity.this,R.string.time_sync_success,Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.d("SyncTimeActivity sleep ","error");
                    }
                    loadingDialog = new ProgressDialog(NotificationActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;

                case 4:
                    // Trace: the first noDevice, with the counter at 0, raises it to 1 and retries
                    // with the same MAC. A second noDevice then shows the notice and resets the
                    // counter to 0.
                    if(bluetoothFailCounter != 0){
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailCounter = 0;
                        new AlertDialog.Builder(NotificationActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null).show();
                    }else{
                        bluetoothFailCounter++;
                        freebeeManager.retrieveDevice(deviceMac);
                    }
                    break;
            }
        }
    };

    private void endConnectDevice(){
        // Resetting here gives the next sync its one retry again.
        bluetoothFailCounter = 0;
        if(freebeeManager != null){
            freebeeManager.disconnectDevice();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Message 1 dismisses the spinner again, a harmless repeat, and shows the success toast.
        Message message = new Message();
        message.what = 1;
        ringHandler.sendMessage(message);
    }
    /**
     * Empty marker type. Posting an instance to the default EventBus starts a time sync here.
     */
    public static class SynTimeEvent{
    }
    /**
     * EventBus's default thread mode runs this on the posting thread, and the message moves the
     * work onto the main looper.
     */
    @Subscribe
    public void onEvent(SynTimeEvent event){
        Message message = new Message();
        message.what = 3;
        ringHandler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so events stop once the activity is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private boolean exit = false;
    @Override
    public void onBackPressed() {

        // Same double-press rule as the launch screen: a second back press within 3000 ms moves
        // the task back instead of finishing.
        if(exit){
            moveTaskToBack(true);
        }
        else{

            Toast.makeText(this, R.string.press_back,Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }
}
