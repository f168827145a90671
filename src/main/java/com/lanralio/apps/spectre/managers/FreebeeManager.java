/*
 * Runs one shared Bluetooth LE session to a peripheral: getInstance builds the manager and checks
 * the adapter, startScan reports matching devices through FreebeeManagerCallback, and
 * connectDevice or retrieveDevice opens a GATT link. On connect the address is saved to
 * preferences, services are discovered, notifications on the notify characteristic are switched
 * on, and a successful descriptor write marks the link ready and fires deviceReady. A 45-second
 * timer covers that whole sequence and reports noDevice if readiness never comes. writeApi sends
 * bytes and remembers its api code, which then tags every read or notification passed to readApi;
 * static helpers convert between bytes, hex strings and ints.
 */
package com.lanralio.apps.spectre.managers;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FreebeeManager extends Service{

    /**
     * Single shared instance, created by the first getInstance call and kept from then on.
     */
    private static FreebeeManager instance = null;

    /**
     * Service searched for after discovery; inside it Char2_UUID receives writeApi data and
     * Char3_UUID sends notifications.
     */
    public static UUID Service_UUID    =    UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID Char2_UUID      =    UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID Char3_UUID      =    UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor on the Char3_UUID characteristic that onServicesDiscovered writes to turn its
     * notifications on.
     */
    public static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private Context mContext = null;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    private Handler mHandler;
    private boolean mScanning;
    private static final int REQUEST_ENABLE_BT = 1;

    private ArrayList<String> deviceRecords;
    /**
     * Becomes true only when the notification descriptor write succeeds; startScan, retrieveDevice
     * and a disconnect reset it, and isConnect requires it.
     */
    private boolean writeDescription = false;
    private BluetoothDevice targetDevice;
    private int mConnectionState = STATE_DISCONNECTED;
    private FreebeeManagerCallback connectCallback;
    /**
     * Pending 45-second setup timeout; null means none is pending, which the timer task and the
     * GATT callbacks check before reporting noDevice.
     */
    private Timer getServiceTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * getDevice comes once per new scan match on the UI thread, readApi for reads and
     * notifications, deviceReady after setup, and noDevice on timeout or on a disconnect while
     * setup is unfinished.
     */
    public interface FreebeeManagerCallback {
        void getDevice(BluetoothDevice device);
        void readApi(int api, byte[] data);
        void deviceReady();
        void noDevice();
    }

    public void setCallback(FreebeeManagerCallback callback) {
        this.connectCallback = callback;
    }

    /**
     * The Context from the first call is kept for the instance's life and later arguments are
     * ignored; it must be an Activity when Bluetooth is off, since enableBLE casts it to start the
     * enable request.
     */
    public static FreebeeManager getInstance(Context mContext) {
        if (instance == null) {
            instance = new FreebeeManager(mContext);
        }
        return instance;
    }

    private FreebeeManager(Context context) {
        mContext = context;

        init();
    }

    private void init() {
        enableBLE();
    }

    /**
     * Returns true only when an adapter exists and is on; otherwise it asks the user to turn
     * Bluetooth on via an Activity result with REQUEST_ENABLE_BT and returns false, so the caller
     * must check again later.
     */
    public boolean enableBLE(){
        boolean result = false;

        bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            result = true;
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        return result;
    }

    /**
     * Recreates deviceRecords, so devices seen in an earlier scan are reported again; stopScan and
     * connectDevice rely on the list made here.
     */
    public void startScan(){
        writeDescription = false;
        deviceRecords = new ArrayList<>();
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public void stopScan() {
        deviceRecords.clear();
        mScanning = false;
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * True once any connection has stored an address under "device" in the "Freebee" preferences;
     * the stored value itself is not read here.
     */
    public boolean hasDevice(){
        boolean result = false;
        SharedPreferences pref = mContext.getSharedPreferences("Freebee", Activity.MODE_PRIVATE);
        if(pref.contains("device"))
            result = true;
        return result;
    }

    /**
     * Ready means a target device, a found write characteristic and a finished notification setup;
     * if any is missing the link is closed as a side effect, so calling this mid-setup aborts the
     * setup.
     */
    public boolean isConnect(){
        boolean result = true;
        if(targetDevice == null || targetChar == null || !writeDescription) {
            disconnectDevice();
            result = false;
        }
        return result;
    }

    /**
     * Reconnects by address without scanning, replacing any earlier timeout so only one is ever
     * pending.
     */
    public void retrieveDevice(String deviceAddress) {
        if(getServiceTimer != null) {
            getServiceTimer.cancel();
            getServiceTimer = null;
        }
        getServiceTimer = new Timer();
        // First run after 45000 ms; the period matters only if the task does not cancel, and it
        // cancels whenever it reports.
        getServiceTimer.schedule(new getServiceTimerTask(), 45000, 45000);
        writeDescription = false;
        targetDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);

        Log.i("freebeeManager", deviceAddress + " connectGatt");
        // An earlier client is closed so that it does not hold a GATT slot.
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        // autoConnect is false, so a direct attempt is made; the outcome arrives in mGattCallback.
        mBluetoothGatt = targetDevice.connectGatt(this, false, mGattCallback);

    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    String tempString = device.getName();
                    if (tempString != null) {
                        // Only devices whose name starts with "STX" are offered. The address check
                        // suppresses repeats during one scan, since the same device is seen many
                        // times. The address is added at once; the report runs on the UI thread.
                        if (tempString.startsWith("STX") && !deviceRecords.contains(device.getAddress())) {
                            deviceRecords.add(device.getAddress());
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // connectCallback must be set before scanning, or this call
                                    // fails on the UI thread.
                                    connectCallback.getDevice(device);
                                }
                            });
                        }
                    }
                }
            };

    /**
     * Meant to follow a scan: stopScan clears the match list, so startScan must have run first or
     * deviceRecords is still null.
     */
    public void connectDevice(BluetoothDevice mDevice) {
        // now we turn off scanning;
        stopScan();
        if(getServiceTimer != null) {
            getServiceTimer.cancel();
            getServiceTimer = null;
        }
        getServiceTimer = new Timer();
        getServiceTimer.schedule(new getServiceTimerTask(), 45000, 45000);
        targetDevice = mDevice;
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
    }


    /**
     * Forgets the target and closes the client; a later connect replaces mBluetoothGatt.
     */
    public void disconnectDevice(){
        targetDevice = null;
        if (mBluetoothGatt != null) mBluetoothGatt.close();
    }
    /**
     * Setup timeout, run on the Timer's own thread; it acts only if no other path, such as
     * onDescriptorWrite after success, has already cleared getServiceTimer.
     */
    class getServiceTimerTask extends TimerTask {
        @Override
        public void run() {
            if(getServiceTimer != null) {
                connectCallback.noDevice();
                disconnectDevice();
                getServiceTimer.cancel();
                getServiceTimer = null;
            }
        }
    }
    /**
     * Set by onServicesDiscovered and kept across disconnects until the next discovery replaces
     * them.
     */
    BluetoothGattService targetService;
    BluetoothGattCharacteristic targetChar;
    BluetoothGattCharacteristic targetCharNotification;

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {

                    // The address is persisted for hasDevice, then discovery starts; setup
                    // continues in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mConnectionState = STATE_CONNECTED;
                        SharedPreferences pref = mContext.getSharedPreferences("Freebee", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("device", targetDevice.getAddress()).commit();
                        Log.i("connect", "Connected to GATT server.");
                        mBluetoothGatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mConnectionState = STATE_DISCONNECTED;
                        Log.i("connect", "Disconnected from GATT server.");
                        // A dropped link is no longer ready, so isConnect reports it.
                        writeDescription = false;
                        // A pending timer means setup had not finished, so the drop is reported as
                        // noDevice; after deviceReady the timer is gone and a drop is only logged.
                        if(getServiceTimer != null) {
                            connectCallback.noDevice();
                            getServiceTimer.cancel();
                            getServiceTimer = null;
                        }
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Stops at the first service matching Service_UUID, so only services
                        // before it are logged.
                        for(BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                            if(gattService.getUuid().equals(Service_UUID)){
                                targetService = gattService;
                                break;
                            }
                            Log.i("service", "" + gattService.getUuid());
                        }
                        // Char2_UUID becomes the write target of writeApi and Char3_UUID the
                        // notification source.
                        for (BluetoothGattCharacteristic gattChar : targetService.getCharacteristics()) {
                            Log.i("characteristic", "" + gattChar.getUuid());
                            if(gattChar.getUuid().equals(Char2_UUID)){
                                targetChar = gattChar;
                            }else if(gattChar.getUuid().equals(Char3_UUID)){
                                targetCharNotification = gattChar;
                            }
                        }
                        // Notifications need both this local flag and the descriptor write on the
                        // device; if the local call fails the descriptor gets zeros, yet a
                        // successful write still leads to deviceReady.
                        boolean isEnableNotification = mBluetoothGatt.setCharacteristicNotification(targetCharNotification, true);
                        Log.i("Notification", "enable" + isEnableNotification);
                        BluetoothGattDescriptor descriptor = targetCharNotification.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                        descriptor.setValue(isEnableNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]{0x00, 0x00});

                        // Android GATT runs one operation at a time, so this write is the last
                        // setup step; its result arrives in onDescriptorWrite.
                        gatt.writeDescriptor(descriptor);

                    } else {
                        Log.w("connect", "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        // The value carries no tag here, so it is labelled with the api of the
                        // last writeApi call.
                        connectCallback.readApi(targetApi, characteristic.getValue());
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("write", "success");
                    }
                }

                @Override
                public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    Log.i("read", "success " + characteristic.getValue());
                    // Likewise labelled with targetApi; if another writeApi runs before this reply
                    // arrives, the reply carries the newer code.
                    connectCallback.readApi(targetApi, characteristic.getValue());
                }

                @Override
                public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // The ready point: writeDescription is set and the timeout removed before
                    // deviceReady, so no noDevice can follow a finished setup.
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("write onDescriptorWrite", "success");
                        writeDescription = true;
                        if(getServiceTimer != null) {
                            getServiceTimer.cancel();
                            getServiceTimer = null;
                        }
                        connectCallback.deviceReady();
                    }
                }
            };
    int targetApi;
    /**
     * Sends the bytes unchanged, so the caller builds the full packet; setup must have finished,
     * as targetChar comes from discovery. Example: writeApi(api_get_battery, data), then a
     * notification yields readApi(0x42, value).
     */
    public void writeApi(int api, byte[] bytes) {
        if(api == api_set_time_stopWatch){
            Log.d("devdebug","stopWatch api");
        }
        if(api == api_set_time_goWatch){
            Log.d("devdebug","goWatch api");
        }
        targetApi = api;
        // Writes the data to the target characteristic.
        targetChar.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(targetChar);
    }
    /**
     * Lookup table for byteArrayToHexString: index 0-15 gives that nibble's uppercase hex digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Reads two hex digits per byte, high digit first: "1A2B" gives {0x1A, 0x2B}. The length must
     * be even, as an odd length reads past the end and throws.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Masking with 0xFF maps signed bytes to 0-255: byte -1 becomes 255, nibbles 15 and 15, giving
     * "FF". Output has two uppercase digits per byte and is also logged with the byte count.
     */
    public static String byteArrayToHexString(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        Log.i("byteLengthCheck", ""+bytes.length + " " + new String(hexChars));
        return new String(hexChars);
    }

    /**
     * Keeps the low bytes of the big-endian int: below 255 one byte, so 100 gives {0x64};
     * otherwise two, so 300 gives {0x01, 0x2C} and 255 gives {0x00, 0xFF}. Higher bytes are
     * dropped (70000 gives {0x11, 0x70}) and negatives take the one-byte branch (-1 gives {0xFF}).
     */
    public static byte[] intToByteArray(int from){
        ByteBuffer bb = ByteBuffer.allocate(4);
        byte[] rt = bb.putInt(from).array();
        byte[] temp = {};
        if(from < 255){
            temp = new byte[]{rt[3]};
        }else {
            temp = new byte[]{rt[2], rt[3]};
        }

        return temp;
    }

    /**
     * from and to index the hex string, two characters per byte: for {0x01, 0x2C, 0x05}, from 0 to
     * 4 reads "012C" and returns 300. An empty range makes parseLong throw, and more than eight
     * digits lose their high part in the int cast.
     */
    public static int byteArrayToInt(byte[] data,int from,int to){
        String dataString = byteArrayToHexString(data);
        int result = (int)Long.parseLong(dataString.substring(from,to), 16);
        return result;
    }

    //Device Model
    public static int api_set_time = 0xA0;
    /**
     * Command codes passed to writeApi as api and echoed back through readApi.
     */
    public static int api_get_record_by_date = 0xD0;
    public static int api_get_run_record_by_date = 0xD1;
    public static int api_get_record_now = 0xB0;
    public static int api_get_run_record_now = 0xB1;
    public static int api_get_battery = 0x42;

    //Device Set
    public static int api_set_settings = 0x63;
    public static int api_set_call = 0x67;
    public static int api_set_sms = 0x68;
    public static int api_set_sns = 0x6B;
    public static int api_set_time_mode = 0xA1;
    public static int api_end = 0x5A;
    public static int api_set_time_1 = 0x6C;
    public static int api_set_time_2 = 0x6D;
    public static int api_set_alarm = 0x69;
    public static int api_set_step_goal = 0x65;
    /**
     * The two codes writeApi logs before sending.
     */
    public static int api_set_time_stopWatch = 0x6E;
    public static int api_set_time_goWatch = 0x6F;
    public static int api_set_stride = 0xAE;
    public static int api_set_dfu = 0xA4;
    public static int api_check_ver = 0xBB;
    public static int api_check_confirm = 0xCA;
    public static int api_get_awakened = 0xC3;
    public static int api_check_vibration = 0xBF;
    public static int api_set_sgcode = 0x73;
    public static int api_check_suspend = 0xC5;
    public static int api_set_sleep = 0xC6;
}
