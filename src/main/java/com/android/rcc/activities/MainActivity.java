/*
 * Drives a firmware update over BLE: it scans for devices, lets the user choose a firmware file
 * and a target row, optionally bonds, then connects through Device and starts the OTA once
 * services are discovered and the configured delay has passed. onResume reloads the settings and
 * starts a timed scan. onLeScan fills mDeviceList, which the adapter shares. The start button
 * reads the firmware, then either connects at once or calls createBond and leaves the connection
 * to the bond receiver. Device.Callback events reach the text views through mTipsHandler. The
 * isScanning and isOTARunning flags link the scan, connect and resume paths.
 */
package com.android.rcc.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.rcc.R;
import com.android.rcc.ble.HidProfileService;
import com.android.rcc.ble.LeBluetooth;
import com.android.rcc.ble.TelinkLog;
import com.android.rcc.ble.controller.Device;
import com.android.rcc.util.SharedPreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
        implements View.OnClickListener, BluetoothAdapter.LeScanCallback {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Requested all at once on API 23 and later. The grant results are never inspected.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION"
    };
    /**
     * onActivityResult reads the "path" extra only for this request code, and only with RESULT_OK.
     */
    private static final int REQUEST_CODE_GET_FILE = 1;
    /**
     * Values of msg.what for mTipsHandler: a tip appends msg.obj as a new line, while a progress
     * message replaces the progress text with msg.obj followed by "%".
     */
    private static final int MESSAGE_UPDATE_TIP = 1;
    private static final int MESSAGE_UPDATE_PROGRESS = 2;


    private BluetoothAdapter mAdapter;
    private String mPath;
    private byte[] mFirmware;
    private HidProfileService mHidService;
    private Device mDevice;
    /**
     * The device that createBond was called for. The receiver connects only to it, once bonded.
     */
    private BluetoothDevice mBondDevice;
    private Button chooseFile, startOta;
    private TextView tip, progress;
    private ListView lv_devices;
    /**
     * The adapter receives this same instance, so it is only ever cleared and refilled in place,
     * never reassigned.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private DeviceListAdapter mListAdapter;
    /**
     * Carries the scan stop timer. Callers remove stopScanRunnable before each new post, so at
     * most one of those posts is pending.
     */
    private final Handler mScanHandler = new Handler();

    private ProgressBar refreshing;
    /**
     * Given in seconds. onResume replaces it from preferences, and a value of 10 becomes a 10000
     * ms stop timer.
     */
    private long scanPeriod = 10;
    private boolean isNeedPair = false;
    private long otaStartDelay = 0;
    private boolean isScanning = false;
    /**
     * Set when a connect request is sent and on onConnected, and cleared only by onDisconnected.
     * While it is true, onResume does not start a scan.
     */
    private boolean isOTARunning = false;
    private final int MY_PERMISSION_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        chooseFile = findViewById(R.id.choose_file);
        chooseFile.setOnClickListener(this);
        startOta = findViewById(R.id.start_ota);
        startOta.setOnClickListener(this);
        tip = findViewById(R.id.tip);
        tip.setMovementMethod(new ScrollingMovementMethod());
        progress = findViewById(R.id.progress);
        findViewById(R.id.setting).setOnClickListener(this);

        //init ble
        if (!(LeBluetooth.getInstance().isSupport(getApplicationContext()) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            Toast.makeText(this, "ble not support", Toast.LENGTH_SHORT).show();
            finish();
        }
        mAdapter = LeBluetooth.getInstance().getAdapter(this);
        mHidService = new HidProfileService(getApplicationContext());


        initListView();
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        refreshing = findViewById(R.id.refreshing);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so the two stay paired over the
        // activity's lifetime.
        registerReceiver(mReceiver, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission(MANDATORY_PERMISSIONS);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission(String[] permissions) {
        requestPermissions(permissions, MY_PERMISSION_REQUEST);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the permission dialog returns, any pending stop timer is dropped and the running
        // scan is stopped right away.
        mScanHandler.removeCallbacks(stopScanRunnable);
        mScanHandler.post(stopScanRunnable);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // These are read on every resume, so values saved in SettingActivity take effect on
        // returning here.
        scanPeriod = SharedPreferencesHelper.getScanPeriod(this);
        isNeedPair = SharedPreferencesHelper.getPairInfo(this);
        otaStartDelay = SharedPreferencesHelper.getOTAStartDelay(this);
        if (!isOTARunning) {
            startScan();
        }
    }


    private void startScan() {
        // Without this, a refresh 8 s into a 10 s scan would leave the old timer in place, and it
        // would stop the new scan after only 2 s.
        mScanHandler.removeCallbacks(stopScanRunnable);
        refreshing.setVisibility(View.VISIBLE);
        // Clearing the list invalidates row indices, so the selection is reset along with it.
        mDeviceList.clear();
        mListAdapter.setSelectPosition(null);
        mListAdapter.notifyDataSetChanged();
        LeBluetooth.getInstance().startScan(this);
        mScanHandler.postDelayed(stopScanRunnable, scanPeriod * 1000);
        isScanning = true;
    }

    /**
     * Devices are deduplicated by MAC address. Results may arrive on a binder thread, so the list
     * is read, changed and refreshed on the UI thread through runOnUiThread.
     */
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] record) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // already listed
                for (BluetoothDevice bluetoothDevice : mDeviceList) {
                    // Devices count as the same when their address strings are equal.
                    if (device.getAddress().equals(bluetoothDevice.getAddress())) {
                        return;
                    }
                }

                mDeviceList.add(device);
                refreshRunnable.run();
            }
        });
    }

    private void initListView() {
        lv_devices = findViewById(R.id.lv_devices);
        mListAdapter = new DeviceListAdapter(this, mDeviceList);
        lv_devices.setAdapter(mListAdapter);

        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected deselects it; tapping any other row
                // moves the selection there.
                if (mListAdapter.getSelectPosition() != null && mListAdapter.getSelectPosition() == position) {
                    mListAdapter.setSelectPosition(null);
                } else {
                    mListAdapter.setSelectPosition(position);
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The default constructor binds this handler to the main looper, so Device callbacks can post
     * tips from any thread and the views are only touched on the main thread.
     */
    private Handler mTipsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATE_TIP:
                    tip.append(msg.obj + "\n");
                    break;
                case MESSAGE_UPDATE_PROGRESS:
                    progress.setText(msg.obj + "%");
                    break;
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Action ---> " + intent.getAction());
            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // The bond state is read from the device itself rather than from the intent's
                    // state extras.
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int state = device.getBondState();
                    // With pairing enabled, a finished bond of the device that onClick called
                    // createBond for is what starts the connection.
                    if (state == BluetoothDevice.BOND_BONDED) {
                        if (isNeedPair && device.equals(mBondDevice)) {
                            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "Paired ( Device List Adapter)").sendToTarget();
                            Log.d(TAG, "Paired ( Device List Adapter)");
                            startConnect(device);
                        }
                    } else if (state == BluetoothDevice.BOND_BONDING) {
                        if (isNeedPair) {
                            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "Pairing ( Device List Adapter)").sendToTarget();
                            Log.d(TAG, "Pairing ( Device List Adapter)");
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the connection is released here; the state flags are left as they are.
        if (mDevice != null)
            mDevice.disconnect();

        LeBluetooth.getInstance().stopScan();
        // A null token removes every pending callback and message, including the scan stop timer.
        mScanHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GET_FILE:
                    // Only the path is stored here. The file itself is read when start is pressed.
                    mPath = data.getStringExtra("path");
                    TelinkLog.d(mPath);
                    File file = new File(mPath);
                    chooseFile.setText(file.toString());
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (isOTARunning) {
            Toast.makeText(MainActivity.this, "OTA running!", Toast.LENGTH_SHORT).show();
        }
        if (v == chooseFile) {
            showFileChooser();
        } else if (v == startOta) {
            // The checks run in order: the path, then readable firmware, then a selected row. The
            // first one that fails shows a toast and returns.
            if (mPath == null || mPath.equals("")) {
                Toast.makeText(MainActivity.this, "Pls choose bin file", Toast.LENGTH_SHORT).show();
                return;
            }
            // The file is read again on every start press, so edits to it on disk are picked up.
            mFirmware = readFirmware(mPath);

            if (mFirmware == null) {
                Toast.makeText(MainActivity.this, "mFirmware null !", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mListAdapter == null || mListAdapter.getSelectDevice() == null) {
                Toast.makeText(MainActivity.this, "Click list and choose the target device !", Toast.LENGTH_SHORT).show();
                return;
            }
            tip.setText("");
            progress.setText("");
            if (!isNeedPair) {
                startConnect(mListAdapter.getSelectDevice());
            } else {
                // list select device
                final BluetoothDevice listSelectDevice = mListAdapter.getSelectDevice();
                // Only BOND_NONE triggers createBond, and the connection then waits for the
                // receiver to see BOND_BONDED. mBondDevice stays set even when createBond returns
                // false.
                if (listSelectDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    mBondDevice = listSelectDevice;
                    if (listSelectDevice.createBond()) {
                        Log.d(TAG, "Paired Success");
                    } else {
                        Log.d(TAG, "Paired Failed");
                    }
                } else { // bonding or already paired
                    // BOND_BONDING also takes this path and connects without waiting for the bond
                    // to finish.
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "Paired").sendToTarget();
                    startConnect(mListAdapter.getSelectDevice());
                }
            }
        } else if (v.getId() == R.id.btn_refresh) {
            if (mAdapter != null) {
                // Stops the running scan directly; startScan then clears the list and starts a new
                // timed scan.
                mAdapter.stopLeScan(this);
                startScan();
            }
        } else if (v.getId() == R.id.setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    private Device.Callback mDeviceCallback = new Device.Callback() {
        @Override
        public void onConnected(Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "connected").sendToTarget();
            isOTARunning = true;
        }

        @Override
        public void onDisconnected(final Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "disconnected").sendToTarget();
            isOTARunning = false;
        }

        @Override
        public void onServicesDiscovered(final Device device) {
            // start OTA after the configured delay in seconds
            mTipsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "start ota").sendToTarget();
                    device.startOta(mFirmware);
                }
            }, otaStartDelay * 1000);

        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            // Any other state value is ignored.
            switch (state) {
                case Device.STATE_SUCCESS:
                    Log.d(TAG, "ota success : ");
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "ota success").sendToTarget();
                    break;
                case Device.STATE_FAILURE:
                    Log.d(TAG, "ota failure : ");
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "ota failure").sendToTarget();
                    break;
                case Device.STATE_PROGRESS:
                    Log.d(TAG, "ota progress : " + device.getOtaProgress());
                    // The progress value travels as msg.obj and is shown followed by "%".
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS, device.getOtaProgress()).sendToTarget();
                    break;
            }
        }
    };

    private void showFileChooser() {
        Intent intent = new Intent(MainActivity.this, FileSelectActivity.class);
        startActivityForResult(intent, REQUEST_CODE_GET_FILE);
    }

    private void startConnect(BluetoothDevice device) {
        // The stop is posted through the handler instead of being called directly. When no scan is
        // running, nothing is posted.
        if (isScanning)
            mScanHandler.postDelayed(stopScanRunnable, 0);
        // A previous connection is dropped before its reference is replaced, and a bond that
        // finishes later no longer connects a second time.
        if (mDevice != null)
            mDevice.disconnect();
        mBondDevice = null;
        mDevice = new Device(device, null, 0);
        mDevice.setCallback(mDeviceCallback);
        mDevice.connect(getApplicationContext());
        // Set here, before onConnected, so a resume during the connect attempt does not restart
        // the scan and clear the list.
        isOTARunning = true;
        mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "send connect request to " + device.getAddress()).sendToTarget();
    }

    private byte[] readFirmware(String path) {
        try {
            InputStream inputStream = new FileInputStream(path);
            // The whole file goes into one array whose size comes from available(). Any
            // IOException, including a missing file, returns null, which onClick reports with a
            // toast.
            int length = inputStream.available();
            byte[] firmware = new byte[length];
            inputStream.read(firmware);
            inputStream.close();
            return firmware;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Runnable stopScanRunnable = new Runnable() {

        @Override
        public void run() {
            // The flag and the progress spinner change only when an adapter exists.
            if (mAdapter != null) {
                refreshing.setVisibility(View.GONE);
                mAdapter.stopLeScan(MainActivity.this);
                isScanning = false;
            }
        }
    };


    /**
     * Run on the UI thread from onLeScan.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            mListAdapter.notifyDataSetChanged();
        }
    };
}
