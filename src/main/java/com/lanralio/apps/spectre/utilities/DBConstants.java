/*
 * Table and column names shared by MyDBHelper's CREATE and DROP statements and by any code that
 * queries the database. The schema is built from these strings only when the database is first
 * created. Renaming a value here without raising MyDBHelper's DATABASE_VERSION leaves existing
 * installs with the old names, and queries built from the new names will not match.
 */
package com.lanralio.apps.spectre.utilities;

public class DBConstants {

  /**
   * One primary-key name is reused by all four tables; Android's CursorAdapter requires a column
   * named "_id".
   */
  public static final String ID = "_id";

  public static final String USER_TABLE_NAME = "spectre_user";
  public static final String USER_NAME = "userName";
  public static final String USER_GENDER = "gender";
  public static final String USER_BIRTH = "birth";
  public static final String USER_WEIGHT = "weight";
  public static final String USER_HEIGHT = "height";
  public static final String USER_STRIDE = "stride";
  /**
   * Links a user row to a device by value only; the schema stores it as TEXT and declares no
   * foreign key.
   */
  public static final String USER_DEVICE_ID = "userDeviceId";
  public static final String USER_STRIDE_DEFAULT = "stride_default";
  public static final String USER_HABIT_1_START = "habit1Start";
  public static final String USER_HABIT_1_END ="habit1End";
  public static final String USER_HABIT_2_START = "habit2Start";
  public static final String USER_HABIT_2_END = "habit2End";
  public static final String USER_HABIT_COUNT = "habitCount";
  public static final String USER_UNITS = "units";


  public static final String DEVICE_TABLE_NAME = "spectre_device";
  public static final String DEVICE_MAC = "deviceMac";
  public static final String DEVICE_NAME = "deviceName";
  public static final String DEVICE_START_DATE = "deviceStartDate";
  public static final String DEVICE_COMPLETE_DATE = "deviceCompleteDate";
  /**
   * Back-reference from a device row to its user, also plain TEXT with no constraint, so both
   * sides must be kept in step by the calling code.
   */
  public static final String DEVICE_USER_ID = "deviceUserId";


  public static final String RECORD_TABLE_NAME = "spectre_record";
  public static final String RECORD_USER_ID = "recordUserId";
  public static final String RECORD_DEVICE_ID = "recordDeviceId";
  public static final String RECORD_DATE = "recordDate";
  public static final String RECORD_IS_COMPLETE = "recordIsComplete";
  public static final String RECORD_RUN_IS_COMPLETE = "recordRunIsComplete";
  public static final String RECORD_STEP = "recordStep";
  public static final String RECORD_RUN_DISTANCE = "recordRunDistance";
  public static final String RECORD_RUN_TIME = "recordRunTime";
  public static final String RECORD_CALORIES = "recordCalories";
  public static final String RECORD_SLEEP = "recordSleep";
  public static final String RECORD_AWAKENED_SLEEP = "recordAwakenedSleep";


  public static final String PHONE_TABLE_NAME = "spectre_phone";
  /**
   * Unlike the other tables, the phone columns carry no table prefix.
   */
  public static final String PHONE_NAME = "name";
  public static final String PHONE_NUMBER = "number";
  public static final String PHONE_COLOR = "color";
  public static final String PHONE_ALTERNATE = "alternate";
}
