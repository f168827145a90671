/*
 * Lets the user enter a name and a number, pick one of three colours from an image spinner, and
 * store them as a new spectre_phone row. The spinner's adapter holds drawable ids. On save, the
 * chosen position indexes COLORS to get the colour name that is stored, so the two arrays must
 * keep the same order and length. Save checks the fields, writes the row, then reuses the back
 * listener, which opens PhoneActivity and finishes this screen.
 */
package com.lanralio.apps.spectre.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

/**
 * Adds a favourite number: a name, a number and the colour that the watch shows when it calls.
 */
public class PhoneNumberActivity extends AppCompatActivity {

    /**
     * COLORS[i] is the name stored for the image COLOR_IMAGES[i]; for example, picking the second
     * image stores "purple".
     */
    static final String[] COLORS = {"yellow", "purple", "cyan"};
    static final Integer[] COLOR_IMAGES = {R.drawable.yellow, R.drawable.purple, R.drawable.cyan};

    EditText phoneName, phoneNumber;
    Spinner phoneColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        phoneName = (EditText) findViewById(R.id.popoutPhoneName2);
        phoneNumber = (EditText) findViewById(R.id.popoutPhoneNumber2);
        phoneColor = (Spinner) findViewById(R.id.popoutPhoneColor2);
        // The base adapter writes each Integer's text into R.id.txt, and the override below puts
        // the same value into the image view as a drawable id.
        phoneColor.setAdapter(new ArrayAdapter<Integer>(this, R.layout.spinner_layout, R.id.txt, COLOR_IMAGES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                ((ImageView) itemView.findViewById(R.id.img)).setImageResource(getItem(position));
                return itemView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows use the same layout as the closed spinner, so the open list also
                // shows the colour images.
                return getView(position, convertView, parent);
            }
        });
        ((Button) findViewById(R.id.buttonSave)).setOnClickListener(saveClickListener);
        ((ImageButton) findViewById(R.id.imageButtonBack)).setOnClickListener(backClickListener);
    }

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = phoneName.getText().toString();
            // Spaces and dashes are removed, so "0912 345-678" is stored as "0912345678". Other
            // characters, such as + or brackets, stay.
            String number = phoneNumber.getText().toString().replaceAll(" ", "").replaceAll("-", "");
            // The check runs after stripping, so a number made only of spaces or dashes counts as
            // empty. The name is not trimmed, so a name of spaces passes.
            if (name.isEmpty() || number.isEmpty()) {
                new AlertDialog.Builder(PhoneNumberActivity.this)
                        .setTitle(getText(R.string.notice))
                        .setMessage(R.string.please_input_required_data)
                        .setPositiveButton(getText(R.string.confirm), null)
                        .show();
                // Nothing is written and the screen stays open for correction.
                return;
            }
            MyDBHelper dbhelper = new MyDBHelper(PhoneNumberActivity.this);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("number", number);
            values.put("color", COLORS[phoneColor.getSelectedItemPosition()]);
            // Every new row starts with an empty alternate value.
            values.put("alternate", "");
            db.insert("spectre_phone", null, values);
            db.close();
            dbhelper.close();
            // The back listener ignores its view argument, so a successful save leaves the screen
            // exactly as Back does.
            backClickListener.onClick(v);
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new PhoneActivity is started rather than returning to an earlier one, and finish
            // removes this screen from the stack.
            startActivity(new Intent(PhoneNumberActivity.this, PhoneActivity.class));
            finish();
        }
    };
}
