/*
 * Creates and owns the app's SQLite database "SPECTREDB", with four tables whose names come from
 * DBConstants. getInstance hands out one shared helper built on the application context.
 * SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade when the stored
 * version is lower than DATABASE_VERSION. An upgrade drops every table and rebuilds them empty, so
 * no stored rows survive a version change.
 */
package com.lanralio.apps.spectre.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "SPECTREDB";

	/**
	 * Raising this number makes existing installs run onUpgrade, which deletes all user, device,
	 * record and phone data.
	 */
	private static final int DATABASE_VERSION = 1;


	private static MyDBHelper mInstance = null;

	/**
	 * The first caller's context decides the helper; later calls ignore ctx. Using the application
	 * context keeps the helper from holding on to an Activity.
	 */
	public static MyDBHelper getInstance(Context ctx){

		if(mInstance == null){
			mInstance = new MyDBHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * The constructor is public, so a separate helper can still be built; getInstance is the path
	 * that shares one.
	 */
	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db){

        // Every user field, numeric ones such as weight and height included, has TEXT affinity, so
        // numbers are stored and read back as strings.
        String CREATE_USER_TABLE = "CREATE TABLE " + DBConstants.USER_TABLE_NAME + " ("
                + DBConstants.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DBConstants.USER_DEVICE_ID + " TEXT, "
                + DBConstants.USER_NAME + " TEXT, "
                + DBConstants.USER_GENDER + " TEXT, "
                + DBConstants.USER_BIRTH + " TEXT, "
				+ DBConstants.USER_UNITS + " TEXT,"
                + DBConstants.USER_WEIGHT + " TEXT,"
                + DBConstants.USER_HEIGHT + " TEXT,"
                + DBConstants.USER_HABIT_COUNT + " TEXT,"
                + DBConstants.USER_HABIT_1_START + " TEXT,"
                + DBConstants.USER_HABIT_1_END + " TEXT,"
                + DBConstants.USER_HABIT_2_START + " TEXT,"
                + DBConstants.USER_HABIT_2_END + " TEXT,"
                + DBConstants.USER_STRIDE + " TEXT,"
                + DBConstants.USER_STRIDE_DEFAULT + " TEXT)";

        // SQLite has no DATETIME type; such columns get NUMERIC affinity, so the stored form
        // depends on what the caller inserts.
        String CREATE_DEVICE_TABLE = "CREATE TABLE " + DBConstants.DEVICE_TABLE_NAME + " ("
                + DBConstants.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBConstants.DEVICE_MAC + " TEXT, "
                + DBConstants.DEVICE_NAME + " TEXT, "
                + DBConstants.DEVICE_START_DATE + " DATETIME, "
                + DBConstants.DEVICE_COMPLETE_DATE + " DATETIME, "
				+ DBConstants.DEVICE_USER_ID + " TEXT)";

        String CREATE_RECORD_TABLE = "CREATE TABLE " + DBConstants.RECORD_TABLE_NAME + " ("
                + DBConstants.ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBConstants.RECORD_USER_ID + " TEXT, "
				+ DBConstants.RECORD_DEVICE_ID + " TEXT, "
                + DBConstants.RECORD_DATE + " DATETIME, "
                + DBConstants.RECORD_IS_COMPLETE + " TEXT, "
                + DBConstants.RECORD_RUN_IS_COMPLETE + " TEXT, "
                + DBConstants.RECORD_STEP + " TEXT, "
                + DBConstants.RECORD_RUN_DISTANCE + " TEXT, "
                + DBConstants.RECORD_RUN_TIME + " TEXT, "
                + DBConstants.RECORD_CALORIES + " TEXT, "
                + DBConstants.RECORD_SLEEP + " TEXT, "
                + DBConstants.RECORD_AWAKENED_SLEEP + " TEXT)";

        String CREATE_PHONE_TABLE ="CREATE TABLE " + DBConstants.PHONE_TABLE_NAME +" ("
                + DBConstants.ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DBConstants.PHONE_NAME + " TEXT, "
                + DBConstants.PHONE_NUMBER + " TEXT, "
                + DBConstants.PHONE_COLOR + " TEXT, "
                + DBConstants.PHONE_ALTERNATE + " TEXT)";

		// SQLiteOpenHelper runs onCreate inside a transaction, so if one statement throws, none of
		// the four tables is kept.
		db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_DEVICE_TABLE);
        db.execSQL(CREATE_RECORD_TABLE);
        db.execSQL(CREATE_PHONE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // IF EXISTS lets the upgrade run even when a table is already missing; oldVersion and
        // newVersion are not consulted, so every upgrade path is a full wipe.
        String DROP_TABLE = "DROP TABLE IF EXISTS " + DBConstants.USER_TABLE_NAME;
        db.execSQL(DROP_TABLE);
        DROP_TABLE = "DROP TABLE IF EXISTS " + DBConstants.DEVICE_TABLE_NAME;
        db.execSQL(DROP_TABLE);
        DROP_TABLE = "DROP TABLE IF EXISTS " + DBConstants.RECORD_TABLE_NAME;
        db.execSQL(DROP_TABLE);
        DROP_TABLE = "DROP TABLE IF EXISTS " + DBConstants.PHONE_TABLE_NAME;
        db.execSQL(DROP_TABLE);

		// Rebuilds all four tables empty, with the current schema from DBConstants.
		onCreate(db);

	}

}
