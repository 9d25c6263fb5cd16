/*
 * Exercises the module registered as bluetoothTool through a page built under Robolectric, with
 * the shadow Bluetooth adapter switched on or off for each test. Each test opens the page, then
 * either calls module methods directly or feeds the module the callbacks that a connection or scan
 * would deliver. It then checks two outputs: the answers that one shared JSCallback collects into
 * a list in call order, and the global events the page logs. Connecting and scanning raise a
 * location permission request, so their answers only come after grant has set up the permission
 * activity and idled the main looper.
 */
package com.dratalia.inspections.weex.Module.bluetoothgatt;

import static android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED;
import static android.bluetooth.BluetoothAdapter.EXTRA_STATE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dratalia.inspections.WeexLog;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.xiaoantech.sdk.ble.scanner.ScanResult;
import com.xiaoantech.sdk.utils.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WXBluetoothToolModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Every answer from either callback method lands here in call order, and the assertions
     * compare its toString, so both the order and the map contents matter.
     */
    private final List<Object> got = new ArrayList<>();
    private final JSCallback cb = new JSCallback() {
        public void invoke(Object data) {
            got.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }
    };
    /**
     * Set by open, which every test except the Kalman one calls first.
     */
    private ActivityController<WXBaseActivity> page;
    private WXSDKInstance instance;
    private WXBluetoothToolModule module;

    /**
     * The on flag sets the adapter's state before the page exists. A small bundle file is written
     * so the page has a local URL to load under router ble. The page's instance is then read by
     * reflection, and the module is taken from that instance by name.
     */
    private void open(boolean on) throws Exception {
        shadowOf(adapter).setEnabled(on);
        File bundle = new File(app.getFilesDir(), "XC_ble_1.js");
        Files.write(bundle.toPath(), "// ble".getBytes());
        page = Robolectric.buildActivity(WXBaseActivity.class, new Intent(app, WXBaseActivity.class)
                .putExtra("router", "ble").putExtra("url", "file://" + bundle)).setup();
        Field field = WXBaseActivity.class.getDeclaredField("mWXSDKInstance");
        field.setAccessible(true);
        instance = (WXSDKInstance) field.get(page.get());
        module = (WXBluetoothToolModule) instance.getModule("bluetoothTool");
    }

    /**
     * Asks for the device with id FFEEDDCCBBAA, then grant lets the permission request this raises
     * complete, so any answer arrives only after grant.
     */
    private void connect(JSCallback callback) {
        module.connectToIMEI("FFEEDDCCBBAA", callback);
        grant();
    }

    /**
     * Order matters here: the permission is granted before the permission activity taken from the
     * start queue is set up. Idling the main looper then runs the callbacks that were posted.
     */
    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts exact log entries, so an event fired twice with the same key and payload counts 2,
     * and any other payload counts 0.
     */
    private int events(String line) {
        return Collections.frequency(WeexLog.lines(), "globalEvent " + line);
    }

    /**
     * Sends the system adapter state broadcast and idles the main looper so registered receivers
     * run before the next step.
     */
    private void adapterTurns(int state) {
        app.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /** The enable request answers open, then ready once the device is connected. */
    @Test
    public void openBluetoothAdapterAnswersOpenThenReady() throws Exception {
        open(false);
        // With the adapter off, the module has the page start the system enable request for a
        // result.
        module.openBluetoothAdapter(cb);
        Intent request = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The adapter is switched on before -1, the value of Activity.RESULT_OK, is delivered as
        // the request's result.
        adapter.enable();
        shadowOf(page.get()).receiveResult(request, -1, null);
        // The same callback later answers ready once this connection completes; connect's own
        // callback is null, so it adds nothing.
        connect(null);
        assertEquals("[{state=open}, {state=ready}]", got.toString());
    }

    /** The state follows the adapter. */
    @Test
    public void getBluetoothStateAnswersOnOrOff() throws Exception {
        open(false);
        module.getBluetoothState(cb);
        adapter.enable();
        module.getBluetoothState(cb);
        assertEquals("[{state=off}, {state=on}]", got.toString());
    }

    /** Fail and the disconnect event when the device drops before ready, success when ready. */
    @Test
    public void connectToIMEIAnswersFailOnDropAndSuccessWhenReady() throws Exception {
        open(false);
        // Disconnect events go out as bluetoothDisconnect_ followed by this key.
        module.setDisconnectListener("k");
        connect(cb);
        // A drop reported before the connection is ready makes the pending connect answer fail,
        // and it fires the disconnect event once with a null payload.
        module.onDisConnect(null);
        adapter.enable();
        // The second attempt, made with the adapter on, answers success.
        connect(cb);
        assertEquals("[{result=fail}, {result=success}]", got.toString());
        assertEquals(1, events("bluetoothDisconnect_k null"));
    }

    /** Fail without a client, success while connected, fail once disconnected. */
    @Test
    public void commandsSucceedOnlyWhileConnected() throws Exception {
        open(true);
        // The same seven commands run in three rounds: round 0 with no client, round 1 after
        // connecting, round 2 after disconnecting. That gives 7 fails, then 7 successes, then 7
        // fails.
        for (int i = 0; i < 3; i++) {
            if (i == 1) connect(null);
            if (i == 2) module.disconnectBluetooth();
            module.lockOn(cb);
            module.lockOff(cb);
            module.findCar(cb);
            module.playSound("0x10", cb);
            module.openBatBox(cb);
            module.getDeviceStatus(cb);
            module.closeBatBox(cb);
        }
        // getDeviceStatus is the only command that returns data. It gives the status map while
        // connected, an explicit null data entry after a disconnect, and no data entry at all
        // before any client existed.
        assertEquals("[" + "{result=fail}, ".repeat(7) + "{result=success}, ".repeat(5)
                + "{result=success, data={saddleOpen=true, defend=true}}, {result=success}, "
                + "{result=fail}, ".repeat(5) + "{result=fail, data=null}, {result=fail}]", got.toString());
    }

    /** The adapter turning on and off reaches the page under the state key. */
    @Test
    public void adapterStateChangesFireUnderTheStateKey() throws Exception {
        open(true);
        module.setupdateStateListener("k");
        // Render success is reported before either broadcast is sent.
        page.get().onRenderSuccess(instance, 0, 0);
        adapterTurns(BluetoothAdapter.STATE_ON);
        adapterTurns(BluetoothAdapter.STATE_OFF);
        assertEquals(1, events("bluetoothStateUpdate_k {state=on}"));
        assertEquals(1, events("bluetoothStateUpdate_k {state=off}"));
    }

    /** RSSI readings go out smoothed and truncated under the RSSI key. */
    @Test
    public void rssiReadingsFireSmoothedUnderTheRssiKey() throws Exception {
        open(true);
        module.setBluetoothRSSI("k");
        // The first reading goes out unchanged as -60. The second, -70, is smoothed to -61: the
        // Kalman test gives -7330/119, about -61.6, truncated toward zero.
        module.onReadRemoteRssi(-60);
        module.onReadRemoteRssi(-70);
        assertEquals(1, events("bluetoothRSSI_k {result=success, rssi=-60}"));
        assertEquals(1, events("bluetoothRSSI_k {result=success, rssi=-61}"));
    }

    /** Kalman: P 19, gain 19/119, estimate -60-10*19/119=-7330/119, P 19*100/119. */
    @Test
    public void kalmanStepMatchesHandWorkedValues() {
        Util.Kalman kalman = new Util.Kalman(10, 9, 100, -60);
        assertEquals(-7330 / 119.0, kalman.KalmanFilter(-70), 1e-9);
        assertEquals(1900 / 119.0, kalman.getP(), 1e-9);
    }

    /** Found devices reach the scan callback with their id and smoothed RSSI until stopScan. */
    @Test
    public void scanReportsDevicesUntilStopped() throws Exception {
        open(true);
        module.startDiscoverToPeripherals(cb);
        grant();
        // The scan answer reports this address as deviceId FFEEDDCCBBAA, its six bytes reversed
        // with the colons dropped, which is the same id connect uses.
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        module.onResult(new ScanResult(device, -60));
        module.onResult(new ScanResult(device, -70));
        // The result that arrives after stopScan adds nothing, so the list holds exactly the first
        // two answers.
        module.stopScan();
        module.onResult(new ScanResult(device, -70));
        assertEquals("[{result=success, data={rssi=-60, deviceId=FFEEDDCCBBAA}}, "
                + "{result=success, data={rssi=-61, deviceId=FFEEDDCCBBAA}}]", got.toString());
    }

    /** Release, disconnect and closing the page drop the device; closing drops the receiver. */
    @Test
    public void releaseDisconnectAndDestroyDropTheDevice() throws Exception {
        open(true);
        module.setDisconnectListener("k");
        page.get().onRenderSuccess(instance, 0, 0);
        module.startDiscoverToPeripherals(cb);
        grant();
        connect(null);
        // Release, disconnectBluetooth and closing the page each drop the connection made just
        // before them, which fires the disconnect event three times in all.
        module.bluetoothRelease();
        // This scan result reaches no callback, which shows that release also ends the scan
        // started above.
        module.onResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), -60));
        connect(null);
        module.disconnectBluetooth();
        connect(null);
        page.pause().stop().destroy();
        adapterTurns(BluetoothAdapter.STATE_ON);
        assertEquals(3, events("bluetoothDisconnect_k null"));
        // Both terms must be zero: no keyless state event after destroy, and no callback answer,
        // since every connect here passes null and the scan ends before any result.
        assertEquals(0, events("bluetoothStateUpdate_ {state=on}") + got.size());
    }
}
