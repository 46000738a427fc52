/*
 * Pairs a scanned Bluetooth device with its RSSI and offers a comparator that orders the strongest
 * signal first.
 */
package com.dalvirio.sdk.models;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/*
Classe permettant d'associer un bluetoothdevice a son RSSI
*/
public class BluetoothDeviceExtra {
    public BluetoothDevice bluetoothDevice;
    public int rssi;

    public static Comparator<BluetoothDeviceExtra> RssiComparator = new Comparator<BluetoothDeviceExtra>() {
        public int compare(BluetoothDeviceExtra deviceExtra1, BluetoothDeviceExtra deviceExtra2) {
            // Descending order: with RSSI -40 and -70, -70 - (-40) = -30, so -40 sorts first.
            return deviceExtra2.rssi - deviceExtra1.rssi;
        }};

    public BluetoothDeviceExtra(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }
}
