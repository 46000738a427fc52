/*
 * Plays the ball's side of Bluetooth LE against Robolectric's shadows. The constructor registers a
 * connection interceptor on the remote device, so each new GATT connection is given the four
 * services and gets its link answer posted to the main looper. advertise, dropLink and bounce then
 * push scan results, a disconnection and motion notifications into the callbacks that the app
 * registered. dropLink and bounce act on the last connection, so a connection must be made before
 * they are called.
 */
package com.dalvirio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalvirio.sdk.helpers.GattAttributesHelper;
import com.dalvirio.sdk.services.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN for a ball, the Bluetooth LE device, which is not rebuilt here. It drives Robolectric's
 * Bluetooth shadows as a ball would: it shows up in running scans, takes or refuses a link, offers
 * Generic Access, Device Information, Battery and the ball's own motion service, answers reads and
 * writes, and notifies the motion samples that its caller gives it. {@link #host} does the host's
 * part that Robolectric does not: Bluetooth on, and Ball's bindService bound to one BluetoothLeService.
 */
public class StandInBall {
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic deviceName = characteristic(GattAttributesHelper.DEVICE_NAME,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic firmwareRevision = characteristic(GattAttributesHelper.FIRMWARE_REVISION,
            BluetoothGattCharacteristic.PROPERTY_READ);
    public final BluetoothGattCharacteristic batteryLevel = characteristic(GattAttributesHelper.BATTERY_LEVEL,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    public final BluetoothGattCharacteristic motion = characteristic(GattAttributesHelper.BALL_MOTION,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    public int rssi;
    public boolean refusesLink;
    private BluetoothGatt gatt;

    public static BluetoothLeService host(Context context) {
        adapter(context).enable();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, BluetoothLeService.class),
                new ComponentName(context, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    private static BluetoothAdapter adapter(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public StandInBall(Context context, String name, String address, int rssi, String firmware, int battery) {
        device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        this.rssi = rssi;
        deviceName.setValue(name);
        firmwareRevision.setValue(firmware);
        batteryLevel.setValue(battery, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(GattAttributesHelper.CLIENT_CHARACTERISTIC_CONFIG, 0));
        }
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    /** Shows up as a result in each scan that runs. */
    public void advertise(Context context) {
        // Reaches only the scans running at this call, once each; a scan that starts later sees
        // nothing until advertise is called again.
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter(context).getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service(GattAttributesHelper.GENERIC_ACCESS, deviceName));
        shadow.addDiscoverableService(service(GattAttributesHelper.DEVICE_INFORMATION, firmwareRevision));
        shadow.addDiscoverableService(service(GattAttributesHelper.BATTERY_SERVICE, batteryLevel));
        shadow.addDiscoverableService(service(GattAttributesHelper.BALL_SERVICE, motion));
        shadow.allowCharacteristicNotification(batteryLevel);
        shadow.allowCharacteristicNotification(motion);
        shadow.setRssi(rssi);
        // The ball answers the link a moment later
        new Handler(Looper.getMainLooper()).post(() -> {
            if (refusesLink) {
                shadow.getGattCallback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_FAILURE, BluetoothGatt.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Notifies, when they are on, one motion sample packet: accelerometer values in g, little-endian 32-bit floats. */
    public void bounce(float... samples) {
        if (!Arrays.equals(motion.getDescriptor(GattAttributesHelper.CLIENT_CHARACTERISTIC_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;  // notifications are off
        }
        ByteBuffer value = ByteBuffer.allocate(samples.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float sample : samples) {
            value.putFloat(sample);
        }
        motion.setValue(value.array());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, motion, value.array());
    }
}
