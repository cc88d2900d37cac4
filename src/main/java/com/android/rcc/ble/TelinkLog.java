package com.android.rcc.ble;

import android.util.Log;

/**
 * Debug logging to the Android log under one tag.
 */
public class TelinkLog {
    private static final String TAG = TelinkLog.class.getSimpleName();

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
