/*
 * Stand-in for the Weex SDK's engine (the Weex SDK is not served): the host's registry of the
 * modules and components that pages use. It runs no JavaScript.
 */
package com.taobao.weex;

import android.app.Application;
import android.util.Log;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    static final Map<String, Class<? extends WXComponent>> sComponents = new HashMap<>();

    public static void initialize(Application application) {
        Log.d(WXSDKInstance.TAG, "initialize " + application.getPackageName());
    }

    public static void registerModule(String name, Class<? extends WXModule> moduleClass) {
        sModules.put(name, moduleClass);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> componentClass) {
        sComponents.put(type, componentClass);
    }
}
