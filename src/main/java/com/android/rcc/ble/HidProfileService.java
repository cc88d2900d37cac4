package com.android.rcc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Asks the default adapter for the HID host profile proxy and keeps it while it is connected.
 */
public class HidProfileService {
    private BluetoothProfile mHidProxy;

    public HidProfileService(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mHidProxy = proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
                mHidProxy = null;
            }
        }, BluetoothProfile.HID_HOST);
    }
}
