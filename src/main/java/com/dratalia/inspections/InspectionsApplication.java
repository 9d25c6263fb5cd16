package com.dratalia.inspections;

import android.app.Application;

import com.dratalia.inspections.weex.Component.WXCInput;
import com.dratalia.inspections.weex.Component.WXMapInfoWindowComponent;
import com.dratalia.inspections.weex.Component.WXMapViewComponent;
import com.dratalia.inspections.weex.Module.WXEventModule;
import com.dratalia.inspections.weex.Module.bluetoothgatt.WXBluetoothToolModule;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.taobao.weex.WXSDKEngine;

/**
 * Starts Weex, registers the modules and components that the pages use, loads the page bundles
 * and checks every shipped page for a newer bundle.
 */
public class InspectionsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WXSDKEngine.initialize(this);
        WXSDKEngine.registerModule("event", WXEventModule.class);
        WXSDKEngine.registerModule("bluetoothTool", WXBluetoothToolModule.class);
        WXSDKEngine.registerComponent("map", WXMapViewComponent.class);
        WXSDKEngine.registerComponent("cinput", WXCInput.class);
        WXSDKEngine.registerComponent("mapInfoWindow", WXMapInfoWindowComponent.class);
        WXJSFileManager.getInstance().init(this);
        WXJSFileManager.getInstance().fetchAllUpdate(this);
    }
}
