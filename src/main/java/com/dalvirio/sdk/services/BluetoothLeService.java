/*
 * Runs Bluetooth LE for the SDK: it scans for balls into a LeDeviceListAdapter, opens a GATT link
 * to one address, and reports each step as a broadcast with the actions below. Once a link is up,
 * it discovers services, polls RSSI every second, and reads the firmware revision and battery
 * level. Only after those reads does it broadcast ACTION_GATT_SERVICES_DISCOVERED; motion
 * notifications become float arrays in ACTION_DATA_AVAILABLE. GATT operations go one at a time
 * through a queue, which each answering callback advances. initialize() must run before
 * scanLeDevice or connect, since both use the adapter it sets.
 */
package com.dalvirio.sdk.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dalvirio.sdk.adapters.LeDeviceListAdapter;
import com.dalvirio.sdk.helpers.GattAttributesHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Service for managing the scan, the connection and the data exchanged with a ball over Bluetooth LE.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";
    private static final long SCAN_PERIOD = 10000;  // A scan stops by itself after 10 seconds
    /**
     * Both the delay before the first RSSI read after connecting and the interval between reads.
     */
    private static final long RSSI_PERIOD = 1000;

    public final static String ACTION_GATT_CONNECTED = "com.dalvirio.sdk.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECTION_FAILED = "com.dalvirio.sdk.bluetooth.le.ACTION_GATT_CONNECTION_FAILED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dalvirio.sdk.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Sent for each motion notification, with the decoded samples as a float[] under EXTRA_DATA.
     */
    public final static String ACTION_DATA_AVAILABLE = "com.dalvirio.sdk.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Carries the scan state as an int under EXTRA_DATA: 1 started, 0 stopped, -1 failed.
     */
    public final static String ACTION_GATT_DEVICE_SCAN = "com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DEVICE_SCAN";
    /**
     * One key shared by scan states and motion samples; the action tells which type the extra
     * holds.
     */
    public final static String EXTRA_DATA = "com.dalvirio.sdk.bluetooth.le.EXTRA_DATA";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on each connect and set to null when the link drops; requests and lookups check for
     * null first.
     */
    public BluetoothGatt mBluetoothGatt;
    public LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Written from GATT callbacks and read by other classes; each holds 0 or null until its first
     * successful read.
     */
    public int batteryLevel;
    public int rssiLevel;
    public String firmwareVersion;

    /**
     * Set only when the link comes up, so the disconnect callback can tell a dropped link from a
     * connect that never succeeded.
     */
    private boolean mConnected;
    /**
     * Runs the scan timeout and the RSSI poll on the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // GATT takes one request at a time: each waits here until the one before it is answered
    private final LinkedList<BooleanSupplier> mRequests = new LinkedList<>();

    public class LocalBinder extends Binder {
        /**
         * Hands in-process clients the service instance itself.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so the list exists before any scan result arrives.
        mLeDeviceListAdapter = new LeDeviceListAdapter(this, new ArrayList<>());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Gets the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a missing adapter both leave the adapter null and make
        // this return false.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastScan(int state) {
        sendBroadcast(new Intent(ACTION_GATT_DEVICE_SCAN).putExtra(EXTRA_DATA, state));
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The adapter decides whether the device is new or already listed.
            mLeDeviceListAdapter.addDevice(result.getDevice(), result.getRssi());
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
            // Drops the pending timeout, so no "stopped" state (0) follows the failure state (-1).
            mHandler.removeCallbacks(mStopScan);
            broadcastScan(-1);
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    public void scanLeDevice(final boolean enable) {
        // Always cancels the pending timeout first. Calling this again while scanning restarts the
        // 10 s window instead of adding a second stop, and stopping by hand leaves no stop due
        // later.
        mHandler.removeCallbacks(mStopScan);
        if (enable) {
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
            broadcastScan(1);
        } else {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            broadcastScan(0);
        }
    }

    public void connect(final String address) {
        mConnected = false;
        // autoConnect is false, so this is a direct connect attempt; its outcome comes back in
        // mGattCallback.onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only asks the link to go down; the close and cleanup happen in the disconnect
            // callback.
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before the first connect and after the link drops.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Null when there is no link, no such service or no such characteristic.
     */
    private BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
        BluetoothGattService gattService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(uuid);
    }

    /**
     * Writes the name to the connected ball's Device Name; false with no ball or no such characteristic.
     */
    public boolean setDeviceName(String name) {
        final BluetoothGattCharacteristic deviceName =
                characteristic(GattAttributesHelper.GENERIC_ACCESS, GattAttributesHelper.DEVICE_NAME);
        if (deviceName == null) {
            return false;
        }
        // The value is set now, but the write goes out only when the request reaches the head of
        // the queue.
        deviceName.setValue(name);
        request(() -> mBluetoothGatt.writeCharacteristic(deviceName));
        return true;
    }

    public void enableNotifications(ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristics, boolean enable) {
        for (ArrayList<BluetoothGattCharacteristic> serviceCharacteristics : characteristics) {
            for (final BluetoothGattCharacteristic characteristic : serviceCharacteristics) {
                final BluetoothGattDescriptor config =
                        characteristic.getDescriptor(GattAttributesHelper.CLIENT_CHARACTERISTIC_CONFIG);
                // Only characteristics that can notify and have a configuration descriptor are
                // changed.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 || config == null) {
                    continue;
                }
                // setCharacteristicNotification changes only local delivery; the descriptor write
                // queued below is what tells the ball.
                mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
                config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                request(() -> mBluetoothGatt.writeDescriptor(config));
            }
        }
    }

    private synchronized void request(BooleanSupplier request) {
        // The check comes before the add: only a request that lands in an empty queue is sent at
        // once. Otherwise the answer to the current head sends it, through nextRequest.
        boolean idle = mRequests.isEmpty();
        mRequests.add(request);
        if (idle) {
            sendRequest();
        }
    }

    // Sends the request at the head of the queue; one that does not go out gets no answer, so the next goes.
    private synchronized void sendRequest() {
        // A request stays at the head only when it actually went out and awaits its answer. One
        // that returns false is dropped and the next is tried. So the broadcast step queued in
        // onServicesDiscovered runs and is removed in the same pass.
        while (!mRequests.isEmpty()) {
            BooleanSupplier request = mRequests.peek();
            if (mBluetoothGatt != null && request.getAsBoolean()) {
                return;
            }
            mRequests.poll();
        }
    }

    // The request at the head was answered.
    private synchronized void nextRequest() {
        // Removes the answered head, then sends what follows.
        mRequests.poll();
        sendRequest();
    }

    private void readCharacteristic(UUID service, UUID uuid) {
        final BluetoothGattCharacteristic characteristic = characteristic(service, uuid);
        // The characteristic is looked up when the read is queued; if it is missing, the supplier
        // returns false and sendRequest skips it.
        request(() -> characteristic != null && mBluetoothGatt.readCharacteristic(characteristic));
    }

    private final Runnable mReadRssi = new Runnable() {
        @Override
        public void run() {
            // Each run queues one read and reposts itself, so the poll continues until the
            // disconnect callback removes it.
            request(() -> mBluetoothGatt.readRemoteRssi());
            mHandler.postDelayed(this, RSSI_PERIOD);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Reading starts only after discovery, whose result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
                mHandler.postDelayed(mReadRssi, RSSI_PERIOD);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Stops the poll and empties the queue, so nothing is sent to the link being
                // closed.
                mHandler.removeCallbacks(mReadRssi);
                synchronized (BluetoothLeService.this) {
                    mRequests.clear();
                }
                gatt.close();
                mBluetoothGatt = null;
                // A link refused before it came up leaves mConnected false, so the broadcast is
                // ACTION_GATT_CONNECTION_FAILED rather than ACTION_GATT_DISCONNECTED.
                broadcastUpdate(mConnected ? ACTION_GATT_DISCONNECTED : ACTION_GATT_CONNECTION_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                return;
            }
            // The firmware version and the battery level are read, then Ball is told
            readCharacteristic(GattAttributesHelper.DEVICE_INFORMATION, GattAttributesHelper.FIRMWARE_REVISION);
            readCharacteristic(GattAttributesHelper.BATTERY_SERVICE, GattAttributesHelper.BATTERY_LEVEL);
            // Queued behind the two reads, so it runs only after both have been answered or
            // skipped. It returns false so the queue drops it and moves on.
            request(() -> {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                return false;
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (GattAttributesHelper.FIRMWARE_REVISION.equals(characteristic.getUuid())) {
                    // Stored here because onCharacteristicChanged, called next, handles only
                    // battery and motion.
                    firmwareVersion = characteristic.getStringValue(0);
                }
                onCharacteristicChanged(gatt, characteristic);
            }
            // Advances the queue even when the read failed; otherwise the requests behind it would
            // never go out.
            nextRequest();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (GattAttributesHelper.BATTERY_LEVEL.equals(characteristic.getUuid())) {
                batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (GattAttributesHelper.BALL_MOTION.equals(characteristic.getUuid())) {
                // Accelerometer samples in g, little-endian 32-bit floats
                ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                // Every 4 bytes make one float, and leftover bytes are ignored: 12 bytes give 3
                // samples, which BallTest sees as "fifo 3".
                float[] samples = new float[buffer.remaining() / 4];
                buffer.asFloatBuffer().get(samples);
                sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, samples));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Advances regardless of status, like the descriptor-write and RSSI callbacks.
            nextRequest();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            nextRequest();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On failure, the last good RSSI stays.
                rssiLevel = rssi;
            }
            nextRequest();
        }
    };
}
