/*
 * Stand-in for the Weex SDK's module base (the Weex SDK is not served): a page's
 * WXSDKInstance.getModule makes it and sets mWXSDKInstance, as a page's script gets it.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
