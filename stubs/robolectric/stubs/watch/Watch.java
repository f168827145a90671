package stubs.watch;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the watch, a Bluetooth LE device that cannot run here. Under Robolectric it enables
 * the adapter, answers LE scans with its name and address, accepts GATT connections on that
 * address, offers the UART service and answers each frame once, on a later turn of the main
 * looper, from its own state. After the DFU command it restarts into its legacy DFU bootloader
 * (see {@link Bootloader}). It keeps the frames it received, in order, as hex.
 */
public class Watch {

    static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static Watch current;

    public final String name;
    public final String address;
    public String version = "SpectreX-V03B";
    /** Whether the user presses the watch's button when pairing asks for it. */
    public boolean buttonPressed = true;
    public boolean suspendMode = false;
    /** Out of range, the watch neither shows in scans nor accepts connections. */
    public boolean inRange = true;
    /** In DFU mode, whether the bootloader accepts connections. */
    public boolean bootloaderAnswers = true;
    public int battery = 80;
    public int steps, calories, sleepMinutes, runDistance, runSeconds;
    /** GATT connections asked of the watch, in range or not. */
    public int connectionAttempts = 0;
    /** Frames received over the UART service, in order, as upper-case hex. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public final Bootloader bootloader = new Bootloader(this);
    boolean dfuMode = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;

    private Watch(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /** Turns Bluetooth on, grants the app its Bluetooth permissions and puts one watch in range. */
    public static Watch install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        current = new Watch("STX-SPECTRE", "F1:E2:D3:C4:B5:A6");
        return current;
    }

    void advertise(final BluetoothAdapter.LeScanCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (inRange) {
                    callback.onLeScan(device, -50, new byte[0]);
                }
            }
        });
    }

    /** The watch ends the current link on its own. */
    public void dropLink() {
        link.notifyDisconnection(address);
    }

    private ShadowBluetoothGatt link;

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        link = shadowGatt;
        connectionAttempts++;
        if (!inRange || (dfuMode && !bootloaderAnswers)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    shadowGatt.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            return;
        }
        Consumer<BluetoothGattCharacteristic> device = dfuMode ? bootloader.accept(gatt, shadowGatt) : offerUart(gatt, shadowGatt);
        shadowGatt.setGattCallback(later(shadowGatt.getGattCallback(), device));
        shadowGatt.notifyConnection(address);
    }

    /** Offers the UART service; returns what receives the app's writes. */
    private Consumer<BluetoothGattCharacteristic> offerUart(final BluetoothGatt gatt, final ShadowBluetoothGatt shadowGatt) {
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        return written -> receive(gatt, shadowGatt, tx, written.getValue().clone());
    }

    private void receive(final BluetoothGatt gatt, final ShadowBluetoothGatt shadowGatt,
                         final BluetoothGattCharacteristic tx, final byte[] frame) {
        received.add(hex(frame));
        tx.setValue(answer(frame));
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, tx);
        if ((frame[0] & 0xFF) == 0xA4) {
            dfuMode = true;
            shadowGatt.notifyDisconnection(address);
        }
    }

    /**
     * Robolectric calls GATT callbacks inside the call that caused them; a real link answers
     * later, and the app and the DFU library wait for that. This hands each callback to a later
     * turn of the main looper, and each written value to the watch's side as it is written.
     */
    private BluetoothGattCallback later(final BluetoothGattCallback app, final Consumer<BluetoothGattCharacteristic> device) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                main.post(() -> app.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                main.post(() -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
                main.post(() -> app.onCharacteristicRead(gatt, c, status));
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
                device.accept(c);
                main.post(() -> app.onCharacteristicWrite(gatt, c, status));
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic c) {
                main.post(() -> app.onCharacteristicChanged(gatt, c));
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor d, final int status) {
                main.post(() -> app.onDescriptorWrite(gatt, d, status));
            }
        };
    }

    /** The answer to one frame, from the watch's own state. */
    byte[] answer(byte[] frame) {
        int code = frame[0] & 0xFF;
        switch (code) {
            case 0xCA:
                return buttonPressed ? new byte[]{(byte) 0xCA, 0x03, 0x01, 0x01, 0x5A} : frame(code, 0x00);
            case 0xBB:
                return frame(code, version.getBytes(StandardCharsets.US_ASCII));
            case 0xC5:
                return frame(code, suspendMode ? 0x01 : 0x00);
            case 0x42:
                return frame(code, battery);
            case 0xB0:
                return frame(code, bigEndian(steps, 4), bigEndian(calories, 2), bigEndian(sleepMinutes, 2));
            case 0xB1:
                return frame(code, bigEndian(runDistance, 4), bigEndian(runSeconds, 4));
            default:
                return frame(code, 0x01);
        }
    }

    private static byte[] frame(int code, int oneByte) {
        return frame(code, new byte[]{(byte) oneByte});
    }

    /** Code, length (payload + 2), payload, low byte of the sum so far, 5A. */
    static byte[] frame(int code, byte[]... payloadParts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        int length = 2;
        for (byte[] part : payloadParts) {
            length += part.length;
        }
        out.write(length);
        for (byte[] part : payloadParts) {
            out.write(part, 0, part.length);
        }
        int sum = 0;
        for (byte b : out.toByteArray()) {
            sum += b & 0xFF;
        }
        out.write(sum & 0xFF);
        out.write(0x5A);
        return out.toByteArray();
    }

    private static byte[] bigEndian(int value, int size) {
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
