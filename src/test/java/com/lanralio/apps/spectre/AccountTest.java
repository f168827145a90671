/*
 * Checks the account screen end to end against the watch object and database that AppTest
 * provides. One test edits the weight, adds a time window and saves. It then checks the exact
 * commands the watch received, the stored weight and the new window in preferences. Another checks
 * that an imperial profile shows a stored weight of 40 as 88 lbs and saves it back unchanged. A
 * third checks that an empty name stops the save before any connection.
 */
package com.lanralio.apps.spectre;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.lanralio.apps.spectre.activities.AccountActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTest {

    private AccountActivity openAccount() {
        registerUser("Ann");
        // Seeds one window, 9 to 21, as index 0, so the window added later becomes index 1.
        prefs().edit().putInt("TimeCount", 1).putInt("StartHour0", 9).putInt("EndHour0", 21).commit();
        return open(AccountActivity.class, new Intent(app, AccountActivity.class));
    }

    @Test
    public void saveStoresTheProfileSendsItToTheWatchAndCloses() {
        AccountActivity activity = openAccount();
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("170 cm", ((EditText) activity.findViewById(R.id.editTextHeight)).getText().toString());

        activity.findViewById(R.id.editTextWeight).performClick();
        pickNumber(65);

        // Adds a second window and then sets it to 7–11 through the hour picker.
        activity.findViewById(R.id.buttonAdd).performClick();
        activity.findViewById(R.id.textViewTime1).performClick();
        pickHours(7, 11);

        activity.findViewById(R.id.buttonNext).performClick();
        waitFor("save", activity::isFinishing, 10000);

        // The expected age is this year minus 1990, formatted as two upper-case hex digits; an age
        // of 35 becomes "23".
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        // The list is compared in order, so the commands must arrive in exactly this sequence.
        assertEquals(Arrays.asList(String.format("630A01AA410000%02X00006D5A", age),
                "6C07010900150092" + "5A", "6D070107000B0087" + "5A", "AE05000000B35A"), watch.received);
        Cursor row = new MyDBHelper(app).getReadableDatabase().rawQuery("select weight from spectre_user", null);
        row.moveToFirst();
        assertEquals("65", row.getString(0));
        row.close();
        // TimeCount goes from 1 to 2, and the new window is stored under index 1.
        assertEquals(2, prefs().getInt("TimeCount", 0));
        assertEquals(7, prefs().getInt("StartHour1", 0));
        assertEquals(11, prefs().getInt("EndHour1", 0));
    }

    @Test
    public void imperialProfileKeepsAWeightUnder44Kg() {
        long userId = registerUser("Ann");
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        // Writes the row directly so the screen opens in imperial units with a weight of 40
        // already stored.
        db.execSQL("update spectre_user set units = '1', weight = '40' where _id = ?", new Object[]{userId});
        db.close();
        AccountActivity activity = open(AccountActivity.class, new Intent(app, AccountActivity.class));
        assertEquals("88 lbs", ((EditText) activity.findViewById(R.id.editTextWeight)).getText().toString());

        activity.findViewById(R.id.buttonNext).performClick();
        waitFor("save", activity::isFinishing, 10000);
        Cursor row = new MyDBHelper(app).getReadableDatabase().rawQuery("select weight from spectre_user", null);
        row.moveToFirst();
        // Saving without edits must keep 40, not a value converted back from the 88 lbs shown.
        assertEquals("40", row.getString(0));
        row.close();
    }

    @Test
    public void emptyNameShowsTheNoticeAndSendsNothing() {
        AccountActivity activity = openAccount();
        ((EditText) activity.findViewById(R.id.editTextName)).setText("");
        activity.findViewById(R.id.buttonNext).performClick();
        // Lets the click's dialog appear before its message is read.
        idle();

        assertEquals(app.getString(R.string.please_input_required_data), latestDialogMessage().toString());
        assertTrue(watch.received.isEmpty());
        // Zero connection attempts shows that the name check runs before the watch is contacted.
        assertEquals(0, watch.connectionAttempts);
    }
}
