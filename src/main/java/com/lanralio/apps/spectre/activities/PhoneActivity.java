/*
 * Shows the phone entries stored in the spectre_phone table and lets the user edit or delete them
 * through a dialog. getDatabase fills four parallel lists (id, name, number, colour) that the list
 * adapter reads by position. A tap opens PopoutWindow2 with that row's values, and its buttons
 * write to the database and then clear, reload and redraw those lists through the hosting
 * activity. The add button is shown only while the table has fewer than 7 rows and, on Android M
 * and later, READ_CONTACTS is granted. A second back press within 3 seconds sends the task to the
 * background.
 */
package com.lanralio.apps.spectre.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneActivity extends AppCompatActivity {

    ImageButton backButton,addButton;
    ListView listView;
    /**
     * The four lists are parallel: index i in each describes the same row, in the order the query
     * returned them. getDatabase only appends, so every reload must clear all four first or rows
     * would repeat.
     */
    ArrayList <String> dbIdAL = new ArrayList<String>();
    ArrayList <String> numbersAL = new ArrayList<String>();
    ArrayList <String> namesAL = new ArrayList<String>();
    ArrayList <String> colorsAL = new ArrayList<String>();
    phone_adapter2 controller;
    /**
     * Closes this screen without saving anything.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Finishes after starting PhoneNumberActivity, so this screen is not left beneath it.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneActivity.this, PhoneNumberActivity.class);
            startActivity(intent);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);
        backButton = (ImageButton)findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(backClickListener);
        addButton = (ImageButton)findViewById(R.id.imageButtonAdd);
        addButton.setOnClickListener(addClickListener);
        listView = (ListView)findViewById(R.id. listView2);

        // Sets NotificationFlag to 1 in the private SPECTRE preferences every time this screen is
        // created.
        SharedPreferences settings2 = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        settings2.edit().putInt("NotificationFlag", 1).commit();

        // With 6 stored rows the button shows; at 7 or more it is hidden. The permission check
        // below can hide it again.
        if (countDatabase()<7){
            addButton.setVisibility(View.VISIBLE);
        }else {
            addButton.setVisibility(View.INVISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_CONTACTS);

            // Hiding the button here means no entry can be added until contacts permission is
            // granted; onRequestPermissionsResult shows it again on a grant.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED){
                addButton.setVisibility(View.INVISIBLE);

                SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                settings.edit().putInt("NotificationFlag",1).commit();

                // Request code 100 is the value onRequestPermissionsResult checks for.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
            }
        }

        // The lists are filled before the adapter is attached, so the first layout already sees
        // every row.
        controller = new phone_adapter2();
        getDatabase();
        listView.setAdapter(controller);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes all four parallel lists at once, so the dialog gets the id,
                // name, number and colour of the tapped row.
                PopoutWindow2 popup_window = new PopoutWindow2(dbIdAL.get(position),namesAL.get(position),numbersAL.get(position),colorsAL.get(position));
                popup_window.show(getFragmentManager(), "test");
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                new AlertDialog.Builder(PhoneActivity.this)
                        .setTitle("Delete")
                        .setMessage("Delete from application?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

                // Returning true consumes the long press, so the item click does not follow.
                return true;
            }
        });
    }

    /**
     * Appends every row of spectre_phone to the four lists. Columns are read by position, so this
     * relies on the table's column order being _id, name, number, colour.
     */
    private void getDatabase(){
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from spectre_phone", null);

        while(cursor.moveToNext()) {
            String temp_id = cursor.getString(0);
            String temp_name = cursor.getString(1);
            String temp_number = cursor.getString(2);
            String temp_color = cursor.getString(3);

            dbIdAL.add(temp_id);
            namesAL.add(temp_name);
            numbersAL.add(temp_number);
            colorsAL.add(temp_color);
        }
        db.close();
        dbhelper.close();
        cursor.close();
    }

    /**
     * Adapter over the parallel lists. getCount uses namesAL, so all four lists must have the same
     * length or getView would index past the end of one.
     */
    class phone_adapter2 extends BaseAdapter {

        @Override
        public int getCount() {
            return namesAL.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row from cell_phone2 without a parent.
            RelativeLayout root = (RelativeLayout)getLayoutInflater().inflate(R.layout.cell_phone2,null);
            TextView textViewPhoneName = (TextView)root.findViewById(R.id.textViewPhoneName);
            TextView textViewPhoneNumber = (TextView)root.findViewById(R.id.textViewPhoneNumber);
            ImageView textViewPhoneColor = (ImageView)root.findViewById(R.id.textViewPhoneColor);

            textViewPhoneName.setText(namesAL.get(position));
            textViewPhoneNumber.setText(numbersAL.get(position));

            // Only yellow, purple and cyan set an image; any other stored colour leaves the image
            // the layout defines.
            if (colorsAL.get(position).equals("yellow")){
                textViewPhoneColor.setImageResource(R.drawable.yellow);
            } else if (colorsAL.get(position).equals("purple")){
                textViewPhoneColor.setImageResource(R.drawable.purple);
            } else if (colorsAL.get(position).equals("cyan")){
                textViewPhoneColor.setImageResource(R.drawable.cyan);
            }

            return root;
        }
    }

    /**
     * Static, so that the framework can build it again when the activity is recreated; the row
     * it edits is kept in its saved state.
     */
    public static class PopoutWindow2 extends DialogFragment {

        /**
         * color holds the spinner index as a string, "0" to "2", not the colour name.
         */
        EditText phoneName,phoneNumbers;
        String name,dbId,numbers;
        Spinner phoneColor;
        String color = "0";

        /**
         * Maps the stored colour name to its spinner index: "purple" gives "1". A name that
         * matches none of the three leaves color at "0", so yellow is preselected.
         */
        public PopoutWindow2(String input_id,String input_name,String input_numbers,String input_color){
            this.dbId = input_id;
            this.name = input_name;
            this.numbers = input_numbers;
            if (input_color.equals("yellow")) {
                color = "0";
            }else if (input_color.equals("purple")) {
                color = "1";
            }else if (input_color.equals("cyan")) {
                color = "2";
            }
        }

        /**
         * Delegates with empty values, so color stays "0". When the framework rebuilds the dialog,
         * onCreateDialog replaces these fields from the saved state.
         */
        public PopoutWindow2(){
            this("","","","");
        }

        /**
         * One spinner entry, holding only the drawable resource to show.
         */
        public class ItemData {
            Integer imageId;

            public ItemData(Integer image_id)
            {
                imageId = image_id;
            }
            public Integer getImageId()
            {
                return imageId;
            }
        }


        /**
         * Spinner adapter that shows each entry as an image. groupid is the layout inflated for
         * every entry; id is handed only to the ArrayAdapter constructor.
         */
        public class SpinnerAdapter extends ArrayAdapter<ItemData>
        {

            LayoutInflater inflater;

            Activity context;
            ArrayList<ItemData> list;
            int groupid;
            public SpinnerAdapter(Activity context, int groupid, int id, ArrayList<ItemData> list)
            {
                super(context, id, list);
                this.list = list;
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                this.groupid = groupid;

            }

            public View getView(int position, View convertView, ViewGroup parent)
            {

                // Each call inflates a new view with the parent for layout parameters but without
                // attaching it.
                View itemView = inflater.inflate(groupid, parent, false);
                ImageView imageView = (ImageView) itemView.findViewById(R.id.img);
                imageView.setImageResource(list.get(position).getImageId());

                return itemView;
            }
            /**
             * The open dropdown reuses the closed view, so both show the same image.
             */
            public View getDropDownView(int position, View convertView,ViewGroup parent)
            {
                return getView(position, convertView, parent);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the row in a fixed order (id, name, number, colour index) that onCreateDialog
            // reads back by the same indices.
            outState.putStringArray("row", new String[]{dbId, name, numbers, color});
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A non-null state means the dialog is being rebuilt, so the saved row replaces
            // whatever the constructor set.
            if (savedInstanceState != null) {
                String[] row = savedInstanceState.getStringArray("row");
                dbId = row[0];
                name = row[1];
                numbers = row[2];
                color = row[3];
            }
            // The cast requires the host to be a PhoneActivity. It is kept final so the button
            // handlers can reach its lists, adapter and add button.
            final PhoneActivity phoneActivity = (PhoneActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();

            LinearLayout dialogView =(LinearLayout)inflater.inflate(R.layout.new_phone_list, null);

            phoneName = (EditText)dialogView.findViewById(R.id.popoutPhoneName2);
            phoneNumbers = (EditText)dialogView.findViewById(R.id.popoutPhoneNumber2);
            phoneColor = (Spinner)dialogView.findViewById(R.id.popoutPhoneColor2);

            phoneName.setText(name);
            phoneNumbers.setText(numbers);

            // Entry order must match the index mapping in the constructor and in the Update
            // handler: 0 yellow, 1 purple, 2 cyan.
            ArrayList<ItemData> list = new ArrayList<ItemData>();
            list.add(new ItemData(R.drawable.yellow));
            list.add(new ItemData(R.drawable.purple));
            list.add(new ItemData(R.drawable.cyan));

            SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_layout, R.id.txt, list);
            phoneColor.setAdapter(adapter);
            // Preselects the saved colour. color is always "0" to "2" here, so Integer.valueOf
            // parses it.
            phoneColor.setSelection(Integer.valueOf(color));

            phoneColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the picked index as text, such as position 2 giving "2", for the
                    // Update handler to map back to a name.
                    color = position+"";
                    Log.i("color",color);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            builder.setView(dialogView)
                    .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            String phone_Name = phoneName.getText().toString();
                            String phone_Number = phoneNumbers.getText().toString();
                            String phone_color = "";

                            // Turns the index back into the stored name, so "1" is saved as
                            // "purple".
                            if (color.equals("0")){
                                phone_color = "yellow";
                            }else if (color.equals("1")){
                                phone_color = "purple";
                            }else if (color.equals("2")){
                                phone_color = "cyan";
                            }

                            // Removes spaces and hyphens, so "555 12-34" is stored as "5551234".
                            phone_Number = phone_Number.replaceAll(" ", "").replaceAll("-","");

                            MyDBHelper dbhelper = new MyDBHelper(getActivity());
                            SQLiteDatabase db = dbhelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("name", phone_Name);
                            values.put("number", phone_Number);
                            values.put("color", phone_color);
                            // The update always writes an empty alternate column, clearing any
                            // earlier value.
                            values.put("alternate", "");

                            // Only the row whose _id equals the id the dialog was opened for is
                            // updated.
                            db.update("spectre_phone", values, "_id=?", new String[]{dbId});
                            db.close();
                            dbhelper.close();

                            // Clears the lists because getDatabase appends; notifyDataSetChanged
                            // then redraws the list from the reloaded data.
                            phoneActivity.dbIdAL.clear();
                            phoneActivity.namesAL.clear();
                            phoneActivity.numbersAL.clear();
                            phoneActivity.colorsAL.clear();
                            phoneActivity.getDatabase();
                            phoneActivity.controller.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),null)
                    .setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletes the row by its _id, then reloads the lists in the same way
                            // as Update.
                            MyDBHelper dbhelper = new MyDBHelper(phoneActivity);
                            SQLiteDatabase db = dbhelper.getWritableDatabase();

                            db.delete("spectre_phone", "_id=?", new String[]{dbId});
                            db.close();
                            dbhelper.close();

                            phoneActivity.dbIdAL.clear();
                            phoneActivity.namesAL.clear();
                            phoneActivity.numbersAL.clear();
                            phoneActivity.colorsAL.clear();
                            phoneActivity.getDatabase();
                            phoneActivity.controller.notifyDataSetChanged();
                            // Without contacts permission the add button stays hidden, as in onCreate.
                            if (ActivityCompat.checkSelfPermission(phoneActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                phoneActivity.addButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            return builder.create();
        }

        /**
         * The dialog's buttons exist only once it is shown, so their size is changed in onStart,
         * not in onCreateDialog. With "de" as the default language all three button texts are set
         * to 10 sp.
         */
        @Override
        public void onStart() {
            super.onStart();

            String locale = Locale.getDefault().getLanguage();
            if(locale.equalsIgnoreCase("de")) {
                ((AlertDialog) getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextSize(10);
                ((AlertDialog) getDialog())
                        .getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setTextSize(10);
                ((AlertDialog) getDialog())
                        .getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextSize(10);
            }
        }
    }

    /**
     * Counts rows by running the full query and taking the cursor's row count.
     */
    private int countDatabase() {
        MyDBHelper dbhelper = new MyDBHelper(this);
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from spectre_phone", null);
        int count_database = cursor.getCount();
        db.close();
        dbhelper.close();
        cursor.close();

        return count_database;
    }

    /**
     * Once contacts permission is granted, the add button shows on the same terms as in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code must be 100 and the first result must be a grant. An empty result array, which
        // the platform gives when the request is interrupted, leaves the button hidden. The row
        // limit of 7 still applies.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && countDatabase() < 7) {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for 3 seconds after a first back press; during that time another press leaves the app.
     */
    private boolean exit = false;
    @Override
    public void onBackPressed() {

        // Example: a press shows the toast and sets exit, and a second press 2 seconds later moves
        // the task to the background without finishing this activity. After 3 seconds the posted
        // Runnable resets the flag, so the next press shows the toast again.
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
            exit = true;
            Handler handler = new Handler();
            final Runnable r = new Runnable()
            {
                public void run()
                {
                    exit = false;
                }
            };
            handler.postDelayed(r, 3000);
        }
    }
}
