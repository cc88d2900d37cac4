/*
 * Drives one GATT connection and an OTA transfer over it. connect opens the link; the GATT
 * callback reports the connection, discovers services and reports that too. startOta must come
 * after discovery, since it looks up the OTA characteristic on mGatt. sendNextPacket writes one
 * packet, and its write completion lands in onPacketWritten, which updates progress, advances
 * mIndex and schedules the next send on the Handler. mIndex and isOtaRunning are the state these
 * steps share, and once isOtaRunning is false any late callback is ignored.
 */
package com.android.rcc.ble.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.rcc.util.SharedPreferencesHelper;

import java.util.Arrays;
import java.util.UUID;

/**
 * A BLE device to connect to and update over the air. OTA writes to the OTA characteristic a
 * start command, then one 20-byte packet per 16-byte piece of the image (index, piece padded with
 * 0xFF, CRC-16/MODBUS, all little-endian), then an end command with the last index and its
 * inverse. Each next packet is posted to a Handler: with read support it goes on after a read
 * every 8th data packet, without it after the packet delay.
 */
public class Device {
    public static final UUID SERVICE_UUID_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    public static final UUID CHARACTERISTIC_UUID_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    public static final int STATE_FAILURE = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_PROGRESS = 2;
    private static final int PIECE_SIZE = 16;
    private static final int READ_INTERVAL = 8;

    private final BluetoothDevice mDevice;
    /**
     * Because the Handler is on the main looper, every packet after the first is written from the
     * main thread rather than from inside a GATT callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private Callback mCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mOtaCharacteristic;
    private byte[] mFirmware;
    private int mPieceCount;
    /**
     * The packet to send next: -1 the start command, mPieceCount the end command, else a piece.
     */
    private int mIndex;
    private int mProgress;
    private boolean isReadSupport;
    private long mPktDelay;
    private boolean isOtaRunning = false;

    public interface Callback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device);

        /**
         * state: STATE_FAILURE, STATE_SUCCESS or STATE_PROGRESS (see getOtaProgress).
         */
        void onOtaStateChanged(Device device, int state);
    }

    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        mDevice = device;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void connect(Context context) {
        mContext = context;
        mGatt = mDevice.connectGatt(context, false, mGattCallback);
    }

    public void disconnect() {
        if (mGatt != null)
            mGatt.disconnect();
    }

    /**
     * Percent of the data packets sent, 0 to 100.
     */
    public int getOtaProgress() {
        return mProgress;
    }

    public void startOta(byte[] firmware) {
        BluetoothGattService service = mGatt.getService(SERVICE_UUID_OTA);
        mOtaCharacteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID_OTA);
        if (mOtaCharacteristic == null) {
            mCallback.onOtaStateChanged(this, STATE_FAILURE);
            return;
        }
        mFirmware = firmware;
        // Rounds up: a 20-byte image gives (20 + 15) / 16 = 2 pieces, the second holding 4 bytes
        // and 12 bytes of 0xFF padding.
        mPieceCount = (firmware.length + PIECE_SIZE - 1) / PIECE_SIZE;
        mIndex = -1;
        mProgress = 0;
        // Both settings are read once per transfer, so a change made during an OTA applies only to
        // the next one.
        isReadSupport = SharedPreferencesHelper.getReadSupport(mContext);
        mPktDelay = SharedPreferencesHelper.getPktDelay(mContext);
        isOtaRunning = true;
        sendNextPacket();
    }

    private final Runnable mSendNextRunnable = new Runnable() {
        @Override
        public void run() {
            sendNextPacket();
        }
    };

    private void sendNextPacket() {
        byte[] packet;
        if (mIndex < 0) {
            packet = new byte[]{0x01, (byte) 0xFF};
        } else if (mIndex < mPieceCount) {
            packet = new byte[20];
            // Piece 1 of that 20-byte image is 01 00, then 10 11 12 13 and twelve FF, then the CRC
            // of those first 18 bytes, stored as 80 18.
            putShort(packet, 0, mIndex);
            Arrays.fill(packet, 2, 2 + PIECE_SIZE, (byte) 0xFF);
            int offset = mIndex * PIECE_SIZE;
            // For the last piece the copy length shrinks to what is left of the image, so nothing
            // is read past its end.
            System.arraycopy(mFirmware, offset, packet, 2, Math.min(PIECE_SIZE, mFirmware.length - offset));
            putShort(packet, 18, crc16(packet, 18));
        } else {
            packet = new byte[]{0x02, (byte) 0xFF, 0, 0, 0, 0};
            // For 2 pieces the end command is 02 FF 01 00 FE FF: last index 1, then ~1 cut to
            // 0xFFFE. An empty image sends index -1 as FF FF and 00 00.
            putShort(packet, 2, mPieceCount - 1);
            putShort(packet, 4, ~(mPieceCount - 1));
        }
        mOtaCharacteristic.setValue(packet);
        // A false return means the request never went out, so no write callback will arrive to
        // continue the transfer.
        if (!mGatt.writeCharacteristic(mOtaCharacteristic))
            otaFailed();
    }

    private void onPacketWritten(int status) {
        // Drops write callbacks that arrive after a failure or after success.
        if (!isOtaRunning)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            otaFailed();
            return;
        }
        if (mIndex == mPieceCount) {
            isOtaRunning = false;
            mCallback.onOtaStateChanged(this, STATE_SUCCESS);
            return;
        }
        if (mIndex >= 0) {
            // The percentage is floored: with 3 pieces, pieces 0, 1 and 2 give 33, 66 and 100, and
            // a callback fires only when the value changes.
            int progress = (mIndex + 1) * 100 / mPieceCount;
            if (progress != mProgress) {
                mProgress = progress;
                mCallback.onOtaStateChanged(this, STATE_PROGRESS);
            }
        }
        // From here on, mIndex names the packet about to be sent, so the read check below tests
        // its number.
        mIndex++;
        // With read support a read comes before packets 8, 16, 24 and so on, so 18750 pieces cause
        // 2343 reads.
        if (!isReadSupport) {
            mHandler.postDelayed(mSendNextRunnable, mPktDelay);
        } else if (mIndex > 0 && mIndex % READ_INTERVAL == 0) {
            // The transfer goes on in onCharacteristicRead.
            if (!mGatt.readCharacteristic(mOtaCharacteristic))
                otaFailed();
        } else {
            mHandler.post(mSendNextRunnable);
        }
    }

    private void otaFailed() {
        isOtaRunning = false;
        // Removes a queued send so that no packet follows the failure.
        mHandler.removeCallbacks(mSendNextRunnable);
        mCallback.onOtaStateChanged(this, STATE_FAILURE);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mCallback.onConnected(Device.this);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mCallback.onDisconnected(Device.this);
                // onDisconnected is reported before the failure, and close releases this GATT
                // client, so a new connect is needed afterwards.
                if (isOtaRunning)
                    otaFailed();
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mCallback.onServicesDiscovered(Device.this);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onPacketWritten(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads only pace the transfer; their value and status are not checked.
            if (isOtaRunning)
                mHandler.post(mSendNextRunnable);
        }
    };

    private static void putShort(byte[] data, int offset, int value) {
        // Little-endian, keeping only the low 16 bits: 1 becomes 01 00 and -1 becomes FF FF.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF.
     */
    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // For index 0 followed by bytes 00 to 0F this gives 0xF37B, stored as 7B F3.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
