/*
 * Stand-in for the Weex SDK's page instance (the Weex SDK is not served). It runs no JavaScript:
 * renderByUrl reads the page's bundle and shows its text in a plain view; getModule and
 * createComponent give the modules and components that a page's script and tags would get; global
 * and component events are written to the log under TAG, where a page's script would receive them.
 */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {

    public static final String TAG = "weex";
    private static final String ASSETS_URL = "file://assets/";
    private static int sInstanceCount = 0;

    private final Context mContext;
    private final String mInstanceId;
    private IWXRenderListener mRenderListener;
    private FrameLayout mRootView;
    private final Map<String, WXModule> mModules = new HashMap<>();
    private final List<WXComponent> mComponents = new ArrayList<>();

    public WXSDKInstance(Context context) {
        mContext = context;
        mInstanceId = String.valueOf(++sInstanceCount);
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    /**
     * pageName, jsonInitData and flag are ignored in this stub, whereas the Weex SDK hands the
     * initial data and the render strategy on to the page's render.
     */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy flag) {
        String bundle;
        try (InputStream in = url.startsWith(ASSETS_URL)
                ? mContext.getAssets().open(url.substring(ASSETS_URL.length()))
                : new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            bundle = out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            mRenderListener.onException(this, "wx_network_error", "cannot read bundle " + url + ": " + e);
            return;
        }
        Log.d(TAG, "render " + url + " options " + options);
        mRootView = new FrameLayout(mContext);
        TextView text = new TextView(mContext);
        text.setText(bundle.trim());
        mRootView.addView(text);
        mRenderListener.onViewCreated(this, mRootView);
        // The new root view has not been laid out yet, so the width and height reported here are 0
        // in this stub, unlike the Weex SDK, which reports the rendered size of the page.
        mRenderListener.onRenderSuccess(this, mRootView.getWidth(), mRootView.getHeight());
    }

    /** The module registered under name, made on first use as a page's script gets it. */
    public WXModule getModule(String name) {
        WXModule module = mModules.get(name);
        if (module == null) {
            try {
                module = WXSDKEngine.sModules.get(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make module " + name, e);
            }
            module.mWXSDKInstance = this;
            mModules.put(name, module);
        }
        return module;
    }

    /**
     * Makes the component registered under type, as a page's tag does: its view is placed in the
     * parent's view (the page's view without a parent) and each attribute is handed to the
     * setter that WXComponentProp names for it.
     */
    public WXComponent createComponent(String type, WXVContainer parent, Map<String, Object> attrs) {
        Class<? extends WXComponent> componentClass = WXSDKEngine.sComponents.get(type);
        BasicComponentData data = new BasicComponentData(type + mComponents.size(), attrs);
        WXComponent component;
        try {
            try {
                component = componentClass.getConstructor(WXSDKInstance.class, WXVContainer.class, boolean.class,
                        BasicComponentData.class).newInstance(this, parent, false, data);
            } catch (NoSuchMethodException e) {
                component = componentClass.getConstructor(WXSDKInstance.class, WXVContainer.class,
                        BasicComponentData.class).newInstance(this, parent, data);
            }
            component.createView();
            ViewGroup parentView = parent != null ? (ViewGroup) parent.getHostView() : mRootView;
            if (parentView != null && component.getHostView() != null) {
                parentView.addView(component.getHostView());
            }
            for (Method method : componentClass.getMethods()) {
                WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
                if (prop != null && attrs.containsKey(prop.name())) {
                    method.invoke(component, convert(attrs.get(prop.name()), method.getParameterTypes()[0]));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make component " + type, e);
        }
        mComponents.add(component);
        return component;
    }

    private static Object convert(Object value, Class<?> type) {
        String text = String.valueOf(value);
        return type == int.class ? (Object) (int) Double.parseDouble(text) : text;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.d(TAG, "globalEvent " + eventName + " " + params);
    }

    public void fireEvent(String ref, String type) {
        Log.d(TAG, "event " + ref + " " + type);
    }

    public void onActivityCreate() {
        for (WXModule module : mModules.values()) {
            module.onActivityCreate();
        }
        for (WXComponent component : mComponents) {
            component.onActivityCreate();
        }
    }

    public void onActivityResume() {
        for (WXComponent component : mComponents) {
            component.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (WXComponent component : mComponents) {
            component.onActivityPause();
        }
    }

    public void onActivityStop() {
        Log.d(TAG, "stop " + mInstanceId);
    }

    public void onActivityDestroy() {
        for (WXModule module : mModules.values()) {
            module.onActivityDestroy();
        }
        for (WXComponent component : mComponents) {
            component.onActivityDestroy();
        }
        mModules.clear();
        mComponents.clear();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : mModules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** No script runs here to take the back key, so the page never consumes it. */
    public boolean onActivityBack() {
        return false;
    }
}
