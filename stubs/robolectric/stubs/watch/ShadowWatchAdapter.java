package stubs.watch;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Part of the watch stand-in: Robolectric's adapter, which also lets an installed watch that is in
 * range answer each LE scan. robolectric.properties names it.
 */
@Implements(BluetoothAdapter.class)
public class ShadowWatchAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started && Watch.current != null) {
            Watch.current.advertise(callback);
        }
        return started;
    }
}
