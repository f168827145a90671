/*
 * Keeps the app's background parts running. Each start command restarts a loop on the service's
 * Handler that runs 30 seconds later and then every minute. The loop disables and re-enables the
 * NotificationMonitorService component, and starts BLEBackupService and NotificationMonitorService
 * when they are not among the running services. The same start replaces a 4-second timer that
 * passes ticks to checkConnectHandler, and a thread that draws a new randomCount every two
 * minutes. onDestroy stops all three.
 */
package com.lanralio.apps.spectre.services;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BLEService extends Service {

    static Ringtone ringtone;

    /**
     * True from the first start until onDestroy.
     */
    public static boolean isStart = false;

    private Handler handler = new Handler();
    private Handler handlerSound=new Handler();

    public static int PICTURE=1,FINDDEVICE=2,MUSIC=3;
    public static int commandMode=0;
    public static boolean camera_front=false;
    public static boolean music_open=false;

    /**
     * Set by randomThread, and 0 until its first round. Because it is static, it keeps its last
     * value after the service stops.
     */
    static int randomCount=0;

    String deviceMac = "";

    public static String product="";

    static int bleConnectStatus=0;
    static int watingForRepair=0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reached through super.onStartCommand. Every start command runs this again, and replaces the
     * showTime chain, the connect timer and the random thread of the one before.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        // Removing before posting keeps a single showTime chain; otherwise each start would add
        // another minute loop.
        handler.removeCallbacks(showTime);
        handler.postDelayed(showTime, 30000);

        isStart = true;

        // The old timer is cancelled and replaced, because a cancelled Timer cannot be scheduled
        // again.
        checkConnectTimer.cancel();
        checkConnectTimer = new Timer();
        checkConnectTimer.schedule(new DataTask(), 4000, 4000);



        if (randT != null) {
            // The interrupt wakes the old thread from its sleep, and its catch block returns.
            randT.interrupt();
        }
        randT = new Thread(new randomThread());
        randT.start();

        super.onStart(intent, startId);
    }


    Thread randT;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SERVICE_WHEN_BOOT", "BLEService onCreate() is invoked");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The base onStartCommand calls onStart, where the start work is done.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        handler.removeCallbacks(showTime);

        isStart = false;

        checkConnectTimer.cancel();
        randT.interrupt();
        super.onDestroy();
    }

    // Runs every minute: re-toggles the notification listener and keeps the helper services alive
    private Runnable showTime = new Runnable() {
        public void run() {
            Log.i("time:",new Date().toString());
            toggleNotificationListenerService();


            handler.postDelayed(this, 60000);
            isConnecting = false;

                if (isMyServiceRunning(BLEBackupService.class) == false) {
                    Log.i("BLEService:","start BLEBackupService");
                   Intent intentBLEService  =new Intent(BLEService.this,BLEBackupService.class);
                    startService(intentBLEService);
                }


                if (isMyServiceRunning(NotificationMonitorService.class) == false) {
                    Intent intentBLEService  =new Intent(BLEService.this,NotificationMonitorService.class);
                    startService(intentBLEService);
                }

        }
    };

    private void toggleNotificationListenerService() {
        PackageManager pm = getPackageManager();
        // The component is disabled and then enabled again in one pass. DONT_KILL_APP stops the
        // package manager from killing the app's process for the change.
        pm.setComponentEnabledSetting(new ComponentName(this, NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(this, NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


    Timer checkConnectTimer=new Timer();
    /**
     * Created with the service, so messages from DataTask are handled on the thread that created
     * it, not on the timer thread.
     */
    private Handler checkConnectHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };


    public class randomThread implements Runnable{
        @Override
        public void run() {
            while (true){
                try {
                    // Waits two minutes per round and then picks a value from 0 to 9999. An
                    // interrupt ends the thread.
                    Thread.currentThread().sleep(120000);
                    randomCount = new Random().nextInt(10000);
                    Log.i("BLEservice random",""+randomCount);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

            }
        }
    }

    /**
     * Runs every 4 seconds on checkConnectTimer's own thread and passes what=1 to
     * checkConnectHandler.
     */
    private class DataTask extends TimerTask {
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            checkConnectHandler.sendMessage(msg);
        }
    }

    BluetoothDevice targetDevice;
    BluetoothDevice deviceHID;
    Timer scanTimer=new Timer();
    Timer scanHIDTimer=new Timer();



    Thread scanT;


    Thread scanNearT;

    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();

    final ArrayList<BluetoothDevice> mAL=new ArrayList<BluetoothDevice>();

    Boolean isBonding=false;
    Boolean isScaning=false;
    Handler handlerBond = new Handler();
    Handler handlerBondHid = new Handler();



    Boolean isNewBonding=false;
    Boolean isConnecting=false;

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by full class name among the services ActivityManager reports as running;
        // Integer.MAX_VALUE asks for the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
