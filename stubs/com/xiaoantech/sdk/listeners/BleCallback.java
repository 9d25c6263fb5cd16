/*
 * Stand-in for the vehicle Bluetooth SDK's command callback (the SDK is not served).
 */
package com.xiaoantech.sdk.listeners;

import com.xiaoantech.sdk.ble.model.Response;

public interface BleCallback {

    void onResponse(Response response);
}
