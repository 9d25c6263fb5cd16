/*
 * Stand-in for the Weex SDK's JSCallback (the Weex SDK is not served): the function that a
 * page's script hands to a module method.
 */
package com.taobao.weex.bridge;

public interface JSCallback {

    /** Answers the script once; the callback is spent afterwards. */
    void invoke(Object data);

    /** Answers the script and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
