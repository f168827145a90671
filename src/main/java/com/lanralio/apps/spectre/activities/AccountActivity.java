/*
 * Edits the stored user profile (name, gender, birthday, unit system, height, weight, stride) and
 * a schedule of up to two hour windows, then sends them to a paired Bluetooth device. initLayout
 * loads the profile from the spectre_user table and the imperial values and schedule from the
 * "SPECTRE" preferences, and wires picker dialogs that write into shared fields. The save button
 * checks the input, shows a progress dialog, looks up the device MAC and asks FreebeeManager to
 * connect. deviceReady then writes the profile to the database and sends a settings command, and
 * each readApi reply triggers the next write in a fixed order: settings, first window, second
 * window, stride. After the stride reply the connection is dropped and the screen closes; a device
 * that is not found is retried once before an alert appears.
 */
package com.lanralio.apps.spectre.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.fragments.ActivityFragment;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered as the FreebeeManager callback, so connection results and API replies arrive here and
 * drive the save sequence through deviceReady, noDevice and readApi.
 */
public class AccountActivity extends AppCompatActivity implements FreebeeManager.FreebeeManagerCallback{
    /**
     * Assigned from FreebeeManager.getInstance in the save handler and in the retry branch of
     * loadingHandler; deviceReady and readApi call through this field.
     */
    FreebeeManager freebeeManager;
    Button buttonEdit;
    TextView textViewMale;
    TextView textViewFemale;
    TextView textViewMK;
    TextView textViewFL;
    TextView textViewStrideDefault;
    TextView textViewStrideCustom;
    EditText editTextName;
    EditText editTextBirthday;
    EditText editTextHeight;
    EditText editTextWeight;
    /**
     * One inflated picker layout is shared by the height, weight and stride dialogs. The handlers
     * re-inflate it whenever it is still attached to an earlier dialog.
     */
    View mNumberPickerLayout;
    NumberPicker mNumberPickerView;
    ImageButton menuButton;
    /**
     * Shown while the save sequence runs; it is created, replaced and dismissed only through
     * loadingHandler messages.
     */
    private ProgressDialog loadingDialog;

    /**
     * 0 for male and 1 for female, as set by clickGender; it is stored as text in the gender
     * column.
     */
    int gender = 0;
    /**
     * 0 selects metric (cm, kg) and 1 selects imperial (feet and inches, lbs). It decides the
     * picker ranges, the labels and whether confirmed values are converted.
     */
    int unit = 0;
    /**
     * Holds the birthday that the date picker opens on. initLayout replaces it with a calendar set
     * from the date parsed out of the database.
     */
    Calendar mCalendar = Calendar.getInstance();
    DatePickerDialog mBirthdayPickerDialog;

    /**
     * These fields keep metric values (cm and kg) even when imperial is displayed, because the
     * confirm handlers convert before storing. A value of 0 means not entered, and the save button
     * refuses to proceed.
     */
    int mHeight = 170;
    int mWeight = 60;
    /**
     * Labels for 48 to 91 inches, indexed by inches minus 48, which gives 44 entries. For example
     * 67 becomes 67/12 = 5 and 67%12 = 7, so the label is "5'7".
     */
    String[] displayInches=new String[44];

    /**
     * Holds the value in whichever picker is open. The handlers seed it before showing a dialog,
     * the picker's change listener updates it on every scroll, and the confirm button reads it.
     */
    int mNumberTmpStorage = 0;
    /**
     * The W and H copies record the last confirmed metric weight and height. They are seeded when
     * a dialog opens and reset together with mNumberTmpStorage when the unit changes.
     */
    int mNumberTmpStorageW = 0;
    int mNumberTmpStorageH = 0;

    /**
     * The imperial values in inches and pounds are kept next to the metric ones and persisted in
     * preferences. The exact entry survives the truncating conversion this way: 67 in becomes 170
     * cm, and 170 / 2.54 would only give back 66.
     */
    int heightF = 67;
    int weightF = 133;

    /**
     * Intent action string that opens the system Bluetooth settings screen from checkBluetooth.
     */
    private static final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";

    Button buttonAdd;
    Button buttonSub;
    Button buttonSub1;
    TextView textViewTime0;
    TextView textViewTime1;
    /**
     * Number of enabled hour windows, from 0 to 2. It controls which add and remove buttons and
     * rows are visible, and the enable flag sent in the window commands.
     */
    int timeCount = 0;
    /**
     * Hours are kept in 24-hour form as returned by the time pickers. Only whole hours are stored,
     * because CustomTimePickerDialog snaps minutes to zero and the commands send "00" for the
     * minutes.
     */
    int startHour0 = 9;
    int startHour1 = 9;
    int endHour0 = 21;
    int endHour1 = 21;

    /**
     * Last confirmed stride in centimetres. It is seeded from the stored stride when the screen
     * loads.
     */
    int mNumberTmpStorageS = 0;
    /**
     * 1 means the default stride and 0 means the custom mStride. It is saved in the stride_default
     * column and decides which stride command readApi sends.
     */
    int check_stride=1;
    /**
     * mStride is in centimetres and strideF in inches. strideF is persisted in preferences for the
     * same round-trip reason as heightF.
     */
    int mStride = 100;
    int strideF = 39;
    /**
     * Labels for 16 to 82 inches, indexed by inches minus 16, which gives 67 entries. For example
     * 39 becomes "3'3".
     */
    String[] displayInchesS=new String[67];

    /**
     * Counts noDevice results so that a missed connection is retried exactly once; loadingHandler
     * resets it after success or after the alert.
     */
    int bluetoothFailcount = 0;
    /**
     * MAC address found by the save handler. It is kept so that the retry in loadingHandler can
     * reconnect without repeating the database lookup.
     */
    String devMac2 = "";

    /**
     * The header menu button closes the screen without saving any edits.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Steps the schedule forward. From 0 it enables the first window with the 9am to 9pm default,
     * whose hours match the reset values 9 and 21, and makes that window tappable. From 1 it
     * reveals the second row and hides the add button because there is no third slot.
     */
    View.OnClickListener clickAdd = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(timeCount==0){
                timeCount=1;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                textViewTime0.setBackground(getResources().getDrawable(R.drawable.white_border));
                textViewTime0.setText("9:00am - 9:00pm");
                textViewTime0.setTextColor(getResources().getColor(R.color.white));
                textViewTime1.setVisibility(View.INVISIBLE);
                textViewTime0.setOnClickListener(clickTime0);
            }else if(timeCount==1){
                timeCount=2;
                buttonAdd.setVisibility(View.INVISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.VISIBLE);
                textViewTime1.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Removes the first window. From 1 it greys the slot, makes it untappable and resets it to 9
     * and 21. From 2 the second window's text and hours move into the first slot and the second is
     * reset, so a single remaining window always sits in slot 0, which readApi treats as the first
     * window.
     */
    View.OnClickListener clickSub = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(timeCount==1){
                timeCount=0;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.INVISIBLE);
                textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
                textViewTime0.setTextColor(getResources().getColor(R.color.gray));
                textViewTime0.setText("9:00am - 9:00pm");
                textViewTime0.setOnClickListener(null);
                startHour0 = 9;
                endHour0 = 21;
            }else if(timeCount==2){
                timeCount=1;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.INVISIBLE);

                textViewTime0.setText(textViewTime1.getText());
                startHour0 = startHour1;
                endHour0 = endHour1;

                startHour1 = 9;
                endHour1 = 21;
                textViewTime1.setVisibility(View.INVISIBLE);
                textViewTime1.setText("9:00am - 9:00pm");
            }
        }
    };
    /**
     * Removes only the second window; the first window keeps its hours and the count drops to 1.
     */
    View.OnClickListener clickSub1 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            timeCount=1;
            buttonAdd.setVisibility(View.VISIBLE);
            buttonSub.setVisibility(View.VISIBLE);
            buttonSub1.setVisibility(View.INVISIBLE);
            textViewTime1.setVisibility(View.INVISIBLE);
            textViewTime1.setText("9:00am - 9:00pm");
            startHour1 = 9;
            endHour1 = 21;
        }
    };

    /**
     * Opens the start-hour picker for the first window. The chosen hour is stored at once, and
     * message 0 asks timeHandler to open the end picker. The label changes only after an end hour
     * is chosen, so dismissing the end picker leaves startHour0 updated while the label shows the
     * earlier range.
     */
    View.OnClickListener clickTime0 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CustomTimePickerDialog timePicker = new CustomTimePickerDialog(AccountActivity.this,
                    new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            startHour0 = hourOfDay;
                            Message msg = new Message();
                            msg.what = 0;
                            timeHandler.sendMessage(msg);
                        }
                    },
                    startHour0, 0, false);
            timePicker.setTitle(R.string.select_start_time);
            timePicker.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            timePicker.show();
        }
    };
    /**
     * Same flow as clickTime0, but for the second window; message 1 routes the end picker to
     * startHour1 and endHour1 and to textViewTime1.
     */
    View.OnClickListener clickTime1 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CustomTimePickerDialog timePicker = new CustomTimePickerDialog(AccountActivity.this,
                    new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            startHour1 = hourOfDay;
                            Message msg = new Message();
                            msg.what = 1;
                            timeHandler.sendMessage(msg);
                        }
                    },
                    startHour1, 0, false);
            timePicker.setTitle(R.string.select_start_time);
            timePicker.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            timePicker.show();
        }
    };

    /**
     * Opens the end-hour picker for the window named by msg.what, 0 or 1. Sending a message defers
     * the opening until after the start dialog's callback has returned.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage (Message msg){
            switch (msg.what) {
                case 0: {
                    CustomTimePickerDialog endTimePicker = new CustomTimePickerDialog(AccountActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    endHour0 = hourOfDay;
                                    // (h+11)%12+1 turns a 24-hour value into 12-hour form: 0
                                    // becomes 12, 12 stays 12 and 21 becomes 9. h/12<1 picks "am"
                                    // for 0 to 11. %2d pads with a space, so start 9 and end 21
                                    // give " 9:00am -  9:00pm".
                                    textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0 + 11) % 12 + 1, startHour0 / 12 < 1 ? "am" : "pm", (endHour0 + 11) % 12 + 1, endHour0 / 12 < 1 ? "am" : "pm"));
                                }
                            },
                            endHour0, 0, false);
                    endTimePicker.setTitle(R.string.select_end_time);
                    endTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    endTimePicker.show();
                }
                break;
                case 1: {
                    CustomTimePickerDialog endTimePicker = new CustomTimePickerDialog(AccountActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    endHour1 = hourOfDay;
                                    textViewTime1.setText(String.format("%2d:00%s - %2d:00%s", (startHour1 + 11) % 12 + 1, startHour1 / 12 < 1 ? "am" : "pm", (endHour1 + 11) % 12 + 1, endHour1 / 12 < 1 ? "am" : "pm"));
                                }
                            },
                            endHour1, 0, false);
                    endTimePicker.setTitle(R.string.select_end_time);
                    endTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    endTimePicker.show();
                }
                break;
            }
        }
    };

    /**
     * Selects the default stride by swapping the highlight colours and setting check_stride to 1.
     * mStride is left unchanged; only the flag decides which command is sent.
     */
    View.OnClickListener clickDeafult = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            textViewStrideDefault.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
            textViewStrideCustom.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));

            check_stride=1;
        }
    };

    /**
     * Opens the stride picker, seeded with the current stride or 100 cm when none is set. Imperial
     * uses 16 to 82 inches labelled from displayInchesS, and metric uses 40 to 210 cm. Confirming
     * stores the value and switches to custom mode.
     */
    View.OnClickListener clickStride = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int mNumberDefaultValue = mStride <= 0 ? 100 : mStride;
            mNumberTmpStorage = mStride <= 0 ? 100 : mStride;
            mNumberTmpStorageS = mStride <= 0 ? 100 : mStride;

            // A view can have only one parent, so if the shared layout still belongs to an earlier
            // dialog a fresh one is inflated. Inflating again also registers a new change
            // listener.
            if ((mNumberPickerLayout == null) || (mNumberPickerView == null) || (mNumberPickerLayout.getParent() != null)) {
                initNumberPickerView();
            }

            int stride_max=210;
            int stride_min=40;
            if(unit != 0){
                stride_max=82;
                stride_min=16;
                mNumberDefaultValue = strideF;
                mNumberTmpStorage = strideF;
                mNumberPickerView.setDisplayedValues(displayInchesS);
            }else {
                // Metric clears the labels so the picker shows plain centimetre numbers.
                mNumberPickerView.setDisplayedValues(null);
            }
            mNumberPickerView.setMinValue(stride_min);
            mNumberPickerView.setMaxValue(stride_max);
            if(unit != 0){
                mNumberPickerView.setValue(strideF);
            }else{
                mNumberPickerView.setValue(mNumberDefaultValue);
            }

            new AlertDialog.Builder(AccountActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.register_stride_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This is either the seeded default, which applies when the user
                            // confirms without scrolling, or the last value reported by the change
                            // listener.
                            int mNumber = mNumberTmpStorage;
                            if(unit != 0) {
                                strideF = mNumber;
                                // Inches become centimetres by multiplying by 2.54 and truncating,
                                // then the result is clamped to the metric range 40 to 210. For
                                // example 39 in gives 99.06, so 99, and 82 in gives 208.
                                mNumber = (int)(mNumber * 2.54f);
                                if(mNumber > 210) {
                                    mNumber = 210;
                                }else if(mNumber < 40){
                                    mNumber = 40;
                                }
                            }
                            mStride = mNumber;
                            if(unit != 0){
                                // The label index is strideF minus 16, so 39 gives index 23 and
                                // the label "3'3".
                                textViewStrideCustom.setText(displayInchesS[strideF - 16] + " " + getString(R.string.feet));
                            }else {
                                // In metric no conversion applies, so the raw picker value equals
                                // mNumber here.
                                textViewStrideCustom.setText(mNumberTmpStorage + " " + getString(R.string.cm));
                            }
                            mNumberTmpStorageS = mNumber;

                            textViewStrideDefault.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
                            textViewStrideCustom.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));

                            check_stride=0;
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create()
                    .show();
        }
    };

    /**
     * The tapped view decides the gender: textViewMale gives 0, and any other view gives 1.
     * initLayout uses performClick on one of these views to restore the stored gender.
     */
    View.OnClickListener clickGender = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == textViewMale) {
                textViewMale.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
                textViewFemale.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
                gender = 0;
            } else {
                textViewMale.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
                textViewFemale.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
                gender = 1;
            }
        }
    };
    /**
     * Acts only when the tapped unit differs from the current one, so tapping the active unit
     * wipes nothing. Switching clears height and weight to 0, which forces them to be entered
     * again before saving. It restores the imperial defaults of 67 in and 133 lb and returns the
     * stride to default mode, with placeholder labels of 100 cm or 3'3 (39 in).
     */
    View.OnClickListener clickUnit = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == textViewMK && unit != 0) {
                textViewMK.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
                textViewFL.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
                unit = 0;
                editTextHeight.setText("");
                editTextWeight.setText("");
                mHeight = 0;
                mWeight = 0;
                weightF = 133;
                heightF = 67;
                // Clears all picker storage so that no value from the other unit system carries
                // over into the next dialog.
                mNumberTmpStorage = mNumberTmpStorageW = mNumberTmpStorageH = 0;                unit = 0;
                mNumberTmpStorage = 0;

                mStride = 0;
                strideF = 39;
                mNumberTmpStorageS = 0;
                check_stride=1;
                textViewStrideCustom.setText(100 + " " + getString(R.string.cm));
                textViewStrideDefault.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
                textViewStrideCustom.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));

            } else if (v == textViewFL && unit != 1) {
                textViewMK.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
                textViewFL.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
                unit = 1;
                mHeight = 0;
                mWeight = 0;
                editTextHeight.setText("");
                editTextWeight.setText("");
                weightF = 133;
                heightF = 67;
                mNumberTmpStorage = mNumberTmpStorageW = mNumberTmpStorageH = 0;                unit = 1;
                mNumberTmpStorage = 0;

                mStride = 0;
                strideF = 39;
                mNumberTmpStorageS = 0;
                check_stride=1;
                textViewStrideCustom.setText("3'3" + " " + getString(R.string.feet));
                textViewStrideDefault.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
                textViewStrideCustom.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));

            }
        }
    };
    /**
     * Reuses the single date dialog and positions it on the currently stored birthday before
     * showing it.
     */
    View.OnClickListener clickBirth = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mBirthdayPickerDialog.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
            mBirthdayPickerDialog.show();
        }
    };
    /**
     * Writes the date as dd/MM/yyyy, the pattern that initLayout and deviceReady parse back, so
     * all three patterns must change together.
     */
    private final DatePickerDialog.OnDateSetListener mBirthdayPickerCallback = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mCalendar.set(year, monthOfYear, dayOfMonth);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            editTextBirthday.setText(formatter.format(mCalendar.getTime()));
        }
    };
    /**
     * Opens the height picker, seeded with the current height or 170 cm. Metric uses 120 to 230
     * cm, and imperial uses 48 to 91 inches labelled from displayInches.
     */
    View.OnClickListener clickHeight = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int mNumberDefaultValue = mHeight <= 0 ? 170 : mHeight;
            mNumberTmpStorage = mHeight <= 0 ? 170 : mHeight;
            mNumberTmpStorageH = mHeight <= 0 ? 170 : mHeight;

            if ((mNumberPickerLayout == null) || (mNumberPickerView == null) || (mNumberPickerLayout.getParent() != null)) {
                initNumberPickerView();
            }

            int height_max=230;
            int height_min=120;
            if(unit != 0){
                height_max=91;
                height_min=48;
                mNumberDefaultValue = heightF;
                mNumberTmpStorage = heightF;
                mNumberPickerView.setDisplayedValues(displayInches);
            }else {
                mNumberPickerView.setDisplayedValues(null);
            }
            mNumberPickerView.setMinValue(height_min);

            mNumberPickerView.setMaxValue(height_max);
            if(unit != 0){
                mNumberPickerView.setValue(heightF);
            }else{
                mNumberPickerView.setValue(mNumberDefaultValue);
            }

            new AlertDialog.Builder(AccountActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.register_select_height_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int mNumber = mNumberTmpStorage;
                            if(unit != 0) {
                                heightF = mNumber;
                                // Inches become centimetres by truncation, then the result is
                                // clamped to 120 to 230. For example 67 in gives 170.18, so 170,
                                // and 91 in gives 231.14, which is clamped to 230.
                                mNumber = (int)(mNumber * 2.54f);
                                if(mNumber > 230) {
                                    mNumber = 230;
                                }else if(mNumber < 120){
                                    mNumber = 120;
                                }
                            }
                            mHeight = mNumber;
                            if(unit != 0){
                                // The label index is heightF minus 48, so 67 gives index 19 and
                                // the label "5'7".
                                editTextHeight.setText(displayInches[heightF - 48] + " " + getString(R.string.feet));
                            }else {
                                editTextHeight.setText(mNumberTmpStorage + " " + getString(R.string.cm));
                            }
                            mNumberTmpStorageH = mNumber;
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create()
                    .show();
        }
    };
    /**
     * Opens the weight picker, seeded with the current weight or 60 kg. Metric uses 20 to 150 kg
     * and imperial uses 44 to 333 lb.
     */
    View.OnClickListener clickWeight = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int mNumberDefaultValue = mWeight <= 0 ? 60 : mWeight;
            mNumberTmpStorage = mWeight <= 0 ? 60 : mWeight;
            mNumberTmpStorageW = mWeight <= 0 ? 60 : mWeight;

            if ((mNumberPickerLayout == null) || (mNumberPickerView == null) || (mNumberPickerLayout.getParent() != null)) {
                initNumberPickerView();
            }

            int weight_max=150;
            int weight_min=20;
            if(unit != 0){
                weight_max=333;
                weight_min=44;
                mNumberDefaultValue = weightF;
                mNumberTmpStorage = weightF;
            }

            mNumberPickerView.setMinValue(weight_min);
            mNumberPickerView.setMaxValue(weight_max);
            if(unit != 0){
                mNumberPickerView.setValue(weightF);
            }else{
                mNumberPickerView.setValue(mNumberDefaultValue);
            }

            new AlertDialog.Builder(AccountActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.register_select_weight_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int mNumber = mNumberTmpStorage;
                            if(unit != 0) {
                                weightF = mNumber;
                                // Pounds become kilograms by multiplying by 0.45 and rounding up,
                                // then the result is clamped to 20 to 150. For example 133 lb
                                // gives 59.85, so 60, 333 gives 150 and 44 gives 20.
                                mNumber = (int) Math.ceil(mNumber * 0.45);
                                if(mNumber > 150) {
                                    mNumber = 150;
                                }else if(mNumber < 20){
                                    mNumber = 20;
                                }
                            }
                            mWeight = mNumber;
                            if(unit != 0){
                                // Imperial shows the pound value the user picked, not the
                                // converted kilograms that are stored.
                                editTextWeight.setText(weightF + " " + getString(R.string.lbs));
                            }else {
                                editTextWeight.setText(mNumber + " " + getString(R.string.kg));
                            }
                            mNumberTmpStorageW = mNumber;
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create()
                    .show();
        }
    };
    /**
     * Shared by every picker dialog. Cancelling leaves the stored fields unchanged;
     * mNumberTmpStorage may hold a scrolled value, but each handler seeds it again the next time a
     * dialog opens.
     */
    private final DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    };

    //Implement Save Command
    View.OnClickListener clickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The imperial values are written to preferences before the input check, so they
            // persist even when the save is refused. The check requires a non-empty name and
            // birthday and a non-zero height and weight. On success, message 1 shows the loading
            // dialog before the lookup and connection begin.
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            Long userId = settings.getLong("USERID", 0);

            settings.edit().putInt("weightF", weightF).putInt("heightF", heightF).putInt("strideF", strideF).commit();

            if (editTextName.getText() != null && editTextName.getText().length() != 0 && editTextBirthday.getText() != null && editTextBirthday.getText().length()!=0 && mHeight != 0 && mWeight != 0) {
                Message msg = new Message();
                msg.what = 1;
                loadingHandler.sendMessage(msg);

                //get device mac
                MyDBHelper dbhelper = new MyDBHelper(AccountActivity.this);
                SQLiteDatabase db = dbhelper.getReadableDatabase();

                // The user id comes from preferences and defaults to 0. The two queries map the
                // user row to its device id, and then the device id to the stored MAC.
                Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[]{"" + userId});
                cursor.moveToFirst();
                String deviceIdString = cursor.getString(0);
                Long deviceId = Long.valueOf(deviceIdString);
                cursor.close();
                cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[]{"" + deviceIdString});
                cursor.moveToFirst();
                String deviceMac = cursor.getString(0);
                // Keeps the MAC so that loadingHandler's single retry can reconnect to the same
                // device.
                devMac2 = deviceMac;
                dbhelper.close();
                db.close();
                cursor.close();

                //Init FreebeeManager
                freebeeManager = FreebeeManager.getInstance(AccountActivity.this);
                // The callback is registered before connecting, so that deviceReady, noDevice and
                // readApi for this attempt arrive at this activity.
                freebeeManager.setCallback(AccountActivity.this);
                // drop any existing connection
                freebeeManager.disconnectDevice();
                // reconnect to the stored device
                freebeeManager.retrieveDevice(deviceMac);
            } else {
                // Input is incomplete, so the user gets a notice and no connection is attempted.
                new AlertDialog.Builder(AccountActivity.this)
                        .setTitle(getText(R.string.notice))
                        .setMessage(R.string.please_input_required_data)
                        .setPositiveButton(getText(R.string.confirm), null)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initLayout looks up views, and textSize runs last because
        // it resizes views that initLayout has already bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        initLayout();
        textSize();
    }

    /**
     * Binds views and listeners, builds the inch label tables and the shared picker, loads the
     * profile row, mirrors it into the widgets and restores the hour schedule from preferences.
     * The label tables are filled before any imperial label is looked up, and the schedule buttons
     * are bound before their visibility is set.
     */
    void initLayout() {
        editTextName = (EditText) findViewById(R.id.editTextName);
        textViewMale = (TextView) findViewById(R.id.textViewMale);
        textViewMale.setOnClickListener(clickGender);

        textViewFemale = (TextView) findViewById(R.id.textViewFemale);
        textViewFemale.setOnClickListener(clickGender);

        textViewMK = (TextView) findViewById(R.id.textViewMK);
        textViewMK.setOnClickListener(clickUnit);

        textViewFL = (TextView) findViewById(R.id.textViewFL);
        textViewFL.setOnClickListener(clickUnit);

        textViewStrideDefault = (TextView) findViewById(R.id.textViewStrideDefault);
        textViewStrideCustom = (TextView) findViewById(R.id.editTextStride);
        textViewStrideDefault.setOnClickListener(clickDeafult);
        textViewStrideCustom.setOnClickListener(clickStride);

        // The picker opens on a fixed default date, accepts nothing later than the current time
        // and nothing earlier than a fixed first year.
        mCalendar.set(1990, 0, 1);
        mBirthdayPickerDialog = new DatePickerDialog(this, mBirthdayPickerCallback, mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

        mBirthdayPickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        final Calendar mCalendarFirst = Calendar.getInstance();
        mCalendarFirst.set(1930, 0, 1);
        mBirthdayPickerDialog.getDatePicker().setMinDate(mCalendarFirst.getTime().getTime());
        editTextBirthday = (EditText) findViewById(R.id.editTextBirthday);
        editTextBirthday.setOnClickListener(clickBirth);

        // Builds the feet'inches labels. For example i = 91 gives 7'7 at index 43, the last of the
        // 44 height slots.
        for(int i=48;i<=91;i++){
            displayInches[i-48]=i/12+"'"+i%12;
        }
        for(int i=16;i<=82;i++){
            displayInchesS[i-16]=i/12+"'"+i%12;
        }

        initNumberPickerView();
        editTextHeight = (EditText) findViewById(R.id.editTextHeight);
        editTextHeight.setOnClickListener(clickHeight);

        editTextWeight = (EditText) findViewById(R.id.editTextWeight);
        editTextWeight.setOnClickListener(clickWeight);

        buttonEdit = (Button) findViewById(R.id.buttonNext);
        buttonEdit.setOnClickListener(clickNext);

        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        Long userId = settings.getLong("USERID", 0);

        int weight = 0;
        int height = 0;
        String name = "", birthdayStr = "";
        MyDBHelper dbhelper = new MyDBHelper(AccountActivity.this);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Every column is read as a string and parsed to an int. A stored stride of 0 is shown and
        // kept as 100 cm.
        Cursor cursor = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id =?", new String[]{"" + userId});
        cursor.moveToFirst();
        name = cursor.getString(0);
        gender = Integer.valueOf(cursor.getString(1));
        birthdayStr = cursor.getString(2);
        unit = Integer.valueOf(cursor.getString(3));
        height = Integer.valueOf(cursor.getString(4));
        weight = Integer.valueOf(cursor.getString(5));
        int stride = Integer.valueOf(cursor.getString(6));
        stride=stride==0 ? 100 : stride;
        check_stride = Integer.valueOf(cursor.getString(7));
        db.close();
        dbhelper.close();
        cursor.close();

        mCalendar = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        Date birthday = null;
        try {
            // The stored birthday text is parsed with the same dd/MM/yyyy pattern that the date
            // callback writes.
            birthday = formatter.parse(birthdayStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mCalendar.setTime(birthday);

        editTextName.setText(name);
        if (gender == 0) {
            // performClick runs clickGender, which sets the highlight colours and the same gender
            // value.
            textViewMale.performClick();
        } else {
            textViewFemale.performClick();
        }
        editTextBirthday.setText(formatter.format(mCalendar.getTime()));
        if (unit == 0) {
            // clickUnit skips its body when the tapped unit already matches unit, so the loaded
            // height and weight are not wiped. The unit highlight colours are therefore set
            // explicitly further down.
            textViewMK.performClick();
        } else {
            textViewFL.performClick();
        }
        //stride
        strideF = settings.getInt("strideF", strideF);
        mStride = stride;
        if (unit != 0) {
            textViewStrideCustom.setText(displayInchesS[strideF - 16] + " " + getString(R.string.feet));
        } else {
            textViewStrideCustom.setText(stride + " " + getString(R.string.cm));
        }
        // The colours show which stride mode is active: the default label is highlighted when
        // check_stride is 1, and the custom label otherwise.
        if(check_stride==1){
            textViewStrideDefault.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
            textViewStrideCustom.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
        }else {
            textViewStrideDefault.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
            textViewStrideCustom.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
        }
        mNumberTmpStorageS = stride;

        //height
        heightF = settings.getInt("heightF", heightF);
        mHeight = height;
        if (unit != 0) {
            editTextHeight.setText(displayInches[heightF - 48] + " " + getString(R.string.feet));
        } else {
            editTextHeight.setText(height + " " + getString(R.string.cm));
        }
        mNumberTmpStorageH = height;

        //weight
        if(unit != 0){
            weightF = (int) (weight / 0.45);
            if(weightF > 333) {
                weightF = 333;
            }else if(weightF < 44){
                weightF = 44;
            }
        }
        weightF = settings.getInt("weightF", weightF);
        mWeight = weight;
        if (unit != 0) {
            editTextWeight.setText(weightF + " " + getString(R.string.lbs));
        } else {
            editTextWeight.setText(weight + " " + getString(R.string.kg));
        }
        mNumberTmpStorageW = weight;

        if (unit == 0) {
            textViewMK.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
            textViewFL.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));

        } else {
            textViewMK.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray));
            textViewFL.setTextColor(ContextCompat.getColor(AccountActivity.this, R.color.spectrex_accwd_gray2));
        }

        buttonAdd = (Button) findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(clickAdd);

        buttonSub = (Button) findViewById(R.id.buttonSub);
        buttonSub.setOnClickListener(clickSub);

        buttonSub1 = (Button) findViewById(R.id.buttonSub1);
        buttonSub1.setOnClickListener(clickSub1);


        textViewTime0 = (TextView) findViewById(R.id.textViewTime0);
        textViewTime1 = (TextView) findViewById(R.id.textViewTime1);
        textViewTime1.setOnClickListener(clickTime1);

        // The window count is restored from preferences. A count of 0 or less means no window, and
        // the slot is shown grey and untappable.
        timeCount = settings.getInt("TimeCount", 0);

        if(timeCount<=0){
            buttonAdd.setVisibility(View.VISIBLE);
            buttonSub.setVisibility(View.INVISIBLE);
            textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
            textViewTime0.setOnClickListener(null);
            textViewTime0.setText("9:00am - 9:00pm");
            textViewTime0.setTextColor(getResources().getColor(R.color.gray));
            textViewTime1.setVisibility(View.INVISIBLE);
        }else if(timeCount == 1){
            startHour0 = settings.getInt("StartHour0", 9);
            endHour0 = settings.getInt("EndHour0", 21);

            buttonAdd.setVisibility(View.VISIBLE);
            buttonSub.setVisibility(View.VISIBLE);
            textViewTime0.setBackground(getResources().getDrawable(R.drawable.white_border));
            textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0 + 11) % 12 + 1, startHour0 / 12 < 1 ? "am" : "pm", (endHour0 + 11) % 12 + 1, endHour0 / 12 < 1 ? "am" : "pm"));
            textViewTime0.setOnClickListener(clickTime0);
            textViewTime0.setTextColor(getResources().getColor(R.color.white));
            textViewTime1.setVisibility(View.INVISIBLE);
        }else{
            startHour0 = settings.getInt("StartHour0", 9);
            endHour0 = settings.getInt("EndHour0", 21);

            startHour1 = settings.getInt("StartHour1", 9);
            endHour1 = settings.getInt("EndHour1", 21);

            buttonAdd.setVisibility(View.INVISIBLE);
            textViewTime0.setTextColor(getResources().getColor(R.color.white));
            textViewTime0.setOnClickListener(clickTime0);
            buttonSub.setVisibility(View.VISIBLE);
            buttonSub1.setVisibility(View.VISIBLE);

            textViewTime1.setVisibility(View.VISIBLE);

            textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0 + 11) % 12 + 1, startHour0 / 12 < 1 ? "am" : "pm", (endHour0 + 11) % 12 + 1, endHour0 / 12 < 1 ? "am" : "pm"));
            textViewTime1.setText(String.format("%2d:00%s - %2d:00%s", (startHour1 + 11) % 12 + 1, startHour1 / 12 < 1 ? "am" : "pm", (endHour1 + 11) % 12 + 1, endHour1 / 12 < 1 ? "am" : "pm"));

        }

        menuButton = (ImageButton) findViewById(R.id.imageButtonMenu);
        menuButton.setOnClickListener(menuClickListener);
    }

    /**
     * Adjusts text sizes, margins and label widths for the de, fr, es, pt, sl, nl and cs languages
     * so that longer labels fit; other languages keep the layout as inflated. Widths are fixed at
     * 120dp with 20dp side margins, converted through convertDpToPixel.
     */
    void textSize(){
        TextView accountName = (TextView) findViewById(R.id.accountName);
        TextView accountGender = (TextView) findViewById(R.id.accountGender);
        TextView accountBirth = (TextView) findViewById(R.id.accountBirth);
        TextView accountUnit = (TextView) findViewById(R.id.accountUnit);
        TextView accountHeight = (TextView) findViewById(R.id.accountHeight);
        TextView accountWeight = (TextView) findViewById(R.id.accountWeight);
        TextView accountStep = (TextView) findViewById(R.id.accountStep);
        TextView accountMove = (TextView) findViewById(R.id.accountMove);

        LinearLayout accoountBirthL = (LinearLayout) findViewById(R.id.accountBirthL);
        LinearLayout accoountStepL = (LinearLayout) findViewById(R.id.accountStepL);

        final TextView textViewStrideDefault = (TextView) findViewById(R.id.textViewStrideDefault);
        final EditText editTextStride = (EditText) findViewById(R.id.editTextStride);

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            accountName.setTextSize(17f);
            accountGender.setTextSize(17f);
            accountBirth.setTextSize(17f);
            accountUnit.setTextSize(17f);
            accountHeight.setTextSize(17f);
            accountWeight.setTextSize(17f);
            accountStep.setTextSize(17f);
            accountMove.setTextSize(17f);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), 0);
            accoountStepL.setLayoutParams(llp);

            textViewStrideDefault.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), (int) convertDpToPixel(50f, this)));
            textViewStrideDefault.setTextSize(17f);
            editTextStride.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));
            editTextStride.setTextSize(17f);

        }else if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

            // The same LayoutParams object is applied to both the birthday and step rows, so they
            // share identical margins.
            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

            textViewStrideDefault.setTextSize(17f);
            editTextStride.setTextSize(17f);
        }else if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

        }else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

            textViewStrideDefault.setTextSize(15f);

            editTextStride.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));
            editTextStride.setTextSize(15f);

            textViewMale.setTextSize(17f);
            textViewFemale.setTextSize(17f);
        }else if (Locale.getDefault().getLanguage().equalsIgnoreCase("sl")) {

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), 0);
            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

        }  else if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            accountName.setTextSize(17f);
            accountGender.setTextSize(17f);
            accountBirth.setTextSize(17f);
            accountUnit.setTextSize(17f);
            accountHeight.setTextSize(17f);
            accountWeight.setTextSize(17f);
            accountStep.setTextSize(17f);
            accountMove.setTextSize(17f);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), 0);
            accoountStepL.setLayoutParams(llp);

            textViewStrideDefault.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));
            textViewStrideDefault.setGravity(Gravity.CENTER_VERTICAL);
            textViewStrideDefault.setTextSize(17f);
            editTextStride.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));
            editTextStride.setTextSize(17f);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("cs")) {

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), (int) convertDpToPixel(20f, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int) convertDpToPixel(120f, this), LinearLayout.LayoutParams.WRAP_CONTENT));

            textViewMK.setTextSize(15f);
            textViewFL.setTextSize(15f);
        }
    }

    /**
     * Multiplies dp by the display density. For example, at density 2.0, 20dp gives 40px; callers
     * cast to int, which truncates.
     */
    public static float convertDpToPixel(float dp, Context context) {
        float px = dp * getDensity(context);
        return px;
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Prompts only when a Bluetooth adapter exists and is off; a device with no adapter gets no
     * prompt. Confirming opens the system settings screen, and nothing waits for a result.
     */
    private void checkBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(AccountActivity.this)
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
        // Runs on every resume, so returning from the settings screen checks the adapter state
        // again.
        checkBluetooth();
        // A static flag on BLENotificationService that is true while this screen is in front and
        // cleared in onPause.
        BLENotificationService.isFront = true;
    }

    @Override
    protected void onPause() {
        BLENotificationService.isFront = false;
        super.onPause();
    }

    /**
     * Inflates the picker with no parent so that it can be placed in a dialog. The listener copies
     * every scroll into mNumberTmpStorage for the confirm button to read.
     */
    private void initNumberPickerView() {
        mNumberPickerLayout = getLayoutInflater().inflate(R.layout.view_number_picker, null);
        mNumberPickerView = (NumberPicker) mNumberPickerLayout.findViewById(R.id.view_number_picker);
        mNumberPickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mNumberTmpStorage = newVal;
            }
        });
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    /**
     * Runs once the connection is ready. It saves the profile to the database first, then the
     * schedule to preferences, posts a BatteryEvent, computes the age and sends the settings
     * command. readApi reads the window hours back from preferences, so the commit must come
     * before the first reply.
     */
    @Override
    public void deviceReady() {
        //Save the profile, then send the settings to the device
        SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        Long userId = settings.getLong("USERID", 0);
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("userName", editTextName.getText().toString());
        values.put("birth", editTextBirthday.getText().toString());
        values.put("gender", "" + gender);
        values.put("units", "" + unit);
        values.put("height", "" + mHeight);
        values.put("weight", "" + mWeight);
        values.put("stride", "" + mStride);
        values.put("stride_default", "" + check_stride);

        // Values are stored as text, matching how initLayout parses them back with
        // Integer.valueOf.
        db.update("spectre_user", values, "_id=" + userId, null);
        db.close();
        dbhelper.close();

        settings.edit().putInt("TimeCount", timeCount).putInt("StartHour0", startHour0).putInt("EndHour0", endHour0).putInt("StartHour1", startHour1).putInt("EndHour1", endHour1).commit();

        EventBus.getDefault().post(new ActivityFragment.BatteryEvent());

        String birthdayStr = editTextBirthday.getText().toString();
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
        // Age is the difference in years, reduced by one if this year's birthday has not yet
        // arrived. For example, someone born in June and checked in March thirty calendar years
        // later is 29.
        int age  = today.get(Calendar.YEAR) - dateBirth.get(Calendar.YEAR);
        dateBirth.add(Calendar.YEAR, age);
        if (today.before(dateBirth)) {
            age--;
        }
        // A fixed prefix, then height and weight as two lowercase hex digits each, fixed zeros,
        // the age, and a fixed tail. For example 170 cm, 60 kg and age 30 give
        // "630A01aa3c00001e00006D5A". The picker ranges keep height at or below 230 and weight at
        // or below 150, so each fits in two digits.
        String command = "630A01" + String.format("%02x", mHeight) + String.format("%02x", mWeight) + "0000" + String.format("%02x", age) + "00006D5A";
        freebeeManager.writeApi(freebeeManager.api_set_settings, FreebeeManager.hexStringToByteArray(command));
    }

    @Override
    public void noDevice() {
        Message msg = new Message();
        msg.what = 3;
        loadingHandler.sendMessage(msg);
    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        Log.i("read"," api aaacccc");
        if (apiCode == freebeeManager.api_set_settings) {
            //write APIt_time_1(Time1).
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            int startHour0 = settings.getInt("StartHour0", 9);
            int endHour0 = settings.getInt("EndHour0", 21);
            // The flag byte is 01 when the first window is enabled and 00 otherwise. The byte
            // before the trailing 5A is (start + end + a constant) % 256, and the constant is one
            // lower when the window is disabled. For example, 9 and 21 enabled give 146, so "92",
            // and the command is "6C070109001500925A".
            if(timeCount>=1){
                String command = "6C0701"+String.format("%02x",startHour0)+"00"+String.format("%02x",endHour0)+"00"+String.format("%02x",(startHour0+116+endHour0)%256)+"5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
            }else{
                String command = "6C0700"+String.format("%02x",startHour0)+"00"+String.format("%02x",endHour0)+"00"+String.format("%02x",(startHour0+115+endHour0)%256)+"5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_1, FreebeeManager.hexStringToByteArray(command));
            }
        }else if(apiCode == freebeeManager.api_set_time_1){
            //write APIt_time_2(Time2).
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            int startHour1 = settings.getInt("StartHour1", 9);
            int endHour1 = settings.getInt("EndHour1", 21);
            // The second window uses the same layout and is flagged enabled only when both windows
            // are in use.
            if(timeCount>=2){
                String command = "6D0701"+String.format("%02x",startHour1)+"00"+String.format("%02x",endHour1)+"00"+String.format("%02x",(startHour1+117+endHour1)%256)+"5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            }else{
                String command = "6D0700"+String.format("%02x",startHour1)+"00"+String.format("%02x",endHour1)+"00"+String.format("%02x",(startHour1+116+endHour1)%256)+"5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, FreebeeManager.hexStringToByteArray(command));
            }
        }else if(apiCode == freebeeManager.api_set_time_2){
            //write APIt_stride.
            if(check_stride==1){
                String command = "AE05000000B35A";
                freebeeManager.writeApi(freebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }else {
                String command = "AE0520"+String.format("%02x",mStride)+"00"+String.format("%02x",(mStride+211+0)%256)+"5A";
                Log.i("alexdoe_stride",command.toString());
                freebeeManager.writeApi(freebeeManager.api_set_stride, FreebeeManager.hexStringToByteArray(command));
            }
        }else if(apiCode == freebeeManager.api_set_stride){
            // The stride reply is the last step: the connection is dropped and message 2 dismisses
            // the dialog and finishes the activity.
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }else{
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }
    }

    /**
     * Message 1 shows a spinner, first dismissing any existing dialog so that only one is shown.
     * Message 2 closes the screen after success. Message 3 retries once with devMac2 when
     * bluetoothFailcount is 0; a second miss shows an alert and resets the count, so the next save
     * again gets one retry.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = new ProgressDialog(AccountActivity.this);
                    loadingDialog.setProgressStyle(0);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    bluetoothFailcount = 0;
                    finish();
                    break;
                case 3:
                    if(bluetoothFailcount != 0){
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        new AlertDialog.Builder(AccountActivity.this)
                                .setTitle(getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(getText(R.string.confirm), null)
                                .show();
                        bluetoothFailcount = 0;
                    }else {
                        bluetoothFailcount++;
                        //Init FreebeeManager
                        freebeeManager = FreebeeManager.getInstance(AccountActivity.this);
                        freebeeManager.setCallback(AccountActivity.this);
                        // drop any existing connection
                        freebeeManager.disconnectDevice();
                        // retry connecting to the stored device
                        freebeeManager.retrieveDevice(devMac2);
                    }
                    break;
            }
        }
    };

    /**
     * Snaps the minute to zero on every change, because only whole hours are kept. Setting the
     * minute can call onTimeChanged again, and mIgnoreEvent stops that nested call from setting it
     * once more.
     */
    public class CustomTimePickerDialog extends TimePickerDialog {
        private boolean mIgnoreEvent = false;

        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
            super.onTimeChanged(timePicker, hourOfDay, minute);
            if (!mIgnoreEvent) {
                mIgnoreEvent = true;
                timePicker.setCurrentMinute(0);
                mIgnoreEvent = false;
            }
        }
    }

    /**
     * Stays true for three seconds after the first back press.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        // A second back press inside the three-second window sends the task to the background
        // instead of finishing the activity. The first press shows a toast and schedules a reset
        // of the flag after 3000 ms.
        if(exit){
            moveTaskToBack(true);
        }else{
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

}
