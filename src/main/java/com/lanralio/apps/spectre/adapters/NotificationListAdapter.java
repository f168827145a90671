/*
 * Builds the watch-settings list screen and pushes the chosen settings to a Bluetooth watch. Each
 * row is picked by matching its title string: section headers, an alarm row, a calls row, one or
 * two "moving reminder" hour ranges, an optional sleep-habit range, and plain on/off switches
 * stored in SharedPreferences "SPECTRE". The edit buttons and the alarm switch save settings, show
 * a loading dialog and ask FreebeeManager for the device. When it answers, deviceReady builds a
 * hex command from the saved values; readApi chains the second reminder range or ends the
 * sequence; noDevice retries once and then reports failure. The flags editFlag and editSleepFlag
 * decide which command deviceReady sends, and the two loading handlers share one dialog and one
 * retry counter.
 */
package com.lanralio.apps.spectre.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.AlarmActivity;
import com.lanralio.apps.spectre.activities.PhoneActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as both the list adapter and the FreebeeManager callback, so every Bluetooth reply comes
 * back into this object. It also subscribes to EventBus alarm events.
 */
public class NotificationListAdapter extends BaseAdapter implements AlarmActivity.AlarmCallback,
                                                                    FreebeeManager.FreebeeManagerCallback{

    /**
     * Used for inflating rows, reading resources and preferences, and starting activities.
     * loadingHandler casts it to Activity, so it must be an Activity.
     */
    private Context context;
    /**
     * Row order of the list, one entry per row. The same strings are preference keys for plain
     * switch rows, and a trailing space marks the section-header copy of a label so it differs
     * from the content row with the same label.
     */
    ArrayList<String> titles = new ArrayList<String>();
    /**
     * Single progress dialog shared by both loading handlers, so either handler can dismiss one
     * the other showed.
     */
    private ProgressDialog loadingDialog;
    /**
     * Views from the most recent binding of the alarm row. loadingHandler writes into them to
     * restore the last confirmed alarm when the watch cannot be reached.
     */
    Switch control_alarm_switch;
    TextView textView_alarm_title;
    TextView textView_alarm_subtitle;
    /**
     * Read from the user row in the constructor; the device row is then looked up by the same id
     * string.
     */
    long deviceId;
    long userId;

    /**
     * MAC address handed to every retrieveDevice call.
     */
    String deviceMac;
    /**
     * Set to 1 just before a programmatic setChecked on the alarm switch so its listener skips one
     * change and resets this to 0.
     */
    int check_alarm_state = 0;
    FreebeeManager freebeeManager;
    /**
     * Counts failed device lookups in the current attempt: 0 allows one retry, 1 means the next
     * failure shows the alert. Success and final failure both reset it to 0.
     */
    int bluetoothFailcount = 0;

    /**
     * Number of active moving-reminder ranges, 0 to 2, as edited on screen. It is saved under
     * "TimeCount" only by the edit button.
     */
    int timeCount = 0;
    /**
     * Hours 0 to 23 for the two reminder ranges. They hold unsaved edits; deviceReady and readApi
     * send the saved preference values, not these fields.
     */
    int startHour0 = 9;
    int startHour1 = 9;
    int endHour0 = 21;
    int endHour1 = 21;
    /**
     * 1 while a moving-reminder write is in progress; makes deviceReady send the range commands
     * and noDevice route failures to loadingHandler2.
     */
    int editFlag = 0;

    /**
     * Sleep range in hours 0 to 23; the default runs from 21 to 9, crossing midnight.
     */
    int startSleepHour = 21;
    int endSleepHour = 9;
    /**
     * 0 or 1; whether the sleep range is enabled on screen.
     */
    int sleepTimeCount = 0;
    /**
     * 1 while a sleep-habit write is in progress; checked by deviceReady after editFlag.
     */
    int editSleepFlag = 0;


    /**
     * Views of the reminder and sleep rows, reassigned on each getView of those rows and used by
     * the click listeners to change visibility and text.
     */
    Button buttonAdd;
    Button buttonSub;
    Button buttonSub1;
    Button buttonEdit;
    Button buttonSleepAdd;
    Button buttonSleepSub;
    Button buttonSleepEdit;
    TextView textViewTime0;
    TextView textViewTime1;
    TextView textViewSleepTime;
    String strTimeFormat = "";
    /**
     * Whether time pickers open in 24-hour mode, from the system setting; the row text itself is
     * always shown in am/pm form.
     */
    boolean is24Format = false;



    /**
     * Reads settings and database rows up front, so a user row with a numeric userDeviceId and a
     * matching device row must exist; with no row, moveToFirst leaves the cursor before the first
     * row and getString throws.
     */
    public NotificationListAdapter(Context context) {
        this.context = context;

        // The guard prevents EventBus from throwing on a second registration of the same object.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The order added here is the row order on screen; getView matches each entry by content,
        // not by position.
        titles.add(context.getString(R.string.notification_calls));
        titles.add(context.getString(R.string.notification_messaging));
        titles.add(context.getString(R.string.notification_gmail));
        titles.add(context.getString(R.string.notification_socail));
        titles.add(context.getString(R.string.notification_facebook));
        titles.add(context.getString(R.string.notification_line));
        titles.add(context.getString(R.string.notification_wechat));
        titles.add(context.getString(R.string.notification_whatsapp));
        titles.add(context.getString(R.string.notification_skype));
        titles.add(context.getString(R.string.notification_daily_alarm));
        titles.add(context.getString(R.string.notification_alarm));
        // Label with a trailing space becomes a section header; the next entry without the space
        // is the content row under it.
        titles.add(context.getString(R.string.vibration) + " ");
        titles.add(context.getString(R.string.vibration));
        SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        String watchVersion = settings.getString("watchversion", "");
        // The sleep-habit header and row are added only when the saved watch version starts with
        // neither prefix. An unknown version reads as the empty default and so gets them.
        if(!watchVersion.startsWith("SpectreX-V02") && !watchVersion.startsWith("SpectreX-V01")) {
            titles.add(context.getString(R.string.account_sleep_habit) + " ");
            titles.add(context.getString(R.string.account_sleep_habit));
        }
        titles.add(context.getString(R.string.register_habits_title) + " ");
        titles.add(context.getString(R.string.register_habits_title));

        SharedPreferences setting = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Defaults to 0 when no user id is saved, and that value is then used in the query below.
        userId = setting.getLong("USERID", 0x00);
        MyDBHelper dbhelper = new MyDBHelper(context);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        // Two lookups: user id to its device id, then device id to the MAC address used for
        // Bluetooth.
        Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?", new String[] {""+userId});
        cursor.moveToFirst();
        String deviceIdString = cursor.getString(0);
        deviceId = Long.valueOf(deviceIdString);
        cursor.close();
        // The first cursor is closed before this reassignment; the second one is closed after the
        // database.
        cursor = db.rawQuery("select deviceMac from spectre_device where _id =?", new String[] {""+deviceIdString});
        cursor.moveToFirst();
        deviceMac = cursor.getString(0);
        db.close();
        dbhelper.close();
        cursor.close();

        // System value is "24" or "12"; if the setting is absent the string is null and equals
        // throws, which the catch turns into 24-hour mode.
        try {
            strTimeFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24 );
            if(strTimeFormat.equals("24"))
                is24Format = true;
            else
                is24Format = false;
        } catch (NullPointerException npe) {
            is24Format = true;
        }

    }

    @Override
    public int getCount() {
        // Row count equals the number of titles, so 15 or 17 depending on whether the sleep-habit
        // rows were added.
        return titles.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows carry no item object; all row data comes from the title at that position and from
        // preferences.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A fresh row view is inflated on every call; convertView is not reused, so each bind
        // starts from the layout defaults.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        String title = titles.get(i);
        final SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Header rows: the social label without a trailing space and the daily-alarm label act as
        // headers too, alongside the three space-suffixed labels.
        if ((title.equals(context.getString(R.string.notification_socail))) ||
                (title.equals(context.getString(R.string.notification_daily_alarm))) ||
                (title.equals(context.getString(R.string.register_habits_title)+ " ")) ||
                (title.equals(context.getString(R.string.vibration) + " ")) ||
                (title.equals(context.getString(R.string.account_sleep_habit) + " "))) {
            rowView = inflater.inflate(R.layout.cell_notification_section, null);
            ViewHolder holder = new ViewHolder();
            holder.tvTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
            rowView.setTag(holder);
            holder.tvTitle.setText(title);
        } else if (title.equals(context.getString(R.string.notification_alarm))) {
            // Alarm row shows the saved time as "HH:MM", e.g. hour 7 and min 5 give "07:05".
            boolean alarm = settings.getBoolean("alarm", false);
            rowView = inflater.inflate(R.layout.cell_notification_alarm, null);
            ViewHolder holder = new ViewHolder();
            holder.tvTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
            holder.schOpen = (Switch) rowView.findViewById(R.id.switch1);
            // Set before the listener is attached so the initial state causes no write. The later
            // setChecked passes the same value, so no change event fires and no write happens on
            // bind.
            holder.schOpen.setChecked(alarm);
            int hour = settings.getInt("hour", 9);
            int min = settings.getInt("min", 0);
            holder.tvTitle.setText(String.format("%02d:%02d", hour, min));

            holder.buttonAlarm = (Button) rowView.findViewById(R.id.buttonAlarm);
            holder.buttonAlarm.setOnClickListener(alarmClickListener);
            rowView.setTag(holder);

            // The tag is not read by alarmSwitchClickListener, which always writes the "alarm"
            // key.
            holder.schOpen.setTag("alarm");
            holder.schOpen.setOnCheckedChangeListener(alarmSwitchClickListener);
            holder.schOpen.setChecked(settings.getBoolean("alarm", false));

            holder.tvSubTitle = (TextView) rowView.findViewById(R.id.textViewSubtitle);

            Boolean isSun = false;
            Boolean isMon = false;
            Boolean isTue = false;
            Boolean isWed = false;
            Boolean isThu = false;
            Boolean isFri = false;
            Boolean isSat = false;

            isSun = settings.getBoolean("isSun", false);
            isMon = settings.getBoolean("isMon", false);
            isTue = settings.getBoolean("isTue", false);
            isWed = settings.getBoolean("isWed", false);
            isThu = settings.getBoolean("isThu", false);
            isFri = settings.getBoolean("isFri", false);
            isSat = settings.getBoolean("isSat", false);
            // The subtitle is set only when some day is selected; otherwise the layout's own text
            // stays.
            if(isSun || isMon || isTue || isWed || isThu || isFri || isSat) {
                Resources tmpRes = context.getResources();
                String tmpString = tmpRes.getString(R.string.notification_alarm);
                // Days are appended from Sunday to Saturday, each after an extra space, so Monday
                // and Wednesday give the alarm label, a comma, two spaces, then "Monday
                // Wednesday".
                tmpString += ", ";
                int count = 0;
                if(isSun) {
                    tmpString += " ";
                    tmpString += tmpRes.getString(R.string.sunday);
                    count++;
                }

                if(isMon){
                    tmpString += " ";
                    tmpString += tmpRes.getString(R.string.monday);
                    count++;
                }
                if(isTue){
                    tmpString += " ";
                    tmpString += tmpRes.getString(R.string.tuesday);
                    count++;
                }
                if(isWed){
                    tmpString += " ";
                    tmpString += tmpRes.getString(R.string.wednesday);
                    count++;
                }
                if(isThu) {
                    tmpString += " ";
                    tmpString += tmpRes.getString(R.string.thursday);
                    count++;
                }
                if(isFri) {
                    tmpString += " ";
                    tmpString += tmpRes.getString(R.string.friday);
                    count++;
                }
                if(isSat) {
                    tmpString += " ";
                    tmpString += tmpRes.getString(R.string.saturday);
                    count++;
                }
                // All seven days replace the list with the alarm label plus the "everyday" string.
                if(count == 7) {
                    tmpString = tmpRes.getString(R.string.notification_alarm);
                    tmpString += ", ";
                    tmpString += tmpRes.getString(R.string.everyday);
                }
                holder.tvSubTitle.setText(tmpString);
            }

            // Remembered so a failed alarm send can write the restored values back into this row.
            control_alarm_switch = holder.schOpen;
            textView_alarm_title = holder.tvTitle;
            textView_alarm_subtitle = holder.tvSubTitle;

        } else if (title.equals(context.getString(R.string.notification_calls))) {

            rowView = inflater.inflate(R.layout.cell_notification_phone, null);
            ViewHolder holder = new ViewHolder();
            holder.tvTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
            holder.schOpen = (Switch) rowView.findViewById(R.id.switch1);
            rowView.setTag(holder);
            holder.tvTitle.setText(title);
            // Tag and preference key are the row title, so the switch state is stored under the
            // localized label text.
            holder.schOpen.setTag(title);
            holder.schOpen.setOnCheckedChangeListener(switchClickListener);
            holder.schOpen.setChecked(settings.getBoolean(title, false));

            holder.buttonPhone = (Button) rowView.findViewById(R.id.buttonPhone);
            holder.buttonPhone.setOnClickListener(phoneClickListener);
            // The calls row gets a colored title and a button that opens PhoneActivity.
            holder.tvTitle.setTextColor(context.getResources().getColorStateList(R.color.lightblue));

        } else if (title.equals(context.getString(R.string.register_habits_title))) {
            // Moving-reminder row. Its view references are stored in fields for the add, remove
            // and edit listeners.
            rowView = inflater.inflate(R.layout.cell_moving_reminder, null);

            buttonAdd = (Button) rowView.findViewById(R.id.buttonAdd);
            buttonSub = (Button) rowView.findViewById(R.id.buttonSub);
            buttonSub1 = (Button) rowView.findViewById(R.id.buttonSub1);
            buttonEdit = (Button) rowView.findViewById(R.id.buttonEdit);

            textViewTime0 = (TextView) rowView.findViewById(R.id.textViewTime0);
            textViewTime1 = (TextView) rowView.findViewById(R.id.textViewTime1);

            buttonAdd.setOnClickListener(clickAdd);
            buttonSub.setOnClickListener(clickSub);
            buttonSub1.setOnClickListener(clickSub1);
            buttonEdit.setOnClickListener(clickEdit);
            textViewTime1.setOnClickListener(clickTime1);

            // Saved count selects the layout state: 0 shows a gray, non-clickable default range
            // with only add visible; 1 shows one editable range; 2 or more shows both ranges and
            // hides add.
            timeCount = settings.getInt("TimeCount", 0);
            if (timeCount <= 0) {
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.INVISIBLE);
                textViewTime0.setBackground(context.getResources().getDrawable(R.drawable.white_border));
                textViewTime0.setOnClickListener(null);
                // Placeholder text only; startHour0 and endHour0 are not read in this state.
                textViewTime0.setText("9:00am - 9:00pm");
                textViewTime0.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray));
                textViewTime1.setVisibility(View.INVISIBLE);
            } else if (timeCount == 1) {
                startHour0 = settings.getInt("StartHour0", 9);
                endHour0 = settings.getInt("EndHour0", 21);
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                textViewTime0.setBackground(context.getResources().getDrawable(R.drawable.white_border2));
                // Converts 24-hour values to am/pm: hour 0 gives (0+11)%12+1 = 12 with "am", and
                // hour 13 gives (13+11)%12+1 = 1 with "pm".
                textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0 + 11) % 12 + 1, startHour0/12<1?"am":"pm", (endHour0 + 11) % 12 + 1, endHour0/12<1?"am":"pm"));
                textViewTime0.setOnClickListener(clickTime0);
                textViewTime0.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray2));
                textViewTime1.setVisibility(View.INVISIBLE);
            } else {
                startHour0 = settings.getInt("StartHour0", 9);
                endHour0 = settings.getInt("EndHour0", 21);
                startHour1 = settings.getInt("StartHour1", 9);
                endHour1 = settings.getInt("EndHour1", 21);
                buttonAdd.setVisibility(View.INVISIBLE);
                textViewTime0.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray2));
                textViewTime0.setOnClickListener(clickTime0);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.VISIBLE);
                textViewTime1.setVisibility(View.VISIBLE);
                textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0 + 11) % 12 + 1, startHour0/12<1?"am":"pm", (endHour0 + 11) % 12 + 1, endHour0/12<1?"am":"pm"));
                textViewTime1.setText(String.format("%2d:00%s - %2d:00%s", (startHour1 + 11) % 12 + 1, startHour1/12<1?"am":"pm", (endHour1 + 11) % 12 + 1, endHour1/12<1?"am":"pm"));

            }
        } else if (title.equals(context.getString(R.string.account_sleep_habit))){
            // Sleep-habit row, built like the reminder row but with a single range and no second
            // slot.
            rowView = inflater.inflate(R.layout.cell_sleep_habit, null);

            buttonSleepAdd = (Button) rowView.findViewById(R.id.buttonSleepAdd);
            buttonSleepSub = (Button) rowView.findViewById(R.id.buttonSleepSub);
            textViewSleepTime = (TextView) rowView.findViewById(R.id.textViewSleepTime);
            buttonSleepEdit = (Button) rowView.findViewById(R.id.buttonEditSleep);
            buttonSleepEdit.setOnClickListener(clickSleepEdit);
            buttonSleepAdd.setOnClickListener(clickSleepAdd);
            buttonSleepSub.setOnClickListener(clickSleepSub);

            // Unlike "TimeCount", a missing "SleepTimeCount" defaults to 1, so the sleep range
            // starts enabled.
            sleepTimeCount = settings.getInt("SleepTimeCount", 1);
            if (sleepTimeCount <= 0) {
                buttonSleepAdd.setVisibility(View.VISIBLE);
                buttonSleepSub.setVisibility(View.INVISIBLE);
                textViewSleepTime.setBackground(context.getResources().getDrawable(R.drawable.white_border));
                textViewSleepTime.setOnClickListener(null);
                textViewSleepTime.setText("9:00pm - 9:00am");
                textViewSleepTime.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray));
            } else {
                startSleepHour = settings.getInt("StartSleepHour", 21);
                endSleepHour = settings.getInt("EndSleepHour", 9);
                buttonSleepAdd.setVisibility(View.INVISIBLE);
                buttonSleepSub.setVisibility(View.VISIBLE);
                textViewSleepTime.setBackground(context.getResources().getDrawable(R.drawable.white_border2));
                textViewSleepTime.setText(String.format("%2d:00%s - %2d:00%s", (startSleepHour + 11) % 12 + 1, startSleepHour/12<1?"am":"pm", (endSleepHour + 11) % 12 + 1, endSleepHour/12<1?"am":"pm"));
                textViewSleepTime.setOnClickListener(clickSleepTime);
                textViewSleepTime.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray2));
            }


        } else {
            // Plain switch rows (messaging, social apps, vibration and so on) store their state
            // under their title.
            rowView = inflater.inflate(R.layout.cell_notification, null);
            ViewHolder holder = new ViewHolder();
            holder.tvTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
            holder.schOpen = (Switch) rowView.findViewById(R.id.switch1);
            rowView.setTag(holder);
            holder.tvTitle.setText(title);
            holder.schOpen.setTag(title);
            holder.schOpen.setOnCheckedChangeListener(switchClickListener);
            holder.schOpen.setChecked(settings.getBoolean(title, false));
        }
        return rowView;
    }

    /**
     * Holds the row's views; it is set as the row tag, and getView fills a new one on each call.
     */
    static class ViewHolder {
        public TextView tvTitle;
        public TextView tvSubTitle;
        public Switch schOpen;
        public Button buttonAlarm;
        public Button buttonPhone;
    }

    /**
     * TimePickerDialog variant that resets the minute to 0 on every change so only whole hours can
     * be picked.
     */
    public class CustomTimePickerDialog extends TimePickerDialog {
        private boolean mIgnoreEvent = false;

        public CustomTimePickerDialog(Context context, int theme, TimePickerDialog.OnTimeSetListener callBack,
                                      int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
            // setCurrentMinute raises onTimeChanged again, which the flag below stops from
            // looping.
            super.onTimeChanged(timePicker, hourOfDay, minute);
            // snap the minute back to zero without re-entering this callback
            if (!mIgnoreEvent) {
                mIgnoreEvent = true;
                timePicker.setCurrentMinute(0);
                mIgnoreEvent = false;
            }
        }
    }

    // restricts the minute picker to a single "00" value so only whole hours can be chosen
    private void setTimePickerInterval(TimePickerDialog timePicker) {
        try {
            // Looks up the platform's internal id for the minute picker through reflection. If the
            // id, the view or the cast fails, the exception is printed and the picker keeps its
            // normal minutes.
            NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null));
            // With min and max both 0, the wheel holds a single "00" entry, so onTimeSet always
            // reports minute 0 when this succeeds.
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(0);
            List<String> displayedValues = new ArrayList<String>();
            displayedValues.add(String.format("%02d", 0));
            // The displayed-values array must have exactly max-min+1 entries, here one.
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            minutePicker.setWrapSelectorWheel(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openSwitch() {

    }

    /**
     * First step of editing range 0: pick the start hour, then open the end-hour picker.
     */
    View.OnClickListener clickTime0 = new View.OnClickListener(){
        @Override
        public void onClick(View view) {

            TimePickerDialog customTimePickerDialog = new TimePickerDialog(context,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view,
                                      int hourOfDay, int minute) {
                    // Only the hour is kept; the minute argument is ignored. The on-screen text is
                    // not updated until the end hour is set, so cancelling the second picker
                    // leaves a new start hour with the old text.
                    startHour0 = hourOfDay;
                    Message msg = new Message();
                    msg.what = 0;
                    // Queued to timeHandler, so the end picker opens in a later message-loop pass
                    // after this dialog's callback has returned.
                    timeHandler.sendMessage(msg);
                }
            }, startHour0, 0, is24Format);
            customTimePickerDialog.setTitle(R.string.select_start_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
            // Called after show(), once the dialog has built its picker views.
            setTimePickerInterval(customTimePickerDialog);
        }
    };

    /**
     * Start-hour picker for range 1; message 1 opens its end picker.
     */
    View.OnClickListener clickTime1 = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            TimePickerDialog customTimePickerDialog = new TimePickerDialog(context,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view,
                                      int hourOfDay, int minute) {
                    startHour1 = hourOfDay;
                    Message msg = new Message();
                    msg.what = 1;
                    timeHandler.sendMessage(msg);
                }
            }, startHour1, 0, is24Format);
            customTimePickerDialog.setTitle(R.string.select_start_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
            setTimePickerInterval(customTimePickerDialog);
        }
    };

    /**
     * Opens the end-hour picker for the range chosen by msg.what: 0 and 1 are the reminder ranges,
     * 2 is the sleep range. Setting the end hour redraws that range's text from both fields.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    TimePickerDialog customTimePickerDialog = new TimePickerDialog(context,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view,
                                              int hourOfDay, int minute) {
                            endHour0 = hourOfDay;
                            // Hours are shown 1 to 12, with am below 12 and pm from 12, and %2d
                            // pads with a space. 21 shows " 9:00pm" and 12 shows "12:00pm".
                            textViewTime0.setText(String.format("%2d:00%s - %2d:00%s", (startHour0 + 11) % 12 + 1, startHour0/12<1?"am":"pm", (endHour0 + 11) % 12 + 1, endHour0/12<1?"am":"pm"));
                        }
                    }, endHour0, 0, is24Format);
                    customTimePickerDialog.setTitle(R.string.select_end_time);
                    customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customTimePickerDialog.show();
                    setTimePickerInterval(customTimePickerDialog);
                    break;
                case 1:
                    TimePickerDialog customTimePickerDialog1 = new TimePickerDialog(context,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view,
                                              int hourOfDay, int minute) {
                            endHour1 = hourOfDay;
                            // Same 12-hour conversion as range 0, e.g. start 13 and end 0 give "
                            // 1:00pm - 12:00am".
                            textViewTime1.setText(String.format("%2d:00%s - %2d:00%s", (startHour1 + 11) % 12 + 1, startHour1/12<1?"am":"pm", (endHour1 + 11) % 12 + 1, endHour1/12<1?"am":"pm"));
                        }
                    }, endHour1, 0, is24Format);
                    customTimePickerDialog1.setTitle(R.string.select_end_time);
                    customTimePickerDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customTimePickerDialog1.show();
                    setTimePickerInterval(customTimePickerDialog1);
                    break;
                case 2:
                    TimePickerDialog customTimePickerDialog2 = new TimePickerDialog(context,
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view,
                                              int hourOfDay, int minute) {
                            endSleepHour = hourOfDay;
                            // Sleep ranges can cross midnight, e.g. start 22 and end 6 show
                            // "10:00pm -  6:00am".
                            textViewSleepTime.setText(String.format("%2d:00%s - %2d:00%s", (startSleepHour + 11) % 12 + 1, startSleepHour/12<1?"am":"pm", (endSleepHour + 11) % 12 + 1, endSleepHour/12<1?"am":"pm"));
                        }
                    }, endSleepHour, 0, is24Format);
                    customTimePickerDialog2.setTitle(R.string.select_end_time);
                    customTimePickerDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    customTimePickerDialog2.show();
                    setTimePickerInterval(customTimePickerDialog2);
                    break;
            }
        }
    };

    /**
     * Start-hour picker for the sleep range; message 2 opens its end picker.
     */
    View.OnClickListener clickSleepTime = new View.OnClickListener(){
        @Override
        public void onClick(View view) {

            TimePickerDialog customTimePickerDialog = new TimePickerDialog(context,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view,
                                      int hourOfDay, int minute) {
                    startSleepHour = hourOfDay;
                    Message msg = new Message();
                    msg.what = 2;
                    timeHandler.sendMessage(msg);
                }
            }, startSleepHour, 0, is24Format);
            customTimePickerDialog.setTitle(R.string.select_start_time);
            customTimePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customTimePickerDialog.show();
            setTimePickerInterval(customTimePickerDialog);
        }
    };


    /**
     * Opens PhoneActivity from the calls row.
     */
    View.OnClickListener phoneClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, PhoneActivity.class);
            context.startActivity(intent);
        }
    };

    /**
     * Adds a range: 0 becomes 1 with the first range made clickable, 1 becomes 2 with the second
     * range shown. At 2 the add button is hidden, and a click does nothing.
     */
    View.OnClickListener clickAdd = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if (timeCount == 0) {
                timeCount = 1;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                textViewTime0.setBackground(context.getResources().getDrawable(R.drawable.white_border2));
                // Only the label is reset; the hour fields keep their current values, which are 9
                // and 21 after a reset by clickSub.
                textViewTime0.setText("9:00am - 9:00pm");
                textViewTime0.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray2));
                textViewTime1.setVisibility(View.INVISIBLE);
                textViewTime0.setOnClickListener(clickTime0);
            } else if (timeCount == 1) {
                // Range 1 reappears with whatever text and hours it last held; both remove
                // listeners reset them to 9 to 21.
                timeCount =2;
                buttonAdd.setVisibility(View.INVISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.VISIBLE);
                textViewTime1.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Enables the sleep range with its text shown as 9pm to 9am; the hour fields themselves are
     * not changed here.
     */
    View.OnClickListener clickSleepAdd = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            sleepTimeCount = 1;
            buttonSleepAdd.setVisibility(View.INVISIBLE);
            buttonSleepSub.setVisibility(View.VISIBLE);
            textViewSleepTime.setBackground(context.getResources().getDrawable(R.drawable.white_border2));
            textViewSleepTime.setText("9:00pm - 9:00am");
            textViewSleepTime.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray2));
            textViewSleepTime.setOnClickListener(clickSleepTime);
        }
    };



    /**
     * Removes the first range. From 1 it goes back to the gray default with hours reset to 9 and
     * 21; from 2 the second range moves into the first slot and the second slot resets.
     */
    View.OnClickListener clickSub = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if (timeCount == 1) {
                timeCount = 0;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.INVISIBLE);
                textViewTime0.setBackground(context.getResources().getDrawable(R.drawable.white_border));
                textViewTime0.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray));
                textViewTime0.setText("9:00am - 9:00pm");
                textViewTime0.setOnClickListener(null);
                startHour0 = 9;
                endHour0 = 21;
            } else if (timeCount == 2) {
                timeCount =1;
                buttonAdd.setVisibility(View.VISIBLE);
                buttonSub.setVisibility(View.VISIBLE);
                buttonSub1.setVisibility(View.INVISIBLE);
                // Copies the shown text along with the hours so the first slot keeps displaying
                // the moved range.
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
     * Disables the sleep range and resets its hours to 21 and 9. Nothing is sent until the sleep
     * edit button is pressed.
     */
    View.OnClickListener clickSleepSub = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            sleepTimeCount = 0;
            buttonSleepAdd.setVisibility(View.VISIBLE);
            buttonSleepSub.setVisibility(View.INVISIBLE);
            textViewSleepTime.setBackground(context.getResources().getDrawable(R.drawable.white_border));
            textViewSleepTime.setTextColor(context.getResources().getColor(R.color.spectrex_accwd_gray));
            textViewSleepTime.setText("9:00pm - 9:00am");
            textViewSleepTime.setOnClickListener(null);
            startSleepHour = 21;
            endSleepHour = 9;
        }
    };

    /**
     * Removes only the second range and sets the count to 1 whatever its previous value.
     */
    View.OnClickListener clickSub1 = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            timeCount =1;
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
     * Saves the reminder ranges, then connects to the watch to send them. The reconnect path is
     * disconnectDevice followed by retrieveDevice, ending in deviceReady or noDevice.
     */
    View.OnClickListener clickEdit = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // commit writes synchronously, so the saved values are in place before deviceReady
            // reads them back from preferences.
            settings.edit().putInt("TimeCount", timeCount)
                    .putInt("StartHour0", startHour0)
                    .putInt("EndHour0", endHour0)
                    .putInt("StartHour1", startHour1)
                    .putInt("EndHour1", endHour1)
                    .commit();
            Message msg = new Message();
            msg.what = 1;
            // Shows the loading dialog through loadingHandler2, the handler that also handles this
            // flow's success and failure.
            loadingHandler2.sendMessage(msg);
            freebeeManager = FreebeeManager.getInstance(context);
            freebeeManager.setCallback(NotificationListAdapter.this);
            freebeeManager.disconnectDevice();
            freebeeManager.retrieveDevice(deviceMac);

            // Makes deviceReady take the moving-reminder branch and noDevice route failures to
            // loadingHandler2.
            editFlag = 1;
        }
    };

    /**
     * Saves the sleep range and sends it. A failure here goes through loadingHandler, because
     * noDevice only checks editFlag; both handlers use the same loadingDialog field, so that path
     * still dismisses this dialog.
     */
    View.OnClickListener clickSleepEdit = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putInt("SleepTimeCount", sleepTimeCount)
                    .putInt("StartSleepHour", startSleepHour)
                    .putInt("EndSleepHour", endSleepHour)
                    .commit();
            Message msg = new Message();
            msg.what = 1;
            loadingHandler2.sendMessage(msg);
            freebeeManager = FreebeeManager.getInstance(context);
            freebeeManager.setCallback(NotificationListAdapter.this);
            freebeeManager.disconnectDevice();
            freebeeManager.retrieveDevice(deviceMac);

            // deviceReady checks this only when editFlag is 0.
            editSleepFlag = 1;
        }
    };




    /**
     * Opens AlarmActivity; saved changes come back as an AlarmEvent handled in onEvent.
     */
    View.OnClickListener alarmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, AlarmActivity.class);
            context.startActivity(intent);
        }
    };

    /**
     * Shared by the calls row and every plain switch row; the tag set in getView is the preference
     * key. Each change is written at once and nothing is sent to the watch.
     */
    CompoundButton.OnCheckedChangeListener switchClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            String title = (String)compoundButton.getTag();
            Log.i("Swtich", title);
            SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putBoolean(title, b).commit();
        }
    };

    /**
     * User changes save the alarm flag and send the alarm to the watch. A change made while
     * restoring after a failure only clears check_alarm_state.
     */
    CompoundButton.OnCheckedChangeListener alarmSwitchClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (check_alarm_state != 1) {
                SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                settings.edit().putBoolean("alarm", b).commit();
                setAlarm();
            } else {
                check_alarm_state = 0;
            }

        }
    };

    /**
     * Runs setAlarm from this handler's queue when onEvent posts message 1.
     */
    private Handler alarmHandler = new Handler() {
        public void handleMessage(Message msg) {   // process incoming messages here
            switch (msg.what) {
                case 1:
                    setAlarm();
                    break;
            }
        }
    };

    /**
     * Loading states for reminder edits: 1 shows the dialog, 2 dismisses it after the second range
     * was written, 3 handles a failed device lookup.
     */
    private Handler loadingHandler2 = new Handler() {
        public void handleMessage(Message msg) {   // process incoming messages here
            switch (msg.what) {
                case 1:
                    // The old dialog is dismissed but the field keeps pointing at it until the new
                    // one is assigned.
                    if (loadingDialog!=null)
                        loadingDialog.dismiss();
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setProgressStyle(0);
                    loadingDialog.setMessage(context.getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 2:
                    if (loadingDialog!=null)
                        loadingDialog.dismiss();
                    // Success clears the retry counter so the next edit again gets one retry.
                    bluetoothFailcount = 0;
                    break;
                case 3:
                    // First failure retries the whole disconnect and retrieve sequence once; a
                    // second failure shows the "no device" alert and ends the edit. The saved
                    // ranges remain in preferences.
                    if (bluetoothFailcount == 0) {
                        bluetoothFailcount++;
                        freebeeManager = FreebeeManager.getInstance(context);
                        freebeeManager.setCallback(NotificationListAdapter.this);
                        freebeeManager.disconnectDevice();
                        freebeeManager.retrieveDevice(deviceMac);
                    } else {
                        if (loadingDialog!=null)
                            loadingDialog.dismiss();
                        new AlertDialog.Builder(context)
                                .setTitle(context.getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(context.getText(R.string.confirm), null)
                                .show();
                        bluetoothFailcount = 0;
                        editFlag = 0;
                    }
                    break;
            }
        }
    };



    /**
     * Loading states for alarm and sleep sends: 1 shows the dialog, 2 records the alarm as last
     * confirmed, 3 retries once and then rolls the alarm back.
     */
    private Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {   // process incoming messages here
            switch (msg.what) {
                case 1:
                    if (loadingDialog!=null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setProgressStyle(0);
                    loadingDialog.setMessage(context.getString(R.string.loading));
                    loadingDialog.setIndeterminate(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    // The dialog is built either way but shown only while the activity is not
                    // finishing.
                    if(!((Activity)context).isFinishing())
                    {
                        //show dialog
                        loadingDialog.show();
                    }
                    break;
                case 2:
                    if (loadingDialog!=null)
                    {
                        loadingDialog.dismiss();
                        loadingDialog = null;

                        Log.i("case 2 ", "in loading Dialog");
                    }
                    Log.i("case 2 ", "after loading Dialog");
                    // On success the current alarm settings are copied to "_b" keys. These copies
                    // are the values restored when a later send fails twice.
                    SharedPreferences settings_success = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                    Boolean isMon_success = settings_success.getBoolean("isMon", false);
                    Boolean isTue_success = settings_success.getBoolean("isTue", false);
                    Boolean isWed_success = settings_success.getBoolean("isWed", false);
                    Boolean isThu_success = settings_success.getBoolean("isThu", false);
                    Boolean isFri_success = settings_success.getBoolean("isFri", false);
                    Boolean isSat_success = settings_success.getBoolean("isSat", false);
                    Boolean isSun_success = settings_success.getBoolean("isSun", false);
                    int hour_success = settings_success.getInt("hour", 9);
                    int min_success = settings_success.getInt("min", 0);
                    Boolean isRepeat_success = settings_success.getBoolean("isRepeat", false);
                    Boolean alarm_sucecss = settings_success.getBoolean("alarm", false);
                    settings_success.edit().putBoolean("isMon_b", isMon_success)
                            .putBoolean("isTue_b", isTue_success)
                            .putBoolean("isWed_b", isWed_success)
                            .putBoolean("isThu_b", isThu_success)
                            .putBoolean("isFri_b", isFri_success)
                            .putBoolean("isSat_b", isSat_success)
                            .putBoolean("isSun_b", isSun_success)
                            .putInt("hour_b", hour_success)
                            .putInt("min_b", min_success)
                            .putBoolean("isRepeat_b", isRepeat_success)
                            .putBoolean("alarm_b", alarm_sucecss).commit();
                    bluetoothFailcount = 0;
                    break;
                case 3:
                    if (bluetoothFailcount == 0) {
                        bluetoothFailcount++;
                        // The retry calls retrieveDevice on the existing manager without
                        // disconnecting first, unlike loadingHandler2's retry.
                        freebeeManager.retrieveDevice(deviceMac);
                    } else
                    {
                        if (loadingDialog!=null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        new AlertDialog.Builder(context)
                                .setTitle(context.getText(R.string.notice))
                                .setMessage(R.string.no_device_find)
                                .setPositiveButton(context.getText(R.string.confirm), null)
                                .show();
                        // After the second failure: alert, end the sleep edit, then restore the
                        // alarm from the "_b" copies. The restore runs for every failure routed
                        // here, including a sleep-habit send.
                        editSleepFlag = 0;
                        SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                        Boolean isMon_b = settings.getBoolean("isMon_b", false);
                        Boolean isTue_b = settings.getBoolean("isTue_b", false);
                        Boolean isWed_b = settings.getBoolean("isWed_b", false);
                        Boolean isThu_b = settings.getBoolean("isThu_b", false);
                        Boolean isFri_b = settings.getBoolean("isFri_b", false);
                        Boolean isSat_b = settings.getBoolean("isSat_b", false);
                        Boolean isSun_b = settings.getBoolean("isSun_b", false);
                        // Before any successful send the copies are missing, so the restore uses
                        // the defaults: alarm off at 09:00 with no days.
                        int hour_b = settings.getInt("hour_b", 9);
                        int min_b = settings.getInt("min_b", 0);
                        Boolean isRepeat_b = settings.getBoolean("isRepeat_b", false);
                        Boolean alarm_b = settings.getBoolean("alarm_b", false);
                        // Uses the views stored by the last getView of the alarm row, so that row
                        // must have been bound before a failure arrives. The flag is set only when
                        // setChecked changes the switch, so that the alarm switch listener skips
                        // the write and setAlarm for this restore and then clears the flag.
                        check_alarm_state = control_alarm_switch.isChecked() != alarm_b ? 1 : 0;
                        control_alarm_switch.setChecked(alarm_b);
                        textView_alarm_title.setText(String.format("%02d:%02d", hour_b, min_b));
                        // Rebuilds the subtitle the same way getView does, and falls back to the
                        // bare alarm label when no day is set so an old day list does not remain.
                        if(isSun_b || isMon_b || isTue_b || isWed_b || isThu_b || isFri_b || isSat_b) {
                            Resources tmpRes = context.getResources();
                            String tmpString = tmpRes.getString(R.string.notification_alarm);
                            tmpString += ", ";
                            int count = 0;
                            if(isSun_b) {
                                tmpString += " ";
                                tmpString += tmpRes.getString(R.string.sunday);
                                count++;
                            }
                            if(isMon_b) {
                                tmpString += " ";
                                tmpString += tmpRes.getString(R.string.monday);
                                count++;
                            }
                            if(isTue_b)
                            {
                                tmpString += " ";
                                tmpString += tmpRes.getString(R.string.tuesday);
                                count++;
                            }
                            if(isWed_b) {
                                tmpString += " ";
                                tmpString += tmpRes.getString(R.string.wednesday);
                                count++;
                            }
                            if(isThu_b) {
                                tmpString += " ";
                                tmpString += tmpRes.getString(R.string.thursday);
                                count++;
                            }
                            if(isFri_b) {
                                tmpString += " ";
                                tmpString += tmpRes.getString(R.string.friday);
                                count++;
                            }
                            if(isSat_b) {
                                tmpString += " ";
                                tmpString += tmpRes.getString(R.string.saturday);
                                count++;
                            }
                            if(count == 7) {
                                tmpString = tmpRes.getString(R.string.notification_alarm);
                                tmpString += ", ";
                                tmpString += tmpRes.getString(R.string.everyday);
                            }
                            textView_alarm_subtitle.setText(tmpString);

                        }
                        else{
                            Resources tmpRes = context.getResources();
                            String tmpString = tmpRes.getString(R.string.notification_alarm);
                            textView_alarm_subtitle.setText(tmpString);
                        }
                        // Writes the restored values back so preferences match what the screen now
                        // shows.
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
                                .putBoolean("alarm", alarm_b).commit();
                    }
                    break;
            }
        }
    };


    /**
     * Removes this adapter from EventBus; until this is called the adapter keeps receiving alarm
     * events.
     */
    public void unrigster() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(AlarmActivity.AlarmEvent alarmEvent) {
        Message msg = new Message();
        msg.what = 1;
        alarmHandler.sendMessage(msg);
    }

    /**
     * Sends the saved alarm to the watch. notifyDataSetChanged first rebinds the rows, so the
     * alarm row shows the newly saved values.
     */
    private void setAlarm() {
        notifyDataSetChanged();
        freebeeManager = FreebeeManager.getInstance(context);
        Message msg = new Message();
        msg.what =1;
        loadingHandler.sendMessage(msg);
        // The callback is set before retrieveDevice so the result reaches this adapter; no
        // disconnect is done first on this path.
        freebeeManager.setCallback(this);
        freebeeManager.retrieveDevice(deviceMac);
    }

    @Override
    public void getDevice(BluetoothDevice device) {

    }

    // each command ends with a checksum byte (sum of the preceding bytes mod 256) followed by 0x5A
    @Override
    public void deviceReady() {
        // Sends one command per call, chosen in the order editFlag, editSleepFlag, then alarm.
        // Hours come from preferences, so unsaved on-screen edits are not sent.
        SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        if (editFlag == 1) {
            int startHour0 = settings.getInt("StartHour0", 9);
            int endHour0 = settings.getInt("EndHour0", 21);
            // The third byte is 01 when at least one range is active, else 00. With start 9, end
            // 21 and 01, the checksum is 108+7+1+9+21 = 146 = 0x92, giving "6C070109001500925A".
            if (timeCount >= 1) {
                String command = "6C0701" +
                        String.format("%02x", startHour0) +
                        "00" +
                        String.format("%02x", endHour0) +
                        "00" +
                        String.format("%02x", (108+7+1+startHour0+endHour0)%256) +
                        "5A";
                // Its reply arrives in readApi with api_set_time_1, which then sends the second
                // range.
                freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(command));

            } else {
                String command = "6C0700" +
                        String.format("%02x", startHour0) +
                        "00" +
                        String.format("%02x", endHour0) +
                        "00" +
                        String.format("%02x", (108+7+startHour0+endHour0)%256) +
                        "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_1, freebeeManager.hexStringToByteArray(command));
            }
        } else if (editSleepFlag == 1) {
            int startSleepHour = settings.getInt("StartSleepHour", 21);
            int endSleepHour = settings.getInt("EndSleepHour", 9);
            // Reloads the count from preferences; the default of 1 matches getView.
            sleepTimeCount = settings.getInt("SleepTimeCount", 1);
            if (sleepTimeCount == 1) {
                // Same layout as the reminder command. With start 21, end 9 and enabled, the
                // checksum is 198+7+1+21+9 = 236 = 0xec, giving "C6070115000900ec5A".
                String command = "C60701" +
                        String.format("%02x", startSleepHour) +
                        "00" +
                        String.format("%02x", endSleepHour) +
                        "00" +
                        String.format("%02x", (198+7+1+startSleepHour+endSleepHour)%256) +
                        "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(command));

            } else {
                String command = "C60700" +
                        String.format("%02x", startSleepHour) +
                        "00" +
                        String.format("%02x", endSleepHour) +
                        "00" +
                        String.format("%02x", (198+7+startSleepHour+endSleepHour)%256) +
                        "5A";
                freebeeManager.writeApi(freebeeManager.api_set_sleep, freebeeManager.hexStringToByteArray(command));
            }
        } else{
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
            // Bit mask, built only when the alarm is on: bit 0 repeat, bits 1 to 6 Monday to
            // Saturday, bit 7 Sunday. With the alarm off it stays 0 while hour and minute are
            // still sent.
            int check = 0;
            if (alarm) {
                if (isRepeat)
                    check+=1;
                if (isMon)
                    check+=2;
                if (isTue)
                    check+=4;
                if (isWed)
                    check+=8;
                if (isThu)
                    check+=16;
                if (isFri)
                    check+=32;
                if (isSat)
                    check+=64;
                if (isSun)
                    check+=128;
            }

            // Repeat with Monday and Friday gives 1+2+32 = 35 = 0x23. At 07:30 the checksum is
            // 105+5+35+7+30 = 182 = 0xb6, giving "690523071eb65A".
            String command = "6905" +
                    String.format("%02x", check)+
                    String.format("%02x", hour) +
                    String.format("%02x", min) +
                    String.format("%02x", (105+5+check+hour+min)%256) +
                    "5A";
            freebeeManager.writeApi(freebeeManager.api_set_alarm, freebeeManager.hexStringToByteArray(command));
        }

    }

    @Override
    public void noDevice() {
        // Routes the failure to the handler that showed this flow's dialog. A sleep edit has
        // editFlag 0 and so goes to loadingHandler.
        if (editFlag==1)
        {
            Message msg = new Message();
            msg.what = 3;
            loadingHandler2.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = 3;
            loadingHandler.sendMessage(msg);
        }

    }

    @Override
    public void readApi(int apiCode, byte[] data) {
        // Second step of the reminder sequence: the first range was acknowledged, so the second
        // range is sent from its saved hours.
        if (apiCode == freebeeManager.api_set_time_1) {
            SharedPreferences settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            int startHour1 = settings.getInt("StartHour1", 9);
            int endHour1 = settings.getInt("EndHour1", 21);
            // Enabled only when two ranges are active. With count 1 and the default 9 to 21, the
            // checksum is 109+7+0+9+21 = 146 = 0x92, giving "6D070009001500925A".
            if (timeCount >= 2) {
                String command = "6D0701" +
                        String.format("%02x", startHour1) +
                        "00" +
                        String.format("%02x", endHour1) +
                        "00" +
                        String.format("%02x", (109+7+1+startHour1+endHour1)%256) +
                        "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(command));

            } else {
                String command = "6D0700" +
                        String.format("%02x", startHour1) +
                        "00" +
                        String.format("%02x", endHour1) +
                        "00" +
                        String.format("%02x", (109+7+startHour1+endHour1)%256) +
                        "5A";
                freebeeManager.writeApi(freebeeManager.api_set_time_2, freebeeManager.hexStringToByteArray(command));
            }

        } else if(apiCode == freebeeManager.api_set_time_2) {
            // End of the moving-reminder sequence. Case 2 of loadingHandler2 dismisses the dialog
            // and clears the retry counter; later writes take the sleep or alarm branch again.
            editFlag = 0;
            freebeeManager.disconnectDevice();
            Message msg = new Message();
            msg.what = 2;
            loadingHandler2.sendMessage(msg);
        } else {
            // A sleep write is answered here too, so later writes take the alarm branch again.
            editSleepFlag = 0;
            // Any other reply is taken as the end of a sleep or alarm send; case 2 of
            // loadingHandler then dismisses the dialog and records the alarm as last confirmed.
            if (freebeeManager!=null)
                freebeeManager.disconnectDevice();
            Log.i("NotificationListAdapter", "readApi");
            Message msg = new Message();
            msg.what = 2;
            loadingHandler.sendMessage(msg);
        }
    }

}
