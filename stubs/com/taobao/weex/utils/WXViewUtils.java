/*
 * Stand-in for the Weex SDK's view helpers (the Weex SDK is not served).
 */
package com.taobao.weex.utils;

import android.content.res.Resources;

public class WXViewUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
