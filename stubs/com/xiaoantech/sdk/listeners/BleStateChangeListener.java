/*
 * Stand-in for the vehicle Bluetooth SDK's connection listener (the SDK is not served).
 */
package com.xiaoantech.sdk.listeners;

import android.bluetooth.BluetoothDevice;

public interface BleStateChangeListener {

    void onConnect(BluetoothDevice device);

    void onDisConnect(BluetoothDevice device);

    void onDeviceReady(BluetoothDevice device);

    void onBleAdapterStateChanged(int kind);

    void onError(BluetoothDevice device, String errorMsg, int errorcode);

    void onReadRemoteRssi(int rssi);
}
