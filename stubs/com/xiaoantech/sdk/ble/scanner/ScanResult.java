/*
 * Stand-in for the vehicle Bluetooth SDK's scan result (the SDK is not served): a device seen
 * while scanning and its signal strength.
 */
package com.xiaoantech.sdk.ble.scanner;

import android.bluetooth.BluetoothDevice;

public class ScanResult {

    private final BluetoothDevice device;
    private final int rssi;

    public ScanResult(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
