/*
 * Lets the user choose an hour, minute and second on pickers and sends that time, together with
 * the phone's current clock, to a Bluetooth watch through the FreebeeManager singleton. On
 * creation it shows a loading spinner, finds the saved device address through the user id in
 * SharedPreferences and two SQLite tables, and connects. The connection is made at once, or after
 * an eight-second wait when the fromDFU extra is set. FreebeeManager callbacks post numbered
 * messages to two Handlers, which reveal the Set button, close the spinner, or retry the
 * connection until four retries have been used. After Set is tapped, the next qualifying reply
 * from the watch disconnects it and opens SyncTimeActivity, while a background timer closes the
 * screen with result 777 if it is still running after 179 seconds.
 */
package com.lanralio.apps.spectre.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Registers itself as the FreebeeManager callback in initLayout, so connection events and watch
 * replies for this screen arrive through getDevice, deviceReady, noDevice and readApi.
 */
public class EditTimeActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    ImageButton backButton;
    RelativeLayout relativeLayoutHour, relativeLayoutMin, relativeLayoutSec;
    /**
     * This action string opens the system Bluetooth settings screen; it is the same value as
     * Settings.ACTION_BLUETOOTH_SETTINGS.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
    TextView textViewTitle, textViewDes, textViewHour, textViewMin, textViewSec;
    Button setButton;
    FreebeeManager freebeeManager;
    View mNumberPickerLayout;
    NumberPicker mNumberPickerView;
    /**
     * Scratch value for the open picker dialog; the picker's change listener writes it and only
     * the dialog's confirm button copies it into mHour, mMin or mSec.
     */
    int mNumberTmpStorage = 0;
    /**
     * The time that will be sent to the watch; initLayout starts it at 10:10:30, and each value
     * changes only when its picker dialog is confirmed.
     */
    int mHour = 0, mMin = 0, mSec = 0;
    private ProgressDialog loadingDialog;

    ImageView imageViewWatch;
    /**
     * True for three seconds after the first back press; a second press inside that window sends
     * the task to the background.
     */
    private boolean exit = false;
    /**
     * Drives both the spinner handler and readApi: 0 until the stop command has been written, 1
     * afterwards, 2 once Set has been tapped; only state 2 lets readApi leave the screen.
     */
    int check_status = 0;
    /**
     * Counts connection retries made by loadingHandler case 3; deviceReady resets it to 0.
     */
    int bluetoothFailcount = 0;
    /**
     * Device address read from the database, kept so the delayed dfu_edit thread can connect to it
     * later.
     */
    String targetDev = "";
    /**
     * Firmware label read from preferences; when it matches the default label, readApi answers a
     * set-time reply by also sending the sleep settings.
     */
    String watchVersion = "";

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops the watch link before leaving, so the connection is not left open behind a
            // closed screen.
            if (freebeeManager != null)
                freebeeManager.disconnectDevice();
            finish();
        }
    };
 //-> Il listener cattura l'evento OnClick sul bottone Set situato in basso
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The phone's clock is read at the moment of the tap, so the second half of the
            // command shows the current local time in 24-hour form.
            Calendar c = Calendar.getInstance();
            int phoneHour = c.get(Calendar.HOUR_OF_DAY);
            int phoneMin = c.get(Calendar.MINUTE);
            int phoneSec = c.get(Calendar.SECOND);

            // Set before writing, so the reply that readApi receives for this write leads to
            // SyncTimeActivity.
            check_status = 2;
            // Example: with the picked time 10:10:30 and the phone at 14:05:07, the command is
            // "Z10:10:30/14:05:07", which is 18 ASCII characters, each zero-padded to two digits.
            String command = String.format("Z%02d:%02d:%02d/%02d:%02d:%02d", mHour, mMin, mSec, phoneHour, phoneMin, phoneSec);
            try {
                // US-ASCII is a charset every Java platform must support, so the catch below is
                // not reached in normal runs.
                byte[] setTimeApi = command.getBytes("US-ASCII");

                freebeeManager.writeApi(FreebeeManager.api_set_time, setTimeApi);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };
//--> Questi tre onClickListener gestiscono il controllo per l'input dell'ora

    View.OnClickListener hourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A view can have only one parent, so the picker is inflated again when it is still
            // attached to an earlier dialog, or when it has not been created yet.
            if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null)
                initNumberPickerView();
            // Preloads the scratch value so that confirming without scrolling keeps the current
            // hour; the change listener fires only when the value actually changes.
            mNumberTmpStorage = mHour;
//--> imposta i valori minimi/massimi del NumberPicker
            int min = 1, max = 12;
            // The maximum is set before the minimum; the hour picker offers 1 to 12, while the
            // minute and second pickers below offer 0 to 59.
            mNumberPickerView.setMaxValue(max);
            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setValue(mHour);

            new AlertDialog.Builder(EditTimeActivity.this).setView(mNumberPickerLayout).setTitle(getString(R.string.select_hour_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button commits the choice; the cancel button closes
                            // the dialog and leaves mHour and its label as they were.
                            mHour = mNumberTmpStorage;
                            textViewHour.setText("" + mHour);

                        }
                    }).setNegativeButton(R.string.cancel, mOnCancelListener).create().show();
        }
    };
    View.OnClickListener minClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null)
                initNumberPickerView();
            mNumberTmpStorage = mMin;
            // Minutes use 0 to 59; the flow is otherwise the same as the hour picker, with confirm
            // committing into mMin.
            int min = 0, max = 59;
            mNumberPickerView.setMaxValue(max);
            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setValue(mMin);

            new AlertDialog.Builder(EditTimeActivity.this).setView(mNumberPickerLayout).setTitle(getString(R.string.select_min_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMin = mNumberTmpStorage;
                            textViewMin.setText("" + mMin);
                        }
                    }).setNegativeButton(R.string.cancel, mOnCancelListener).create().show();
        }
    };
    View.OnClickListener secClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mNumberPickerLayout == null || mNumberPickerView == null || mNumberPickerLayout.getParent() != null)
                initNumberPickerView();
            // Same pattern for seconds: preload the scratch value, set the range to 0 to 59, and
            // commit only on confirm.
            mNumberTmpStorage = mSec;

            int min = 0, max = 59;
            mNumberPickerView.setMaxValue(max);
            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setValue(mSec);


            new AlertDialog.Builder(EditTimeActivity.this).setView(mNumberPickerLayout).setTitle(getString(R.string.select_sec_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSec = mNumberTmpStorage;
                            textViewSec.setText("" + mSec);

                        }
                    }).setNegativeButton(R.string.cancel, mOnCancelListener).create().show();
        }
    };


    /**
     * Handles only message 1, sent from deviceReady, which reveals the Set button that the connect
     * paths hide while the watch is unavailable.
     */
    Handler uikHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Shared by all three picker dialogs; cancelling just closes the dialog without touching the
     * stored time.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    /**
     * Message 1 shows the spinner, 2 closes it once the watch is ready or has replied, and 3
     * handles a failed connection by retrying or giving up.
     */
    private Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Any earlier spinner is dismissed first so that only one is on screen and the
                    // field refers to the visible one.
                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                    loadingDialog = new ProgressDialog(EditTimeActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        // The stop command is written only on the first close while check_status
                        // is still 0; moving to 1 stops later closes from sending it again.
                        if (check_status == 0)
                        {
                            check_status = 1;

                            String stopCommand = "6E03FF705A";

                            freebeeManager.writeApi(freebeeManager.api_set_time_stopWatch , freebeeManager.hexStringToByteArray(stopCommand));

                        }
                        loadingDialog.dismiss();
                    }
                    break;
                case 3:
                    // Retry trace: the count is 0 at start, each failed attempt below increments
                    // it, and after four retries it reaches 4, so the fifth noDevice shows the
                    // no-device notice and resets the count to 0.
                    if (bluetoothFailcount == 4) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        bluetoothFailcount = 0;
                        new AlertDialog.Builder(EditTimeActivity.this).setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null).show();
                    } else {
                        Log.i("EditTimeActivity", "reconnect to bluetooth " + bluetoothFailcount);
                        bluetoothFailcount++;
                        // The Set button stays hidden while reconnecting, so no time can be
                        // written to an unconnected watch.
                        setButton.setVisibility(View.INVISIBLE);
                        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                        long USERID = settings.getLong("USERID", 0);
                        MyDBHelper dbhelper = new MyDBHelper(EditTimeActivity.this);
                        SQLiteDatabase db = dbhelper.getReadableDatabase();


                        // Two-step lookup: the user id from preferences (default 0) gives
                        // userDeviceId in spectre_user, which then gives deviceMac in
                        // spectre_device; each query reads only the first row.
                        Cursor c = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + USERID});
                        c.moveToFirst();
                        String user_dev_id = c.getString(0);
                        c.close();
                        c = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + user_dev_id});
                        c.moveToFirst();
                        String dev_mac = c.getString(0);
                        dbhelper.close();
                        db.close();
                        c.close();
                        // The result comes back through deviceReady or noDevice, so a further
                        // failure re-enters this case and the retry loop continues.
                        freebeeManager.retrieveDevice(dev_mac);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_edit_time);

        // All view setup, the device lookup and the connection start happen in initLayout.
        initLayout();
    }



    /**
     * Does nothing on a device without a Bluetooth adapter; when the adapter exists but is off, it
     * offers a shortcut to the system Bluetooth settings, and choosing cancel just closes the
     * dialog.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this).setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));
                            }
                        }).setNegativeButton(getText(R.string.cancel), null).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkBluetooth();
        // Static flag shared with BLENotificationService; it is true only between onResume and
        // onPause of this screen.
        BLENotificationService.isFront = true;

    }

    @Override
    protected void onPause() {
        BLENotificationService.isFront = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The link is closed whenever the screen is no longer visible; onRestart below opens it
        // again.
        if (freebeeManager != null && freebeeManager.isConnect()) {
            freebeeManager.disconnectDevice();
        }
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The link dropped in onStop is opened again through the retry path, with the spinner
        // up and the Set button hidden until the watch is ready.
        if (!freebeeManager.isConnect()) {
            // The spinner is shown before the retry starts so that case 3 has a dialog to dismiss
            // on a final failure.
            loadingHandler.sendEmptyMessage(1);
            noDevice();
        }
    }


    /**
     * Must run after setContentView, because every findViewById here depends on that layout; it
     * also starts the connection, the picker view and the 179-second timer.
     */
    void initLayout() {


        SharedPreferences settings2 = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Writes false under the key "LuanchActivity" at every launch of this screen; readers of
        // that key elsewhere will see false.
        settings2.edit().putBoolean("LuanchActivity", false).commit();
        // When no firmware label has been saved, the default makes readApi take the sleep-settings
        // branch.
        watchVersion = settings2.getString("watchversion", "SpectreX-V03B");
        setButton = (Button) findViewById(R.id.buttonSet);
        setButton.setOnClickListener(setClickListener);
        imageViewWatch = (ImageView) findViewById(R.id.imageViewWatch);



        textViewDes = (TextView) findViewById(R.id.textViewDes);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        // The local flag is fixed at false, so the block below never runs and the title and the
        // watch image keep their layout defaults.
        boolean isSetTime = false;
        if (isSetTime) {
            imageViewWatch.setVisibility(View.INVISIBLE);
            textViewDes.setVisibility(View.VISIBLE);
            textViewTitle.setText(R.string.help_title_to_editTime);
        }

        //Evidenzia la parte finale del testo descrittivo, con offset diversi per lingua
        Spannable WordtoSpan = new SpannableString(
                getResources().getString(R.string.edit_time_string));
        // The highlight is counted back from the end of the text and the offsets vary by language.
        // Example: for German with a 60-character string, characters 42 to 51 are highlighted and
        // the last 8 are not.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 18,
                    WordtoSpan.length() - 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 8,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 8,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 8,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("sl")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 8,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 10,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 9,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 6,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // For any language not listed above, the span covers length-4 to length-1. Example:
            // with 50 characters, indices 46 to 48 are highlighted, which is three characters, and
            // the final character is left plain.
            WordtoSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.lightorange)), WordtoSpan.length() - 4,
                    WordtoSpan.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textViewDes.setText(WordtoSpan);

        textViewHour = (TextView) findViewById(R.id.textViewHour);
        textViewMin = (TextView) findViewById(R.id.textViewMin);
        textViewSec = (TextView) findViewById(R.id.textViewSec);

        //Imposta il listener per il click sulle varie voci di input
        relativeLayoutHour = (RelativeLayout) findViewById(R.id.relativeLayoutHour);
        relativeLayoutHour.setOnClickListener(hourClickListener);
        relativeLayoutMin = (RelativeLayout) findViewById(R.id.relativeLayoutMin);
        relativeLayoutMin.setOnClickListener(minClickListener);
        relativeLayoutSec = (RelativeLayout) findViewById(R.id.relativeLayoutSec);
        relativeLayoutSec.setOnClickListener(secClickListener);

        // Starting time 10:10:30; the labels are set here so they match the fields before any
        // picker is opened.
        mHour = 10;
        textViewHour.setText("" + mHour);
        mMin = 10;
        textViewMin.setText("" + mMin);
        mSec = 30;
        textViewSec.setText("" + mSec);

        Bundle bundle5 = getIntent().getExtras();
        // The launching intent must carry an extras bundle; a missing fromDFU key counts as false.
        boolean fromDFU = bundle5.getBoolean("fromDFU", false);
        freebeeManager = FreebeeManager.getInstance(this);

        freebeeManager.setCallback(this);
        Message loadingMessage = new Message();
        loadingMessage.what = 1;
        // The spinner is queued before any connect attempt, so deviceReady or noDevice always
        // finds a dialog to close.
        loadingHandler.sendMessage(loadingMessage);



        if (!freebeeManager.isConnect()) {
            Log.i("ku", "should be here");
            // The Set button stays hidden until deviceReady reveals it through uikHandler.
            setButton.setVisibility(View.INVISIBLE);
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            long USERID = settings.getLong("USERID", 0);
            MyDBHelper dbhelper = new MyDBHelper(this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();


            // The same two-table lookup as the retry path: user id, then userDeviceId, then
            // deviceMac.
            Cursor c2 = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + USERID});
            c2.moveToFirst();
            String user_dev_id = c2.getString(0);
            c2.close();
            c2 = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + user_dev_id});
            c2.moveToFirst();
            String dev_mac = c2.getString(0);
            db.close();
            dbhelper.close();
            c2.close();
            Log.i("EditTimeActivity", dev_mac);
            targetDev = dev_mac;
            // When fromDFU is set, the connection is made from the dfu_edit thread after an
            // eight-second pause instead of at once.
            if(fromDFU){
                Log.i("EditTimeActivity","sleep");
                //DELAY
                new Thread(new dfu_edit()).start();
            }
            else{
                freebeeManager.retrieveDevice(dev_mac);
            }
        }
        else {
            Log.i("ku", "dont be here");
            // Already connected, so the ready path runs directly: the Set button is revealed and
            // the spinner is closed.
            deviceReady();
        }
        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);

        Bundle bundle2 = getIntent().getExtras();
        boolean fromDFU2 = bundle2.getBoolean("fromDFU", false);
        if(fromDFU2)
        {
            // Hides the back arrow when the fromDFU extra is set, so the on-screen back control is
            // not offered in that flow.
            backButton.setVisibility(View.INVISIBLE);
        }
        // Creates the picker view up front; the click listeners create it again only when it is
        // missing or still attached to a dialog.
        initNumberPickerView();
        // Starts the 179-second timer on each creation of this activity.
        new Thread(new stop_edit()).start();


    }

    /**
     * Each call replaces both fields with a new picker whose listener mirrors every scroll into
     * mNumberTmpStorage; the caller then sets the range and initial value.
     */
    private void initNumberPickerView() {
        mNumberPickerLayout = getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker) mNumberPickerLayout.findViewById(R.id.view_number_picker);
        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                mNumberTmpStorage = newVal;
            }
        });
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }


    @Override
    public void deviceReady() {
        bluetoothFailcount = 0;
        Message m = new Message();
        m.what = 1;
        //Attenzione: in questo caso l'oggetto UIK viene utilizzato come Handler al posto del loadingHandler
        uikHandler.sendMessage(m);

        Message msg2 = new Message();
        msg2.what = 2;
        //Messaggio finale che serve a chiudere il dialog di caricamento
        loadingHandler.sendMessage(msg2);
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {

        Log.i("readApi", apiCode + " " + freebeeManager.byteArrayToHexString(data));

        // The label comparison ignores case because both sides are lowercased before they are
        // compared.
        if (apiCode == freebeeManager.api_set_time && watchVersion.toLowerCase().equals("SpectreX-V03B".toLowerCase())) {
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // Defaults apply when nothing is saved: count 1 with a sleep window from 21 to 9.
            int sleeptimeCount = settings.getInt("SleepTimeCount", 1);
            int startsleephour = settings.getInt("StartSleepHour", 21);
            int endsleephour = settings.getInt("EndSleepHour", 9);
            String sleepApi;
            String checksum;
            if (sleeptimeCount == 1) {

                // Example with the defaults 21 and 9: 150+56+21+9 = 236, and 236 % 256 = 236,
                // formatted as "ec"; the modulo keeps larger sums within two hex digits.
                checksum = String.format("%02x", (150 + 56 + startsleephour + endsleephour) % 256);

                // With the defaults this builds "C6070115000900ec5A", where each hour is written
                // as two lowercase hex digits, so 21 becomes "15".
                sleepApi = "C60701" + String.format("%02x", startsleephour) + "00" + String.format("%02x", endsleephour) + "00" + checksum + "5A";

            } else {
                // The sleeptimeCount 1 branch uses "01" and 56 in the sum, while every other count
                // uses "00" and 55; the remaining fields are built the same way.
                checksum = String.format("%02x", (150 + 55 + startsleephour + endsleephour) % 256);

                sleepApi = "C60700" + String.format("%02x", startsleephour) + "00" + String.format("%02x", endsleephour) + "00" + checksum + "5A";
            }
            freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(sleepApi)); //Set sleep time
            // Writes back the values just read, so any defaults used above are saved to
            // preferences.
            settings.edit().putInt("SleepTimeCount", sleeptimeCount).putInt("StartSleepHour", startsleephour).putInt("EndSleepHour", endsleephour).commit();

        } else {
            // Any reply other than the set-time reply handled above closes the spinner, including
            // the reply to the sleep write.
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
//--> Controllo implementato per capire se si sta cliccando sul bottone set -->setClickListner

            if (check_status == 2) {
                freebeeManager.disconnectDevice();

                Bundle bundle = getIntent().getExtras();
                // The launch flags are tested in the order fromHelp, fromHelp1, fromRegister,
                // fromDFU, and only the first one that is true decides the extra passed on.
                boolean fromHelp = bundle.getBoolean("fromHelp", false);
                boolean fromRegister = bundle.getBoolean("fromRegister", false);
                boolean fromHelp1 = bundle.getBoolean("fromHelp1", false);
                boolean fromDFU = bundle.getBoolean("fromDFU", false);
                if (fromHelp) {

                    Intent intent = new Intent(this, SyncTimeActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("fromHelp", true);
                    intent.putExtras(bundle2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp");
                    startActivity(intent);
                    finish();
                } else if (fromHelp1) {

                    Intent intent = new Intent(this, SyncTimeActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("fromHelp1", true);
                    intent.putExtras(bundle2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp1");
                    startActivity(intent);
                    finish();
                } else if (fromRegister) {

                    // Unlike the other branches, this one does not call finish, so this activity
                    // stays in place behind SyncTimeActivity.
                    Intent intent = new Intent(this, SyncTimeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("fromRegister", true);
                    intent.putExtras(bundle2);
                    Log.i("EditTimeActivity", "fromRegister");
                    startActivity(intent);
                } else if (fromDFU) {
                    Intent intent = new Intent(this, SyncTimeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("fromDFU", true);
                    intent.putExtras(bundle2);
                    Log.i("EditTimeActivity", "fromDFU");
                    startActivity(intent);
                    finish();
                }
                else {
                    // When no launch flag is set, SyncTimeActivity receives fromHelp set to true,
                    // the same as the first branch.
                    Intent intent = new Intent(this, SyncTimeActivity.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putBoolean("fromHelp", true);
                    intent.putExtras(bundle2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.i("EditTimeActivity", "fromHelp");
                    startActivity(intent);
                    finish();
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back,
                    Toast.LENGTH_SHORT).show();
            exit = true;
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }
//--> attende 179 secondi, poi chiude l'activity restituendo il risultato 777
    public class stop_edit implements Runnable {
        @Override
        public void run() {
            try {
                //circa 3 minuti di attesa
                Thread.sleep(179*1000);
                Log.d("EditTimeActivity", "Thread finish");

                Intent intent = getIntent();
                // The launching intent is returned as the result data with code 777, and finish is
                // called from this background thread.
                EditTimeActivity.this.setResult (777, intent);
                EditTimeActivity.this.finish();

            } catch (InterruptedException e) {
                // An interruption skips both setResult and finish, so the screen stays open.
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }
    public class dfu_edit implements Runnable {
        @Override
        public void run() {
            try {
                // Waits 8000 ms before connecting to targetDev, which initLayout sets before
                // starting this thread.
                Thread.sleep(8*1000);
                Log.d("EditTimeActivity", "dfu_edit");
                // The outcome arrives through deviceReady or noDevice, just as with a direct
                // connect.
                freebeeManager.retrieveDevice(targetDev);

            } catch (InterruptedException e) {
                Log.d("EditTimeActivity", "Thread error");
            }
        }
    }


}
