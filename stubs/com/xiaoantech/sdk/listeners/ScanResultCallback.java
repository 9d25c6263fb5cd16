/*
 * Stand-in for the vehicle Bluetooth SDK's scan listener (the SDK is not served).
 */
package com.xiaoantech.sdk.listeners;

import com.xiaoantech.sdk.ble.scanner.ScanResult;

public interface ScanResultCallback {

    void onResult(ScanResult result);
}
