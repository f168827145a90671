/*
 * Fills in RegisterActivity the way a user would, through its fields and pickers. It checks what
 * Next produces: an intent to ConnectActivity with the profile in its extras, a spectre_user row,
 * and the reminder windows in preferences. Further tests edit one of two saved windows and press
 * Next with an empty name.
 */
package com.lanralio.apps.spectre;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.ConnectActivity;
import com.lanralio.apps.spectre.activities.RegisterActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RegisterTest extends AppTest {

    /**
     * Opens the screen with no extras; any preferences a test wants must be written before this
     * call.
     */
    private RegisterActivity open() {
        return open(RegisterActivity.class, new Intent(app, RegisterActivity.class));
    }

    @Test
    public void nextStoresProfileAndWindowsAndOpensConnect() {
        RegisterActivity activity = open();
        ((EditText) activity.findViewById(R.id.editTextName)).setText("Ann");
        activity.findViewById(R.id.textViewFemale).performClick();

        activity.findViewById(R.id.editTextBirthday).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1985, 5, 15);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        activity.findViewById(R.id.editTextHeight).performClick();
        pickNumber(171);
        activity.findViewById(R.id.editTextWeight).performClick();
        // The weight dialog is accepted without changes, which yields the 60 expected in the
        // extras.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        activity.findViewById(R.id.buttonAdd).performClick();
        activity.findViewById(R.id.textViewTime1).performClick();
        // The new window from 7 to 11 becomes the second one. The first, from 9 to 21, is already
        // present on a fresh screen, as the preference assertions below show.
        pickHours(7, 11);

        activity.findViewById(R.id.buttonNext).performClick();

        Intent connect = nextStarted();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        Bundle extras = connect.getExtras();
        assertEquals(171, extras.getInt("height"));
        assertEquals(60, extras.getInt("weight"));
        assertEquals("15/06/1985", extras.getString("birthday"));
        assertTrue(extras.getBoolean("fromRegister"));

        SQLiteDatabase db = new MyDBHelper(app).getReadableDatabase();
        Cursor row = db.rawQuery("select userName,gender,birth,units,height,weight,stride,stride_default from spectre_user where _id=?",
                new String[]{"" + extras.getLong("userId")});
        assertTrue(row.moveToFirst());
        // The columns are joined with bars. Choosing female gives gender 1, while units 0, stride
        // 100 and stride_default 1 come without any input.
        assertEquals("Ann|1|15/06/1985|0|171|60|100|1", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|"
                + row.getString(3) + "|" + row.getString(4) + "|" + row.getString(5) + "|" + row.getString(6) + "|" + row.getString(7));
        row.close();
        db.close();

        assertEquals(2, prefs().getInt("TimeCount", 0));
        assertEquals(9, prefs().getInt("StartHour0", 0));
        assertEquals(21, prefs().getInt("EndHour0", 0));
        assertEquals(7, prefs().getInt("StartHour1", 0));
        assertEquals(11, prefs().getInt("EndHour1", 0));
    }

    @Test
    public void firstOfTwoSavedWindowsCanBeEdited() {
        prefs().edit().putInt("TimeCount", 2).putInt("StartHour0", 9).putInt("EndHour0", 21).commit();
        RegisterActivity activity = open();
        activity.findViewById(R.id.textViewTime0).performClick();
        pickHours(8, 20);
        // Hours print in 12-hour form padded to two characters, so 8 and 20 give " 8:00am" and "
        // 8:00pm".
        assertEquals(" 8:00am -  8:00pm", ((TextView) activity.findViewById(R.id.textViewTime0)).getText().toString());
    }

    @Test
    public void emptyNameShowsNoticeAndStoresNothing() {
        RegisterActivity activity = open();
        activity.findViewById(R.id.buttonNext).performClick();

        // Next with an empty name shows the required-data notice, writes no user row and starts no
        // activity.
        assertEquals(app.getString(R.string.please_input_required_data), latestDialogMessage().toString());
        assertEquals(0, count("spectre_user"));
        assertNull(nextStarted());
    }
}
