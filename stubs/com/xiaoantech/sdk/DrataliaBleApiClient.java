/*
 * Stand-in for the vehicle Bluetooth SDK's client (the SDK is not served). There is no radio
 * here: connecting to an IMEI while the adapter is on reports the device connected and ready at
 * once; commands answer code 0 while connected and FAILED otherwise; a scan (an empty IMEI) finds
 * nothing by itself. A run plays the device by calling the listeners.
 */
package com.xiaoantech.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.xiaoantech.sdk.ble.model.Response;
import com.xiaoantech.sdk.listeners.BleCallback;
import com.xiaoantech.sdk.listeners.BleStateChangeListener;
import com.xiaoantech.sdk.listeners.ScanResultCallback;

import java.util.HashMap;

public class DrataliaBleApiClient {

    public static final int FAILED = -1;

    private final BleStateChangeListener stateChangeListener;
    private BluetoothDevice device;
    private boolean connected = false;
    private boolean defend = false;
    private boolean saddleOpen = false;

    private DrataliaBleApiClient(Builder builder) {
        stateChangeListener = builder.stateChangeListener;
    }

    public static class Builder {

        private BleStateChangeListener stateChangeListener;

        public Builder(Context context) {
        }

        public Builder setBleStateChangeListener(BleStateChangeListener listener) {
            stateChangeListener = listener;
            return this;
        }

        /** Nothing is found without a radio, so scan results only come from a run. */
        public Builder setScanResultCallback(ScanResultCallback callback) {
            return this;
        }

        /** Without a radio no signal is read, so RSSI readings only come from a run. */
        public Builder setReadRssiInterval(int interval) {
            return this;
        }

        public DrataliaBleApiClient build() {
            return new DrataliaBleApiClient(this);
        }
    }

    public boolean isBluetoothAdapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** An empty IMEI starts a scan; an IMEI is the device's address with its groups reversed. */
    public void connectToIMEI(String imei) {
        if (!isBluetoothAdapterOn()) {
            stateChangeListener.onError(null, "Bluetooth is off", FAILED);
            return;
        }
        if (TextUtils.isEmpty(imei)) {
            return;
        }
        StringBuilder address = new StringBuilder();
        for (int end = imei.length(); end >= 2; end -= 2) {
            address.append(imei, end - 2, end).append(end > 2 ? ":" : "");
        }
        String mac = address.toString().toUpperCase();
        device = BluetoothAdapter.checkBluetoothAddress(mac) ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac) : null;
        connected = true;
        stateChangeListener.onConnect(device);
        stateChangeListener.onDeviceReady(device);
    }

    public void disConnect() {
        if (connected) {
            connected = false;
            stateChangeListener.onDisConnect(device);
        }
    }

    /** Nothing scans for real here. */
    public void stopScan() {
    }

    public void onDestroy(boolean disableAdapter) {
        disConnect();
        if (disableAdapter && isBluetoothAdapterOn()) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    public void setDefend(boolean defend, BleCallback callback) {
        if (connected) {
            this.defend = defend;
        }
        answer(callback, null);
    }

    public void setSaddle(boolean open, BleCallback callback) {
        if (connected) {
            saddleOpen = open;
        }
        answer(callback, null);
    }

    public void findCar(BleCallback callback) {
        answer(callback, null);
    }

    public void playSound(int soundCode, BleCallback callback) {
        answer(callback, null);
    }

    public void getStatus(BleCallback callback) {
        HashMap<String, Object> status = new HashMap<>();
        status.put("defend", defend);
        status.put("saddleOpen", saddleOpen);
        answer(callback, status);
    }

    private void answer(BleCallback callback, Object status) {
        callback.onResponse(connected ? new Response(0, status) : new Response(FAILED, null));
    }
}
