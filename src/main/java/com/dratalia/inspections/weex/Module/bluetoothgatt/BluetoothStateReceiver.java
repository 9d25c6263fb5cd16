/*
 * Reports Bluetooth adapter on and off changes to the page as a global event named by the module's
 * state change key, with a one-entry map whose state is "on" or "off".
 */
package com.dratalia.inspections.weex.Module.bluetoothgatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Tells the page when the Bluetooth adapter turns on or off, under the module's state change key.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private final WXBluetoothToolModule module;

    public BluetoothStateReceiver(WXBluetoothToolModule module) {
        this.module = module;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is sent once the module has no page instance.
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) || module.mWXSDKInstance == null) {
            return;
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Turning-on, turning-off and the ERROR default for a missing extra are ignored, so the
        // page sees only the final states.
        if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
            HashMap<String, Object> result = new HashMap<>(1);
            result.put("state", state == BluetoothAdapter.STATE_ON ? "on" : "off");
            module.mWXSDKInstance.fireGlobalEventCallback(module.getStateChangeKey(), result);
        }
    }
}
