/*
 * Checks the favourite-numbers list, PhoneActivity, and its add form, PhoneNumberActivity, against
 * the spectre_phone table. The main test adds a number with a colour, reads the list row, changes
 * the colour through the edit popup, and deletes the row with the popup's neutral button. Others
 * cover the popup surviving a recreate, the Add button's visibility (hidden without contacts
 * permission or once seven numbers are stored), a database upgrade dropping the rows, and a save
 * with no number being refused with a notice. storedRow is the check on the database side.
 */
package com.lanralio.apps.spectre;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanralio.apps.spectre.activities.PhoneActivity;
import com.lanralio.apps.spectre.activities.PhoneNumberActivity;
import com.lanralio.apps.spectre.utilities.MyDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavouriteNumbersTest extends AppTest {

    private PhoneActivity openList() {
        return open(PhoneActivity.class, new Intent(app, PhoneActivity.class));
    }

    private String storedRow() {
        // Reads only the first row and formats it as "name number colour [alternate]"; it returns
        // null when the table is empty.
        Cursor row = new MyDBHelper(app).getReadableDatabase().rawQuery("select name, number, color, alternate from spectre_phone", null);
        String result = row.moveToFirst() ? row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " [" + row.getString(3) + "]" : null;
        row.close();
        return result;
    }

    private void tapFirstRowAnd(PhoneActivity list, int which) {
        // The row view for position 0 is built straight from the adapter and clicked as the list
        // would be, which opens the edit popup.
        ListView listView = list.findViewById(R.id.listView2);
        View row = listView.getAdapter().getView(0, null, listView);
        listView.performItemClick(row, 0, 0);
        idle();
        clickDialogButton(which);
    }

    @Test
    public void addedNumberIsListedWithItsColourThenUpdatedAndDeleted() {
        PhoneActivity list = openList();
        assertTrue(shown(list.findViewById(R.id.imageButtonAdd)));
        list.findViewById(R.id.imageButtonAdd).performClick();
        // Add starts the form; it is opened from that same intent, as Android would.
        Intent add = nextStarted();
        assertEquals(PhoneNumberActivity.class.getName(), add.getComponent().getClassName());

        PhoneNumberActivity number = open(PhoneNumberActivity.class, add);
        ((EditText) number.findViewById(R.id.popoutPhoneName2)).setText("Ann");
        ((EditText) number.findViewById(R.id.popoutPhoneNumber2)).setText("0912-345 678");
        ((Spinner) number.findViewById(R.id.popoutPhoneColor2)).setSelection(1);
        // Save strips the dash and the space from "0912-345 678" and stores spinner position 1 as
        // "purple".
        number.findViewById(R.id.buttonSave).performClick();
        assertEquals("Ann 0912345678 purple []", storedRow());
        // Saving goes back to the list and finishes the form.
        assertEquals(PhoneActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(number.isFinishing());

        // The list is opened again so that its adapter shows the new row.
        list = openList();
        ListView listView = list.findViewById(R.id.listView2);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.textViewPhoneName)).getText().toString());
        assertEquals("0912345678", ((TextView) row.findViewById(R.id.textViewPhoneNumber)).getText().toString());
        ImageView colour = row.findViewById(R.id.textViewPhoneColor);
        // The colour image must come from R.drawable.purple, the drawable named after the stored
        // colour.
        assertEquals(R.drawable.purple, shadowOf(colour.getDrawable()).getCreatedFromResId());

        listView.performItemClick(row, 0, 0);
        idle();
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.popoutPhoneColor2)).setSelection(2);
        // Idles so the spinner's selection handler runs before the popup is confirmed.
        idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Spinner position 2 is stored as "cyan"; the name and number stay as they were.
        assertEquals("Ann 0912345678 cyan []", storedRow());

        tapFirstRowAnd(list, DialogInterface.BUTTON_NEUTRAL);
        assertNull(storedRow());
        // The adapter of the list already shown must be empty, so a delete also refreshes the
        // visible list.
        assertEquals(0, listView.getAdapter().getCount());
    }

    private void storeAnn() {
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", "Ann");
        values.put("number", "0912345678");
        values.put("color", "yellow");
        // No alternate value is put in this row.
        db.insert("spectre_phone", null, values);
        db.close();
    }

    @Test
    public void editPopupOutlivesARotation() {
        storeAnn();
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class,
                new Intent(app, PhoneActivity.class)).setup();
        ListView listView = controller.get().findViewById(R.id.listView2);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        idle();
        // The activity is destroyed and rebuilt; the popup is then found afresh as the latest
        // dialog and must still save into the same row.
        controller.recreate();
        idle();

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.popoutPhoneName2)).setText("Bea");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bea 0912345678 yellow []", storedRow());
    }

    @Test
    public void grantingContactsShowsAdd() {
        // Denied before the list opens, so Add starts out hidden.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        PhoneActivity list = openList();
        assertFalse(shown(list.findViewById(R.id.imageButtonAdd)));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Called directly with a granted result, as the platform would after the permission
        // dialog, and this must reveal Add without reopening the screen.
        list.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shown(list.findViewById(R.id.imageButtonAdd)));
    }

    @Test
    public void databaseUpgradeRebuildsThePhoneTable() {
        storeAnn();
        MyDBHelper helper = new MyDBHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Upgrading from version 1 to 2 on the open database must leave the phone table empty.
        helper.onUpgrade(db, 1, 2);
        db.close();
        assertNull(storedRow());
    }

    @Test
    public void sevenNumbersHideAdd() {
        SQLiteDatabase db = new MyDBHelper(app).getWritableDatabase();
        // Seven rows with numbers from "090000000" to "090000006"; at that count Add is hidden.
        for (int i = 0; i < 7; i++) {
            ContentValues values = new ContentValues();
            values.put("name", "n" + i);
            values.put("number", "09000000" + i);
            values.put("color", "yellow");
            db.insert("spectre_phone", null, values);
        }
        db.close();
        assertFalse(shown(openList().findViewById(R.id.imageButtonAdd)));
    }

    @Test
    public void emptyNumberShowsTheNoticeAndStoresNothing() {
        // Opened with no extras; only a name is entered, so the number is empty.
        PhoneNumberActivity number = open(PhoneNumberActivity.class, new Intent(app, PhoneNumberActivity.class));
        ((EditText) number.findViewById(R.id.popoutPhoneName2)).setText("Ann");
        number.findViewById(R.id.buttonSave).performClick();

        assertEquals(app.getString(R.string.please_input_required_data), latestDialogMessage().toString());
        assertNull(storedRow());
        // The form stays open after the refused save.
        assertFalse(number.isFinishing());
    }
}
