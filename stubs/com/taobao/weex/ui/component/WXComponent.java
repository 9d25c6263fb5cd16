/*
 * Stand-in for the Weex SDK's component base (the Weex SDK is not served): a page's tag, made by
 * WXSDKInstance.createComponent. Its events are written to the log, where a page's script would
 * receive them.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {

    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private final BasicComponentData mData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mParent = parent;
        mData = basicComponentData;
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, boolean lazy, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    protected T initComponentHostView(@NonNull Context context) {
        return null;
    }

    /** Called by the host once the component is made. */
    public void createView() {
        mHost = initComponentHostView(getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public Map<String, Object> getAttrs() {
        return mData.getAttrs();
    }

    public float getLayoutWidth() {
        return mHost == null ? 0 : mHost.getWidth();
    }

    public float getLayoutHeight() {
        return mHost == null ? 0 : mHost.getHeight();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        Log.d(WXSDKInstance.TAG, "event " + mData.getRef() + " " + type + " " + params);
    }

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
