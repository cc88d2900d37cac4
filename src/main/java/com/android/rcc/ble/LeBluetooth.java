/*
 * Keeps one adapter and one scan callback in a single eagerly created instance. getAdapter or
 * isSupport must run before startScan, because startScan uses whatever adapter the last getAdapter
 * call stored.
 */
package com.android.rcc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The device's Bluetooth adapter and the LE scan started through it, so that stopScan can end
 * that scan from anywhere.
 */
public class LeBluetooth {
    private static final LeBluetooth sInstance = new LeBluetooth();
    private BluetoothAdapter mAdapter;
    private BluetoothAdapter.LeScanCallback mScanCallback;

    public static LeBluetooth getInstance() {
        return sInstance;
    }

    public boolean isSupport(Context context) {
        return getAdapter(context) != null;
    }

    public BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Each call refreshes mAdapter, which is null when the system has no Bluetooth service.
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter;
    }

    public void startScan(BluetoothAdapter.LeScanCallback callback) {
        mScanCallback = callback;
        mAdapter.startLeScan(callback);
    }

    public void stopScan() {
        if (mAdapter != null && mScanCallback != null) {
            mAdapter.stopLeScan(mScanCallback);
        }
        // Clearing the callback makes a second stopScan do nothing.
        mScanCallback = null;
    }
}
