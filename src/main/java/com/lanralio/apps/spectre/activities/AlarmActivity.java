/*
 * Lets the user pick an alarm time, weekdays and a repeat flag, stores them in the SPECTRE shared
 * preferences and sends them to a device over Bluetooth through FreebeeManager, with this activity
 * as its callback. Pressing Set saves the edit under the plain keys and the prior values under
 * keys ending in _b, looks up the device MAC in SQLite, and asks FreebeeManager to connect. When
 * the device is ready, deviceReady reads the plain keys back and writes one alarm command; a reply
 * counts as success, which copies the plain keys into the _b keys and closes the page. If no
 * device is found, one retry is made with the same MAC, and on the next failure a notice shows and
 * the _b keys are copied back over the plain ones. Every UI outcome passes through ringHandler as
 * message code 1, 2 or 3.
 */
package com.lanralio.apps.spectre.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.lang.reflect.Field;

/**
 * 鬧鐘控制頁
 */
public class AlarmActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback {
    public AlarmCallback callback;

    public AlarmActivity() {
    }

    /**
     * Intent action string for the system Bluetooth settings screen, opened from the confirm
     * button of the prompt in checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    // layout
    ImageButton backButton;
    /**
     * Set saves and sends the alarm. The seven day buttons below show their state only by text
     * colour: gray2 when the matching day flag is on, gray when it is off.
     */
    Button buttonSet;
    Button buttonSun;
    Button buttonMon;
    Button buttonTue;
    Button buttonWed;
    Button buttonThu;
    Button buttonFri;
    Button buttonSat;
    TimePicker timePicker;
    Switch switchRepeat;

    // bluetooth
    FreebeeManager freebeeManager;

    //Resouces
    Resources system;

    // local data
    Boolean isMon = false;
    /**
     * Together with isMon above, these day flags, hour, min and isRepeat hold the edit in
     * progress. They are loaded from the plain preference keys in initLayout and written back only
     * when Set is pressed; hour and min start at 9:00, the same as the preference defaults.
     */
    Boolean isTue = false;
    Boolean isWed = false;
    Boolean isThu = false;
    Boolean isFri = false;
    Boolean isSat = false;
    Boolean isSun = false;
    int hour = 9;
    int min = 0;
    Boolean isRepeat = false;
    /**
     * These _b fields keep the alarm as it was stored when the page opened, because initLayout
     * fills them from the plain keys, not from the _b keys. Set writes them to the _b keys so that
     * a failed send can put them back.
     */
    Boolean isMon_b = false;
    Boolean isTue_b = false;
    Boolean isWed_b = false;
    Boolean isThu_b = false;
    Boolean isFri_b = false;
    Boolean isSat_b = false;
    Boolean isSun_b = false;
    int hour_b = 9;
    int min_b = 0;
    Boolean isRepeat_b = false;
    Boolean alarm_b = false;
    /**
     * System 12/24-hour setting as read in initLayout; it can be null when the system has no value
     * for it.
     */
    String strTimeFormat = "";
    /**
     * MAC address of the device the last Set tried to reach, kept so that the retry in ringHandler
     * case 3 can reconnect to it.
     */
    String devMac2 = "";
    /**
     * 0 means the next not-found message triggers a retry; any other value makes it show the
     * notice and restore the backups instead. It is set back to 0 after a success and after the
     * notice.
     */
    int bluetoothFailCounter = 0;

    /**
     * Read from the USERID preference on each Set; 0 when none was saved.
     */
    private long userId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        // All view binding and preference loading happen once here; onResume only repeats the
        // Bluetooth check.
        initLayout();

    }

    //檢查藍芽
    private void checkBluetooth() {
        // A null adapter means the hardware has no Bluetooth, and then no prompt is shown. Only a
        // disabled adapter brings up the dialog, and its cancel button just closes it.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(AlarmActivity.this)
                        .setTitle(getText(R.string.bluetooth_access))
                        .setMessage(R.string.bluetooth_enable)
                        .setPositiveButton(getText(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                        startActivity(new Intent(ACTION_BLUETOOTH_SETTINGS));


                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel), null)
                        .show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the Bluetooth settings screen prompts again if
        // Bluetooth is still off.
        checkBluetooth();
    }


    void initLayout() {

        // Only fetched here; the callback is registered on this manager later, when Set is
        // pressed.
        freebeeManager = FreebeeManager.getInstance(this);

        buttonSet = (Button) findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(setClickListener);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        buttonSun = (Button) findViewById(R.id.buttonSun);
        buttonSun.setOnClickListener(dayClickListener);
        buttonMon = (Button) findViewById(R.id.buttonM);
        buttonMon.setOnClickListener(dayClickListener);
        buttonTue = (Button) findViewById(R.id.buttonTue);
        buttonTue.setOnClickListener(dayClickListener);
        buttonWed = (Button) findViewById(R.id.buttonW);
        buttonWed.setOnClickListener(dayClickListener);
        buttonThu = (Button) findViewById(R.id.buttonThu);
        buttonThu.setOnClickListener(dayClickListener);
        buttonFri = (Button) findViewById(R.id.buttonF);
        buttonFri.setOnClickListener(dayClickListener);
        buttonSat = (Button) findViewById(R.id.buttonSat);
        buttonSat.setOnClickListener(dayClickListener);
        switchRepeat = (Switch) findViewById(R.id.switch1);

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        isMon = settings.getBoolean("isMon", false);
        isTue = settings.getBoolean("isTue", false);
        isWed = settings.getBoolean("isWed", false);
        isThu = settings.getBoolean("isThu", false);
        isFri = settings.getBoolean("isFri", false);
        isSat = settings.getBoolean("isSat", false);
        isSun = settings.getBoolean("isSun", false);

        // Reading the snapshot from the same plain keys makes it equal to the edit fields at
        // start. For example, a stored hour of 7 gives hour_b 7 even if the hour_b key holds 6.
        isMon_b = settings.getBoolean("isMon", false);
        isTue_b = settings.getBoolean("isTue", false);
        isWed_b = settings.getBoolean("isWed", false);
        isThu_b = settings.getBoolean("isThu", false);
        isFri_b = settings.getBoolean("isFri", false);
        isSat_b = settings.getBoolean("isSat", false);
        isSun_b = settings.getBoolean("isSun", false);

        hour_b = settings.getInt("hour", 9);
        min_b = settings.getInt("min", 0);

        isRepeat_b = settings.getBoolean("isRepeat", false);
        alarm_b = settings.getBoolean("alarm", false);

        // Settings.System.getString returns null when the setting is not present, and equals on
        // null throws, so the catch falls back to a 24-hour picker. Any value other than "24"
        // gives the 12-hour view.
        try {
            strTimeFormat = Settings.System.getString(getContentResolver(),
                    Settings.System.TIME_12_24);
            if (strTimeFormat.equals("24")) {

                Log.i("activity", "24");
                timePicker.setIs24HourView(true);

            } else {

                timePicker.setIs24HourView(false);

            }
        } catch (NullPointerException e) {


            timePicker.setIs24HourView(true);


        }

        // Paints each day button to match its loaded flag before the user touches anything.
        if (isSun) {
            buttonSun.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
        } else {
            buttonSun.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
        }
        if (isMon) {
            buttonMon.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
        } else {
            buttonMon.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
        }
        if (isTue) {
            buttonTue.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
        } else {
            buttonTue.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
        }
        if (isWed) {
            buttonWed.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
        } else {
            buttonWed.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
        }
        if (isThu) {
            buttonThu.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
        } else {
            buttonThu.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
        }
        if (isFri) {
            buttonFri.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
        } else {
            buttonFri.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
        }
        if (isSat) {
            buttonSat.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
        } else {
            buttonSat.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
        }

        hour = settings.getInt("hour", 9);
        min = settings.getInt("min", 0);

        // The time is set before the change listener is attached, so loading it does not pass
        // through timeChangedListener; hour and min already hold the same values.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);
        timePicker.setOnTimeChangedListener(timeChangedListener);

        // The listener is attached before setChecked, so restoring a saved true fires it once, and
        // it writes the same value into isRepeat.
        switchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRepeat = isChecked;
            }
        });
        isRepeat = settings.getBoolean("isRepeat", false);
        switchRepeat.setChecked(isRepeat);

        backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);

        // Recolours the hour and minute wheels, which TimePicker does not expose, through its
        // inner views.
        set_timepicker_text_colour();
    }

    /**
     * Finds the NumberPickers inside the TimePicker by the platform's own ids "hour" and "minute",
     * looked up by name in the system resources.
     */
    private void set_timepicker_text_colour() {
        system = Resources.getSystem();
        int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
        NumberPicker hour_numberpicker = (NumberPicker) timePicker.findViewById(hour_numberpicker_id);
        NumberPicker minute_numberpicker = (NumberPicker) timePicker.findViewById(minute_numberpicker_id);
        set_numberpicker_text_colour(hour_numberpicker);
        set_numberpicker_text_colour(minute_numberpicker);
    }

    /**
     * For each child, sets the colour of the picker's private selector-wheel Paint by reflection
     * and the child's text colour, then invalidates so the wheel redraws. Reflection errors are
     * logged and the loop goes on to the next child; the field is looked up again on every pass.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        final int count = number_picker.getChildCount();
        int color = getResources().getColor(
                R.color.spectrex_accwd_gray2);

        for (int i = 0; i < count; i++) {
            View child = number_picker.getChildAt(i);

            try {
                Field wheelpaint_field = number_picker.getClass().getDeclaredField(
                        "mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);

                ((Paint) wheelpaint_field.get(number_picker)).setColor(color);
                ((EditText) child).setTextColor(color);
                number_picker.invalidate();
            } catch (NoSuchFieldException e) {
                Log.w("setNumberPickerColor", e);
            } catch (IllegalAccessException e) {
                Log.w("setNumberPickerColor", e);
            } catch (IllegalArgumentException e) {
                Log.w("setNumberPickerColor", e);
            }
        }
    }

    public interface AlarmCallback {
        void openSwitch();
    }

    //事件
    public static class AlarmEvent {

    }


    /*=======================================Button===========================================*/
    //Back button
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    //時間選擇器改變，紀錄變更後時間
    TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Only the fields change here; nothing is saved until Set is pressed.
            hour = hourOfDay;
            min = minute;
        }
    };

    //按下單天，改變顏色
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each press flips the matching flag and its colour. The view is matched by reference
            // against the seven bound buttons, so any other view does nothing.
            Button button = (Button) v;
            if (button == buttonSun) {
                if (isSun) {
                    isSun = false;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
                } else {
                    isSun = true;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
                }
            } else if (button == buttonMon) {
                if (isMon) {
                    isMon = false;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
                } else {
                    isMon = true;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
                }
            } else if (button == buttonTue) {
                if (isTue) {
                    isTue = false;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
                } else {
                    isTue = true;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
                }
            } else if (button == buttonWed) {
                if (isWed) {
                    isWed = false;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
                } else {
                    isWed = true;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
                }
            } else if (button == buttonThu) {
                if (isThu) {
                    isThu = false;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
                } else {
                    isThu = true;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
                }
            } else if (button == buttonFri) {
                if (isFri) {
                    isFri = false;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
                } else {
                    isFri = true;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
                }
            } else if (button == buttonSat) {
                if (isSat) {
                    isSat = false;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray));
                } else {
                    isSat = true;
                    button.setTextColor(getResources().getColor(R.color.spectrex_accwd_gray2));
                }
            }
        }
    };


    //按下Set
    View.OnClickListener setClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first commit stores the edit and always sets alarm to true; the second stores
            // the start-of-page snapshot under the _b keys. Both happen before any Bluetooth work,
            // so the plain keys already hold the new alarm when deviceReady reads them.
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putBoolean("isMon", isMon)
                    .putBoolean("isTue", isTue)
                    .putBoolean("isWed", isWed)
                    .putBoolean("isThu", isThu)
                    .putBoolean("isFri", isFri)
                    .putBoolean("isSat", isSat)
                    .putBoolean("isSun", isSun)
                    .putInt("hour", hour)
                    .putInt("min", min)
                    .putBoolean("isRepeat", isRepeat)
                    .putBoolean("alarm", true)
                    .commit();
            settings.edit().putBoolean("isMon_b", isMon_b)
                    .putBoolean("isTue_b", isTue_b)
                    .putBoolean("isWed_b", isWed_b)
                    .putBoolean("isThu_b", isThu_b)
                    .putBoolean("isFri_b", isFri_b)
                    .putBoolean("isSat_b", isSat_b)
                    .putBoolean("isSun_b", isSun_b)
                    .putInt("hour_b", hour_b)
                    .putInt("min_b", min_b)
                    .putBoolean("isRepeat_b", isRepeat_b)
                    .putBoolean("alarm_b", alarm_b)
                    .commit();

            userId = settings.getLong("USERID", 0L);

            // Code 1 shows the loading spinner. The handler runs on the main looper, as this click
            // does, so the spinner appears once this handler returns.
            Message msg = new Message();
            msg.what = 1;
            ringHandler.sendMessage(msg);


            MyDBHelper dbhelper = new MyDBHelper(AlarmActivity.this);
            SQLiteDatabase db = dbhelper.getReadableDatabase();

            // First lookup: the device id stored for this user in spectre_user. It stays an empty
            // string when no row matches.
            Cursor c = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
            String deviceIdString = "";
            if (c.moveToFirst()) {
                deviceIdString = c.getString(0);
            }
            c.close();

            c = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});
            // With no user row, or no device row for it, the not-found notice shows and the
            // backups are put back, as for a watch out of reach.
            if (!c.moveToFirst()) {
                c.close();
                db.close();
                dbhelper.close();
                // Setting the counter to 1 before code 3 makes the handler skip the retry and go
                // straight to the notice and the restore, because there is no MAC to retry with.
                bluetoothFailCounter = 1;
                ringHandler.sendEmptyMessage(3);
                return;
            }
            long deviceId = 0L;
            // The device row's id is the numeric text of userDeviceId. The device query above
            // uses the string form.
            deviceId = Long.valueOf(deviceIdString);
            String deviceMac = "";
            deviceMac = c.getString(0);


            dbhelper.close();// 关闭
            db.close();
            c.close();
            // Kept for the single retry in ringHandler case 3.
            devMac2 = deviceMac;
            freebeeManager = FreebeeManager.getInstance(AlarmActivity.this);
            // Registers this page as the callback before connecting, so deviceReady, noDevice and
            // readApi come back here; any existing link is dropped before the new lookup.
            freebeeManager.setCallback(AlarmActivity.this);
            freebeeManager.disconnectDevice();
            freebeeManager.retrieveDevice(deviceMac);
        }
    };

    /**
     * 讀寫alarm時顯示的Dialog
     */
    private ProgressDialog loadingDialog;


    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };


    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * True for three seconds after a first back press; a second press inside that window sends the
     * task to the background.
     */
    private boolean exit = false;

    @Override
    public void deviceReady() {
        // Reads the alarm from preferences rather than from the fields, so the device gets exactly
        // what Set committed.
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        boolean alarm = settings.getBoolean("alarm", false);
        int hour = settings.getInt("hour", 9);
        int min = settings.getInt("min", 0);
        boolean isMon = settings.getBoolean("isMon", false);
        boolean isTue = settings.getBoolean("isTue", false);
        boolean isWed = settings.getBoolean("isWed", false);
        boolean isThu = settings.getBoolean("isThu", false);
        boolean isFri = settings.getBoolean("isFri", false);
        boolean isSat = settings.getBoolean("isSat", false);
        boolean isSun = settings.getBoolean("isSun", false);
        boolean isRepeat = settings.getBoolean("isRepeat", false);
        // Bit 0 is the repeat flag and bits 1 to 7 are Monday to Sunday. With alarm off the byte
        // stays 0, but hour and minute are still sent. For example, repeat with Monday and Friday
        // gives 1 + 2 + 32 = 35.
        int check = 0;
        if (alarm) {
            if (isRepeat) {
                check++;
            }
            if (isMon) {
                check = check + 2;
            }
            if (isTue) {
                check = check + 4;
            }
            if (isWed) {
                check = check + 8;
            }
            if (isThu) {
                check = check + 16;
            }
            if (isFri) {
                check = check + 32;
            }
            if (isSat) {
                check = check + 64;
            }
            if (isSun) {
                check = check + 128;
            }
        }

        // Each value is formatted as two lowercase hex digits, followed by a byte equal to (check
        // + 110 + hour + min) mod 256. Example: check 35 at 07:30 gives 23, 07 and 1e, and (35 +
        // 110 + 7 + 30) % 256 = 182 = b6, so the string is 690523071eb65A.
        String command = "69" + "05" + String.format("%02x", check) + String.format("%02x", hour) + String.format("%02x", min) + String.format("%02x", (check + 110 + hour + min) % 256) + "5A";
        freebeeManager.writeApi(FreebeeManager.api_set_alarm, FreebeeManager.hexStringToByteArray(command));
        //69 05 xx xx xx xx 5A
    }

    @Override
    public void noDevice() {
        // Whether code 3 retries or gives up depends on bluetoothFailCounter at the moment the
        // handler runs.
        Message msg = new Message();
        msg.what = 3;
        ringHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // Any reply, whatever apiCode or data it has, counts as success: the link is dropped and
        // code 2 is posted.
        if (freebeeManager != null) {
            freebeeManager.disconnectDevice();
        }
        //返回結果
        Message msg = new Message();
        msg.what = 2;
        ringHandler.sendMessage(msg);

        Log.i("AlarmActivity", "readApi");
    }

    /**
     * Moves callback results onto the main looper for UI work: 1 shows the spinner, 2 handles
     * success, 3 handles a missing device.
     */
    private Handler ringHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Any spinner left from an earlier Set is dismissed first, so only one is
                    // shown; touching outside does not close it.
                    loadingDialog = new ProgressDialog(AlarmActivity.this);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 2:

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    bluetoothFailCounter = 0;//重置為0
                    SharedPreferences settings1 = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                    // Sets autoTimeSynFlag to 1 in the same preferences file on each successful
                    // send.
                    settings1.edit().putInt("autoTimeSynFlag", 1).commit();

                    SharedPreferences settingsSuccess = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

                    // Copies the plain keys, which hold what was just sent, into the _b keys, so a
                    // later failed send restores this accepted alarm.
                    Boolean isMon_success = settingsSuccess.getBoolean("isMon", false);
                    Boolean isTue_success = settingsSuccess.getBoolean("isTue", false);
                    Boolean isWed_success = settingsSuccess.getBoolean("isWed", false);
                    Boolean isThu_success = settingsSuccess.getBoolean("isThu", false);
                    Boolean isFri_success = settingsSuccess.getBoolean("isFri", false);
                    Boolean isSat_success = settingsSuccess.getBoolean("isSat", false);
                    Boolean isSun_success = settingsSuccess.getBoolean("isSun", false);

                    int hour_success = settingsSuccess.getInt("hour", 9);
                    int min_success = settingsSuccess.getInt("min", 0);

                    Boolean isRepeat_success = settingsSuccess.getBoolean("isRepeat", false);
                    Boolean alarm_sucecss = settingsSuccess.getBoolean("alarm", false);

                    settingsSuccess.edit().putBoolean("isMon_b", isMon_success)
                            .putBoolean("isTue_b", isTue_success)
                            .putBoolean("isWed_b", isWed_success)
                            .putBoolean("isThu_b", isThu_success)
                            .putBoolean("isFri_b", isFri_success)
                            .putBoolean("isSat_b", isSat_success)
                            .putBoolean("isSun_b", isSun_success)
                            .putInt("hour_b", hour_success)
                            .putInt("min_b", min_success)
                            .putBoolean("isRepeat_b", isRepeat_success)
                            .putBoolean("alarm_b", alarm_sucecss)
                            .commit();

                    // The page closes only on success; a failure leaves it open with the user's
                    // edit still on screen.
                    finish();

                    break;
                case 3:

                    // Reached on the second failure, or at once when there was no MAC: dismiss the
                    // spinner, show the notice, and reset the counter for the next Set.
                    if (bluetoothFailCounter != 0) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        new AlertDialog.Builder(AlarmActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm),
                                        null).show();
                        bluetoothFailCounter = 0;//重置為0

                        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

                        // Copies the _b keys back over the plain keys, so preferences again hold
                        // the alarm stored before this Set. The fields and buttons on screen keep
                        // the user's edit, so pressing Set again sends it.
                        Boolean isMon_b = settings.getBoolean("isMon_b", false);
                        Boolean isTue_b = settings.getBoolean("isTue_b", false);
                        Boolean isWed_b = settings.getBoolean("isWed_b", false);
                        Boolean isThu_b = settings.getBoolean("isThu_b", false);
                        Boolean isFri_b = settings.getBoolean("isFri_b", false);
                        Boolean isSat_b = settings.getBoolean("isSat_b", false);
                        Boolean isSun_b = settings.getBoolean("isSun_b", false);

                        int hour_b = settings.getInt("hour_b", 9);
                        int min_b = settings.getInt("min_b", 0);

                        Boolean isRepeat_b = settings.getBoolean("isRepeat_b", false);
                        Boolean alarm_b = settings.getBoolean("alarm_b", false);

                        settings.edit().putBoolean("isMon", isMon_b)
                                .putBoolean("isTue", isTue_b)
                                .putBoolean("isWed", isWed_b)
                                .putBoolean("isThu", isThu_b)
                                .putBoolean("isFri", isFri_b)
                                .putBoolean("isSat", isSat_b)
                                .putBoolean("isSun", isSun_b)
                                .putInt("hour", hour_b)
                                .putInt("min", min_b)
                                .putBoolean("isRepeat", isRepeat_b)
                                .putBoolean("alarm", alarm_b)
                                .commit();
                    } else {
                        // First failure: count it and reconnect once to the same MAC while the
                        // spinner stays up; the next not-found message goes to the branch above.
                        bluetoothFailCounter++;
                        freebeeManager = FreebeeManager.getInstance(AlarmActivity.this);
                        freebeeManager.setCallback(AlarmActivity.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(devMac2);
                    }
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back never finishes this page. The first press only shows a toast and arms the flag; a
        // second press within 3 * 1000 ms moves the whole task to the background.
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            // Created on the main thread, this Handler runs the reset there after the delay, so
            // the flag is only touched from that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }
}
