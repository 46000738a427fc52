/*
 * Holds scanned Bluetooth LE devices paired with their RSSI and renders each as a row of name and
 * RSSI. addDevice skips unnamed devices and names failing the filter, then appends a new entry or
 * replaces the one with a matching address, broadcasts address and RSSI, and posts a refresh to
 * the main thread. Rows come from mLeDevices, not from the list given to the constructor, because
 * getCount, getItem and clear all use mLeDevices. The Context passed in must be a
 * BluetoothLeService, which sends the broadcasts and owns the adapter that gets refreshed.
 */
package com.dalvirio.sdk.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvirio.sdk.R;
import com.dalvirio.sdk.models.BluetoothDeviceExtra;
import com.dalvirio.sdk.services.BluetoothLeService;

import java.util.ArrayList;

public class LeDeviceListAdapter extends ArrayAdapter<BluetoothDeviceExtra> {
    public ArrayList<BluetoothDeviceExtra> mLeDevices;
    /**
     * An empty value turns the filter off; otherwise a device name must contain this text.
     */
    private String deviceNameFilter = "";
    private BluetoothLeService bluetoothLeService;

    public void setDeviceNameFilter(String value) {
        deviceNameFilter = value;
    }

    public LeDeviceListAdapter(Context context, ArrayList<BluetoothDeviceExtra> devices) {
        super(context, 0, devices);

        // Construction throws ClassCastException unless the context is a BluetoothLeService.
        bluetoothLeService = (BluetoothLeService) context;

        mLeDevices = new ArrayList<>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The position indexes mLeDevices, through the overridden getItem.
        BluetoothDeviceExtra device = getItem(position);

        // A recycled row is reused, so the layout is inflated only for new rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.device, parent, false);
        }

        TextView address = convertView.findViewById(R.id.address);
        TextView rssi = convertView.findViewById(R.id.rssi);

        address.setText(device.bluetoothDevice.getName());
        rssi.setText("RSSI " + Integer.toString(device.rssi));



        return convertView;
    }


    public void addDevice(BluetoothDevice device, int rssi) {
        if (device.getName() != null) {
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();

            // If there is a deviceFilter, filter the device by Name
            if (!(deviceNameFilter != "" && !deviceName.contains(deviceNameFilter)))
            {
                // Set position of device in List View
                int position = -1;
                int i = 0;
                // Every entry is scanned, and if several match, the last index wins; containment
                // of the address means an equal address always matches.
                for (BluetoothDeviceExtra s : mLeDevices) {
                    String checkDeviceAddress = s.bluetoothDevice.getAddress();
                    if (checkDeviceAddress.contains(deviceAddress))
                        position = i;
                    i++;
                }


                // Device wasn't found in the ListView, Create it and add it
                if(position == -1) {
                    mLeDevices.add(new BluetoothDeviceExtra(device, rssi));

                    final Intent intent = new Intent("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DEVICE_FOUND");
                    intent.putExtra("com.dalvirio.sdk.bluetooth.le.EXTRA_DATA", device.getAddress() + " - Rssi: " + rssi);
                    bluetoothLeService.sendBroadcast(intent);
                }
                // Device was found in the ListView, Update his rssi
                else {
                    // The entry is replaced in place, so the row keeps its position with a fresh
                    // RSSI.
                    BluetoothDeviceExtra updateDevice = new BluetoothDeviceExtra(device, rssi);
                    mLeDevices.set(position, updateDevice);

                    final Intent intent = new Intent("com.dalvirio.sdk.bluetooth.le.ACTION_GATT_DEVICE_FOUND");
                    intent.putExtra("com.dalvirio.sdk.bluetooth.le.EXTRA_DATA", device.getAddress() + " - Rssi: " + rssi);
                    bluetoothLeService.sendBroadcast(intent);
                }

                // The refresh runs on the service's main looper, and it notifies the adapter the
                // service holds rather than this instance directly.
                Handler handler = new Handler(bluetoothLeService.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothLeService.mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside mLeDevices.
     */
    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position).bluetoothDevice;
    }

    @Override
    public void clear() {
        // Empties mLeDevices, the list actually displayed, then redraws.
        mLeDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public BluetoothDeviceExtra getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }
}
