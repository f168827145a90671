/*
 * Collects a new user's profile on a registration screen: name, birthday, gender, unit system,
 * height, weight and stride, plus zero to two daily hour ranges. It then stores the profile in the
 * spectre_user table and opens ConnectActivity. initLayout wires each view to a click listener and
 * restores the hour ranges from the "SPECTRE" preferences; textSize then resizes some labels for a
 * few languages. Height, weight and stride share one NumberPicker built by initNumberPickerView.
 * Its value listener writes into mNumberTmpStorage, which each dialog's confirm button reads back.
 * In imperial mode the confirm handlers convert to centimetres or kilograms before filling
 * mHeight, mWeight and mStride, and keep the raw imperial pick in heightF, weightF and strideF.
 */
package com.lanralio.apps.spectre.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All form state lives in package-private fields that the anonymous listeners below read and
 * write, so every handler sees the latest choice made by any other.
 */
public class RegisterActivity extends AppCompatActivity {

    EditText editTextName, editTextBirthday, editTextHeight, editTextWeight;
    /**
     * textViewMK selects unit 0 and textViewFL selects unit 1 in clickUnit; textViewTime0 and
     * textViewTime1 show the first and second hour range; textViewStrideCustom is looked up from
     * the editTextStride id.
     */
    TextView textViewMale, textViewFemale, textViewMK, textViewFL, textViewTime0, textViewTime1, textViewStrideDefault, textViewStrideCustom;
    /**
     * buttonAdd and buttonSub step timeCount up and down; buttonSub1 removes only the second hour
     * range.
     */
    Button buttonNext, buttonAdd, buttonSub, buttonSub1;

    /**
     * gender is 0 after the male view is tapped and 1 otherwise; unit 0 shows centimetres and
     * kilograms, unit 1 shows feet-inches and pounds.
     */
    int
            gender = 0,
            unit = 0;

    /**
     * Holds the last chosen birthday, so the date dialog reopens on it; initLayout first sets it
     * to 1 January 1990.
     */
    Calendar mCalendar = Calendar.getInstance();
    DatePickerDialog mBirthdayPickerDialog;

    /**
     * Always in centimetres and kilograms whatever the unit; 0 means nothing picked yet, which
     * clickNext rejects.
     */
    int
            mHeight = 0,
            mWeight = 0;

    /**
     * Labels for 48 to 91 inches, one per picker step, so 44 entries; index is inches minus 48.
     */
    String[]
            displayInches = new String[44];

    /**
     * The inflated picker layout, reused across dialogs until it gains a parent; the handlers then
     * rebuild it.
     */
    View mNumberPickerLayout;
    NumberPicker mNumberPickerView;
    /**
     * mNumberTmpStorage is the value the picker currently shows. heightF, weightF and strideF are
     * the last imperial picks (67 in, 133 lb, 39 in by default). timeCount is how many hour ranges
     * are active (0 to 2). The hour fields hold 0–23 values. check_stride is 1 for the default
     * stride and 0 for a custom one. mStride is in centimetres.
     */
    int
            mNumberTmpStorage = 0,
            mNumberTmpStorageW = 0,
            mNumberTmpStorageH = 0,
            heightF = 67,
            weightF = 133,
            timeCount = 1,
            startHour0 = 9,
            startHour1 = 9,
            endHour0 = 21,
            endHour1 = 21,
            mNumberTmpStorageS = 0,
            check_stride = 1,
            mStride=100,
            strideF = 39;
    /**
     * Labels for 16 to 82 inches, 67 entries; for example 39 inches sits at index 23 as "3'3".
     */
    String[]
            displayInchesS = new String[67];


    /**
     * setContentView must run before initLayout, because initLayout looks up views by id. textSize
     * must follow initLayout, since it uses textViewStrideDefault, textViewMK and textViewFL,
     * which initLayout assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initLayout();
        textSize();
    }

    /**
     * Binds every view and listener, fills the imperial label tables, prepares the birthday dialog
     * and the shared picker, then sets the hour-range rows from the stored preferences.
     */
    void initLayout(){
        editTextName = (EditText)findViewById(R.id.editTextName);

        textViewMale = (TextView)findViewById(R.id.textViewMale);
        textViewMale.setOnClickListener(clickGender);

        textViewFemale = (TextView)findViewById(R.id.textViewFemale);
        textViewFemale.setOnClickListener(clickGender);

        textViewMK = (TextView)findViewById(R.id.textViewMK);
        textViewMK.setOnClickListener(clickUnit);

        textViewFL = (TextView)findViewById(R.id.textViewFL);
        textViewFL.setOnClickListener(clickUnit);

        textViewStrideDefault = (TextView) findViewById(R.id.textViewStrideDefault);
        textViewStrideCustom = (TextView) findViewById(R.id.editTextStride);
        textViewStrideDefault.setOnClickListener(clickDefault);
        textViewStrideCustom.setOnClickListener(clickStride);
        textViewStrideDefault.setTextColor(ContextCompat.getColor(this, R.color.spectrex_accwd_gray2));
        textViewStrideCustom.setTextColor(ContextCompat.getColor(this, R.color.spectrex_accwd_gray));
        // Matches the initial mStride of 100, so the label and the stored value agree before any
        // pick.
        textViewStrideCustom.setText("100 "+getString(R.string.cm));

        // Calendar months are zero-based, so month 0 is January.
        mCalendar.set(1990, 0, 1);
        mBirthdayPickerDialog = new DatePickerDialog(this, mBirthdayPickerCallback,
                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        // The picker limits birthdays to the range from 1 January 1930 up to the current moment.
        mBirthdayPickerDialog.getDatePicker().setMaxDate((new Date().getTime()));
        Calendar mCalendarFirst = Calendar.getInstance();
        mCalendarFirst.set(1930, 0, 1);
        mBirthdayPickerDialog.getDatePicker().setMinDate(mCalendarFirst.getTime().getTime());

        editTextBirthday = (EditText)findViewById(R.id.editTextBirthday);
        editTextBirthday.setOnClickListener(clickBirth);

        // Each value splits into feet and inches by integer division and remainder: 67 gives 67/12
        // = 5 and 67%12 = 7, so "5'7" at index 19.
        for(int i=48; i<=91; i++) {
            displayInches[i-48] = i/12+"'"+i%12;
        }
        // Same split for stride: 16 gives "1'4" at index 0, and 82 gives "6'10" at index 66.
        for(int i=16; i<=82; i++) {
            displayInchesS[i-16] = i/12+"'"+i%12;
        }
        // Builds the picker ahead of time; the height, weight and stride handlers rebuild it only
        // if it is missing or still attached to an earlier dialog.
        initNumberPickerView();

        editTextHeight = (EditText)findViewById(R.id.editTextHeight);
        editTextHeight.setOnClickListener(clickHeight);

        editTextWeight = (EditText)findViewById(R.id.editTextWeight);
        editTextWeight.setOnClickListener(clickWeight);

        buttonNext = (Button)findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(clickNext);

        buttonAdd = (Button)findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(clickAdd);
        buttonSub = (Button)findViewById(R.id.buttonSub);
        buttonSub.setOnClickListener(clickSub);
        buttonSub1 = (Button)findViewById(R.id.buttonSub1);
        buttonSub1.setOnClickListener(clickSub1);

        textViewTime0 = (TextView) findViewById(R.id.textViewTime0);
        textViewTime1 = (TextView) findViewById(R.id.textViewTime1);
        textViewTime1.setOnClickListener(clickTime1);

        // timeCount defaults to 1 when nothing is stored. NotificationFlag is set to 1 each time
        // this screen is built; commit writes synchronously.
        SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
        timeCount = settings.getInt("TimeCount", 1);
        settings.edit().putInt("NotificationFlag", 1).commit();

        // Three layouts. With 0 ranges, the first row is grey, not clickable, and only add is
        // shown. With 1 range, the first row is editable and both add and remove are shown. With 2
        // or more, both rows are shown and add is hidden.
        if(timeCount<=0) {
            buttonAdd.setVisibility(View.VISIBLE);

            buttonSub.setVisibility(View.INVISIBLE);
            textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
            textViewTime0.setOnClickListener(null);
            textViewTime0.setText("9:00am - 9:00pm");
            textViewTime0.setTextColor(getResources().getColor(R.color.gray));

            textViewTime1.setVisibility(View.INVISIBLE);
        } else if(timeCount==1) {
            // Stored hours are read only for the ranges in use; the rest keep their field defaults
            // of 9 and 21.
            startHour0 = settings.getInt("StartHour0", 9);
            endHour0 = settings.getInt("EndHour0", 21);

            buttonAdd.setVisibility(View.VISIBLE);

            buttonSub.setVisibility(View.VISIBLE);
            textViewTime0.setBackground(getResources().getDrawable(R.drawable.white_border));
            // Hours are 0..23 and shown in 12-hour form. For example, 9 and 21 give " 9:00am -
            // 9:00pm", where %2d pads a single digit with a space, and 0 and 12 show as 12.
            textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0+11)%12+1, (startHour0/12<1?"am":"pm"), (endHour0+11)%12+1, (endHour0/12<1?"am":"pm")));
            textViewTime0.setOnClickListener(clickTime0);
            textViewTime0.setTextColor(getResources().getColor(R.color.white));

            textViewTime1.setVisibility(View.INVISIBLE);
        } else {
            startHour0 = settings.getInt("StartHour0", 9);
            endHour0 = settings.getInt("EndHour0", 21);
            startHour1 = settings.getInt("StartHour1", 9);
            endHour1 = settings.getInt("EndHour1", 21);

            // Here the first row's background and colour are left as the layout defines them,
            // unlike the one-range branch.
            buttonAdd.setVisibility(View.INVISIBLE);

            buttonSub.setVisibility(View.VISIBLE);
            buttonSub1.setVisibility(View.VISIBLE);

            textViewTime1.setVisibility(View.VISIBLE);

            textViewTime0.setOnClickListener(clickTime0);
            textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0+11)%12+1, (startHour0/12<1?"am":"pm"), (endHour0+11)%12+1, (endHour0/12<1?"am":"pm")));
            textViewTime1.setText(String.format("%2d:00%s - %2d:00%s", (startHour1+11)%12+1, (startHour1/12<1?"am":"pm"), (endHour1+11)%12+1, (endHour1/12<1?"am":"pm")));
        }

    }

    /**
     * Only German, French, Spanish, Portuguese, Slovenian, Dutch and Czech get changes; every
     * other language keeps the layout as inflated. Text sizes passed to setTextSize are in sp, and
     * widths go through convertDpToPixel.
     */
    void textSize(){
        TextView accountName, accountGender, accountBirth, accountUnit, accountHeight, accountWeight, accountStep, accountMove;
        LinearLayout accoountBirthL, accoountStepL;
        accountName = (TextView)findViewById(R.id.accountName);
        accountGender = (TextView)findViewById(R.id.accountGender);
        accountBirth = (TextView)findViewById(R.id.accountBirth);
        accountUnit = (TextView)findViewById(R.id.accountUnit);
        accountHeight = (TextView)findViewById(R.id.accountHeight);
        accountWeight = (TextView)findViewById(R.id.accountWeight);
        accountStep = (TextView)findViewById(R.id.accountStep);
        accountMove = (TextView)findViewById(R.id.accountMove);
        accoountBirthL = (LinearLayout) findViewById(R.id.accountBirthL);
        accoountStepL = (LinearLayout) findViewById(R.id.accountStepL);
        EditText editTextStride = (EditText) findViewById(R.id.editTextStride);

        // Compares only the language part of the default locale, case-insensitively, so every
        // regional variant of a language takes the same branch.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
            accountName.setTextSize(17);
            accountGender.setTextSize(17);
            accountBirth.setTextSize(17);
            accountUnit.setTextSize(17);
            accountHeight.setTextSize(17);
            accountWeight.setTextSize(17);
            accountStep.setTextSize(17);
            accountMove.setTextSize(17);

            // Margins are 20dp on the left, top and right, and 0 at the bottom; the row spans the
            // full width and wraps its height.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
            accoountStepL.setLayoutParams(llp);
            textViewStrideDefault.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), (int)convertDpToPixel(50, this)));
            textViewStrideDefault.setGravity(Gravity.CENTER_VERTICAL);
            textViewStrideDefault.setTextSize(17);
            editTextStride.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            editTextStride.setTextSize(17);
        } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            // The same LayoutParams object is given to both the birthday row and the step row, so
            // both get identical margins.
            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Portuguese shrinks the stride texts to 15sp instead of widening the labels.
            textViewStrideDefault.setTextSize(15);
            editTextStride.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            editTextStride.setTextSize(15);
        } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("sl")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
            accoountStepL.setLayoutParams(llp);
            accountStep.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            accountName.setTextSize(17);
            accountGender.setTextSize(17);
            accountBirth.setTextSize(17);
            accountUnit.setTextSize(17);
            accountHeight.setTextSize(17);
            accountWeight.setTextSize(17);
            accountStep.setTextSize(17);
            accountMove.setTextSize(17);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
            accoountStepL.setLayoutParams(llp);
            textViewStrideDefault.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), LinearLayout.LayoutParams.WRAP_CONTENT));
            textViewStrideDefault.setGravity(Gravity.CENTER_VERTICAL);
            textViewStrideDefault.setTextSize(17);
            editTextStride.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            editTextStride.setTextSize(17);
        } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("cs")) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), (int)convertDpToPixel(20, this), 0);
            accoountBirthL.setLayoutParams(llp);
            accountBirth.setLayoutParams(new LinearLayout.LayoutParams((int)convertDpToPixel(120, this), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Czech shrinks the two unit toggles to 15sp.
            textViewMK.setTextSize(15);
            textViewFL.setTextSize(15);
        }
    }

    /**
     * Multiplies dp by the display density factor. At density 2.0, 20dp gives 40.0px; callers cast
     * to int, which truncates, so 120dp at 1.33 gives 159.6 and then 159.
     */
    public static float convertDpToPixel(float dp, Context context){
        float px = dp * getDensity(context);
        return px;
    }

    /**
     * Returns the display's logical density, the factor by which dp is scaled to pixels, 1.0 at
     * 160 dpi.
     */
    public static float getDensity(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Moves from 0 to 1 range, or from 1 to 2; at 2 the button is hidden, so a tap there does
     * nothing. The reset text matches the 9 and 21 that clickSub or the field defaults leave in
     * startHour0 and endHour0.
     */
    View.OnClickListener clickAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(timeCount==0) {
                timeCount = 1;
                buttonAdd.setVisibility(View.VISIBLE);

                buttonSub.setVisibility(View.VISIBLE);
                textViewTime0.setBackground(getResources().getDrawable(R.drawable.white_border));
                textViewTime0.setText("9:00am - 9:00pm");
                textViewTime0.setTextColor(getResources().getColor(R.color.white));

                textViewTime1.setVisibility(View.INVISIBLE);

                // The first row becomes clickable again only here, since clickSub and initLayout
                // clear its listener when no range is active.
                textViewTime0.setOnClickListener(clickTime0);
            } else if(timeCount==1) {
                timeCount = 2;
                buttonAdd.setVisibility(View.INVISIBLE);

                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.VISIBLE);

                textViewTime1.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Removes the first range. From 1 it greys the row out and resets its hours. From 2 the second
     * range shifts into the first slot.
     */
    View.OnClickListener clickSub = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(timeCount==1) {
                timeCount = 0;
                buttonAdd.setVisibility(View.VISIBLE);

                buttonSub.setVisibility(View.INVISIBLE);
                textViewTime0.setBackground(getResources().getDrawable(R.drawable.gray_border));
                textViewTime0.setTextColor(getResources().getColor(R.color.gray));
                textViewTime0.setText("9:00am - 9:00pm");
                textViewTime0.setOnClickListener(null);
                // The chained assignment sets both hours to 9, and the next line sets the end to
                // 21, giving 9am to 9pm.
                startHour0 = endHour0 = 9;
                endHour0 = 21;
            } else if(timeCount==2) {
                timeCount = 1;
                buttonAdd.setVisibility(View.VISIBLE);

                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.INVISIBLE);

                // Copying the label and both hours moves the second range into the first slot
                // before the second slot is reset.
                textViewTime0.setText(textViewTime1.getText());
                startHour0 = startHour1;
                endHour0 = endHour1;

                // Resets the second slot to 9 to 21, so a later add shows defaults that match its
                // label.
                startHour1 = endHour1 = 9;
                endHour1 = 21;
                textViewTime1.setVisibility(View.INVISIBLE);
                textViewTime1.setText("9:00am - 9:00pm");
            }
        }
    };
    /**
     * Drops the second range and returns to one range; it is only visible while two ranges are
     * shown.
     */
    View.OnClickListener clickSub1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            timeCount = 1;
            buttonAdd.setVisibility(View.VISIBLE);

            buttonSub.setVisibility(View.VISIBLE);
            buttonSub1.setVisibility(View.INVISIBLE);

            textViewTime1.setVisibility(View.INVISIBLE);

            textViewTime1.setText("9:00am - 9:00pm");
            startHour1 = endHour1 = 9;
            endHour1 = 21;
        }
    };
    /**
     * Picks the first range in two steps: this dialog sets the start hour, then the handler opens
     * a second one for the end hour. The dialog opens at the current start hour with minute 0, in
     * 12-hour mode.
     */
    View.OnClickListener clickTime0 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomTimePickerDialog customTimePickerDialog = new CustomTimePickerDialog(RegisterActivity.this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    startHour0 = hourOfDay;
                    // sendMessage queues the follow-up, so the end-hour dialog is built after this
                    // callback returns rather than inside it. what = 0 selects the first range.
                    Message msg = new Message();
                    msg.what = 0;
                    timeHandler.sendMessage(msg);
                }
            }, startHour0, 0, false);

            customTimePickerDialog.setTitle(R.string.select_start_time);
            // A transparent window background leaves only the themed picker content visible.
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
        }
    };
    /**
     * Same two-step pick as clickTime0, but for the second range, signalled with what = 1.
     */
    View.OnClickListener clickTime1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomTimePickerDialog customTimePickerDialog = new CustomTimePickerDialog(RegisterActivity.this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    startHour1 = hourOfDay;
                    Message msg = new Message();
                    msg.what = 1;
                    timeHandler.sendMessage(msg);
                }
            }, startHour1, 0, false);

            customTimePickerDialog.setTitle(R.string.select_start_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
        }
    };
    /**
     * Created as a field with no Looper argument, so it binds to the thread building the activity,
     * the main thread, and its dialogs run there. No check ties the end hour to the start: start
     * 22 and end 6 show "10:00pm -  6:00am".
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    CustomTimePickerDialog customTimePickerDialog = new CustomTimePickerDialog(RegisterActivity.this,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            // Only the end callback rewrites the label, so the row text changes
                            // once both hours have been chosen.
                            endHour0 = hourOfDay;
                            textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0+11)%12+1, (startHour0/12<1?"am":"pm"), (endHour0+11)%12+1, (endHour0/12<1?"am":"pm")));
                        }
                    }, endHour0, 0, false);

                    customTimePickerDialog.setTitle(R.string.select_end_time);
                    customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customTimePickerDialog.show();
                    break;
                case 1 :
                    customTimePickerDialog = new CustomTimePickerDialog(RegisterActivity.this,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            endHour1 = hourOfDay;
                            textViewTime1.setText(String.format("%2d:00%s - %2d:00%s", (startHour1+11)%12+1, (startHour1/12<1?"am":"pm"), (endHour1+11)%12+1, (endHour1/12<1?"am":"pm")));
                        }
                    }, endHour1, 0, false);

                    customTimePickerDialog.setTitle(R.string.select_end_time);
                    customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customTimePickerDialog.show();
                    break;
            }
        }
    };
    /**
     * A TimePickerDialog that allows whole hours only, because every minute change is snapped back
     * to 0.
     */
    public class CustomTimePickerDialog extends TimePickerDialog{
        private boolean mIgnoreEvent = false;

        public CustomTimePickerDialog(Context context,
                                      int theme, OnTimeSetListener callBack, int hourOfDay, int minute,
                                      boolean is24HourView) {
            super(context, theme, callBack, hourOfDay, minute, is24HourView);
        }

        /**
         * setCurrentMinute fires onTimeChanged again. mIgnoreEvent makes that nested call skip the
         * reset, which stops endless recursion.
         */
        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
            super.onTimeChanged(timePicker, hour, minute);
            if(!mIgnoreEvent){
                mIgnoreEvent = true;
                timePicker.setCurrentMinute(0);
                mIgnoreEvent = false;
            }
        }
    }

    /**
     * Any view other than textViewMale counts as female. The chosen option gets the gray2 colour
     * and the other the gray colour.
     */
    View.OnClickListener clickGender = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==textViewMale) {
                textViewMale.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
                textViewFemale.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
                gender = 0;
            } else {
                textViewMale.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
                textViewFemale.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
                gender = 1;
            }
        }
    };

    /**
     * Acts only on a real change of unit, so tapping the selected unit keeps the entries. A switch
     * clears height and weight, since the shown texts belong to the old unit, and restores the
     * imperial defaults.
     */
    View.OnClickListener clickUnit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==textViewMK && unit!=0) {
                textViewMK.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
                textViewFL.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
                unit = 0;
                editTextHeight.setText("");
                editTextWeight.setText("");
                mHeight = 0;
                mWeight = 0;
                heightF = 67;
                weightF = 133;
                mNumberTmpStorage = mNumberTmpStorageW = mNumberTmpStorageH = 0;

                // The stride returns to the default selection with mStride set to 0, so the next
                // clickStride opens at 100 cm or at strideF 39 inches.
                textViewStrideCustom.setText("100 "+getString(R.string.cm));
                mStride = 0;
                strideF = 39;
                mNumberTmpStorageS = 0;
                check_stride = 1;
                textViewStrideDefault.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
                textViewStrideCustom.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
            } else if(v==textViewFL && unit!=1) {
                textViewMK.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
                textViewFL.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
                unit = 1;

                mHeight = 0;
                mWeight = 0;

                editTextHeight.setText("");
                editTextWeight.setText("");

                heightF = 67;
                weightF = 133;
                mNumberTmpStorage = mNumberTmpStorageW = mNumberTmpStorageH = 0;

                // 39 inches is 3 feet 3 inches, which matches the reset strideF.
                textViewStrideCustom.setText("3'3"+getString(R.string.feet));
                mStride = 0;
                strideF = 39;
                mNumberTmpStorageS = 0;
                check_stride = 1;
                textViewStrideDefault.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
                textViewStrideCustom.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
            }
        }
    };

    View.OnClickListener clickBirth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Syncs the dialog with mCalendar before showing, so it opens on the last confirmed
            // date rather than on a date that was scrolled to and then cancelled.
            mBirthdayPickerDialog.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            mBirthdayPickerDialog.show();
        }
    };
    private final DatePickerDialog.OnDateSetListener mBirthdayPickerCallback = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based like Calendar, so it is passed straight through.
            mCalendar.set(year, monthOfYear, dayOfMonth);
            // dd/MM/yyyy turns 1 January 1990 into "01/01/1990", and that text is what clickNext
            // stores and passes on.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            editTextBirthday.setText(formatter.format(mCalendar.getTime()));
        }
    };

    /**
     * Changes only the flag and colours; mStride keeps any custom value, which is then saved next
     * to stride_default 1.
     */
    View.OnClickListener clickDefault = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            textViewStrideDefault.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
            textViewStrideCustom.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
            check_stride = 1;
        }
    };
    /**
     * Metric range is 40–210 cm starting at mStride, or 100 when unset; imperial is 16–82 inches
     * starting at strideF. mNumberTmpStorage is seeded with the start value, so confirming without
     * scrolling keeps it.
     */
    View.OnClickListener clickStride = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tempValue = mStride <=0? 100:mStride;
            mNumberTmpStorage = mNumberTmpStorageS = tempValue;

            // A view can have only one parent. If the layout still belongs to an earlier dialog, a
            // fresh one is inflated before being handed to the new dialog.
            if(mNumberPickerLayout==null || mNumberPickerView==null || mNumberPickerLayout.getParent()!=null)
                initNumberPickerView();
            int min = 40, max = 210;
            // In imperial mode the 67 labels cover exactly the 16–82 range, so 39 shows as "3'3".
            // In metric mode the labels are cleared, so plain numbers show.
            if(unit!=0) {
                min = 16;
                max = 82;
                tempValue = strideF;
                mNumberTmpStorage = tempValue;
                mNumberPickerView.setDisplayedValues(displayInchesS);
            }
            else
                mNumberPickerView.setDisplayedValues(null);

            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setMaxValue(max);
            if(unit!=0)
                mNumberPickerView.setValue(strideF);
            else
                mNumberPickerView.setValue(tempValue);

            new AlertDialog.Builder(RegisterActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.register_stride_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // mNumberTmpStorage is the last value the picker reported, or the seed
                            // set on opening.
                            int tempValue = mNumberTmpStorage;
                            if(unit!=0) {
                                strideF = tempValue;
                                // Inches become centimetres by truncation: 39 gives 99.06 and then
                                // 99. The clamp keeps the result in the metric range of 40–210; 16
                                // gives 40 and 82 gives 208.
                                tempValue = (int) (tempValue*2.54f);

                                if(tempValue>210)
                                    tempValue = 210;
                                else if(tempValue<40)
                                    tempValue = 40;
                            }
                            mStride = tempValue;
                            // The imperial label comes from the table at strideF minus 16; the
                            // metric label shows the picked number of centimetres.
                            if(unit!=0)
                                textViewStrideCustom.setText(displayInchesS[strideF-16]+" "+getString(R.string.feet));
                            else
                                textViewStrideCustom.setText(mNumberTmpStorage+" "+getString(R.string.cm));
                            mNumberTmpStorageH = tempValue;

                            textViewStrideDefault.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray));
                            textViewStrideCustom.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.spectrex_accwd_gray2));
                            // Marks the stride as custom and highlights the custom label in place
                            // of the default one.
                            check_stride = 0;
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create()
                    .show();
        }
    };

    /**
     * Metric range is 120–230 cm starting at mHeight, or 170 when unset. Imperial range is 48–91
     * inches starting at heightF, which defaults to 67, about 170 cm.
     */
    View.OnClickListener clickHeight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tempValue = mHeight <=0? 170:mHeight;
            mNumberTmpStorage = mNumberTmpStorageH = tempValue;

            if(mNumberPickerLayout==null || mNumberPickerView==null || mNumberPickerLayout.getParent()!=null)
                initNumberPickerView();
            int min = 120, max = 230;
            if(unit!=0) {
                min = 48;
                max = 91;
                tempValue = heightF;
                mNumberTmpStorage = tempValue;
                mNumberPickerView.setDisplayedValues(displayInches);
            }
            else
                mNumberPickerView.setDisplayedValues(null);

            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setMaxValue(max);
            if(unit!=0)
                mNumberPickerView.setValue(heightF);
            else
                mNumberPickerView.setValue(tempValue);

            new AlertDialog.Builder(RegisterActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.register_select_height_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int tempValue = mNumberTmpStorage;
                            if(unit!=0) {
                                heightF = tempValue;
                                // Inches to centimetres with truncation: 67 gives 170.18 and then
                                // 170, and 48 gives 121. 91 gives 231, which the clamp lowers to
                                // 230.
                                tempValue = (int) (tempValue*2.54f);

                                if(tempValue>230)
                                    tempValue = 230;
                                else if(tempValue<120)
                                    tempValue = 120;
                            }
                            mHeight = tempValue;
                            // The imperial label uses the displayInches table, for example 67
                            // minus 48 gives index 19, "5'7".
                            if(unit!=0)
                                editTextHeight.setText(displayInches[heightF-48]+" "+getString(R.string.feet));
                            else
                                editTextHeight.setText(mNumberTmpStorage+" "+getString(R.string.cm));
                            mNumberTmpStorageH = tempValue;
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)
                    .create()
                    .show();
        }
    };

    /**
     * Metric range is 20–150 kg starting at mWeight, or 60 when unset. Imperial range is 44–333 lb
     * starting at weightF, 133 by default. This handler does not call setDisplayedValues, so the
     * picker's labels stay as the previous handler or a fresh inflate left them.
     */
    View.OnClickListener clickWeight = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tempValue = mWeight <=0? 60:mWeight;
            mNumberTmpStorage = mNumberTmpStorageW = tempValue;

            if(mNumberPickerLayout==null || mNumberPickerView==null || mNumberPickerLayout.getParent()!=null)
                initNumberPickerView();
            int min = 20, max = 150;
            if(unit!=0) {
                min = 44;
                max = 333;
                tempValue = weightF;
                mNumberTmpStorage = tempValue;
            }

            mNumberPickerView.setMinValue(min);
            mNumberPickerView.setMaxValue(max);
            if(unit!=0)
                mNumberPickerView.setValue(weightF);
            else
                mNumberPickerView.setValue(tempValue);

            new AlertDialog.Builder(RegisterActivity.this)
                    .setView(mNumberPickerLayout)
                    .setTitle(getString(R.string.register_select_weight_title))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int tempValue = mNumberTmpStorage;
                            if(unit!=0) {
                                weightF = tempValue;
                                // Pounds to kilograms by a 0.45 factor with truncation: 133 gives
                                // 59.85 and then 59, and 333 gives 149. 44 gives 19, which the
                                // clamp raises to 20.
                                tempValue = (int) (tempValue*0.45);

                                if(tempValue>150)
                                    tempValue = 150;
                                else if(tempValue<20)
                                    tempValue = 20;
                            }
                            mWeight = tempValue;
                            // The label shows pounds in imperial mode and kilograms in metric
                            // mode, while mWeight always holds kilograms.
                            if(unit!=0)
                                editTextWeight.setText(weightF+" "+getString(R.string.lbs));
                            else
                                editTextWeight.setText(tempValue+" "+getString(R.string.kg));
                            mNumberTmpStorageW = tempValue;
                        }
                    })
                    .setNegativeButton(R.string.cancel, mOnCancelListener)

                    .create()

                    .show();
        }
    };

    /**
     * Shared by all three picker dialogs. Cancelling leaves mHeight, mWeight and mStride
     * untouched, because only the confirm buttons copy mNumberTmpStorage out.
     */
    private final DialogInterface.OnClickListener mOnCancelListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    View.OnClickListener clickNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only name, birthday, height and weight are required. Gender, unit and stride always
            // have a value, so they are not checked.
            if(editTextName.getText()==null || editTextName.getText().length()==0 || editTextBirthday.getText()==null ||
                    editTextBirthday.getText().length()==0 ||
                    mHeight==0 || mWeight==0) {
                new AlertDialog.Builder(RegisterActivity.this)
                        .setTitle(getText(R.string.notice))
                        .setMessage(R.string.please_input_required_data)
                        .setPositiveButton(getText(R.string.confirm), null)
                        .show();
            } else {
                // Each numeric field is stored as its decimal string. SQLiteDatabase.insert
                // returns the new row id, or -1 on failure, and that id goes to the next screen as
                // userId.
                MyDBHelper dbhelper = new MyDBHelper(RegisterActivity.this);
                SQLiteDatabase db = dbhelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("userName", editTextName.getText().toString());
                values.put("birth", editTextBirthday.getText().toString());
                values.put("gender", ""+gender);
                values.put("units", ""+unit);
                values.put("height", ""+mHeight);
                values.put("weight", ""+mWeight);
                values.put("stride", ""+mStride);
                values.put("stride_default", ""+check_stride);
                long id = db.insert("spectre_user", null, values);

                // The database and helper are closed before the screen changes; the values it
                // needs next travel in the Bundle.
                db.close();
                dbhelper.close();

                Bundle bundle = new Bundle();
                bundle.putLong("userId", id);
                bundle.putInt("height", mHeight);
                bundle.putInt("weight", mWeight);
                bundle.putInt("stride", mStride);
                bundle.putInt("check_stride", check_stride);

                bundle.putString("birthday", editTextBirthday.getText().toString());
                bundle.putBoolean("fromRegister", true);

                // The hour ranges are saved only when registering, so leaving this screen by any
                // other route keeps the earlier stored ranges.
                SharedPreferences settings = getSharedPreferences("SPECTRE", MODE_PRIVATE);
                settings.edit()
                        .putInt("TimeCount", timeCount)
                        .putInt("StartHour0", startHour0)
                        .putInt("EndHour0", endHour0)
                        .putInt("StartHour1", startHour1)
                        .putInt("EndHour1", endHour1)
                        .commit();

                // Sleep settings are written with fixed values, one range from hour 21 to hour 9,
                // in a second commit.
                settings.edit()
                        .putInt("SleepTimeCount", 1)
                        .putInt("StartSleepHour", 21)
                        .putInt("EndSleepHour", 9)
                        .commit();

                Intent intent = new Intent(RegisterActivity.this, ConnectActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    /**
     * Inflates the picker with no parent so that a dialog can adopt it. The listener funnels each
     * scroll into mNumberTmpStorage, the single slot that all three dialogs read on confirm.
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

    /**
     * Arms a double press of back; it is cleared 3 seconds after the first press.
     */
    private boolean exit = false;

    @Override
    public void onBackPressed() {
        // A second press within 3 seconds sends the whole task to the background instead of
        // finishing this activity; the first press only shows a hint.
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            // The delayed runnable disarms the flag 3000 ms later, so a press after that shows the
            // hint again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

}
