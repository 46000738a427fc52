/*
 * Wraps a Bluetooth LE ball behind one object: it starts and binds BluetoothLeService, listens for
 * that service's broadcasts, and turns them into connection-state codes, bounce events and raw
 * sample arrays delivered through Listener. Scanning, connecting and disconnecting go out as calls
 * on the bound service, and the resulting states come back as broadcasts that update
 * connectionState before the listener is told. After service discovery it enables notifications on
 * every characteristic and fetches a version file from updateServerUrl. If the version differs,
 * the user can download a firmware file through DownloadManager and pass it to the Nordic DFU
 * service, whose progress is shown in a dialog. Most methods use the bound service, so they work
 * only after onServiceConnected has set it, which the listener learns as BLE_SERVICE_READY;
 * destroy() undoes what the constructor registers.
 */
package com.dalvirio.sdk;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalvirio.sdk.helpers.GattAttributesHelper;
import com.dalvirio.sdk.interfaces.OnJsonTaskEventListener;
import com.dalvirio.sdk.models.FirmwareModel;
import com.dalvirio.sdk.services.BluetoothLeService;
import com.dalvirio.sdk.services.DfuService;
import com.dalvirio.sdk.tasks.JsonTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Extends ContextWrapper so it can build dialogs and toasts, read strings and start services with
 * the caller's context, while receivers and the service binding go through the application context
 * kept in mContext.
 */
public class Ball extends ContextWrapper {

    /**
     * Used for getConnectionState() method
     */
    public static final int DISCONNECTED = 4;  // When the Bluetooth connection to the ball has disconnected
    /**
     * The state codes are distinct ints passed as the first argument of onConnectionStateChange.
     * The scan codes START_SCANNING, END_SCANNING and ABORT_SCANNING share that channel and the
     * connectionState field with the link states.
     */
    public static final int CONNECTED = 6;  // When the Bluetooth connection to the ball has connected
    public static final int CONNECTING = 5;  // When the Bluetooth connection to the ball is in the process of connecting
    public static final int DISCONNECTING = 3;  // When the Bluetooth connection to the ball is in the process of disconnecting
    public static final int START_SCANNING = 7;  // When the device scan has started
    public static final int END_SCANNING = 8;  // When the device scan has ended
    public static final int ABORT_SCANNING = 10;  // When stopScanningForDevices() is called or when cancel button is pressed
    public static final int CONNECTION_FAILED = 9;  // When connection to ball has failed
    public static final int BLE_SERVICE_STARTING = 1;  // Starting BluetoothLeService
    public static final int BLE_SERVICE_READY = 2;  // When BluetoothLeService is ready
    public static final int ERROR = -1;

    /**
     * Used for the onBounce() callback
     */
    public static final int BOUNCE_TYPE_SOFT = 0;
    public static final int BOUNCE_TYPE_NORMAL = 1;
    public static final int BOUNCE_TYPE_HARD = 2;
    /**
     * These fields are written by handleData and handleDataTask, which run on the main thread and
     * a Timer thread. They are then read again inside a Runnable posted back to the main looper.
     */
    private int ballBounceType;  // tmp for gesture
    private float ballSumG;  // tmp for gesture
    private int ballEventCounter;  // tmp for gesture
    private long ballEventTimestamp;  // tmp for gesture
    private float ballFifoData[];  // tmp for gesture

    /**
     * The bounds split the summed sample into bounce types: below lowThreshold is soft,
     * lowThreshold through highThreshold inclusive is normal, and above highThreshold is hard.
     * With the defaults, a sum of 30 is normal and 60.5 is hard.
     */
    private float lowThreshold = 30;
    private float highThreshold = 60;

    public float getLowThreshold() {
        return lowThreshold;
    }

    /**
     * No check keeps lowThreshold at or below highThreshold. If it ends up higher, the middle band
     * is empty and each sum is classed only as soft or hard.
     */
    public void setLowThreshold(float lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public float getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(float highThreshold) {
        this.highThreshold = highThreshold;
    }

    /**
     * Base address used for both the version file (base plus "version.html") and the firmware
     * download (base plus the filename from that file). It therefore needs its trailing slash.
     */
    private String updateServerUrl = "https://updates.example/dfu/";

    public String getUpdateServerUrl() {
        return updateServerUrl;
    }

    public void setUpdateServerUrl(String updateServerUrl) {
        this.updateServerUrl = updateServerUrl;
    }

    /**
     * Goes straight to the service's device-list adapter, so it may only be called once the
     * service is bound.
     */
    public void setDeviceNameFilter(String deviceNameFilter) {
        mBluetoothLeService.mLeDeviceListAdapter.setDeviceNameFilter(deviceNameFilter);
    }

    /**
     * Application context. It owns the service binding and both receivers, so destroy() must
     * unregister through this same object.
     */
    private Context mContext;
    private BluetoothLeService mBluetoothLeService;  // BLE
    private Listener listener;
    /**
     * Kept in a field so destroy() can unregister the same instance that the constructor
     * registered.
     */
    private DfuProgressListener dfuProgressListener;
    private AlertDialog scanDevicesDialog;
    private ProgressBar deviceScanProgressBar;

    /**
     * Indicates the current connection state.
     */
    private int connectionState;
    /**
     * deviceList backs deviceListAdapter, but the scan dialog shows the service's own
     * mLeDeviceListAdapter instead.
     */
    private ArrayList<String>deviceList;
    private ArrayAdapter<String> deviceListAdapter;

    /**
     * Callback interface for the parent class
     */
    public interface Listener {
        /**
         * Called when the ball is bouncing
         */
        void onBounce(int bounceType, float sumG);
        /**
         * onShake is part of the contract for implementers, but nothing in this class calls it.
         */
        void onShake(float gValue);
        void onFifoData(FifoDataHelper fifoData);
        /**
         * state is one of the state constants above. deviceMACaddress is filled in only for
         * CONNECTED and is an empty string for every other state.
         */
        void onConnectionStateChange(int state, String deviceMACaddress);
    }

    /**
     * Holds the float array handed to onFifoData. It keeps the reference it is given, so it points
     * at the same array that handleData stored.
     */
    public static class FifoDataHelper {
        public float FifoData[];
        public FifoDataHelper(float fifoData[]) {
            FifoData = fifoData;
        }
    }

    /**
     * Order matters here: the listener hears BLE_SERVICE_STARTING first, then the service is
     * started and bound, and only after that are the receivers registered. The service is started
     * as well as bound, so as a started service it keeps running after destroy() unbinds it.
     */
    public Ball(Context base, Listener listener) {

        super(base);
        // Receivers and the binding hang off the application context, so they are not tied to the
        // lifetime of the context passed in.
        mContext = base.getApplicationContext();
        this.listener = listener;
        connectionState = DISCONNECTED;
        deviceList = new ArrayList<>();
        deviceListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, deviceList);
        // Called synchronously from the constructor, so the listener must be ready to receive
        // callbacks before the constructor returns.
        this.listener.onConnectionStateChange(BLE_SERVICE_STARTING, "");
        Intent mServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.startService(mServiceIntent);
        // BIND_AUTO_CREATE creates the service if needed. The connection is delivered later
        // through mServiceConnection, so mBluetoothLeService stays null until then.
        mContext.bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // ACTION_DOWNLOAD_COMPLETE is a system-wide broadcast, so onDownloadComplete also receives
        // completions of downloads this class did not enqueue.
        mContext.registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Every callback here touches firmwareDownloadMessage, firmwareDownloadProgressBar or
        // firmwareDownloadDialog. These exist only after handleFirmwareUpdate has built the
        // firmware dialog, which is the path that leads to startDFUupdate.
        dfuProgressListener = new DfuProgressListenerAdapter() {
            @Override public void onDeviceConnecting(final String deviceAddress) {
                super.onDeviceConnecting(deviceAddress);
                firmwareDownloadMessage.setText("Starting firmware update.");
                firmwareDownloadProgressBar.setIndeterminate(true);
            }
            @Override
            public void onDfuProcessStarting(String deviceAddress) {
                super.onDfuProcessStarting(deviceAddress);
                firmwareDownloadMessage.setText("Starting firmware update.");
                firmwareDownloadProgressBar.setIndeterminate(true);

                /*
                Disables the button; it is enabled again if the update fails
                 */
                firmwareDownloadDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
            }
            // The DFU library reports percent from 0 to 100, which matches the default maximum of
            // the horizontal progress bar, so it is passed through unchanged.
            @Override public void onProgressChanged(final String deviceAddress, final int percent,
                                                    final float speed, final float avgSpeed,
                                                    final int currentPart, final int partsTotal) {
                super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
                // The bar leaves indeterminate mode here because the connecting and starting
                // callbacks switched it on.
                firmwareDownloadProgressBar.setIndeterminate(false);
                firmwareDownloadMessage.setText("Updating firmware.");
                firmwareDownloadProgressBar.setProgress(percent);
            }
            @Override
            public void onDfuCompleted(final String deviceAddress) {
                // DFU ends with the ball disconnected. This reconnects to the same address through
                // connectDevice, so the listener sees CONNECTING and later CONNECTED again.
                super.onDfuCompleted(deviceAddress);
                firmwareDownloadMessage.setText("Firmware update done!");
                connectDevice(deviceAddress);
                firmwareDownloadDialog.dismiss();
            }
            @Override
            public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
                // The dialog stays open with the error text, and its Cancel button, disabled when
                // DFU starts, is enabled again so the user can close it.
                super.onError(deviceAddress, error, errorType, message);
                firmwareDownloadMessage.setText("Uh oh!\n" + message);
                firmwareDownloadDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
            }
        };

        // Registered on this wrapper rather than on mContext, which is why destroy() unregisters
        // with this as well.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        // ballEventTimestamp is set only here.
        ballEventTimestamp = System.currentTimeMillis();
    }

    /**
     * Reverses the constructor's registrations on the same objects. It does not stop the started
     * service and does not cancel a pending handleDataTaskTimer.
     */
    public void destroy(){
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        mContext.unregisterReceiver(onDownloadComplete);
        mContext.unregisterReceiver(mGattUpdateReceiver);
        mContext.unbindService(mServiceConnection);
    }

    /**
     *  Code to manage Service lifecycle.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs on the main thread once the bind completes. This is the point where
        // mBluetoothLeService becomes usable by the rest of the class.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialize() fails, the field is still set but the listener gets ERROR instead of
            // BLE_SERVICE_READY.
            if (!mBluetoothLeService.initialize()) {
                Log.e("ServiceConnection", "Unable to initialize Bluetooth");
                listener.onConnectionStateChange(ERROR, "");
                return;
            }
            listener.onConnectionStateChange(BLE_SERVICE_READY, "");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service's process goes away unexpectedly. After this, calls
            // that use mBluetoothLeService without a null check will throw.
            mBluetoothLeService = null;
        }
    };

    /**
     * Returns null while the service has no GATT connection object. Otherwise it returns the name
     * cached for the device, which may itself be null.
     */
    public String getDeviceName(){
        return mBluetoothLeService.mBluetoothGatt == null ? null : mBluetoothLeService.mBluetoothGatt.getDevice().getName();
    }

    public boolean setDeviceName(String newDeviceName){
        // Names longer than 16 characters are rejected before reaching the service:
        // "abcdefghijklmnop" (16) is passed on, and one more character returns false.
        return newDeviceName.length() > 16 ? false : mBluetoothLeService.setDeviceName(newDeviceName);
    }

    public String getDeviceAddress(){
        return mBluetoothLeService.mBluetoothGatt == null ? null : mBluetoothLeService.mBluetoothGatt.getDevice().getAddress();
    }

    /**
     * Returns whatever value the service last stored. Nothing here triggers a new read.
     */
    public int getBatteryLevel(){
        return mBluetoothLeService.batteryLevel;
    }

    public float getRssiLevel(){
        return mBluetoothLeService.rssiLevel;
    }

    /**
     * Shows a dialog listing the compatible devices found and starts scanning for them.
     */
    public void scanForDevices() {

        // The dialog is built inside a Runnable posted to the main looper, so callers may invoke
        // this from any thread.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Log.i("Thread", "scanForDevices: " + Thread.currentThread());

                // Ball.this is used as the dialog context, so the context passed to the
                // constructor must be able to host a dialog window.
                AlertDialog.Builder builder = new AlertDialog.Builder(Ball.this);
                builder.setTitle(R.string.searching_devices);
                LinearLayout linLayout = new LinearLayout(Ball.this);
                linLayout.setOrientation(LinearLayout.VERTICAL);
                linLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Setup a progressbar
                deviceScanProgressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The side margins come from the theme's dialogPreferredPadding. If the attribute
                // cannot be resolved, getDimensionPixelSize falls back to -1.
                TypedValue typedValue = new TypedValue();
                int[] attribute = new int[]{android.R.attr.dialogPreferredPadding};
                TypedArray array = mContext.obtainStyledAttributes(typedValue.data, attribute);
                int padding = array.getDimensionPixelSize(0, -1);
                array.recycle();
                lp.setMargins(padding, 0, padding, 0);

                deviceScanProgressBar.setLayoutParams(lp);
                deviceScanProgressBar.setIndeterminate(true);
                linLayout.addView(deviceScanProgressBar);
                builder.setView(linLayout);

                // Setup the list of devices
                builder.setAdapter(mBluetoothLeService.mLeDeviceListAdapter, new DialogInterface.OnClickListener() {
                    // item is a row position in the service's adapter, so mLeDevices must still be
                    // in the order the adapter showed it. Scanning is stopped before connecting.
                    public void onClick(DialogInterface dialog, int item) {
                        stopScanningForDevices();
                        connectDevice(mBluetoothLeService.mLeDeviceListAdapter.mLeDevices.get(item).bluetoothDevice.getAddress());
                    }
                });
                // A null listener here stops the builder from attaching its own click action. The
                // real handler is installed on the button after show(), and with it a click starts
                // a new scan without closing the dialog.
                builder.setPositiveButton(R.string.search_again_button, null);
                builder.setNeutralButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        stopScanningForDevices();
                    }
                });

                // Start scanning
                mBluetoothLeService.mLeDeviceListAdapter.clear();
                // Not cancelable, so the dialog closes only through a list pick or the Cancel
                // button.
                scanDevicesDialog = builder.create();
                // Buttons exist only after show(), so the getButton calls below must stay after
                // it.
                scanDevicesDialog.setCancelable(false);
                scanDevicesDialog.show();

                /**
                 * Disables the button; it is enabled again when the scan stops
                 */
                scanDevicesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                // Search-again restarts the service scan. The scan broadcasts then toggle this
                // button and the progress bar through mGattUpdateReceiver.
                scanDevicesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.scanLeDevice(true);
                        }
                    }
                });

                // The previous device list was cleared before show(), so the dialog opens empty
                // and fills as the service's adapter receives devices.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.scanLeDevice(true);
                }
            }
        });

    }

    /**
     * While a scan is running, this only asks the service to stop, and END_SCANNING arrives later
     * by broadcast. Otherwise it sets ABORT_SCANNING and tells the listener at once. Nothing
     * happens if the service is not bound.
     */
    public void stopScanningForDevices() {
        if (mBluetoothLeService != null) {
            if (connectionState == START_SCANNING) {
                mBluetoothLeService.scanLeDevice(false);
            } else {
                connectionState = ABORT_SCANNING;
                listener.onConnectionStateChange(ABORT_SCANNING, "");
            }
        }
    }

    /**
     * Reports CONNECTING before the service call. CONNECTED or CONNECTION_FAILED come later from
     * mGattUpdateReceiver, not from this method.
     */
    public void connectDevice(String deviceAddress){
        connectionState = CONNECTING;
        listener.onConnectionStateChange(CONNECTING, "");
        mBluetoothLeService.connect(deviceAddress);
    }

    /**
     * Reports DISCONNECTING at once. DISCONNECTED is set only when the service broadcasts it.
     */
    public void disconnectDevice(){
        connectionState = DISCONNECTING;
        listener.onConnectionStateChange(DISCONNECTING, "");
		mBluetoothLeService.disconnect();
	}

	public int getConnectionState(){
	    return connectionState;
    }

    /**
     * Returns a fresh list of the MAC addresses in the service adapter's current order. It is
     * empty if no scan has found anything, and callers may change it freely.
     */
    public ArrayList<String> getDeviceList(){
        ArrayList<String> myList = new ArrayList<>();
        for (int i = 0; i<mBluetoothLeService.mLeDeviceListAdapter.getCount(); i++){
            myList.add(mBluetoothLeService.mLeDeviceListAdapter.getDevice(i).getAddress());
        }
        return myList;
    }

    /**
     * Runs on the Timer's own thread. It computes the sum and bounce type there, then posts the
     * listener calls to the main looper so they arrive on the UI thread.
     */
    class handleDataTask extends TimerTask {
        public void run() {
            // The summary runs only while ballEventCounter is zero, and the counter is set back to
            // zero after every run.
            if (ballEventCounter == 0) { // check counter once
                float sum=0;
                float maxValue=0;
                for (float value : ballFifoData) {
                    if (value > maxValue) {
                        maxValue = value;
                    }
                    sum = sum + value;
                }
                // The bounce strength is the plain sum of the latest samples. For example, samples
                // 10, 20 and 15 sum to 45, which with the default thresholds is a normal bounce.
                // maxValue is found along the way but is not used.
                ballSumG = sum;
                if (ballSumG < lowThreshold) {
                    ballBounceType = BOUNCE_TYPE_SOFT;
                } else if (ballSumG >= lowThreshold && ballSumG <= highThreshold) {
                    ballBounceType = BOUNCE_TYPE_NORMAL;
                } else if (ballSumG > highThreshold) {
                    ballBounceType = BOUNCE_TYPE_HARD;
                }
                // The posted Runnable reads ballBounceType, ballSumG and ballFifoData when it
                // runs, not when it was posted. A newer sample array that arrives in between is
                // the one reported.
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        listener.onBounce(ballBounceType, ballSumG);
                        listener.onFifoData(new FifoDataHelper(ballFifoData));
                    }
                });
            }
            ballEventCounter = 0;
        }
    }

    //tmp
    private void handleData(float [] data){
        // A null extra, as when the broadcast carried no float array, is ignored. Each non-null
        // array replaces the previous one.
        if (data != null) {
            ballFifoData = data;
            if (handleDataTaskTimer != null) {
                // Only the newest array is summarised: a pending task from an earlier array is
                // cancelled before a new Timer schedules one 1 ms ahead.
                handleDataTaskTimer.cancel();
            }
            handleDataTaskTimer = new Timer();
            handleDataTaskTimer.schedule(new handleDataTask() , 1);
        }
    }
    //tmp
    private void handleFifoData(float [] data){
    }

    /**
     * Holds one list of characteristics per GATT service, in discovery order. displayGattServices
     * rebuilds it on each discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    private boolean mConnected = false;
    /**
     * Keys for the name and UUID maps built in displayGattServices.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    // Handles various events fired by the Service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Each action string below must match one added in makeGattUpdateIntentFilter, or the
        // broadcast never reaches this method.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                connectionState = CONNECTED;
                // The address reported with CONNECTED comes from the service's current GATT
                // object, which must already be set when this broadcast arrives.
                listener.onConnectionStateChange(CONNECTED, mBluetoothLeService.mBluetoothGatt.getDevice().getAddress());
            } else if ("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                connectionState = DISCONNECTED;
                listener.onConnectionStateChange(DISCONNECTED,"");
            } else if ("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_CONNECTION_FAILED".equals(action)) {
                mConnected = false;
                connectionState = CONNECTION_FAILED;
                listener.onConnectionStateChange(CONNECTION_FAILED,"");
            } else if ("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Enable notifications on the supported characteristics.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
                // Runs on every service discovery, so each reconnect, including the one after a
                // finished DFU, checks the firmware version again.
                checkFWversion();
            } else if ("com.dalvirio.sdk.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The samples travel as a float array under the EXTRA_DATA key and go to
                // handleData, which sets up the bounce timer.
                handleData(intent.getFloatArrayExtra("com.dalvirio.sdk.bluetooth.le.EXTRA_DATA"));
            } else if ("com.dalvirio.sdk.bluetooth.le.ACTION_FIFODATA_AVAILABLE".equals(action)) {
                handleFifoData(intent.getFloatArrayExtra("com.dalvirio.sdk.bluetooth.le.EXTRA_DATA"));
            } else if ("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DEVICE_SCAN".equals(action)) {
                // The extra chooses the branch. If it is missing, the default of 1 reads as a
                // start. Value 0 means stop, and only a present value of -1 reaches the abort
                // branch. Any other value leaves connectionState as it was, yet the listener is
                // still told it.
                if (intent.getIntExtra("com.dalvirio.sdk.bluetooth.le.EXTRA_DATA",1) == 1) {
                    // Start scanning
                    connectionState = START_SCANNING;
                    // The UI change is posted to the main thread because the views belong to the
                    // scan dialog. It assumes scanForDevices has already created that dialog.
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            deviceScanProgressBar.setVisibility(View.VISIBLE);
                            scanDevicesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    });
                } else if (intent.getIntExtra("com.dalvirio.sdk.bluetooth.le.EXTRA_DATA",0) == 0) {
                    // Stop scanning
                    if (connectionState != CONNECTED ) {
                        // A stop that arrives after the link came up keeps CONNECTED instead of
                        // overwriting it with END_SCANNING.
                        connectionState = END_SCANNING;
                    }
                    // When the scan stops, the spinner is hidden and the search-again button is
                    // enabled.
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            deviceScanProgressBar.setVisibility(View.INVISIBLE);
                            scanDevicesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    });
                } else if (intent.getIntExtra("com.dalvirio.sdk.bluetooth.le.EXTRA_DATA",-1) == -1) {
                    // An abort passes through connectionState like the other scan outcomes and
                    // reaches the listener on the line below.
                    connectionState = ABORT_SCANNING;
                }
                // The listener is called on the thread that runs this receiver, not through a
                // posted Handler.
                listener.onConnectionStateChange(connectionState, "");

            }
        }
    };

    // Firmware update
    private Timer handleDataTaskTimer;
    /**
     * These fields are created when the firmware dialog is built, then read by the DFU callbacks
     * and by startDFUupdate.
     */
    private LinearLayout firmwareUpdateLayout;
    private ProgressBar firmwareDownloadProgressBar;
    private AlertDialog firmwareDownloadDialog;
    private String firmwareFilename;
    private TextView firmwareDownloadMessage;

    /**
     * Sends an asynchronous request for the version file. The result arrives in onSuccess or
     * onFailure. A failure only shows a toast and a log entry, so no update is offered.
     */
    private void checkFWversion() {
        JsonTask jsonTask = new JsonTask(this.getApplicationContext(), new OnJsonTaskEventListener<String>() {
            @Override
            public void onSuccess(final String result) {
                handleFirmwareUpdate(result);
            }

            @Override
            public void onFailure(Exception e) {
                // handle the error here
                Toast.makeText(Ball.this.getApplicationContext(), R.string.firmware_checkfail, Toast.LENGTH_LONG).show();
                Log.e("JSON", "Error: " + e.getMessage());
            }
        });
        // The version file is looked up as updateServerUrl + "version.html".
        jsonTask.execute(updateServerUrl + "version.html");
    }

    /**
     * Any version string that differs from the one the service reports counts as an update,
     * whether it is newer or older. A null parse result does nothing.
     */
    private void handleFirmwareUpdate (String JSONresult) {
        Gson gson = new Gson();
        // Gson maps the response onto FirmwareModel, and the model's version and filename drive
        // the whole update path.
        final FirmwareModel firmwareResult = gson.fromJson(JSONresult, FirmwareModel.class);

        if (firmwareResult != null) {
            Log.i("JSON", firmwareResult.getVersion());
            if (!firmwareResult.getVersion().equals(mBluetoothLeService.firmwareVersion)){
                // Posted to the main looper because the JsonTask callback thread is not known
                // here, and the dialog must be built on the UI thread.
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Log.i("Thread", "handleFirmwareUpdate: " + Thread.currentThread());
                        AlertDialog.Builder builder = new AlertDialog.Builder(Ball.this);
                        builder.setTitle("Firmware update");

                        firmwareUpdateLayout = new LinearLayout(Ball.this);
                        firmwareUpdateLayout.setOrientation(LinearLayout.VERTICAL);
                        firmwareUpdateLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        TypedValue typedValue = new TypedValue();
                        int[] attribute = new int[]{android.R.attr.dialogPreferredPadding};
                        TypedArray array = mContext.obtainStyledAttributes(typedValue.data, attribute);
                        int padding = array.getDimensionPixelSize(0, -1);
                        array.recycle();
                        // Unlike the scan dialog, this one adds the dialog padding above each
                        // child as well.
                        lp.setMargins(padding, padding, padding, 0);

                        firmwareDownloadMessage = new TextView(Ball.this.getApplicationContext());
                        firmwareDownloadMessage.setLayoutParams(lp);
                        String message = getString(R.string.new_firmware_available, firmwareResult.getVersion());
                        firmwareDownloadMessage.setText(message);
                        firmwareDownloadMessage.setTextColor(Color.BLACK);

                        firmwareUpdateLayout.addView(firmwareDownloadMessage);

                        // The bar starts hidden and determinate. It appears only once the user
                        // confirms, and the download loop and DFU callbacks then drive it.
                        firmwareDownloadProgressBar = new ProgressBar(Ball.this.getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
                        firmwareDownloadProgressBar.setLayoutParams(lp);
                        firmwareDownloadProgressBar.setIndeterminate(false);
                        firmwareDownloadProgressBar.setProgress(0);

                        firmwareUpdateLayout.addView(firmwareDownloadProgressBar);

                        firmwareDownloadProgressBar.setVisibility(View.GONE);
                        builder.setView(firmwareUpdateLayout);
                        // The positive button is given a null listener and is wired after show(),
                        // so pressing Update keeps the dialog open for progress.
                        builder.setPositiveButton("Update", null);
                        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                dialog.dismiss();
                            }
                        });

                        firmwareDownloadDialog = builder.create();
                        firmwareDownloadDialog.setCancelable(false);
                        firmwareDownloadDialog.show();

                        // The click handler checks the filename, clears old downloads, enqueues
                        // the new file and starts a thread that polls its progress. Completion is
                        // picked up separately by onDownloadComplete.
                        firmwareDownloadDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String requestedFilename = firmwareResult.getFilename();
                                // A filename that would resolve outside the app's Downloads
                                // folder, such as one containing "../", stops the update here with
                                // a toast, and firmwareFilename stays unchanged.
                                if (!isFileInsideDirectory(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), requestedFilename)) {
                                    Toast.makeText(Ball.this.getApplicationContext(), R.string.firmware_checkfail, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // firmwareFilename is set only after the check passes.
                                // onDownloadComplete and startDFUupdate look for exactly this
                                // name.
                                firmwareFilename = requestedFilename;
                                // Delete all downloads
                                deleteAllContent(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

                                firmwareDownloadMessage.setText(R.string.downloading_firmware);
                                firmwareDownloadProgressBar.setVisibility(View.VISIBLE);
                                firmwareDownloadDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                                // The download uses the system DownloadManager and a visible
                                // notification. The file lands in the app's external Downloads
                                // folder under the checked filename.
                                final DownloadManager firmwareDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                                Uri Download_Uri = Uri.parse(updateServerUrl + firmwareFilename);
                                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                                request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, firmwareFilename);

                                //Enqueue a new download and save the referenceId
                                final long reference = firmwareDownloadManager.enqueue(request);
                                // The reference id is recorded so onDownloadComplete can remove it
                                // when its broadcast arrives.
                                downloadList.add(reference);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean downloading = true;
                                        // Each pass runs a fresh query by id and pushes the
                                        // percentage to the UI. The loop ends on SUCCESSFUL or
                                        // FAILED, after one last update, or when the row no longer
                                        // exists.
                                        while (downloading) {
                                            DownloadManager.Query q = new DownloadManager.Query();
                                            q.setFilterById(reference);
                                            Cursor cursor = firmwareDownloadManager.query(q);
                                            // An empty cursor means DownloadManager no longer has
                                            // the entry, so the loop stops without a final
                                            // progress update.
                                            if (!cursor.moveToFirst()) {
                                                // The download was cancelled and removed
                                                cursor.close();
                                                break;
                                            }
                                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                                downloading = false;
                                            }
                                            // Widening to long before multiplying keeps large
                                            // sizes from overflowing int. For example, 30,000,000
                                            // bytes times 100 exceeds the int range. With 512 of
                                            // 2048 bytes the result is 25.
                                            final int dl_progress = (int) ((long) bytes_downloaded * 100 / bytes_total);
                                            // Progress is posted to the main looper because this
                                            // loop runs on its own thread.
                                            Handler handler = new Handler(mContext.getMainLooper());
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    firmwareDownloadProgressBar.setProgress(dl_progress);
                                                }
                                            });

                                            // statusMessage reads the status column again from the
                                            // same cursor, so it must run before close().
                                            Log.i("Download status", statusMessage(cursor));
                                            cursor.close();
                                        }
                                    }
                                }).start();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Maps the DownloadManager status column to a localized string. Any code outside the five
     * known statuses gets the indeterminate message.
     */
    private String statusMessage(Cursor c) {
        String msg;
        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED:
                msg = getString(R.string.download_failed);
                break;
            case DownloadManager.STATUS_PAUSED:
                msg = getString(R.string.download_paused);
                break;
            case DownloadManager.STATUS_PENDING:
                msg = getString(R.string.download_pending);
                break;
            case DownloadManager.STATUS_RUNNING:
                msg = getString(R.string.download_in_progress);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                msg = getString(R.string.download_complete);
                break;
            default:
                msg = getString(R.string.download_indeterminate);
                break;
        }
        return msg;
    }

    /**
     * Returns true only when name, resolved against dir, lands strictly below dir. With dir /d,
     * "fw.zip" becomes /d/fw.zip and passes, while "../fw.zip" becomes /d and "." becomes /d, and
     * both fail. Null or empty input, or an IOException, also returns false.
     */
    private boolean isFileInsideDirectory(File dir, String name) {
        if (dir == null || name == null || name.isEmpty()) {
            return false;
        }
        try {
            // Canonical paths resolve "..", "." and symbolic links before the comparison.
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            // Adding the separator stops a sibling such as /d2/fw.zip from matching the base /d by
            // prefix.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes only the direct entries of dir. File.delete removes only files and empty
     * directories, so subdirectories that still hold files are left in place.
     */
    private void deleteAllContent(File dir) {
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) { //iterate files
                file.delete(); //delete
            }
        }
    }

    /**
     * Ids of downloads enqueued here. onDownloadComplete treats an empty list as the signal that
     * every requested file has finished.
     */
    ArrayList<Long> downloadList = new ArrayList<>();
    /**
     * It removes the finished id, which may not be one of ours, and if the list is then empty,
     * starts DFU when a file named firmwareFilename is present. The broadcast also fires for
     * failed downloads, so the check for the file is what gates the update.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // get the refid from the download manager
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // remove it from our list
            downloadList.remove(referenceId);

            // if list is empty it means we have all we need
            if (downloadList.isEmpty()) {
                // check the file exists before installing it
                String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
                // The file is checked by name in the same Downloads folder that the download
                // request targeted.
                File directory = new File(path);

                boolean fwFileExists = false;
                for (File file : directory.listFiles()) {
                    if (file.getName().equals(firmwareFilename)){
                        fwFileExists = true;
                    }
                }
                // DFU starts only if the file is present. Otherwise the dialog stays at its last
                // progress text.
                if (fwFileExists) {
                    startDFUupdate();
                }
            }
        }
    };

    /**
     * Flashes the downloaded file onto the device behind the service's current GATT object.
     * Without one, it only shows a toast.
     */
    private void startDFUupdate(){
        if (mBluetoothLeService.mBluetoothGatt == null){
            Toast.makeText(this, R.string.no_device_connected, Toast.LENGTH_LONG).show();
        } else {
            // The target device is the one the service is currently connected to, not one chosen
            // anywhere in this method.
            final BluetoothDevice selectedDevice = mBluetoothLeService.mBluetoothGatt.getDevice();

            // setKeepBond(true) asks the DFU library to keep the Bluetooth bond with the device
            // during the update.
            final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress())
                    .setDeviceName(selectedDevice.getName())
                    .setKeepBond(true);
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // The path rebuilt here must match the download destination, which is the app's
            // external Downloads folder plus firmwareFilename.
            String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
            final String filePath = path + "/" + firmwareFilename;

            // The zip is passed by file path, with the Uri argument left null.
            starter.setZip(null, filePath);

            Log.i("dfu", "starting");

            // DfuService performs the transfer. Progress and outcome come back through
            // dfuProgressListener, registered in the constructor.
            starter.start(this, DfuService.class);
        }
    }

    /**
     * Built once in the constructor. An action missing here is never delivered to
     * mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Used when connecting to ball
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_CONNECTION_FAILED");
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_FIFODATA_AVAILABLE");
        // Used to show the devices found
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DEVICE_SCAN");
        // mGattUpdateReceiver has no branch for ACTION_GATT_DEVICE_FOUND, so these broadcasts pass
        // through onReceive without effect.
        intentFilter.addAction("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DEVICE_FOUND");

        return intentFilter;
    }

    // Iterates through the supported GATT Services/Characteristics, collects the characteristics
    // and enables notifications on them.
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null service list leaves mGattCharacteristics as it was and enables no notifications.
        if (gattServices == null) return;
        String uuid;
        String unknownServiceString = "Unknown service";
        String unknownCharaString = "Unknown characteristic";
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<>();
        // A new list replaces the old one, so characteristics from an earlier connection are not
        // carried into the notification request.
        mGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            // Each service gets a name and UUID map, with the name taken from GattAttributesHelper
            // or "Unknown service". The map is collected only into local lists.
            HashMap<String, String> currentServiceData = new HashMap<>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(
                    LIST_NAME, GattAttributesHelper.lookup(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                // Every characteristic of the service is added, whatever its properties, so the
                // notification request covers all of them.
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        LIST_NAME, GattAttributesHelper.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                Log.i("displayGattServices", uuid);
            }
            // One inner list per service keeps the grouping that enableNotifications receives.
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        // Passes every collected group to the service with true to switch notifications on. This
        // is what later produces the ACTION_DATA_AVAILABLE broadcasts.
        mBluetoothLeService.enableNotifications(mGattCharacteristics, true);
    }

}
