package stubs.watch;

import android.bluetooth.BluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Part of the watch stand-in: its legacy DFU bootloader. */
class Bootloader {
    private final Watch watch;

    Bootloader(Watch watch) {
        this.watch = watch;
    }

    void accept(BluetoothGatt gatt, ShadowBluetoothGatt shadowGatt) {
    }
}
