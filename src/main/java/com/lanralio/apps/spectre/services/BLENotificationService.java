/*
 * Sends phone alerts to a Bluetooth LE device. Static calls mark a pending call, SMS or other
 * notification, and a daemon timer polling every 500 ms starts a send when one is pending. A send
 * cancels the timer, finds the device's MAC through the stored user id in SQLite, and asks the
 * FreebeeManager singleton to connect to it. Once the device is ready, deviceReady writes the
 * command for the highest pending kind: call, then SMS, then other. Each readApi reply clears that
 * kind and writes the next, or ends with closeBLE. closeBLE, and any send that cannot start,
 * restart polling, and isSending keeps a second send from starting in between.
 */
package com.lanralio.apps.spectre.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.helpers.PhoneBroadcastReceiver;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Timer;
import java.util.TimerTask;

public class BLENotificationService extends Service implements FreebeeManager.FreebeeManagerCallback {

    /**
     * The running instance, set in onCreate.
     */
    public static BLENotificationService bLENotificationService;


    /**
     * True from the first start command until onDestroy.
     */
    public static boolean isStart = false;

    /**
     * Pending alert flags, set through the static receive methods. Each is cleared by readApi once
     * its command is answered, or by a poll that runs during a send. haveCall is also cleared when
     * the call stops ringing.
     */
    public static boolean haveCall = false;
    public static boolean haveSMS = false;
    public static boolean haveSNS = false;


    public static boolean isFront = false;

    /**
     * Last number seen ringing by MyPhoneStateListener. It is not cleared after the call, so it
     * keeps that number until the next ringing call.
     */
    public static String comingPhoneNumber = "";
    /**
     * Counts noDevice failures. It is reset to 0 only after the retry limit is passed, so failures
     * from earlier sends add up toward that limit.
     */
    int bluetoothFailcount = 0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        bLENotificationService = this;

        phoneListener=new MyPhoneStateListener();
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE makes the system call onCallStateChanged on each call state change;
        // onDestroy unregisters it with LISTEN_NONE.
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);

    }

    MyPhoneStateListener phoneListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // First poll after 500 ms, then every 500 ms. Each start command adds one more task to the
        // same timer. While a send is under way there is no timer, and closeBLE starts polling.
        if (timer != null) {
            timer.schedule(new BLETimerTask(), 500, 500);
        }
        isStart = true;

        // START_STICKY asks the system to recreate the service after it is killed; this method
        // does not read the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isStart = false;
        if (timer != null) {
            // During a send the field is null, so there is no timer to cancel.
            timer.cancel();
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }


    /**
     * Static, like the flags they set, so an alert that comes before the service runs waits for
     * its first poll.
     */
    public static void receiveCall() {
        haveCall = true;
    }

    public static void receiveSMS() {
        haveSMS = true;
    }

    public static void receiveNotification() {
        haveSNS = true;
    }


    /**
     * True from the poll that starts a send until closeBLE, or until sendNotificationBLE finds it
     * cannot start one. While it is true, no poll starts another send.
     */
    private boolean isSending = false;
    /**
     * A daemon timer, so its thread does not keep the process alive. The field is null for the
     * length of a send.
     */
    private Timer timer = new Timer(true);
    /**
     * MAC of the user's device, read again from the database at the start of each send; empty when
     * none is stored.
     */
    String deviceMac = "";

    // Polls for pending notifications and starts a send when none is in progress
    public class BLETimerTask extends TimerTask {
        public void run() {

            // A call flag is dropped once PhoneBroadcastReceiver no longer reports an incoming
            // call, so a call that stopped ringing before its send started is not shown.
            if (haveCall == true) {
                if (PhoneBroadcastReceiver.isIncoming == false) {
                    haveCall = false;
                }
            }
            if (isSending == false) {

                if (haveCall == true || haveSMS == true || haveSNS == true) {
                    isSending = true;
                    // Polling stops for the whole send, before it starts. closeBLE creates a new
                    // timer only when this field is null, and so does a send that never starts.
                    timer.cancel();
                    timer = null;
                    sendNotificationBLE();
                }
            } else {
                // A poll that runs while a send is in progress drops all pending alerts instead of
                // keeping them for the next send.
                haveSNS = false;
                haveSMS = false;
                haveCall = false;
            }

        }
    }


    /**
     * Finds the device to use and, if Bluetooth is on, asks FreebeeManager to find it; the answer
     * comes later through deviceReady or noDevice. It is called from a poll on the timer thread,
     * and again from noDevice for a retry.
     */
    private void sendNotificationBLE() {

        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db=dbhelper.getReadableDatabase();
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // With no stored user, id 0 is queried like any other id.
        long userId=settings.getLong("USERID", 0);

        try {
            // Two lookups: first the user's userDeviceId, then that device row's deviceMac. For
            // example, user 3 with userDeviceId "7" gives the MAC stored on device row 7.
            Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{userId + ""});
            // Stays 0 when the user has no device, and then device row 0 is queried.
            long deviceId = 0;
            // With no user row, or a user with no device, the MAC is empty and no send starts.
            String deviceIdString = cursor.moveToFirst() ? cursor.getString(0) : null;
            if (!TextUtils.isEmpty(deviceIdString)) {
                deviceId = Long.valueOf(deviceIdString);
            }
            cursor.close();
            cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{deviceId + ""});
            deviceMac = cursor.moveToFirst() ? cursor.getString(0) : "";
            cursor.close();
        }finally {
            db.close();
            dbhelper.close();
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {

            freebeeManager = FreebeeManager.getInstance(this);
            // When the manager already reports a connection, or no MAC is known, no connection is
            // started.
            if (freebeeManager.isConnect() || deviceMac.isEmpty()) {
                isSending = false;

            } else {

                // The callback is set before retrieveDevice so that deviceReady, noDevice and
                // readApi reach this service.
                freebeeManager.setCallback(this);
                freebeeManager.retrieveDevice(deviceMac);

            }

        } else {
            isSending = false;
        }

        // A send that did not start leaves the alerts pending, and polling goes on.
        if (!isSending) {
            resumePolling();
        }


    }


    FreebeeManager freebeeManager;

    @Override
    public void getDevice(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void deviceReady() {


        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Vibration stays on unless the setting has been turned off.
        Boolean vibration = settings.getBoolean(getString(R.string.vibration), true);


        if (haveCall == true) {
            Log.i("coming number",comingPhoneNumber.toString());
            Log.i("coming number", "" + comingPhoneNumber.length());
            if(comingPhoneNumber.length()>0) {
                // Matching uses only the last six characters. For "+15551234567" the pattern is
                // "%234567", so any stored number ending in 234567 matches; a number shorter than
                // six characters is used whole.
                String tempNumber=comingPhoneNumber.substring(Math.max(0, comingPhoneNumber.length() - 6), comingPhoneNumber.length());
                Log.i("calling", "select color from spectre_phone where number LIKE '%" +  tempNumber + "' ");

                MyDBHelper dbhelper = new MyDBHelper(this);
                SQLiteDatabase db=dbhelper.getWritableDatabase();
                try {
                    // When several rows match, the first one returned gives the colour.
                    Cursor cursor = db.rawQuery("select color from spectre_phone where number LIKE ?", new String[]{"%" + tempNumber});
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        String color = cursor.getString(0);
                        cursor.close();
                        Log.i("DBcolor", color);
                        if (color.equals("blue")) {
                            if (vibration) {
                                setCallBLE_Blue();
                            } else {
                                setCallBLE_BlueWithoutVibration();
                            }

                        } else if (color.equals("purple")) {
                            if (vibration) {
                                setCallBLE_Purple();
                            } else {
                                setCallBLE_PurpleWithoutVibration();
                            }

                        } else if (color.equals("yellow")) {
                            if (vibration) {
                                setCallBLE_Yellow();
                            } else {
                                setCallBLE_YellowWithoutVibration();
                            }

                        } else if (color.equals("cyan")) {
                            if (vibration) {
                                setCallBLE_Cyan();
                            } else {
                                setCallBLE_CyanWithoutVibration();
                            }

                        } else {
                            // Red, and any other colour, is shown as red, as for a number not in
                            // the list.
                            if (vibration) {
                                setCallBLE_Red();
                            } else {
                                setCallBLE_RedWithoutVibration();
                            }
                        }
                        Log.i("calling", "0");
                    } else {
                        cursor.close();
                        if (vibration) {
                            setCallBLE_Red();
                        } else {
                            setCallBLE_RedWithoutVibration();
                        }

                        Log.i("calling", "1");
                    }
                }finally {
                    dbhelper.close();
                    db.close();
                }

            }else{
                // With no known caller number, the call is shown as red.
                if (vibration) {
                    setCallBLE_Red();
                } else {
                    setCallBLE_RedWithoutVibration();
                }

            }

        } else if (haveSMS == true) {
            if (vibration) {
                setSMSBLE_Vibration();
            } else {
                setSMSBLE_WithoutVibration();
            }

        } else if (haveSNS == true) {
            if (vibration) {
                setSNSBLE_Vibration();
            } else {
                setSNSBLE_WithoutVibration();
            }

        } else {
            // The flags may have been cleared since the poll, for example by a call that stopped
            // ringing. Then there is nothing to write and the send ends.
            closeBLE();
        }


    }

    @Override
    public void noDevice() {
        if(bluetoothFailcount<5) {
            bluetoothFailcount++;
            // The send stays open for the retry, so polling does not start a second one.
            freebeeManager.disconnectDevice();
            sendNotificationBLE();
        }else{
            bluetoothFailcount=0;
            closeBLE();
        }
    }

    /**
     * Ends a send without touching the pending flags, so any still set start a new send at the
     * next poll.
     */
    private void closeBLE() {
        isSending = false;
        freebeeManager.disconnectDevice();
        resumePolling();
    }

    /** Starts the poll timer again if a send cancelled it. */
    private void resumePolling() {
        if (timer == null) {
            // A new Timer is made because a cancelled Timer cannot be scheduled again.
            timer = new Timer(true);
            timer.schedule(new BLETimerTask(), 500, 500);
        }
    }


    @Override
    public void readApi(int apiCode, byte[] data) {

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        Boolean vibration = settings.getBoolean(getString(R.string.vibration), true);


        if (apiCode == FreebeeManager.api_set_call) {
            haveCall = false;
            // The receiver's incoming state is reset too, so this call is no longer taken as
            // ringing.
            PhoneBroadcastReceiver.isIncoming = false;

            if (haveSMS == true) {
                if (vibration) {
                    setSMSBLE_Vibration();
                } else {
                    setSMSBLE_WithoutVibration();
                }
            } else if (haveSNS == true) {
                if (vibration) {
                    setSNSBLE_Vibration();
                } else {
                    setSNSBLE_WithoutVibration();
                }
            } else {
                closeBLE();
            }
        } else if (apiCode == FreebeeManager.api_set_sms) {
            haveSMS = false;
            if (haveSNS == true) {

                if (vibration) {
                    setSNSBLE_Vibration();
                } else {
                    setSNSBLE_WithoutVibration();
                }
            } else {
                closeBLE();
            }
        } else if (apiCode == FreebeeManager.api_set_sns) {
            haveSNS = false;
            closeBLE();
        } else {

            // An unknown code ends the send without clearing any flag, so the same alerts are sent
            // again from the next poll.
            closeBLE();
        }

    }


    private void setCallBLE() {

        String command = "6704001E895A";
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
        Log.i("Call coming ", command);
    }

    private void setSMSBLE() {
        String command = "6804001E8A5A";
        freebeeManager.writeApi(freebeeManager.api_set_sms, freebeeManager.hexStringToByteArray(command));
        Log.i("SMS coming ", command);
    }

    /**
     * Each writer below sends one fixed hex command, converted to bytes by FreebeeManager, under
     * the api code that readApi checks when the device answers. The vibration and non-vibration
     * forms differ only in the command string.
     */
    private void setSMSBLE_Vibration() {
        String command = "70059FFF1E315A";
        freebeeManager.writeApi(freebeeManager.api_set_sms, freebeeManager.hexStringToByteArray(command));
        Log.i("SMS coming ", command);
    }

    private void setSMSBLE_WithoutVibration() {
        String command = "70051FFF1EB15A";
        freebeeManager.writeApi(freebeeManager.api_set_sms, freebeeManager.hexStringToByteArray(command));
        Log.i("SMS coming ", command);
    }


    private void setSNSBLE() {

        String command = "6B04001E8D5A";
        freebeeManager.writeApi(freebeeManager.api_set_sns, freebeeManager.hexStringToByteArray(command));
        Log.i("SNS coming ", command);
    }

    private void setSNSBLE_Vibration() {

        String command = "7005AFFF1E415A";
        freebeeManager.writeApi(freebeeManager.api_set_sns, freebeeManager.hexStringToByteArray(command));
        Log.i("SNS coming ", command);
    }

    private void setSNSBLE_WithoutVibration() {

        String command = "70052FFF1EC15A";
        freebeeManager.writeApi(freebeeManager.api_set_sns, freebeeManager.hexStringToByteArray(command));
        Log.i("SNS coming ", command);
    }


    /**
     * The call colour writers all use api_set_call, and deviceReady picks one by the stored colour
     * and the vibration setting.
     */
    private void setCallBLE_YellowWithoutVibration() {
        String command;
        command = "70050FF01E925A";
        Log.i("calling", "yellow");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_RedWithoutVibration() {
        String command;
        command = "70050F001EA25A";
        Log.i("calling", "Red");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_BlueWithoutVibration() {
        String command;
        command = "7005000F1EA25A";
        Log.i("calling", "Blue");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_PurpleWithoutVibration() {
        String command;
        command = "70050F0F1EB15A";
        Log.i("calling", "Purple");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_GreenWithoutVibration() {
        String command;
        command = "70 05 00 F0 1E 83 5A";
        Log.i("calling", "Green");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_CyanWithoutVibration() {
        String command;
        command = "700500FF1E925A";
        Log.i("calling", "Cyan");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_Yellow() {
        String command;
        command = "70058FF01E125A";
        Log.i("callingB", "yellow " +command);
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_Red() {
        String command;
        command = "70058F001E225A";
        Log.i("calling", "Red");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_Blue() {
        String command;
        command = "7005800F1E225A";
        Log.i("calling", "Blue");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_Purple() {
        String command;
        command = "70058F0F1E315A";
        Log.i("calling", "Purple");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_Green() {
        String command;
        command = "700580F01E035A";
        Log.i("calling", "Green");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    private void setCallBLE_Cyan() {
        String command;
        command = "700580FF1E125A";
        Log.i("calling", "Cyan");
        freebeeManager.writeApi(freebeeManager.api_set_call, freebeeManager.hexStringToByteArray(command));
    }

    /**
     * Only the ringing state is used: it stores the incoming number for the colour lookup in
     * deviceReady. Idle and off-hook leave the number as it was.
     */
    public class MyPhoneStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber){
            switch(state){
                case TelephonyManager.CALL_STATE_IDLE:

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    comingPhoneNumber=incomingNumber;
                    Log.i("MyPhoneStateListener",incomingNumber);
            }
        }
    }

}
