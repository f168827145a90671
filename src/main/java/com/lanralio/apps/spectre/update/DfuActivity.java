/*
 * Drives a firmware update of the user's watch from a hex file bundled in the assets. onCreate
 * copies that file into private storage if needed, selects it as the application image, and reads
 * the device MAC from the local database. A delayed thread then clicks the refresh button, which
 * posts a DFUActivityEvent; ringHandler turns that event into a FreebeeManager connection attempt.
 * When the manager reports the device ready, a command is written and, three seconds later,
 * buttonBottom is clicked. The transfer runs in DfuService and reports back through
 * mDfuProgressListener while the activity is resumed. Counters shared by the callbacks, the
 * handler and the click listeners decide how many automatic retries happen before the retry button
 * appears or the screen closes.
 */
package com.lanralio.apps.spectre.update;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.update.fragment.UploadCancelFragment;
import com.lanralio.apps.spectre.utilities.MyDBHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the cancel-dialog listener, the cursor-loader callback for picked files, and the
 * FreebeeManager callback that receives connection and read results.
 */
public class DfuActivity extends AppCompatActivity implements UploadCancelFragment.CancelFragmentListener,
		LoaderManager.LoaderCallbacks<Cursor>,FreebeeManager.FreebeeManagerCallback {
	/**
	 * Keys used to restore the selected file, device and status from the saved instance state in
	 * onCreate.
	 */
	private static final String DATA_FILE_PATH = "file_path";
	private static final String DATA_FILE_STREAM = "file_stream";
	private static final String DATA_INIT_FILE_PATH = "init_file_path";
	private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
	private static final String DATA_FILE_TYPE = "file_type";
	private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
	private static final String DATA_DEVICE = "device";
	private static final String DATA_STATUS = "status";

	private static final String EXTRA_URI = "uri";

	/**
	 * Preference keys under which onUploadClicked records the device name and the file labels
	 * shown on screen.
	 */
	private final static String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
	private final static String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
	private final static String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
	private final static String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";

	/**
	 * Shown as the watch version when none is stored, and written as both stored versions once an
	 * upload completes.
	 */
	public static final String DFU_TARGET_VERSION = "SpectreX-V03B";
	public SlidingMenu		mSlidingMenu;
	/**
	 * Counts automatic upload retries after DfuService errors; showErrorMessage compares it with a
	 * limit that depends on dfuWithoutA4Command.
	 */
	int failCounter =0;
	/**
	 * Counts noDevice reports: at 0 a reconnect is retried, and after that ringHandler escalates.
	 */
	int bluetoothFailCounter =0;
	/**
	 * Is 0 or 1: it becomes 1 once an upload is started without a device-ready report, which
	 * lowers the retry limit in showErrorMessage.
	 */
	int dfuWithoutA4Command =0;
	private ImageButton imageButtonMenu;
	private Button buttonBottom;
	private Button buttonBottom2;
	private ProgressDialog	loadingDialog;
	private long userId,deviceId;
	private String deviceMac;
	FreebeeManager freebeeManager;
	ImageButton btn_Refresh;
	Thread dfuT;
	Thread upgradeT;
	Thread finishDFUT;
	TextView textViewVersion;

	/**
	 * Name of the firmware asset, and of its copy in getFilesDir().
	 */
	private String dfuHexName ="stx_spectrex_v03b.hex";

	/**
	 * Gate for onUploadClicked: true only when the selected file's extension fits the current file
	 * type.
	 */
	private boolean mStatusOk;
	private BluetoothDevice mSelectedDevice;
	private int mFileType;
	private int mFileTypeTmp;
	private Uri mFileStreamUri;
	private Uri mInitFileStreamUri;
	private String mFilePath;
	private String mInitFilePath;

	private TextView mFileNameView;
	private TextView mFileTypeView;
	private TextView mFileSizeView;
	private ProgressBar mProgressBar;
	private TextView mTextPercentage;
	private TextView mTextUploading;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// EventBus throws if the same subscriber registers twice, so any earlier registration is
		// dropped first.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_update);
		setGUI();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			this.requestPermissions(
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
		}
		// Default type, but the restored value is overwritten below when the bundled hex file is
		// selected.
		mFileType = DfuService.TYPE_AUTO;

		if (savedInstanceState != null) {
			mFileType = savedInstanceState.getInt(DATA_FILE_TYPE);
			mFileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
			mFilePath = savedInstanceState.getString(DATA_FILE_PATH); // this may be null
			mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM); // this may be null
			mInitFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH); // this may be null
			mInitFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM); // this may be null
			mSelectedDevice = savedInstanceState.getParcelable(DATA_DEVICE);
			// Once a file has been accepted, the flag stays true across recreation.
			mStatusOk = mStatusOk || savedInstanceState.getBoolean(DATA_STATUS);
		}

		// Copy the dfu hex file out of the assets if it is not in the app's private storage yet
		File comp_filename = new File(getFilesDir(), dfuHexName);
		// Copies only on first use; later launches reuse the file already in private storage.
		if(!comp_filename.exists()){
			CopyAssetsbrochure();
		}

		final File file = new File(getFilesDir(), dfuHexName);

		// Select the dfu hex file as the application to upload
		mFileType = DfuService.TYPE_APPLICATION;
		// mFileType must be set before updateFileInfo runs, because the extension check there
		// reads the field rather than its parameter.
		mFilePath = file.getAbsolutePath();
		Log.i("path",mFilePath);
		Log.i("path",String.valueOf(comp_filename.exists()));
		// For this asset, getFileExtensionFromUrl returns "hex", which matches "(?i)HEX|BIN", so
		// mStatusOk becomes true.
		updateFileInfo(file.getName(), file.length(), DfuService.TYPE_APPLICATION);

		SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
		userId = settings.getLong("USERID", 0);
		// Synchronous commit, so the flag is on disk before the activity continues.
		settings.edit().putInt("autoTimeSynFlag", 1).commit();

		String watchVersion = settings.getString("watchversion", DFU_TARGET_VERSION);
		Log.i("watchVersion",watchVersion);

		textViewVersion = (TextView)findViewById(R.id.textView2);
		textViewVersion.setText(textViewVersion.getText()+"  " +watchVersion);
		MyDBHelper dbhelper = new MyDBHelper(DfuActivity.this);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Two lookups resolve the MAC: the user row gives userDeviceId, and that id selects the
		// device row; each assumes a matching row exists.
		Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?",new String[] {userId+""});
		cursor.moveToFirst();
		String deviceIdString = cursor.getString(0);
		deviceId =Long.valueOf(deviceIdString);
		cursor.close();
		cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",new String[] {deviceIdString+""});
		cursor.moveToFirst();
		deviceMac = cursor.getString(0);
		db.close();
		dbhelper.close();
		cursor.close();

		// Starts the automatic flow: after 500 ms this thread clicks the refresh button on the UI
		// thread.
		upgradeT = new Thread(new upGradeThread());
		upgradeT.start();

	}

	/**
	 * Binds the views; buttonBottom gets no listener here, while the retry, menu and refresh
	 * buttons get the listeners defined below.
	 */
	private void setGUI() {

		imageButtonMenu = (ImageButton)findViewById(R.id.imageButtonMenu);
		buttonBottom = (Button)findViewById(R.id.buttonBottom);
		buttonBottom2 = (Button)findViewById(R.id.buttonBottom2);
		buttonBottom2.setOnClickListener(retryClickListener);
		imageButtonMenu.setOnClickListener(menuClickListener);
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar_file);
		mTextPercentage = (TextView)findViewById(R.id.textviewProgress);
		mTextUploading = (TextView)findViewById(R.id.textviewUploading);
		mFileNameView = (TextView)findViewById(R.id.file_name);
		mFileTypeView = (TextView)findViewById(R.id.file_type);
		mFileSizeView = (TextView)findViewById(R.id.file_size);
		btn_Refresh = (ImageButton)findViewById(R.id.imageRefreshButton);
		btn_Refresh.setOnClickListener(refreshClickListener);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
	}

	/**
	 * Updates the file information UI
	 *
	 * @param fileName
	 *            file name
	 * @param fileSize
	 *            file length
	 * @param fileType
	 *            file type ({@link DfuService#TYPE_AUTO}, {@link DfuService#TYPE_SOFT_DEVICE},
	 *            {@link DfuService#TYPE_BOOTLOADER} or {@link DfuService#TYPE_APPLICATION})
	 */
	private void updateFileInfo(final String fileName, final long fileSize, final int fileType)
	{
		mFileNameView.setText(fileName);

		// Maps the DfuService type constant to a display label; an unknown value leaves the
		// previous label in place.
		switch (fileType) {
			case DfuService.TYPE_AUTO:
				mFileTypeView.setText("Distribution packet (ZIP)");
				break;
			case DfuService.TYPE_SOFT_DEVICE:
				mFileTypeView.setText("Soft Device");
				break;
			case DfuService.TYPE_BOOTLOADER:
				mFileTypeView.setText("Bootloader");
				break;
			case DfuService.TYPE_APPLICATION:
				mFileTypeView.setText("Application");
				break;
		}

		mFileSizeView.setText(fileSize + "bytes");
		String s ="";
		// The pattern must match the whole extension, case-insensitively: "HEX" or "bin" pass, and
		// "hex.zip" yields "zip", which fails unless the type is TYPE_AUTO.
		if(mFileType == DfuService.TYPE_AUTO){
			s = "(?i)ZIP";
		}else{
			s = "(?i)HEX|BIN";
		}
		mStatusOk = MimeTypeMap.getFileExtensionFromUrl(fileName).matches(s);
		Log.i("String Extension",s);
		Log.i("String mFileType",String.valueOf(mFileType));

		// No init packet is used with this file, so both init sources are reset and setInitFile
		// later receives nulls.
		mInitFilePath = null;
		mInitFileStreamUri = null;
	}

	/**
	 * Lists the asset root and copies the first entry whose name equals dfuHexName (ignoring case)
	 * into getFilesDir(), keeping the asset's own name; it returns right after a successful copy.
	 */
	private void CopyAssetsbrochure() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		for(int i=0; i<files.length; i++) {
			String fStr = files[i];
			if(!fStr.equalsIgnoreCase(dfuHexName)){
				continue;
			}

			try {
				InputStream in = assetManager.open(files[i]);
				OutputStream out = new FileOutputStream(
						new File(getFilesDir(), files[i]));
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
				// If the copy throws, the error is logged and the loop goes on to later entries.
				return;

			} catch(Exception e) {
				Log.e("tag", e.getMessage());
			}
		}
	}

	/**
	 * Streams in 1024-byte chunks until read returns -1, so a 2500-byte file is written as 1024,
	 * 1024 and 452 bytes; the caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Callback called after {@link DfuService} finished the upload it will not be called when the upload has been aborted
	 */
	private void onTransferCompleted()
	{
		// Called from onDfuCompleted; clearUI(true) disables both buttons so no retry can start
		// during the 4-second wait.
		clearUI(true);

		Toast.makeText(this, R.string.dfu_success, Toast.LENGTH_SHORT).show();
		freebeeManager.disconnectDevice();
		SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
		// Both version keys are set to the target, so the next launch shows the new version.
		settings.edit().putString("watchversion", DfuActivity.DFU_TARGET_VERSION).commit();
		settings.edit().putString("watchversion2", DfuActivity.DFU_TARGET_VERSION).commit();
		// After 4 s it opens EditTimeActivity with fromDFU=true and finishes this screen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(DfuActivity.this, EditTimeActivity.class);
				Bundle data = new Bundle();
				data.putBoolean("fromDFU", true);
				i.putExtras(data);
				startActivity(i);
				finish();
			}
		}, 4000);
	}

	/**
	 * Called when the {@link DfuService} reports that the upload has been aborted
	 */
	public void onUploadCanceled()
	{
		Toast.makeText(this, "Uploading of the application has been canceled.", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Shows the error message
	 *
	 * @param message
	 *            the message
	 */
	private void showErrorMessage(final String message)
	{
		Log.i("ErrorMessage",message);
		Log.i("failCounter",failCounter+"");
		// && binds tighter than ||, so the limit is failCounter 10 in normal mode, or 7 after an
		// upload started without the command; only then does the user see the error and the retry
		// button.
		if(failCounter> 9 && dfuWithoutA4Command ==0 ||failCounter> 6 && dfuWithoutA4Command ==1){
			buttonBottom2.setVisibility(View.VISIBLE);
			imageButtonMenu.setVisibility(View.VISIBLE);
			if(message.equals("DFU SERVICE NOT FOUND")){
				Toast.makeText(this, R.string.dfu_service_not_found, Toast.LENGTH_SHORT).show();
				mTextUploading.setText(R.string.dfu_service_not_found);
			}else if(message.equals("GATT CONN TIMEOUT")){
				Toast.makeText(this, R.string.dfu_timeout, Toast.LENGTH_SHORT).show();
				mTextUploading.setText(R.string.dfu_timeout);
			}else{
				Toast.makeText(this, R.string.dfu_error, Toast.LENGTH_SHORT).show();
				mTextUploading.setText(R.string.dfu_error);
			}

		}else if(message.equals("DFU SERVICE NOT FOUND")){
			// Below the limit, every message takes the same path: click buttonBottom again and
			// count one more failure.
			buttonBottom.performClick();
			failCounter++;

			return;
		}else if(message.equals("GATT CONN TIMEOUT")){
			buttonBottom.performClick();
			failCounter++;
			return;
		}else if(message.equals("GATT ERROR")){
			buttonBottom.performClick();
			failCounter++;
			return;
		}else if(message.equals("GATT CONN TERMINATE LOCAL HOST")){
			buttonBottom.performClick();
			failCounter++;
			return;
		}else{
			buttonBottom.performClick();
			failCounter++;
			return;
		}
	}

	/**
	 * Clears the UI after upload process has been finished or cancelled.
	 *
	 * @param clearDevice
	 *            device information will be cleared when <code>true</code>
	 */
	private void clearUI(final boolean clearDevice)
	{
		// With clearDevice true, the buttons stay disabled after success; otherwise buttonBottom
		// is re-enabled for another try.
		mProgressBar.setVisibility(View.INVISIBLE);

		if (clearDevice) {
			buttonBottom.setEnabled(false);
			buttonBottom.setText(R.string.dfu_retry);
			buttonBottom2.setEnabled(false);
		}else{
			buttonBottom.setEnabled(true);
		}

	}

	/**
	 * Reports whether DfuService is among the running services by comparing class names.
	 */
	private boolean isDfuServiceRunning()
	{
		final ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (DfuService.class.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Shows the cancel request dialog
	 */
	private void showUploadCancelDialog()
	{
		// Asks DfuService to pause through a local broadcast before showing the dialog; the user's
		// choice then arrives through onCancelUpload.
		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		final Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
		pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
		manager.sendBroadcast(pauseAction);

		final UploadCancelFragment fragment = UploadCancelFragment.getInstance();
		fragment.show(getSupportFragmentManager(), "DfuActivity");
	}

	/**
	 * Resets the percentage text and labels buttonBottom as retry before the service reports its
	 * first state.
	 */
	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
		mTextPercentage.setVisibility(View.VISIBLE);
		mTextPercentage.setText(null);
		mTextUploading.setText(R.string.dfu_uploading);
		mTextUploading.setVisibility(View.VISIBLE);
		buttonBottom.setEnabled(true);
		buttonBottom.setText(R.string.dfu_retry);
	}
	/**
	 * Called when Upload button has been pressed
	 *
	 * @param view
	 *            a button
	 */
	public void onUploadClicked(final View view)
	{

		// do some validation first
		if (!mStatusOk) {
			// A file whose extension failed the check in updateFileInfo is never uploaded.
			return;
		}

		// These labels are copied from the views, not from the file, so they hold whatever
		// updateFileInfo last displayed.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DfuActivity.PREFS_DEVICE_NAME, "STX");
		editor.putString(DfuActivity.PREFS_FILE_NAME, mFileNameView.getText().toString());
		editor.putString(DfuActivity.PREFS_FILE_TYPE, mFileTypeView.getText().toString());
		editor.putString(DfuActivity.PREFS_FILE_SIZE, mFileSizeView.getText().toString());

		editor.apply();
		showProgressBar();


		// Bond keeping comes from the default preferences and is off when the key is unset.
		final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		}

		/*
		 * Create the DfuServiceInitiator for the device address and set the file to upload.
		 */
		final DfuServiceInitiator starter = new DfuServiceInitiator(deviceMac)
				.setDeviceName("STX").setKeepBond(keepBond)
				.setForceDfu(false);
		// TYPE_AUTO sends the file as a zip package; any other type sends a plain bin or hex image
		// with the matching type plus the init file, which is null here.
		if (mFileType == DfuService.TYPE_AUTO)
			starter.setZip(mFileStreamUri, mFilePath);
		else {
			starter.setBinOrHex(mFileType, mFileStreamUri, mFilePath).setInitFile(mInitFileStreamUri, mInitFilePath);
		}
		Log.i("starter","1");
		// The DfuService start call returns right away; progress and results come back through
		// mDfuProgressListener.
		starter.start(this, DfuService.class);

	}

	/**
	 * Callback called when {@link UploadCancelFragment#onCancelUpload()} is called.
	 * {@inheritDoc}
	 */
	@Override
	public void onCancelUpload()
	{
		// Switches to an indeterminate bar until onDfuAborted or another service event arrives.
		mProgressBar.setIndeterminate(true);
		mTextUploading.setText("Aborting");
		mTextPercentage.setText(null);
	}

	/**
	 * args must carry a Uri under EXTRA_URI; all columns are requested and the provider's default
	 * order is used.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		final Uri uri = args.getParcelable(EXTRA_URI);
		return new CursorLoader(this, uri, null /* all columns */, null /* ignored */, null /* ignored */, null /* default sort order */);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data)
	{
		// Only the first row is read; a null or empty cursor shows the error text.
		if (data != null && data.moveToNext()) {
			/*
			 * Here we have to check the column indexes by name as we have requested for all. The order may be different.
			 */
			final String fileName = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
			// Column indexes are looked up by name because all columns were requested.
			final int fileSize = data.getInt(data.getColumnIndex(MediaStore.MediaColumns.SIZE));
			String filePath = null;
			// DATA may be missing or empty; in that case mFilePath keeps its previous value.
			final int dataIndex = data.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (dataIndex != -1)
				filePath = data.getString(dataIndex);
			if (!TextUtils.isEmpty(filePath))
				mFilePath = filePath;
			updateFileInfo(fileName, fileSize, mFileType);
		} else
			mTextUploading.setText(R.string.dfu_error);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		// do nothing
	}

	/**
	 * Registered in onResume and unregistered in onPause, so service events that arrive while the
	 * activity is paused are not shown.
	 */
	private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_connecting);
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_starting);
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_starting);
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_validating);
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			mProgressBar.setIndeterminate(true);
			mTextPercentage.setText(R.string.dfu_disconnect);
		}

		// The 500 ms delay lets the completion text show before onTransferCompleted runs and the
		// service notification is cancelled.
		@Override
		public void onDfuCompleted(final String deviceAddress) {
			mTextPercentage.setText(R.string.dfu_complete);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onTransferCompleted();

					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
				}
			}, 500);
		}

		// After 200 ms it shows the canceled toast and removes the service notification.
		@Override
		public void onDfuAborted(final String deviceAddress) {
			mTextPercentage.setText("Aborted");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onUploadCanceled();
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
				}
			}, 200);
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal)
		{
			// Real progress turns the bar determinate; for example, with partsTotal 2 the text
			// shows the part counter, such as part 1 of 2.
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(percent);
			mTextPercentage.setText(percent+"%");
			Log.i("percent",percent+"");
			if (partsTotal > 1)
				mTextUploading.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
			else
				mTextUploading.setText(R.string.dfu_uploading);
		}

		// The message string decides the handling in showErrorMessage, which may restart the
		// upload right away.
		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message)
		{

			showErrorMessage( message);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
				}
			}, 200);
		}
	};

	@Override
	public void getDevice(BluetoothDevice device) {

	}
	/**
	 * Writes the command through api_set_dfu, then dufThread waits 3 s and clicks buttonBottom.
	 */
	@Override
	public void deviceReady() {
		Log.i("DufActivity","device ready");
		String command ="A40329D05A";
		freebeeManager.writeApi(FreebeeManager.api_set_dfu, FreebeeManager.hexStringToByteArray(command));
		Log.i("DufActivity","send command");
		dfuT = new Thread(new dufThread());
		dfuT.start();
	}

	/**
	 * Handled on the main looper as code 4, which escalates according to bluetoothFailCounter and
	 * dfuWithoutA4Command.
	 */
	@Override
	public void noDevice(){
		Message msg = new Message();
		msg.what = 4;
		ringHandler.sendMessage(msg);
	}
	/**
	 * Any reply ends the connection through endConnectDevice.
	 */
	@Override
	public void readApi(int apiCode, byte[] apiByte) {
		Log.i("readApi","here");

		endConnectDevice();
	}

	/**
	 * Disconnects and dismisses the dialog when present, then sends code 1, which only logs.
	 */
	private void endConnectDevice() {
		if (null != freebeeManager) {
			freebeeManager.disconnectDevice();
		}
		if (null != loadingDialog) {
			loadingDialog.dismiss();
		}
		Message msg = new Message();
		msg.what = 1;
		ringHandler.sendMessage(msg);
	}

	/**
	 * Runs on the main looper, so connection work and view changes here happen on the UI thread
	 * whichever thread sent the message.
	 */
	private Handler ringHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:

					Log.i("Dfu command","right here");

					break;
				// Code 2 dismisses the dialog, waits 500 ms on this thread, then starts upgradeT.
				case 2:
					if (null != loadingDialog) {
						loadingDialog.dismiss();
					}
					try {
						Thread.sleep(500);
						upgradeT.start();
					} catch (InterruptedException e) {
						Log.d("DfuActivity sleep", "error");
					}

					break;
				// Code 3, sent by onEvent, connects only when the manager is not connected; if it
				// is connected, it disconnects instead.
				case 3:
					freebeeManager = FreebeeManager.getInstance(DfuActivity.this);
					if (!freebeeManager.isConnect()) {
						if (null != loadingDialog) {
							loadingDialog.dismiss();
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.d("DfuActivity sleep", "error");
						}
						// The MAC is read from the database again, using the same two-step lookup
						// as onCreate.
						MyDBHelper dbhelper = new MyDBHelper(DfuActivity.this);
						SQLiteDatabase db = dbhelper.getReadableDatabase();
						Cursor cursor = db.rawQuery("select userDeviceId from spectre_user where _id =?",new String[] {userId+""});
						cursor.moveToFirst();

						Log.d("devuser debug :", "select userDeviceId from spectre_user where _id =?");
						String deviceIdString = cursor.getString(0);
						deviceId =Long.valueOf(deviceIdString);
						cursor.close();
						cursor = db.rawQuery("select deviceMac from spectre_device where _id =?",new String[] {deviceIdString+""});
						cursor.moveToFirst();
						String deviceMac = cursor.getString(0);
						dbhelper.close();
						db.close();
						cursor.close();
						// Callbacks must be set before retrieveDevice, so deviceReady or noDevice
						// reach this activity.
						freebeeManager.setCallback(DfuActivity.this);
						freebeeManager.retrieveDevice(deviceMac);
					} else {
						freebeeManager.disconnectDevice();
					}
					break;
				case 4:
					// First miss: one more connection attempt through upGradeThread. Second miss:
					// the upload starts anyway after 3 s, and dfuWithoutA4Command becomes 1. Third
					// miss: an alert ends the screen and both counters reset.
					if (bluetoothFailCounter ==0){
						bluetoothFailCounter++;
						Thread recommandThread = new Thread(new upGradeThread());
						recommandThread.start();
					}
					else{
						if(dfuWithoutA4Command ==0){
							dfuT = new Thread(new dufThread());
							dfuT.start();
							dfuWithoutA4Command++;
						}else{
							if (null != loadingDialog) {
								loadingDialog.dismiss();
							}
							new AlertDialog.Builder(DfuActivity.this)
									.setTitle(getText(R.string.notice))
									.setMessage(R.string.no_device_find)
									.setPositiveButton(getText(R.string.confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
							bluetoothFailCounter =0;
							dfuWithoutA4Command =0;
						}

					}
					break;

			}
		}
	};

	/**
	 * Resets all three counters so the retry limits start again from zero, then begins the same
	 * connection flow as refresh.
	 */
	View.OnClickListener retryClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			Log.i("Retry click", "reset");
			failCounter = 0;
			dfuWithoutA4Command = 0;
			bluetoothFailCounter =0;
			if (!freebeeManager.isConnect()) {
				freebeeManager.disconnectDevice();
			}
			EventBus.getDefault().post(new DFUActivityEvent());
			imageButtonMenu.setVisibility(View.INVISIBLE);
			buttonBottom2.setVisibility(View.INVISIBLE);

			mTextUploading.setText(R.string.dfu_retry);

		}
	};
	/**
	 * Waits 500 ms and then clicks btn_Refresh on the UI thread, which starts a new connection
	 * attempt through the event bus.
	 */
	public class upGradeThread implements Runnable {
		@Override
		public void run() {
			Log.i("DufActivity","upGradeThread start");
			try {
				synchronized (this) {
					Thread.sleep(500);
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							btn_Refresh.performClick();
						}
					});
				}
			} catch (InterruptedException e) {
				Log.d("upGradeThread","Thread error");
			}
		}
	}
	/**
	 * Waits 3 s after the command and then clicks buttonBottom on the UI thread.
	 */
	public class dufThread implements Runnable {
		@Override
		public void run() {
			Log.i("DufActivity","dufThread start");
			try {
				synchronized (this) {
					Thread.sleep(3000);
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							buttonBottom.performClick();
						}
					});
				}
			} catch (InterruptedException e) {
				Log.d("dufThread","Thread error");
			}
		}

	}

	/**
	 * Resets the retry counters and finishes the activity after 500 ms.
	 */
	public class dfuFinishT implements Runnable {
		@Override
		public void run() {
			failCounter = 0;
			dfuWithoutA4Command =0;
			bluetoothFailCounter =0;
			Log.i("DufActivity", "dfuFinishT start");
			try {
				synchronized (this) {
					Thread.sleep(500);
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							finish();
						}
					});
				}
			} catch (InterruptedException e) {
				Log.d("dfuFinishT","Thread error");
			}
		}

	}

	/**
	 * Hides the menu and retry buttons while a new attempt runs; showErrorMessage shows them again
	 * when the limit is reached.
	 */
	View.OnClickListener refreshClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			EventBus.getDefault().post(new DFUActivityEvent());
			imageButtonMenu.setVisibility(View.INVISIBLE);
			buttonBottom2.setVisibility(View.INVISIBLE);
		}
	};

	View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			finish();
		}
	};
	/**
	 * The back key is ignored, so the screen closes only through the menu button, the no-device
	 * alert, or the completion path.
	 */
	@Override
	public void onBackPressed() {

	}
	public static class DFUActivityEvent {
	}
	/**
	 * Bridges event-bus delivery to ringHandler code 3, so the connection always starts on the
	 * main looper.
	 */
	@Subscribe
	public void onEvent(DFUActivityEvent eventId)
	{
		Message msg = new Message();
		msg.what = 3;
		ringHandler.sendMessage(msg);
		Log.i("Event","DFUActivityEvent");
	}
	/**
	 * Disconnects only a live connection, then drops the event-bus registration made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (freebeeManager != null && freebeeManager.isConnect()) {
			freebeeManager.disconnectDevice();
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}


}
