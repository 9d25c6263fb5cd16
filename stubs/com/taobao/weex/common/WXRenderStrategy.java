/*
 * Stand-in for the Weex SDK's render strategy (the Weex SDK is not served).
 */
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
