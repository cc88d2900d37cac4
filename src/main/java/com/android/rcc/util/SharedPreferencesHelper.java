/*
 * Reads and writes five settings in one app-private preferences file. Each getter returns its
 * default when the key was never saved. Each saver writes with apply, which updates the in-memory
 * values at once and the file in the background.
 */
package com.android.rcc.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings that SettingActivity edits and MainActivity and Device read. Periods and delays
 * are in seconds, but the packet delay is in milliseconds.
 */
public class SharedPreferencesHelper {
    private static final String FILE_NAME = "rcc_setting";
    private static final String KEY_SCAN_PERIOD = "scan_period";
    private static final String KEY_PKT_DELAY = "pkt_delay";
    private static final String KEY_OTA_START_DELAY = "ota_start_delay";
    private static final String KEY_PAIR = "pair";
    private static final String KEY_READ_SUPPORT = "read_support";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static long getScanPeriod(Context context) {
        // The scan period defaults to 10 seconds.
        return getPreferences(context).getLong(KEY_SCAN_PERIOD, 10);
    }

    public static void saveScanPeriod(Context context, long scanPeriod) {
        getPreferences(context).edit().putLong(KEY_SCAN_PERIOD, scanPeriod).apply();
    }

    public static long getPktDelay(Context context) {
        // Defaults to 20 ms between packets; Device waits this long only when read support is off.
        return getPreferences(context).getLong(KEY_PKT_DELAY, 20);
    }

    public static void savePktDelay(Context context, long pktDelay) {
        getPreferences(context).edit().putLong(KEY_PKT_DELAY, pktDelay).apply();
    }

    public static long getOTAStartDelay(Context context) {
        // Defaults to 0, meaning no wait before the OTA starts.
        return getPreferences(context).getLong(KEY_OTA_START_DELAY, 0);
    }

    public static void saveOTAStartDelay(Context context, long otaStartDelay) {
        getPreferences(context).edit().putLong(KEY_OTA_START_DELAY, otaStartDelay).apply();
    }

    public static boolean getPairInfo(Context context) {
        // Pairing is off until it is saved as on.
        return getPreferences(context).getBoolean(KEY_PAIR, false);
    }

    public static void savePairInfo(Context context, boolean isNeedPair) {
        getPreferences(context).edit().putBoolean(KEY_PAIR, isNeedPair).apply();
    }

    public static boolean getReadSupport(Context context) {
        // Read support defaults to on, so by default Device paces packets with reads rather than
        // with the packet delay.
        return getPreferences(context).getBoolean(KEY_READ_SUPPORT, true);
    }

    public static void saveReadSupport(Context context, boolean isSupportRead) {
        getPreferences(context).edit().putBoolean(KEY_READ_SUPPORT, isSupportRead).apply();
    }
}
