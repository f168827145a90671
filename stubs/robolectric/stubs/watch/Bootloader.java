package stubs.watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the watch stand-in: the legacy DFU bootloader that the watch restarts into after the
 * DFU command. It offers the legacy DFU service and answers its steps: start with the image sizes,
 * packet receipt notifications, receive image, validate, activate and reset. It counts the bytes
 * of the image; activating a complete image leaves the watch running the new firmware.
 */
public class Bootloader {

    static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final UUID DFU_VERSION = UUID.fromString("00001534-1212-efde-1523-785feabcd123");
    /** The firmware that the uploaded image is. */
    static final String FIRMWARE_VERSION = "SpectreX-V03B";

    private static final int RESPONSE = 0x10;
    private static final int RECEIPT = 0x11;
    private static final int SUCCESS = 0x01;
    private static final int OPERATION_FAILED = 0x06;

    private final Watch watch;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Bytes of the image received in the current upload. */
    public int received;
    private int imageSize;
    private boolean awaitingSizes;
    private boolean uploading;
    private int packetsBeforeReceipt;
    private int packets;

    Bootloader(Watch watch) {
        this.watch = watch;
    }

    /** Offers the legacy DFU service; returns what receives the library's writes. */
    Consumer<BluetoothGattCharacteristic> accept(final BluetoothGatt gatt, final ShadowBluetoothGatt shadowGatt) {
        BluetoothGattService service = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(Watch.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Version 0.0: a bootloader that takes an application without an init packet.
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(DFU_VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public boolean setValue(byte[] value) {
                return super.setValue(value == null ? new byte[]{0x00, 0x00} : value);
            }
        };
        version.setValue(new byte[]{0x00, 0x00});
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(packet);
        service.addCharacteristic(version);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(controlPoint);
        return written -> {
            if (written.getUuid().equals(CONTROL_POINT)) {
                command(gatt, shadowGatt, controlPoint, written.getValue().clone());
            } else if (written.getUuid().equals(PACKET)) {
                data(gatt, shadowGatt, controlPoint, written.getValue());
            }
        };
    }

    private void command(BluetoothGatt gatt, ShadowBluetoothGatt shadowGatt, BluetoothGattCharacteristic controlPoint, byte[] value) {
        switch (value[0]) {
            case 0x01:
                // The second byte, the image type, is ignored here; a real legacy bootloader reads
                // it to tell a soft device, bootloader or application update apart.
                awaitingSizes = true;
                break;
            case 0x08:
                packetsBeforeReceipt = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                break;
            case 0x03:
                uploading = true;
                received = 0;
                packets = 0;
                break;
            case 0x04:
                notify(gatt, shadowGatt, controlPoint, RESPONSE, 0x04, received == imageSize ? SUCCESS : OPERATION_FAILED);
                break;
            case 0x05:
            case 0x06:
                if (value[0] == 0x05 && received == imageSize) {
                    watch.version = FIRMWARE_VERSION;
                    watch.dfuMode = false;
                }
                disconnect(shadowGatt);
                break;
            // Any other opcode, the init packet step among them, gets no answer here, while a real
            // legacy bootloader answers with a response and a status.
            default:
                break;
        }
    }

    private void data(BluetoothGatt gatt, ShadowBluetoothGatt shadowGatt, BluetoothGattCharacteristic controlPoint, byte[] value) {
        if (awaitingSizes) {
            awaitingSizes = false;
            // Soft device, bootloader and application sizes, or the application size alone.
            imageSize = uint32(value, value.length - 4);
            notify(gatt, shadowGatt, controlPoint, RESPONSE, 0x01, SUCCESS);
        } else if (uploading) {
            received += value.length;
            packets++;
            if (received >= imageSize) {
                uploading = false;
                notify(gatt, shadowGatt, controlPoint, RESPONSE, 0x03, received == imageSize ? SUCCESS : OPERATION_FAILED);
            } else if (packetsBeforeReceipt > 0 && packets % packetsBeforeReceipt == 0) {
                notify(gatt, shadowGatt, controlPoint, RECEIPT,
                        received & 0xFF, (received >> 8) & 0xFF, (received >> 16) & 0xFF, (received >> 24) & 0xFF);
            }
        }
    }

    private static int uint32(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8
                | (value[offset + 2] & 0xFF) << 16 | (value[offset + 3] & 0xFF) << 24;
    }

    private void notify(final BluetoothGatt gatt, final ShadowBluetoothGatt shadowGatt,
                        final BluetoothGattCharacteristic controlPoint, final int... bytes) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (shadowGatt.isClosed()) {
                    return;
                }
                byte[] value = new byte[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    value[i] = (byte) bytes[i];
                }
                controlPoint.setValue(value);
                shadowGatt.getGattCallback().onCharacteristicChanged(gatt, controlPoint);
            }
        });
    }

    private void disconnect(final ShadowBluetoothGatt shadowGatt) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shadowGatt.isClosed()) {
                    shadowGatt.notifyDisconnection(watch.address);
                }
            }
        });
    }
}
