/*
 * Bridges a BLE vehicle client to Weex JavaScript. JS methods connect, scan and send commands,
 * while the client's listener callbacks flow back as JS callbacks or global events. The client is
 * created lazily by initApiClient, either from onActivityCreate or from the first JS call that
 * needs it, and onActivityDestroy destroys and nulls it along with unregistering the adapter-state
 * receiver. Connection status reaches JS through onDeviceReadyCallback, openAndConnectCallback and
 * the disconnect event. RSSI readings and scan results are smoothed with a Kalman filter before
 * being sent under the RSSI event key. Event keys are fixed prefixes that JS extends with its own
 * suffixes.
 */
package com.dratalia.inspections.weex.Module.bluetoothgatt;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.xiaoantech.sdk.DrataliaBleApiClient;
import com.xiaoantech.sdk.ble.model.Response;
import com.xiaoantech.sdk.ble.scanner.ScanResult;
import com.xiaoantech.sdk.listeners.BleCallback;
import com.xiaoantech.sdk.listeners.BleStateChangeListener;
import com.xiaoantech.sdk.listeners.ScanResultCallback;
import com.xiaoantech.sdk.utils.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WXBluetoothToolModule extends WXModule implements BleStateChangeListener , ScanResultCallback{
    private DrataliaBleApiClient apiClient;
    private boolean isConnect = false;
    private BluetoothStateReceiver mReceiver;
    /**
     * Event names used with fireGlobalEventCallback. The JS setter methods append a suffix to the
     * current value, so each call lengthens the key, e.g. calling setDisconnectListener("a") twice
     * gives "bluetoothDisconnect_aa".
     */
    private String mDisconnectKey="bluetoothDisconnect_";
    private String mStateChangeKey="bluetoothStateUpdate_";
    private String mRssiChangeKey="bluetoothRSSI_";

    /**
     * Answered with state "open" when the enable-Bluetooth dialog returns and with state "ready"
     * on the next onDeviceReady. invokeAndKeepAlive lets the same JS function receive both.
     */
    private JSCallback openAndConnectCallback;
    /**
     * One-shot callback for connectToIMEI. It is answered with "success" on onDeviceReady or
     * "fail" on onDisConnect, then cleared so later events do not reach it.
     */
    private JSCallback onDeviceReadyCallback;

    /**
     * Receives every scan result while set; stopScan, bluetoothRelease and onActivityDestroy clear
     * it.
     */
    private JSCallback mJsScanCallback = null;
    public static final int REQUEST_CODE = 20018;

    /**
     * Filter state for onReadRemoteRssi. A covariance of -1 and an estimate of 0 mark "not
     * started", and the first reading seeds them with covariance 10 and the reading itself.
     */
    private double kalmanP = -1;
    private double kalmanRssi = 0;
    /**
     * Per-device Kalman state for scan results, keyed by the converted device id: first is the
     * covariance, second is the last filtered RSSI. No shown method removes entries.
     */
    private HashMap<String,Pair<Double,Double>> mRssiMap = new HashMap<>();

    @Override
    public void onActivityCreate(){
        super.onActivityCreate();
        Context context = mWXSDKInstance.getContext();
        // The client is initialized before the receiver is registered; a non-Activity context gets
        // a client but no state receiver.
        initApiClient(context);
        Log.e("bleTool","onCreate Called");
        if (context instanceof Activity) {
            mReceiver = new BluetoothStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on the module's context, and onActivityDestroy unregisters it from that
            // same context.
            context.registerReceiver(mReceiver, filter);
        }
    }


    public void initApiClient(Context context) {
        // Builds only once, and later calls reuse the client until onActivityDestroy nulls it. The
        // module registers itself as both the state listener and the scan callback, so connection
        // and scan events arrive in the methods below, and the 1000 ms read interval drives
        // onReadRemoteRssi.
        if (apiClient ==null) {
            DrataliaBleApiClient.Builder builder = new DrataliaBleApiClient.Builder(context);
            builder.setBleStateChangeListener(this);
            builder.setScanResultCallback(this);
            builder.setReadRssiInterval(1000);//1S 读取rssi
            apiClient = builder.build();
        }
    }
    @JSMethod
    public void openBluetoothAdapter(JSCallback callback){
        // Stored even when Bluetooth is already on or absent; in that case nothing answers it
        // until onDeviceReady sends "ready".
        openAndConnectCallback = callback;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                // ACTION_REQUEST_ENABLE shows the system dialog, and its outcome comes back in
                // onActivityResult under REQUEST_CODE.
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity)mWXSDKInstance.getContext()).startActivityForResult(enableIntent, REQUEST_CODE);
            }
        }
    }


    @Override
    public void onConnect(BluetoothDevice device) {
        isConnect=true;
        Log.e("bleTool","connect Called");
    }

    @Override
    public void onDisConnect(BluetoothDevice device) {
        isConnect=false;
        // Fired with no payload under the current disconnect key, which includes any suffix JS
        // added.
        mWXSDKInstance.fireGlobalEventCallback(mDisconnectKey,null);
        Log.e("bleTool","disconnect Called");
        // A pending connectToIMEI caller gets "fail" when the link drops before the device became
        // ready.
        if (onDeviceReadyCallback != null) {
            HashMap<String, String> result = new HashMap<>(1);
            result.put("result", "fail");
            onDeviceReadyCallback.invoke(result);
            onDeviceReadyCallback = null;
        }
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        //JS 回调已经就绪
        if (onDeviceReadyCallback != null) {
            HashMap<String, String> result = new HashMap<>(1);
            result.put("result", "success");
            onDeviceReadyCallback.invoke(result);
            onDeviceReadyCallback = null;
        }

        // The field is cleared right after invokeAndKeepAlive, so "ready" is delivered once per
        // openBluetoothAdapter call.
        if (openAndConnectCallback != null) {
            HashMap<String, String> openInfo = new HashMap<>(1);
            openInfo.put("state", "ready");
            openAndConnectCallback.invokeAndKeepAlive(openInfo);
            openAndConnectCallback = null;
        }
        Log.e("bleTool","ready Called");
    }

    @Override
    public void onBleAdapterStateChanged(int kind) {
    }

    @Override
    public void onError(BluetoothDevice device, String errorMsg, int errorcode){

    }

    @Override
    public void onReadRemoteRssi(int rssi) {
        Log.d("read Rssi : "," "+rssi);
        HashMap<String,Object> rssiInfo = new HashMap<>();

        if (kalmanP == -1) {
            kalmanP = 10;
        }
        // Because 0 doubles as the unset marker, a filtered value of exactly 0 is discarded and
        // the next raw reading reseeds the estimate.
        if (kalmanRssi == 0) {
            kalmanRssi = rssi;
        }

        // The filter is rebuilt for each reading from the stored covariance and estimate, so all
        // smoothing memory lives in kalmanP and kalmanRssi; the other constructor arguments stay
        // constant.
        Util.Kalman kalman = new Util.Kalman(kalmanP,9,100,kalmanRssi);
        kalmanRssi = kalman.KalmanFilter(rssi);
        kalmanP = kalman.getP();
        // The filtered value is truncated toward zero before sending, e.g. -70.8 becomes -70.
        rssiInfo.put("rssi",(int)kalmanRssi);

        rssiInfo.put("result","success");

        if(mWXSDKInstance!=null){
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey,rssiInfo);
        }
    }

    @Override
    public void onResult(ScanResult result) {

        Log.e("bleTool","scan device: " + result.getDevice() + " rssi: " + result.getRssi());

        HashMap<String,Object> resultMap = new HashMap<>();
        // Devices are keyed by the id derived from their MAC address, so filter state persists per
        // device across scan callbacks.
        String id = convertAddrToImei(result.getDevice().getAddress());
        double rssi = result.getRssi();
        resultMap.put("deviceId",id);

        // A device seen for the first time starts from covariance 10, with its raw RSSI as the
        // prior estimate.
        Double P = 10.0;
        if (mRssiMap.containsKey(id)) {
            Pair<Double, Double> prev = mRssiMap.get(id);
            P = prev.first;
            rssi = prev.second;
        }

        Util.Kalman kalman = new Util.Kalman(P,9,100,rssi);
        // The raw reading is always the measurement, while the prior comes from the map.
        rssi = kalman.KalmanFilter(result.getRssi());
        P = kalman.getP();

        mRssiMap.put(id,new Pair<Double, Double>(P,rssi));

        resultMap.put("rssi",(int)rssi);
        HashMap<String, Object> returnMap = new HashMap<>();
        returnMap.put("result", "success");
        returnMap.put("data", resultMap);
        // Each result goes to the scan callback and is also fired under the RSSI event key as
        // {result, data:{deviceId, rssi}}. onReadRemoteRssi fires a flat {rssi, result} map under
        // that same key, so listeners receive two shapes.
        if (mJsScanCallback != null) {
            mJsScanCallback.invokeAndKeepAlive(returnMap);
        }
        if(mWXSDKInstance!=null){
            mWXSDKInstance.fireGlobalEventCallback(mRssiChangeKey,returnMap);
        }

    }

    /**
     * Returns the current state-change key, including any suffix JS appended.
     */
    public String getStateChangeKey() {
        return mStateChangeKey;
    }

    @JSMethod
    public void getBluetoothState(JSCallback callback){
        HashMap<String,String> map = new HashMap<>();
        Log.e("bleTool","bluetooth state");
        // Calls initApiClient first so a state can be reported even when no client exists yet,
        // such as after onActivityDestroy cleared it.
        initApiClient(mWXSDKInstance.getContext());
        if (apiClient!=null){
           map.put("state",apiClient.isBluetoothAdapterOn()?"on":"off");
           Log.e("bleTool",map.get("state"));
        }else{
            map.put("state","off");
        }

        if (callback != null) {
            callback.invoke(map); //must be invoke
        }
    }

    @JSMethod
    public void setBluetoothRSSI(String RSSIKey){
        // Appends to the current key rather than to the original prefix, so repeated calls
        // accumulate suffixes.
        mRssiChangeKey = mRssiChangeKey + RSSIKey;
    }

    @JSMethod
    public void connectToIMEI(final String imei, JSCallback callback){
        if (mWXSDKInstance == null) {
            return;
        }

        final Context context = mWXSDKInstance.getContext();
        if (apiClient == null) {
            // A missing context or a finishing activity returns here without answering the
            // callback.
            if (context == null || context instanceof Activity && ((Activity)context).isFinishing())
                return;

            initApiClient(context);
        }
        // Stored before the permission check so the result from onDeviceReady or onDisConnect
        // reaches this caller; a newer connect call replaces it.
        onDeviceReadyCallback = callback;

        Log.e("bleTool","connect to : "+imei);
        if (apiClient!=null) {
            // Location permission is requested before connecting. On denial only a toast is shown,
            // and the stored callback stays pending.
            Dexter.withActivity((Activity) context)
                    .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            apiClient.connectToIMEI(imei);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(context,"请前往设置打开定位权限",Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            Toast.makeText(context,"请前往设置打开定位权限",Toast.LENGTH_SHORT).show();
                            if (token != null) {
                                token.continuePermissionRequest();
                            }
                        }
                    }).check();
        } else {
            // Reached only if initApiClient left the client null, in which case the callback gets
            // "fail" directly.
            HashMap<String, String> result = new HashMap<>(1);
            result.put("result", "fail");
            if (callback != null) {
                callback.invoke(result);
                onDeviceReadyCallback = null;
            }
        }
    }

    @JSMethod
    public void lockOn(final JSCallback callback){
        Log.e("bleTool","lock on ");
        final HashMap<String,String> map = new HashMap<>();
        if (apiClient!=null){
            // Every command method below follows one pattern: success means a non-null response
            // with code 0, and without a client the callback gets "fail" immediately. The map is
            // filled inside the asynchronous callback, which is why it is final.
            apiClient.setDefend(false, new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",response!=null&&response.code==0 ?"success":"fail");
                    if (callback != null) {
                        callback.invoke(map); //must be invoke
                    }
                }
            });
        }else{
            map.put("result","fail");
            if (callback != null) {
                callback.invoke(map); //must be invoke
            }
        }
    }

    @JSMethod
    public void lockOff(final JSCallback callback){
        Log.e("bleTool","lock off ");
        final HashMap<String,String> map = new HashMap<>();
        if (apiClient!=null){
            // Sends setDefend with true, the opposite flag to lockOn.
            apiClient.setDefend(true, new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",response!=null&&response.code==0 ?"success":"fail");
                    if (callback != null) {
                        callback.invoke(map); //must be invoke
                    }
                }
            });
        }else{
            map.put("result","fail");
            if (callback != null) {
                callback.invoke(map); //must be invoke
            }
        }
    }

    @JSMethod
    public void findCar(final JSCallback callback){
        final HashMap<String,String> map = new HashMap<>();
        if (apiClient!=null){
            apiClient.findCar( new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",response!=null&&response.code==0 ?"success":"fail");
                    if (callback != null) {
                        callback.invoke(map); //must be invoke
                    }
                }
            });
        }else{
            map.put("result","fail");
            if (callback != null) {
                callback.invoke(map); //must be invoke
            }
        }
    }

    @JSMethod
    public void playSound(String bleSoundCode, final JSCallback callback){
        final HashMap<String,String> map = new HashMap<>();
        if (apiClient!=null){
            // Integer.decode accepts decimal, hex with a "0x" or "#" prefix, or octal with a
            // leading zero, e.g. "0x10" gives 16. A null or malformed code throws
            // NumberFormatException before any callback runs.
            apiClient.playSound(Integer.decode(bleSoundCode), new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",response!=null&&response.code==0?"success":"fail");
                    if (callback != null) {
                        callback.invoke(map); //must be invoke
                    }
                }
            });
        }else{
            map.put("result","fail");
            if (callback != null) {
                callback.invoke(map); //must be invoke
            }
        }
    }

    @JSMethod
    public void getDeviceStatus(final JSCallback callback){
        final HashMap<String,Object> map = new HashMap<>();
        if (apiClient!=null){
            apiClient.getStatus( new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",response!=null&&response.code==0?"success":"fail");
                    // data carries the response status even when code is non-zero; it is null only
                    // when there is no response.
                    map.put("data",response!=null?response.status:null);
                    if (callback != null) {
                        callback.invoke(map); //must be invoke
                    }
                }
            });
        }else{
            map.put("result","fail");
            if (callback != null) {
                callback.invoke(map); //must be invoke
            }
        }
    }

    @JSMethod
    public void openBatBox(final JSCallback callback){
        final HashMap<String,String> map = new HashMap<>();
        if (apiClient!=null){
            // openBatBox and closeBatBox differ only in the flag passed to setSaddle.
            apiClient.setSaddle( true,new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",response!=null&&response.code==0 ?"success":"fail");
                    if (callback != null) {
                        callback.invoke(map); //must be invoke
                    }
                }
            });
        }else{
            map.put("result",  "fail");
            if (callback != null) {
                callback.invoke(map); //must be invoke
            }
        }
    }

    @JSMethod
    public void closeBatBox(final JSCallback callback){
        final HashMap<String,String> map = new HashMap<>();
        if (apiClient!=null){

            apiClient.setSaddle(false, new BleCallback() {
                @Override
                public void onResponse(Response response) {
                    map.put("result",response!=null&&response.code==0 ?"success":"fail");
                    if (callback != null) {
                        callback.invoke(map); //must be invoke
                    }
                }
            });
        }else{
            map.put("result",  "fail");
            if (callback != null) {
                callback.invoke(map); //must be invoke
            }
        }
    }

    @JSMethod
    public void setupdateStateListener(String stateKey){
        Log.e("bleTool","setupdateStateListener");
            // concat works on the current key, so each call adds another suffix.
            mStateChangeKey = mStateChangeKey.concat(stateKey);

    }


    @JSMethod
    public void setDisconnectListener(String disconnectKey){
            Log.e("bleTool","setDisconnectListener");
        mDisconnectKey = mDisconnectKey.concat(disconnectKey);

    }

    @JSMethod
    public void bluetoothRelease() {
        Log.e("bleTool","bluetoothRelease called");
        // Disconnects and stops scanning but keeps the client for reuse. onDeviceReadyCallback is
        // left set here, so a later onDisConnect can still answer it with "fail".
        if (apiClient != null) {
            apiClient.disConnect();
            apiClient.stopScan();
        }

        mJsScanCallback = null;
    }

    @JSMethod
    public void disconnectBluetooth(){
        Log.e("bleTool","disconnectBluetooth called");
        if(apiClient!=null){
            apiClient.disConnect();
        }
        // Clears the pending connect callback so a later onDisConnect no longer answers it.
        onDeviceReadyCallback = null;
    }

    @JSMethod
    public void stopScan(){
        Log.e("bleTool","stopScan called");
        if(apiClient!=null){
            apiClient.stopScan();
        }
        mJsScanCallback = null;
    }

    @JSMethod
    public void startDiscoverToPeripherals(JSCallback discoverCallback){
        Log.e("bleTool","start discovery");
        final Context context = mWXSDKInstance.getContext();
        if (apiClient == null) {
            initApiClient(context);
        }
        // Results flow to this callback through onResult until stopScan, bluetoothRelease or
        // onActivityDestroy clears it.
        this.mJsScanCallback = discoverCallback;

        // Without an Activity context nothing is started, though the callback is still stored.
        if (context instanceof Activity) {
            Dexter.withActivity((Activity) context)
                    .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // Discovery is requested through connectToIMEI with an empty string
                            // rather than through a separate scan call.
                            apiClient.connectToIMEI("");
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(context,"请前往设置打开定位权限",Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            Toast.makeText(context,"请前往设置打开定位权限",Toast.LENGTH_SHORT).show();
                            if (token != null) {
                                token.continuePermissionRequest();
                            }
                        }
                    }).check();
        }

    }

    @Override
    public void onActivityDestroy() {
        Log.e("bleTool","onActivityDestroy called");
        if (apiClient!=null) {
            apiClient.onDestroy(false);
            // Nulled so that initApiClient builds a fresh client if the module is used again.
            apiClient = null;
        }

        if(mWXSDKInstance != null && mReceiver != null){
            try {
                mWXSDKInstance.getContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        mJsScanCallback = null;

        super.onActivityDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (openAndConnectCallback != null) {
                HashMap<String, String> openInfo = new HashMap<>(1);
                openInfo.put("state", "open");
                // The callback is kept alive and not cleared here, so onDeviceReady can still send
                // "ready" to it later.
                openAndConnectCallback.invokeAndKeepAlive(openInfo);
            }
        }
    }

    /**
     * 用户MAC的地址 与 IMEI 构成对应关系，
     * 将MAC地址转换成IMEI
     */
    public String convertAddrToImei(String addr) {
        // Null or empty addresses map to an empty id, so all such devices share one entry in
        // mRssiMap.
        if(TextUtils.isEmpty(addr)){
            return "";
        }
        // The MAC octets are reversed and joined without separators, e.g. "AA:BB:CC:DD:EE:FF"
        // becomes "FFEEDDCCBBAA".
        List<String> imeiList = Arrays.asList(addr.split(":"));
        Collections.reverse(imeiList);
        StringBuilder builder = new StringBuilder();
        for(String str: imeiList){
            builder.append(str);
        }
        return builder.toString();
    }
}
