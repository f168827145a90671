/*
 * Shows the phone's live clock and sends the current phone time to the user's paired band over
 * Bluetooth. A SynTimeActivityEvent on EventBus (posted on creation, by the refresh button or by a
 * retry) makes onEvent send code 3 to ringHandler. That handler looks up the device MAC in the
 * local database and asks FreebeeManager to connect. deviceReady then writes the time, and the
 * reply in readApi disconnects and clears the spinner, while noDevice reports come back as code 4,
 * which retries once before alerting. Launch extras decide whether the controls stay visible or a
 * worker thread spins the coils for about ten seconds and then leaves the screen.
 */
package com.lanralio.apps.spectre.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.MenuFragment;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered as the FreebeeManager callback in ringHandler case 3, so connection results arrive in
 * getDevice, deviceReady, noDevice and readApi.
 */
public class SyncTimeActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {

    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    TextView textViewTime;
    ImageView imageViewOrangeCoil;
    ImageView imageViewWhiteCoil;
    Button doneButton;
    /**
     * Set from the "fromEdit" result extra in onActivityResult.
     */
    Boolean from_EditTime = false;
    ImageButton btn_Refresh;
    ImageButton btn_Back;
    TextView textViewTitle;
    ImageButton menuButton;

    RotateAnimation rotateAnimOrange;
    RotateAnimation rotateAnimWhite;

    FreebeeManager freebeeManager;
    Timer clockTimer;
    /**
     * Launch-origin flags from the intent extras; any of them true skips the automatic sync in
     * onCreate and switches initLayout to the auto-leave layout.
     */
    Boolean from_Help=false,from_Help1=false,fromRegister=false;
    private long userId;
    private long deviceId;
    private boolean isFirst = true;
    private boolean isSetStepGoal = false;
    Thread backtomenu1,backtomenu2;

    /**
     * Set to 1 when a coil thread starts; the threads only leave the screen if one is still 1
     * after their 10.5 s wait, and backClickListener zeroes both to call that off.
     */
    int flag_BTM1=0,flag_BTM2=0;

    /**
     * Static, so the value outlives this activity; each onEvent handler resets it to false.
     */
    public static boolean needLoadData = false;
    /**
     * Counts noDevice reports since the last reset: at 0 the next failure triggers one automatic
     * retry, at 1 the next failure shows the alert; endConnectDevice and the alert both reset it.
     */
    int bluetoothFailCounter = 0;

    private ProgressDialog loadingDialog;
    Boolean fromDFU=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EventBus rejects a second registration of the same subscriber, so any earlier one is
        // dropped first; registration must precede the post below or the event would not reach
        // onEvent.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_time);

        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
        int autoTimeSynFlagDFU=settings.getInt("autoTimeSynFlagDFU", 0);
        Bundle bundle_help=this.getIntent().getExtras();
        from_Help=bundle_help.getBoolean("fromHelp", false);
        from_Help1=bundle_help.getBoolean("fromHelp1", false);
        fromRegister=bundle_help.getBoolean("fromRegister", false);
        fromDFU=bundle_help.getBoolean("fromDFU",false);
        Log.i("autoTimeSynFlagDFU",autoTimeSynFlagDFU+" ");

        // Auto-sync only on a plain launch: the stored DFU flag must be 0 and none of the four
        // origin extras set. The post calls onEvent on this thread, which only queues code 3 on
        // the main looper, so the connection starts after onCreate and initLayout finish.
        if(autoTimeSynFlagDFU==0&&fromRegister==false&&from_Help==false&&from_Help1==false&&fromDFU==false){
            EventBus.getDefault().post(new SynTimeActivityEvent());
        }

        initLayout();
    }

    /**
     * Closes this screen without starting anything else.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();

        }
    };

    /**
     * Starts another sync round; bluetoothRe also uses this through performClick for the automatic
     * retry.
     */
    View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new SynTimeActivityEvent());
        }
    };

    void initLayout() {
        imageViewOrangeCoil = (ImageView) findViewById(R.id.imageViewOrangeCoil);
        imageViewWhiteCoil = (ImageView) findViewById(R.id.imageViewWhiteCoil);
        doneButton = (Button) findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(editClickListener);

        textViewTime = (TextView) findViewById(R.id.textViewTime);

        btn_Refresh = (ImageButton) findViewById(R.id.imageRefreshButton);

        btn_Back = (ImageButton) findViewById(R.id.imageButtonBackEditTime);

        Calendar c = Calendar.getInstance();
        int phoneHour = c.get(Calendar.HOUR_OF_DAY);
        int phoneMin = c.get(Calendar.MINUTE);
        int phoneSec = c.get(Calendar.SECOND);
        // Seeds the clock text now so it is not blank before the first timer tick reaches
        // clockHandler.
        textViewTime.setText(String.format("%02d:%02d:%02d", phoneHour, phoneMin, phoneSec));

        clockTimer = new Timer();
        // Ticks once per second, starting at once, on the Timer's own thread, until onDestroy.
        clockTimer.schedule(new clockTimerTask(), 0, 1000);

        // Builds both coil animations; they only spin when a stop_circle thread restarts them.
        startConnectAnimation();
        doneButton.setVisibility(View.VISIBLE);

        menuButton = (ImageButton) findViewById(R.id.imageButtonMenu);
        menuButton.setOnClickListener(menuClickListener);

        btn_Refresh.setOnClickListener(refreshClickListener);

        // Back is hidden on a plain launch and shown again only in the help, register and DFU
        // branches below or after an edit result.
        btn_Back.setVisibility(View.INVISIBLE);
        btn_Back.setOnClickListener(backClickListener);

         Bundle bundle_help= this.getIntent().getExtras();
        from_Help=bundle_help.getBoolean("fromHelp", false);
        from_Help1=bundle_help.getBoolean("fromHelp1", false);
        fromRegister=bundle_help.getBoolean("fromRegister", false);
        fromDFU=bundle_help.getBoolean("fromDFU",false);

        // Only the first true flag in this order is honored: fromHelp, fromHelp1, fromRegister,
        // fromDFU. Each hides the title, done, refresh and menu controls and starts a coil thread
        // that leaves the screen unless back is pressed first.
        if(from_Help==true) {
            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);

            btn_Back.setVisibility(View.VISIBLE);

            backtomenu2=new Thread(new stop_circle2());
            backtomenu2.start();

            flag_BTM2=1;
        }
        else if(from_Help1==true){
            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);

            // Unlike the fromHelp branch, back stays hidden here, so the on-screen back button is
            // not available to call off the timed return to MainActivity.
            btn_Back.setVisibility(View.INVISIBLE);

            backtomenu2=new Thread(new stop_circle2());
            backtomenu2.start();

            flag_BTM2=1;
        }
        else if(fromRegister==true){
            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);

            btn_Back.setVisibility(View.VISIBLE);

            backtomenu2=new Thread(new stop_circle2());
            backtomenu2.start();

            flag_BTM2=1;
        }
        else if(fromDFU==true) {
            int fromLuanchFlag=0;
            SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
            // fromLuanchFlag 1 picks stop_circle2, which opens MainActivity; any other value picks
            // stop_circle, which only finishes this activity.
            fromLuanchFlag=settings.getInt("fromLuanchFlag",0);

            doneButton.setVisibility(View.INVISIBLE);
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setVisibility(View.INVISIBLE);
            btn_Refresh.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);

            btn_Back.setVisibility(View.VISIBLE);

               if(fromLuanchFlag==1) {
                   backtomenu2 = new Thread(new stop_circle2());
                   backtomenu2.start();
               }
                else{
                backtomenu2 = new Thread(new stop_circle());
                backtomenu2.start();
               }

            flag_BTM2=1;
        }

        // For Slovenian, Dutch and Czech the title is shrunk to 22 sp.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("sl")) {
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTextSize(22);
        }
        else if(Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTextSize(22);
        }
        else if(Locale.getDefault().getLanguage().equalsIgnoreCase("cs")) {
            textViewTitle = (TextView) findViewById(R.id.textViewTitle);
            textViewTitle.setTextSize(22);
        }

    }


    View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request code 777 routes the result to onActivityResult; the empty bundle carries no
            // origin flags.
            Intent intent = new Intent(SyncTimeActivity.this, EditTimeActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Zeroing both flags makes any running coil thread skip its exit step when its wait
            // ends.
            if(flag_BTM1==1) {
                flag_BTM1 = 0;

            }
            if(flag_BTM2==1){
                flag_BTM2=0;
            }

            /*
            Create intent to edit time
             */
            Intent intent = new Intent(SyncTimeActivity.this, EditTimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp",false);
            // fromHelp is always passed as false while fromHelp1 is forwarded, and this activity
            // finishes right after starting the edit screen.
            bundle.putBoolean("fromHelp1",from_Help1);

            intent.putExtras(bundle);
            startActivityForResult(intent, 777);
            finish();

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 777: {
                // A true "fromEdit" switches to the same auto-leave layout as the help paths, but
                // with stop_circle, which only finishes this activity rather than opening
                // MainActivity.
                from_EditTime=data.getExtras().getBoolean("fromEdit");
                Log.d("kufu",">_<"+from_EditTime.toString());
                if(from_EditTime) {
                    doneButton.setVisibility(View.INVISIBLE);
                    textViewTitle = (TextView) findViewById(R.id.textViewTitle);
                    textViewTitle.setVisibility(View.INVISIBLE);
                    btn_Refresh.setVisibility(View.INVISIBLE);
                    menuButton.setVisibility(View.INVISIBLE);

                    btn_Back.setVisibility(View.VISIBLE);

                    backtomenu1 = new Thread(new stop_circle());
                    backtomenu1.start();

                    flag_BTM1 = 1;
                }

                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Discovered devices are ignored; the target is chosen by MAC in ringHandler case 3.
     */
    @Override
    public void getDevice(BluetoothDevice device) {
    }

    @Override
    public void deviceReady() {
        // Builds the set-time frame from the phone clock: A0, the year as four hex digits, then
        // month, day, hour, minute and second as two hex digits each, then 5A. Calendar.MONTH
        // counts from 0, hence the +1; for example 13:05:09 contributes 0d0509.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        String command = "A0" + String.format("%04x", year)
                + String.format("%02x", month + 1)
                + String.format("%02x", day)
                + String.format("%02x", hour)
                + String.format("%02x", min)
                + String.format("%02x", sec)
                + "5A";

        freebeeManager.writeApi(FreebeeManager.api_set_time,
                FreebeeManager.hexStringToByteArray(command));
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what=4;
        ringHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // Any reply ends the session; the api code and data are not checked.
        endConnectDevice();
    }

    /**
     * Shared wrap-up after a reply: resets the retry counter, drops the link, clears the spinner
     * and sends code 1 to ringHandler, which has no case for it and so falls to default.
     */
    private void endConnectDevice() {
        bluetoothFailCounter = 0;
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        Message msg = new Message();
        msg.what=1;
        ringHandler.sendMessage(msg);
    }

    /**
     * Created on the main thread, so its messages run there; clockTimerTask uses it to update the
     * text view from the Timer thread.
     */
    Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Calendar c = Calendar.getInstance();
                    textViewTime.setText(String.format("%02d:%02d:%02d",
                            c.get(Calendar.HOUR_OF_DAY),
                            c.get(Calendar.MINUTE),
                            c.get(Calendar.SECOND)));
                }
                default:
                    break;
            }
        }
    };

    /**
     * Only prompts when an adapter exists and is off; a device without Bluetooth gets no dialog.
     * Confirm opens the system Bluetooth settings screen, cancel just closes the dialog.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.bluetooth_access))
                    .setMessage(R.string.bluetooth_enable)
                    .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), null)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from settings with Bluetooth still off shows the
        // prompt again.
        checkBluetooth();
    }

    @Override
    protected void onPause() {
        // Tells the notification service this screen is no longer in front.
        BLENotificationService.isFront = false;
        super.onPause();
    }

    /**
     * Runs on the Timer thread and only posts code 1, leaving the view update to clockHandler on
     * the main thread.
     */
    class clockTimerTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            clockHandler.sendMessage(msg);
        }
    }

    /**
     * The orange coil turns 1200 times counter-clockwise about its centre over 3,600,000 ms, one
     * turn every 3 s. The white coil turns 3600 times clockwise about its top-left corner, one
     * turn per second. Both are cancelled right after starting, so they stay still until a
     * stop_circle thread starts them again.
     */
    void startConnectAnimation() {
        rotateAnimOrange = new RotateAnimation(0, -360 * 1200,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimOrange.setInterpolator(new LinearInterpolator());
        rotateAnimOrange.setDuration(3600 * 1000);
        rotateAnimOrange.setFillAfter(true);
        imageViewOrangeCoil.setAnimation(rotateAnimOrange);
        rotateAnimOrange.start();

        rotateAnimWhite = new RotateAnimation(0,360 * 3600,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        rotateAnimWhite.setInterpolator(new LinearInterpolator());
        rotateAnimWhite.setDuration(3600 * 1000);
        rotateAnimWhite.setFillAfter(true);
        imageViewWhiteCoil.setAnimation(rotateAnimWhite);
        rotateAnimWhite.start();

        rotateAnimOrange.cancel();
        rotateAnimWhite.cancel();
    }

    /**
     * True for 3 s after the first back press; a second press in that window sends the task to the
     * background instead of finishing.
     */
    private boolean exit = false;


    @Override
    public void onBackPressed() {
        if (exit)
            moveTaskToBack(true);
        else {
            Toast.makeText(this, R.string.press_back,
                    Toast.LENGTH_SHORT).show();
            exit = true;

            // This Handler binds to the main looper, so the reset runs there 3000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    @Override
    protected void onDestroy() {
        // The Timer thread is cancelled here so it stops posting ticks once the activity is gone.
        clockTimer.cancel();
        // Only an open link is dropped; with no manager or no connection nothing is called.
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Closes whichever dialog it is attached to.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    //Thread using for setting rotate animation
    public class stop_circle2 implements Runnable{

        @Override
        public void run() {
            // Spins both coils for 10 s, stops them and waits 0.5 s more. If a flag is still set,
            // it then opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
            // above an existing MainActivity, and finishes this one. An interruption skips the
            // navigation.
            try {
                Log.d("SynTimeActivity","stop_circle2");
                rotateAnimOrange.start();
                rotateAnimWhite.start();
                Thread.sleep(10000);
                rotateAnimOrange.cancel();
                rotateAnimWhite.cancel();
                Thread.sleep(500);
                Log.i("SynTimActivity","777");
                if(flag_BTM1==1 || flag_BTM2==1) {
                    Intent intent = new Intent(SyncTimeActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } catch (InterruptedException e) {
                Log.d("SynTimeActivity","Thread error");
            }
        }
    }


    //Thread using for setting rotate animation
    public class stop_circle implements Runnable{

        @Override
        public void run() {
            // Same 10 s spin and 0.5 s pause as stop_circle2, but when a flag is still set it only
            // finishes this activity.
            Log.d("SynTimeActivity","stop_circle");
            try {
                rotateAnimOrange.start();
                rotateAnimWhite.start();
                Thread.sleep(10000);
                rotateAnimOrange.cancel();
                rotateAnimWhite.cancel();
                Thread.sleep(500);

                if(flag_BTM1 ==1 || flag_BTM2 ==1)
                    finish();

            } catch (InterruptedException e) {
                Log.d("SynTimeActivity","Thread error");
            }
        }
    }

    /**
     * Empty marker posted on EventBus to request a sync round.
     */
    public static class SynTimeActivityEvent {

    }

    /**
     * Bound to the main looper, so dialogs and connection calls run on the UI thread whichever
     * thread sends the message. Code 2 shows a fresh spinner, 3 starts a connection, 4 handles a
     * missing device; other codes, including 1, fall to default.
     */
    private Handler ringHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    try {
                        // Sleeps on the main thread for 500 ms between dismissing the old spinner
                        // and showing a new one.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.d("SyncTimeActivity sleep ", "error");
                    }
                    loadingDialog = new ProgressDialog(SyncTimeActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                }
                case 3: {

                    freebeeManager = FreebeeManager.getInstance(SyncTimeActivity.this);
                    // When a link is already open, this round only disconnects it instead of
                    // connecting.
                    if (!freebeeManager.isConnect()) {

                        if(loadingDialog!=null)
                            loadingDialog.dismiss();
                        loadingDialog = new ProgressDialog(SyncTimeActivity.this);
                        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        loadingDialog.setMessage(getString(R.string.loading));
                        loadingDialog.setIndeterminate(true);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        // The spinner is not shown once the activity is finishing.
                        if(!isFinishing())
                            loadingDialog.show();

                        MyDBHelper dbhelper = new MyDBHelper(SyncTimeActivity.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();
                        // Two lookups: the user's userDeviceId from spectre_user by the stored
                        // USERID, then that device's deviceMac from spectre_device; the id is also
                        // kept in deviceId.
                        Cursor cursor = db.rawQuery(
                                "select userDeviceId from spectre_user where _id =?",
                                new String[]{userId+""});
                        cursor.moveToFirst();

                        Log.d("kufuchung debug :","select userDeviceId from spectre_user where _id =?");

                        String deviceIdString = cursor.getString(0);
                        deviceId = Long.valueOf(deviceIdString);
                        cursor.close();
                        cursor = db.rawQuery(
                                "select deviceMac from spectre_device where _id =?",
                                new String[]{deviceIdString + ""});
                        cursor.moveToFirst();
                        String deviceMac = cursor.getString(0);
                        db.close();
                        dbhelper.close();
                        cursor.close();

                        freebeeManager.setCallback(SyncTimeActivity.this);
                        // The callback is set before retrieveDevice so that deviceReady or
                        // noDevice reach this activity.
                        freebeeManager.retrieveDevice(deviceMac);
                    } else {
                        freebeeManager.disconnectDevice();
                    }
                    break;
                }
                case 4: {
                    // The first failure (counter 0) bumps the counter and retries through
                    // bluetoothRe. The second shows the not-found alert and resets the counter to
                    // 0, so the cycle restarts on the next attempt.
                    if (bluetoothFailCounter != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        bluetoothFailCounter = 0;
                        new AlertDialog.Builder(SyncTimeActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm),
                                        null).show();
                    } else {
                        bluetoothFailCounter++;
                        Thread thread = new Thread(new bluetoothRe());
                        thread.start();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Waits 100 ms off the main thread, then clicks refresh on the UI thread, which posts a new
     * SynTimeActivityEvent and so queues another code 3 round.
     */
    public class bluetoothRe implements Runnable{
        @Override
        public void run(){
            try {
                synchronized (this) {
                    Thread.sleep(100);
                    SyncTimeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_Refresh.performClick();
                        }
                    });
                }
            } catch (InterruptedException e) {
                Log.d("SyncTimeFragment","bluetoothRe error");
            }
        }
    }
    /**
     * Runs on the posting thread; both branches do the same thing, so every event clears the flags
     * and queues code 3.
     */
    @Subscribe
    public void onEvent(SynTimeActivityEvent eventId) {
        if (isFirst) {
            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);
        } else {
            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);
        }
    }

    /**
     * The menu's show event starts a sync the same way as SynTimeActivityEvent.
     */
    @Subscribe
    public void onEvent(MenuFragment.ShowActivityEvent eventId) {
        Log.i("SynTimeActivity","should be start");
        if (isFirst) {
            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);
        } else {
            isFirst = false;
            needLoadData = false;
            Message msg = new Message();
            msg.what = 3;
            ringHandler.sendMessage(msg);
        }
    }
}
