/*
 * Stand-in for a BLE peripheral, the device that the app scans for and updates; Robolectric plays
 * the phone's Bluetooth host. It advertises to the LE scan callbacks registered with the adapter,
 * accepts a GATT connection a moment after connectGatt, offers the OTA service at discovery
 * (unless made without it), checks every OTA write as a device would and keeps the image that it
 * reassembles from the packets.
 */
package com.android.rcc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BlePeripheral {
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID OTA_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    private static final UUID OTA_CHARACTERISTIC = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    public final BluetoothDevice device;
    /** Every value written to the OTA characteristic, in order. */
    public final List<byte[]> packets = new ArrayList<>();
    /** The pieces received since the last start command. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public int reads;
    private BluetoothGatt gatt;
    /** The index the next data packet must carry; -1 before a start command. */
    private int expectedIndex = -1;

    public BlePeripheral(String name, String mac, boolean hasOtaService) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            shadowGatt.addDiscoverableService(new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            if (hasOtaService) {
                BluetoothGattService service = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(new BluetoothGattCharacteristic(OTA_CHARACTERISTIC,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
                shadowGatt.addDiscoverableService(service);
            }
            shadowGatt.setGattCallback(new Relay(shadowGatt.getGattCallback()));
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(mac));
        });
    }

    /** One advertisement, heard by every LE scan running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The link drops, as when the device goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private static int littleEndian(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
    }

    private static int modbusCrc(byte[] value, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length * 8; i++) {
            if (i % 8 == 0) crc ^= value[i / 8] & 0xFF;
            boolean lowBit = (crc & 1) == 1;
            crc >>>= 1;
            if (lowBit) crc ^= 0xA001;
        }
        return crc;
    }

    private boolean accept(byte[] value) {
        if (value.length == 2 && value[0] == 0x01 && value[1] == (byte) 0xFF) {
            expectedIndex = 0;
            image.reset();
            return true;
        }
        if (expectedIndex < 0) {
            return false;
        }
        if (value.length == 20) {
            if (littleEndian(value, 0) != expectedIndex || littleEndian(value, 18) != modbusCrc(value, 18)) {
                return false;
            }
            image.write(value, 2, 16);
            expectedIndex++;
            return true;
        }
        int last = expectedIndex - 1;
        expectedIndex = -1;
        return value.length == 6 && value[0] == 0x02 && value[1] == (byte) 0xFF
                && littleEndian(value, 2) == last && littleEndian(value, 4) == (~last & 0xFFFF);
    }

    /** Sits between the gatt and the app's callback, so that the device sees every packet. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            packets.add(value);
            app.onCharacteristicWrite(g, characteristic, accept(value) ? status : BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            reads++;
            app.onCharacteristicRead(g, characteristic, status);
        }
    }
}
