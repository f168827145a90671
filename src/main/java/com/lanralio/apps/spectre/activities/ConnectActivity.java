/*
 * Finds a watch over Bluetooth, connects to it, waits for the user to confirm on the watch, then
 * saves the device and pushes user settings before moving to the next screen. Each resume starts a
 * scan through the rescan button; ScanTimerTask ends it after 6 s, and scanHandler then shows the
 * no-watch view, auto-connects the single device found, or shows the device list. FreebeeManager
 * reports results through the callback methods, and readApi walks a fixed chain in which each
 * reply sends the next command. Timer and worker threads pass their view updates to the main
 * thread through the three handlers, which share isConnected, listRowArray and the target device
 * fields.
 */
package com.lanralio.apps.spectre.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.ConnectDeviceListAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
  *連接手錶/尋找手錶頁面
  */
public class ConnectActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{

    /**
     * Same action string the platform uses for its Bluetooth settings screen; checkBluetooth opens
     * it when the adapter is off.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS ="android.settings.BLUETOOTH_SETTINGS";

    /**
     * Read once in initLayout from the intent extras; together with fromHelp1 it decides whether
     * readApi sends the time-sync command, and goNext passes both on to the next screen.
     */
    boolean fromRegister;       //如果fromRegister為true，代表使用者從註冊頁進到本頁達連接動情
    boolean fromHelp1;          //如果fromHelp1為true，代表使用者從SyncTimeActivity頁進到本頁達連接動情

    //Layout
    ImageView imageViewOrangeCoil;      //(畫面)橘色運動圈
    ImageView imageViewWhiteCoil;       //(畫面)白色運動圈
    RelativeLayout relativeLayoutNoWatch;    //(畫面)無手錶NoWatch按鈕
    ListView listView;                  //(畫面)裝置清單ListView
    Button rescanButton;                //(畫面)重新掃描
    ImageButton backButton;             //(畫面)回上頁ImageButton

    RotateAnimation rotateAnimOrange;   //橘色運動圈動畫
    RotateAnimation rotateAnimWhite;    //白色運動圈動畫
    /**
     * Set just before each connectDevice call and cleared when a connection is given up, so a list
     * tap or auto-connect does not start a second connection while one is pending.
     */
    boolean isConnected=false;          //目前是否有使用BLUETOOTH裝置
    boolean isAnimationRuning=false;    //動畫是否正在執行
    private ProgressDialog loadingDialog;     //loading畫面
    private ProgressDialog checkingDialog;    //等待手錶按鈕按下畫面
    Thread progressDialogCountDownT;    //倒數計時畫面執行緒
    FreebeeManager freebeeManager;      //FreebeeManager的引用
    String targetName;                  //目標裝置的型號
    String targetMAC;                   //目標裝置的MAC位址
    BluetoothDevice reDevice;           //目標裝置
    Timer scanTimer;                    //掃描計時器 
    ArrayList<BluetoothDevice> listRowArray = new ArrayList<BluetoothDevice>();   //掃描到的BLUETOOTH裝置清單
    ConnectDeviceListAdapter connectDeviceListAdapter;        //能顯示掃描BLUETOOTH裝置清單的adapter
    Timer checkButtonTimer;        //等待手錶按鈕按下計時器
    /**
     * At 1 or more the first hour-range command goes out with flag byte 01, and at 2 or more the
     * second one does too; below that the flag byte is 00.
     */
    int timeCount=0;               //目前設定幾段整點稱動
    int sleeptimeCount=0;          //目前設定幾段睡眠時間
    /**
     * Set to 1 by the first noDevice retry and back to 0 only by deviceReady, so while it is 1 the
     * next failure shows the error instead of retrying.
     */
    int bluetoothFailCounter=0;    //連接藍芽失敗次數計數

    /**
    按下ck鈕會開始倒數
      */
    int total = 0;

    /**
    睡眠模式
      */
    boolean isSuspendMode =false;

    /**
     * Set true in readApi when the watch version starts with either the v01 or the v02 prefix, and
     * never set back to false here; when true, the stride reply leads to time sync instead of the
     * sleep command.
     */
    boolean isV02 =false;

    /**
     * The on-screen back button finishes the activity, unlike the system back key handled in
     * onBackPressed.
     */
    View.OnClickListener backClickListener =new View.OnClickListener(){

        public void onClick(View v) {
            finish();
        }
    };
    //建立Thread
    public class auto_connect implements Runnable {

        /**
         * Runs off the main thread, so the loading dialog is requested through loadingHandler
         * instead of shown here. It reads index 0 after the pause, so the list must still hold the
         * device; a rescan in between empties it, and then nothing is connected.
         */
        public void run() {
            try {
                Thread.sleep(300);
                if (listRowArray.isEmpty()) {
                    return;
                }
                Message msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);
                BluetoothDevice device = listRowArray.get(0);
                reDevice = listRowArray.get(0);
                targetMAC = device.getAddress();
                targetName = device.getName();
                if (!isConnected) {
                    isConnected = true;
                    freebeeManager.connectDevice(device);
                }
            } catch ( InterruptedException e ) {
                Log.d("ConnectActivity" , "Thread error");
            }
        }
    }

    Thread auto_connect_T;       //自動連接Thread

    /**
     * Runs on the main thread, so stopScan, called from the timer thread or from a list tap, sends
     * message 1 here instead of touching the views itself.
     */
    private Handler scanHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //停止動畫,將重新掃描可按鈕,並將回上頁按鈕顯示
                    stopConnectAnimation();
                    rescanButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    //如果沒有掃描到任何裝置 顯示NoWatch按鈕
                    //如果只掃描到一個裝置 自動連接
                    //如果超過一個裝置顯示ListView
                    if(listRowArray.size() == 0){
                        relativeLayoutNoWatch.setVisibility(View.VISIBLE);
                    }else if(listRowArray.size()==1) {
                        //無論是甚麼裝置 只要只有一個則開始自動連接
                        auto_connect_T = new Thread(new auto_connect());
                        // Connecting runs on a worker thread so its 300 ms pause does not block
                        // the UI.
                        auto_connect_T.start();
                    } else if(listRowArray.size()>1){
                        //進到這裏一定是有兩個以上BLUETOOTH裝置
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Also run by onResume through performClick, so every return to this screen starts a fresh 6 s
     * scan.
     */
    View.OnClickListener rescanClickListener =new View.OnClickListener(){

        /*重新掃描
        *按鈕，可以點選的重新掃描列表
        *點選後動畫再次開始，列表再次顯示
        */

        @Override
        public void onClick(View v) {
            isConnected=false;
            //關閉NoWatch按鈕,移空澤BLUETOOTH列表,重整列表
            relativeLayoutNoWatch.setVisibility(View.GONE);
            listRowArray.clear();
            connectDeviceListAdapter.notifyDataSetChanged();
            //隱藏重新掃描按鈕
            rescanButton.setVisibility(View.GONE);
            //設定計時器
            // A scan timer left from an earlier scan is cancelled before it is replaced.
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            scanTimer = new Timer();
            // First run comes after 6000 ms; stopScan cancels this timer, so the 6000 ms period
            // never gets to start a second run.
            scanTimer.schedule(new ScanTimerTask(), 6000, 6000);
            //開啟動畫
            startConnectAnimation();
            //開始掃描
            startScan();
        }

    };

    AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener(){

        /*選定裝置/連結動作
        *選擇列表裡的裝置項目
        *選完後連接進行
        */
        public void onItemClick(AdapterView<?> recyclerView, View view, int position, long id) {

            //停止掃描
            stopScan();
            Message msg = new Message();
            msg.what = 1;
            // The spinner stays up until deviceReady closes it or a second noDevice failure does.
            loadingHandler.sendMessage(msg);
            // position is used directly on listRowArray, the list the adapter was built with.
            final BluetoothDevice device = listRowArray.get(position);
            //判斷需要先保留此次連結的裝置,因為可能需要再次連接
            reDevice = listRowArray.get(position);
            //存取此次連結的裝置,裝置名字,MAC
            targetMAC = device.getAddress();
            targetName = device.getName();
            //如果還沒有連接任何裝置
            if (!isConnected) {
                isConnected = true;
                //進行連接,會執行deviceReady或noDevice
                freebeeManager.connectDevice(device);
            }

        }

    };

    /**
     * Message 1 shows a fresh loading spinner, 2 closes it after a good connect, and 3 handles a
     * failed connect.
     */
    private Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Any earlier spinner is closed first, so repeated requests leave only one on
                    // screen.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new ProgressDialog(ConnectActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    // Skipped once the activity is finishing, so no dialog is shown on a closing
                    // screen.
                    if(!isFinishing()) loadingDialog.show();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    //loadingDialog結束動畫
                    bluetoothFailCounter =0;
                    break;
                case 3:
                    //如果bluetoothFailCounter !=0表示已重新連接過一次,顯示錯誤
                    if(bluetoothFailCounter !=0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        //重置連接,清空BLUETOOTH列表,重整列表
                        isConnected = false;
                        Log.i("ConnectActivity", "case 3 cant connect");
                        listRowArray.clear();
                        connectDeviceListAdapter.notifyDataSetChanged();

                        //提示error
                        new AlertDialog.Builder(ConnectActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null)
                                .show();
                    }else{
                        //第一次連結BLUETOOTH失敗 重新進行連接
                        Log.i("ConnectActivity", "case 3 cant connect re");
                        bluetoothFailCounter++;
                        isConnected = false;
                        if (!isConnected){
                            isConnected = true;
                            freebeeManager.connectDevice(reDevice);
                        }
                    }
                    break;
            }
        }
    };

    private Handler checkHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (checkingDialog != null) {
                        checkingDialog.dismiss();
                    }
                    checkingDialog = new ProgressDialog(ConnectActivity.this);
                    checkingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    checkingDialog.setMessage(getString(R.string.push_button)+"...60s");
                    checkingDialog.setIndeterminate(true);
                    checkingDialog.setCanceledOnTouchOutside(false);
                    // Cancel stops every part of the wait (the 60 s timer, the connection and the
                    // countdown thread) and frees isConnected for a new pick.
                    checkingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkButtonTimer.cancel();
                            freebeeManager.disconnectDevice();
                            progressDialogCountDownT.interrupt();
                            isConnected = false;
                        }
                    });

                    // A new countdown thread starts for each dialog; the field keeps only the
                    // latest, which the cancel button, message 2 and onResume interrupt.
                    progressDialogCountDownT = new Thread(new ProgressThread());
                    progressDialogCountDownT.start();
                    if(!isFinishing()) checkingDialog.show();
                    break;
                case 2:
                    // Message 2 comes from a confirm reply or from stopCheckButton when the 60 s
                    // timer runs out.
                    progressDialogCountDownT.interrupt();
                    if (checkingDialog != null) {
                        checkingDialog.dismiss();
                    }
                    break;
                case 3:
                    if (checkingDialog != null) {
                        checkingDialog.dismiss();
                    }
                    //checkingDialog結束動畫
                    isConnected =false;
                    listRowArray.clear();
                    connectDeviceListAdapter.notifyDataSetChanged();
                    //重設等待手錶按鈕進度及連結狀態,重置列表
                    break;
                case 4:
                    // total is written by ProgressThread and read here on the main thread as each
                    // tick arrives.
                    checkingDialog.setMessage(getString(R.string.push_button)+"..."+total+"s");
                    //更新倒數秒數
                    break;
            }
        }
    };

    /**
     * Counts total down from 60, one step every 900 ms, posting message 4 each time, and stops
     * after the pass that finds total at 0. 60 steps × 900 ms is 54 s, a little under the 60 000
     * ms CheckButtonTimerTask delay.
     */
    private class ProgressThread implements Runnable {
        static final int DONE = 0;
        static final int RUNNING = 1;
        int mState;

        public void run() {
            mState = RUNNING;
            total = 60;
            while (mState == RUNNING) {
                try {
                    Thread.sleep(900);
                } catch (InterruptedException e) {
                    Log.e("ERROR", "Thread was Interrupted");
                    mState = DONE;
                }
                if (total > 0) {
                    //更新頁面
                    total--;
                    Message msg = new Message();
                    msg.what = 4;
                    checkHandler.sendMessage(msg);
                }else{
                    Message msg = new Message();
                    msg.what = 4;
                    checkHandler.sendMessage(msg);
                    mState = DONE;
                }
            }
        }
    }

    /**
     * Runs on the Timer thread; stopScan cancels this same timer, so it runs once per scan.
     */
    class ScanTimerTask extends TimerTask {
        public void run() {
            //掃描時間到 停止掃描
            stopScan();
        }
    }

    /**
     * Runs once, 60 s after deviceReady, unless a confirm reply or the cancel button cancels the
     * timer first.
     */
    class CheckButtonTimerTask extends TimerTask {
        public void run() {
            //等待壓按鈕時間到 停止等待
            stopCheckButton();
        }
    }

    /**
     * True for 3 s after a first back press; a second press in that window moves the task to the
     * background.
     */
    private boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        initLayout();
    }

    /**
     * Prompts only when an adapter exists and is switched off; confirming opens the system
     * Bluetooth settings, and coming back from there resumes this activity, which starts a new
     * scan.
     */
    private void checkBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                                return;
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel),null)
                        .show();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkBluetooth();
        // A pending watch-button dialog is closed and its countdown stopped, since the connection
        // state is reset just below.
        if(checkingDialog !=null) {
            checkingDialog.dismiss();
            progressDialogCountDownT.interrupt();
        }
        isConnected =false;
        // performClick runs rescanClickListener, so each resume clears the list and scans again.
        rescanButton.performClick();
    }

    void initLayout(){
        // Expects the intent to carry extras; both flags default to false when their keys are
        // absent.
        Bundle bundle = this.getIntent().getExtras();
        fromHelp1 = bundle.getBoolean("fromHelp1", false);
        fromRegister = bundle.getBoolean("fromRegister", false);

        //抓到layout元件
        imageViewOrangeCoil = (ImageView) findViewById(R.id.imageViewOrangeCoil);
        imageViewWhiteCoil = (ImageView) findViewById(R.id.imageViewWhiteCoil);

        relativeLayoutNoWatch = (RelativeLayout) findViewById(R.id.relativeLayoutNoWatch);
        listView = (ListView) findViewById(R.id.listView);

        rescanButton = (Button)findViewById(R.id.buttonRescan);
        rescanButton.setOnClickListener(rescanClickListener);

        // The manager comes from getInstance, and setCallback makes this activity the receiver of
        // its device and reply callbacks.
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);

        connectDeviceListAdapter = new ConnectDeviceListAdapter(this, listRowArray);
        listView.setAdapter(connectDeviceListAdapter);
        listView.setOnItemClickListener(deviceItemClickListener);

        // TimeCount later picks the flag bytes of the hour-range commands in readApi.
        SharedPreferences settings = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
        timeCount = settings.getInt("TimeCount", 0);
        sleeptimeCount = settings.getInt("SleepTimeCount", 0);

        backButton =(ImageButton)findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);
    }

    /**
     * Any live connection is dropped before scanning; the list and back button stay hidden until
     * scanHandler shows the result.
     */
    void startScan(){
        startConnectAnimation();
        listRowArray.clear();
        //檢查FreebeeManager是否有在連接
        freebeeManager = FreebeeManager.getInstance(this);
        freebeeManager.setCallback(this);
        if(freebeeManager.isConnect()){
            freebeeManager.disconnectDevice();
        }

        freebeeManager.startScan();
        listView.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
    }

    void startConnectAnimation(){
        isAnimationRuning =true;
        // -360*1200 degrees over 3600*1000 ms is 1200 counterclockwise turns in an hour, one every
        // 3 s around the image centre, so the coil keeps spinning through any scan.
        rotateAnimOrange = new RotateAnimation(0, -360*1200,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimOrange.setInterpolator(new LinearInterpolator());
        rotateAnimOrange.setDuration(3600*1000);
        rotateAnimOrange.setFillAfter(true);
        imageViewOrangeCoil.setAnimation(rotateAnimOrange);
        rotateAnimOrange.start();

        // 360*3600 degrees over the same hour is one clockwise turn per second, pivoting on the
        // image's top-left corner since both pivot values are 0.
        rotateAnimWhite = new RotateAnimation(0, 360*3600,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f
        );
        rotateAnimWhite.setInterpolator(new LinearInterpolator());
        rotateAnimWhite.setDuration(3600*1000);
        rotateAnimWhite.setFillAfter(true);
        imageViewWhiteCoil.setAnimation(rotateAnimWhite);
        rotateAnimWhite.start();
    }

    /**
     * startConnectAnimation must have run first, as both animations are cancelled without a null
     * check.
     */
    void stopConnectAnimation(){
        isAnimationRuning =false;
        rotateAnimOrange.cancel();
        rotateAnimWhite.cancel();
    }

    /**
     * Runs on the CheckButtonTimer thread; the dialog is closed through checkHandler and the
     * connection dropped, but the device list is kept.
     */
    void stopCheckButton(){
        Message msg = new Message();
        msg.what = 2;
        checkHandler.sendMessage(msg);
        isConnected =false;
        freebeeManager.disconnectDevice();
    }

    /**
     * Called from the scan timer and from a list tap; scanTimer must already exist. The result is
     * shown by scanHandler on the main thread.
     */
    void stopScan(){
        freebeeManager.stopScan();
        scanTimer.cancel();

        Message msg = new Message();
        msg.what = 1;
        scanHandler.sendMessage(msg);
    }

    /**
      *FreebeeManagerCallback
      */
    public void getDevice(BluetoothDevice device) {
        // Called by the manager for each device found; notifyDataSetChanged redraws the list from
        // the new contents.
        Log.i("get Divece", device.getName());
        listRowArray.add(device);
        connectDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void deviceReady() {
        Log.i("ready","ready");
        // Sends 2 to loadingHandler, which closes the spinner and resets the failure counter; the
        // confirm request and the 60 s wait follow.
        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);
        //CA02015A-making confirmation
        String command="CA02015A";
        // The reply to this write arrives in readApi under api_check_confirm and decides whether
        // the device is saved.
        freebeeManager.writeApi(FreebeeManager.api_check_confirm, FreebeeManager.hexStringToByteArray(command));

        Message checkMsg = new Message();
        checkMsg.what = 1;
        checkHandler.sendMessage(checkMsg);

        //設定計時器
        checkButtonTimer = new Timer();
        // Gives the user 60 s to press the watch button. If no confirm reply comes,
        // stopCheckButton closes the dialog and disconnects. readApi cancels this timer on any
        // confirm reply, and so does the dialog's cancel button.
        checkButtonTimer.schedule(new CheckButtonTimerTask(), 60000);
    }

    public void noDevice() {
        // Each failed connect goes to loadingHandler case 3, which retries once with reDevice and
        // shows an error on the next failure.
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    private void setPersonalData(){
        int height,weight,age;
        String birthdayStr;
        // The help flow reads the stored user; other flows take values from the intent, falling
        // back to 170, 60 and a fixed birthday string when keys are missing.
        if(fromHelp1){
            SharedPreferences settings = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
            long userId = settings.getLong("USERID",0);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // The row is found by the USERID saved in preferences; height and weight are stored as
            // text and parsed to integers here.
            Cursor cursor = db.rawQuery("select height,weight,birth from spectre_user where _id =?", new String[]{userId + ""});
            cursor.moveToFirst();
            height=Integer.valueOf(cursor.getString(0));
            weight=Integer.valueOf(cursor.getString(1));
            birthdayStr=cursor.getString(2);
            db.close();
            dbhelper.close();
            cursor.close();

            Calendar dateBirth = new GregorianCalendar();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date birthday = null;
            try {
                birthday = formatter.parse(birthdayStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateBirth.setTime(birthday);
            Calendar today = Calendar.getInstance();

            // Age is the year difference, less one if this year's birthday is still ahead: a
            // difference of 34 with the birthday not yet reached gives 33.
            age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
            dateBirth.add(Calendar.YEAR, age);

            if (today.before(dateBirth)) {
                age--;
            }
        }else{
            Bundle bundle = this.getIntent().getExtras();
            height = bundle.getInt("height", 170);
            weight = bundle.getInt("weight", 60);
            birthdayStr = bundle.getString("birthday", "01/01/1990");

            Calendar dateBirth = new GregorianCalendar();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date birthday = null;
            try {
                birthday = formatter.parse(birthdayStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateBirth.setTime(birthday);
            Calendar today = Calendar.getInstance();

            age = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
            dateBirth.add(Calendar.YEAR, age);

            if (today.before(dateBirth)) {
                age--;
            }
        }
        // Height, weight and age each become two lowercase hex digits, e.g. 170 → aa and 60 → 3c,
        // so each must stay within 0 to 255 to fit its field. The reply comes back as
        // api_set_settings and starts the version query.
        String command2="630A01"+String.format("%02x",height)+String.format("%02x",weight)+"0000"+String.format("%02x",age)+"00006D5A";
        freebeeManager.writeApi(FreebeeManager.api_set_settings, FreebeeManager.hexStringToByteArray(command2));
    }

    public void readApi(int apiCode, byte[] bytes) {

        // Each reply triggers the next write, so the order is fixed: confirm, settings, version,
        // first and second hour range, stride, then either sleep and suspend check or time sync,
        // ending in goNext or SyncTimeActivity.
        if(apiCode== FreebeeManager.api_check_confirm){
            String hexConfirmString = FreebeeManager.byteArrayToHexString(bytes);
            Log.i("check_confirm", hexConfirmString);
            // Only this exact reply with a non-empty target MAC counts as a press on the watch;
            // any other reply goes to the else branch and drops the connection.
            if(hexConfirmString.equals("CA0301015A") && !targetMAC.isEmpty()) {
                Message msg = new Message();
                msg.what = 2;
                checkHandler.sendMessage(msg);

                // This spinner stays up through the settings chain until goNext closes it.
                Message loadingMsg = new Message();
                loadingMsg.what = 1;
                loadingHandler.sendMessage(loadingMsg);

                checkButtonTimer.cancel();

                Bundle bundle = this.getIntent().getExtras();
                long userId = bundle.getLong("userId", 0);

                // The help flow takes the user id from preferences instead of the extras.
                if (fromHelp1) {
                    SharedPreferences settings = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
                    userId = settings.getLong("USERID", 0);
                }

                MyDBHelper dbhelper = new MyDBHelper(this);
                SQLiteDatabase db = dbhelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("deviceMac", targetMAC);
                values.put("deviceName", targetName);
                values.put("deviceUserId", userId + "");
                // The new device row id is then stored on the user row as userDeviceId, linking
                // the user to this watch.
                long deviceId = db.insert("spectre_device", null, values);
                values.clear();
                values.put("userDeviceId", deviceId + "");
                db.update("spectre_user", values, "_id=" + userId, null);
                db.close();
                dbhelper.close();

                SharedPreferences settings = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
                // commit writes ISREGISTER and USERID synchronously, before the settings chain
                // continues.
                settings.edit().putBoolean("ISREGISTER", true).putLong("USERID", userId).commit();

                setPersonalData();
            }else{
                Message msg = new Message();
                msg.what = 2;
                checkHandler.sendMessage(msg);
                //重置連接
                isConnected = false;
                Log.i("ConnectActivity", "case 3 cant connect");
                listRowArray.clear();
                connectDeviceListAdapter.notifyDataSetChanged();

                checkButtonTimer.cancel();
                freebeeManager.disconnectDevice();
            }
        }

        // Sent once the personal-data write is answered; the version reply comes back under
        // api_check_ver.
        if(apiCode== FreebeeManager.api_set_settings){
            String command2="BB02005A";
            freebeeManager.writeApi(FreebeeManager.api_check_ver, FreebeeManager.hexStringToByteArray(command2));

        }else if(apiCode== freebeeManager.api_check_ver){
            String tempString = FreebeeManager.byteArrayToHexString(bytes);
            Log.i("tempString length", tempString.length()+"");
            // Four hex characters are dropped from each end, and each remaining pair becomes one
            // character, e.g. 41 → 65 → 'A'.
            String hexVerString = tempString.substring(4, tempString.length()-4);

            StringBuilder verString=new StringBuilder();

            for( int i=0; i<hexVerString.length(); i+=2 ){

                String output = hexVerString.substring(i, (i + 2));
                int decimal = Integer.parseInt(output, 16);
                verString.append((char)decimal);
            }
            String watchVersion=verString.toString().trim();
            Log.i("watchVersion", watchVersion);

            SharedPreferences settings = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
            settings.edit().putString("watchversion", watchVersion.trim()).commit();

            String watchVersionTemp= watchVersion.toLowerCase();
            // Matching goes through the lowercase copy, so case does not matter; either prefix
            // sets isV02.
            if(watchVersionTemp.startsWith("spectrex-v01") || watchVersionTemp.startsWith("spectrex-v02")) {
                isV02 = true;
            }

            int startHour0= settings.getInt("StartHour0", 9);
            int endHour0= settings.getInt("EndHour0", 21);

            // Example: timeCount 1 with hours 9 and 21 gives flag 01 and (116+9+21)%256 = 146 →
            // 92, so the command is 6C070109001500925A; with flag 00 the base is 115 instead.
            if(timeCount >=1){
                String command2="6C0701"+String.format("%02x",startHour0)+"00"+String.format("%02x",endHour0)+"00"+String.format("%02x",(116+startHour0+endHour0)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command2));
            }else{
                String command2="6C0700"+String.format("%02x",startHour0)+"00"+String.format("%02x",endHour0)+"00"+String.format("%02x",(115+startHour0+endHour0)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command2));
            }
        }else if(apiCode== freebeeManager.api_set_time_1){
            SharedPreferences settings = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
            int startHour1= settings.getInt("StartHour1", 9);
            int endHour1= settings.getInt("EndHour1", 21);

            // Same layout as the first range: the base rises by one with flag 01, so hours 9 and
            // 21 give 117+30 = 147 → 93 when timeCount is 2 or more.
            if(timeCount >=2){
                String command2="6D0701"+String.format("%02x",startHour1)+"00"+String.format("%02x",endHour1)+"00"+String.format("%02x",(117+startHour1+endHour1)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command2));
            }else{
                String command2="6D0700"+String.format("%02x",startHour1)+"00"+String.format("%02x",endHour1)+"00"+String.format("%02x",(116+startHour1+endHour1)%256)+"5A";
                freebeeManager.writeApi(FreebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command2));
            }

        }else if(apiCode== freebeeManager.api_set_time_2){

            Bundle bundle = this.getIntent().getExtras();
            int stride = bundle.getInt("stride", 100);
            // check_stride 1, also the default, sends a fixed command that carries no stride
            // value.
            int check_stride = bundle.getInt("check_stride", 1);
            if(check_stride==1){
                String command2="AE05000000B35A";
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command2));
            }else {
                // Example: stride 100 → 64 and (211+100)%256 = 55 → 37, giving AE05206400375A;
                // stride must stay within 0 to 255 to fit two hex digits.
                String command2 = "AE0520" + String.format("%02x", stride) + "00" + String.format("%02x", (211 + stride) % 256) + "5A";
                Log.i("kufuchung_stride", command2.toString());
                freebeeManager.writeApi(FreebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command2));
            }

        }else if(apiCode== freebeeManager.api_set_stride){

            // Watches without the v01/v02 prefix get the sleep range next; the others skip the
            // sleep and suspend steps and get time sync only on register or help entry.
            if(!isV02) {

                SharedPreferences settings = this.getSharedPreferences("SPECTRE", MODE_PRIVATE);
                int startHour0 = settings.getInt("StartSleepHour", 21);
                int endHour0 = settings.getInt("EndSleepHour", 9);
                int sleepTimeCount = settings.getInt("SleepTimeCount", 1);

                // Example: start 21 and end 9 with count 1 gives 15, 09 and (206+30)%256 = 236 →
                // ec; with any other count the flag is 00 and the base 205.
                if (sleepTimeCount == 1) {
                    String command2 = "C60701" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (206 + startHour0 + endHour0) % 256) + "5A";
                    freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command2));
                } else {
                    String command2 = "C60700" + String.format("%02x", startHour0) + "00" + String.format("%02x", endHour0) + "00" + String.format("%02x", (205 + startHour0 + endHour0) % 256) + "5A";
                    freebeeManager.writeApi(FreebeeManager.api_set_sleep, FreebeeManager.hexStringToByteArray(command2));
                }
            }else{
                //V02和手錶時間同步
                if(fromRegister || fromHelp1) {
                    Calendar c = Calendar.getInstance();

                    /*手錶*/
                    int mHour = 10;
                    int mMin = 10;
                    int mSec = 30;

                    /*手機*/
                    int phoneHour = c.get(Calendar.HOUR_OF_DAY);
                    int phoneMin = c.get(Calendar.MINUTE);
                    int phoneSec = c.get(Calendar.SECOND);

                    String command = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", mHour, mMin, mSec, phoneHour, phoneMin, phoneSec);
                    byte[] send = new byte[0];
                    try {
                        send = command.getBytes("US-ASCII");
                        freebeeManager.writeApi(FreebeeManager.api_set_time, send);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

        }else if(apiCode==freebeeManager.api_set_sleep) {
            // The reply comes back under api_check_suspend.
            String command="C502005A";
            freebeeManager.writeApi(FreebeeManager.api_check_suspend, FreebeeManager.hexStringToByteArray(command));
        }else if(apiCode==freebeeManager.api_check_suspend){

            String hexSuspendString = FreebeeManager.byteArrayToHexString(bytes);

            // Only this exact reply counts as suspend mode; any other reply clears it.
            if(hexSuspendString.equals("C50301C95A")){
                isSuspendMode=true;
            }else{
                isSuspendMode=false;
            }

            // Time sync is sent only in suspend mode and only when reached from registration or
            // help; otherwise the flow ends in goNext.
            if((fromRegister || fromHelp1) && isSuspendMode){
                Calendar c = Calendar.getInstance();

                /*手錶*/
                int mHour = 10;
                int mMin = 10;
                int mSec = 30;

                /*手機*/
                int phoneHour = c.get(Calendar.HOUR_OF_DAY);
                int phoneMin = c.get(Calendar.MINUTE);
                int phoneSec = c.get(Calendar.SECOND);

                String command = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", mHour, mMin, mSec, phoneHour, phoneMin, phoneSec);
                byte[] send = new byte[0];
                try {
                    send = command.getBytes("US-ASCII");
                    freebeeManager.writeApi(FreebeeManager.api_set_time, send);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }else{
                goNext();
            }
        }else if(apiCode == FreebeeManager.api_set_time) {
            // Reply to the time-sync write: the link is dropped and SyncTimeActivity opens with
            // fromHelp1 true, and CLEAR_TOP removes activities above an existing copy of it in the
            // task.
            freebeeManager.disconnectDevice();
            Intent intent = new Intent(this, SyncTimeActivity.class);
            Bundle bundleSend = new Bundle();
            bundleSend.putBoolean("fromHelp1", true);
            intent.putExtras(bundleSend);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.i("ConnectActivity", "fromHelp1");
            startActivity(intent);
            finish();
        }
    }

    /**
     *Going Next Page
     */
    private void goNext() {
        // Closes the spinner left from the confirm step before leaving.
        Message msg = new Message();
        msg.what = 2;
        loadingHandler.sendMessage(msg);

        Intent intent = new Intent(this, EditTimeActivity.class);
        Bundle bundleSend = new Bundle();
        bundleSend.putBoolean("fromHelp1", fromHelp1);
        bundleSend.putBoolean("fromRegister", fromRegister);
        intent.putExtras(bundleSend);
        this.startActivity(intent);

        // The found devices are dropped before finishing, so none carry over if this activity's
        // objects are reused.
        listRowArray.clear();

        finish();
    }

    @Override
    public void onBackPressed() {
        // The system back key does not finish this screen; two presses within 3000 ms send the
        // whole task to the background.
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back,Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }
}
