/*
 * Stand-in for the Weex SDK's component data (the Weex SDK is not served): what a page's tag
 * gives its component, here its reference and its attributes.
 */
package com.taobao.weex.ui.action;

import java.util.Map;

public class BasicComponentData {

    final String mRef;
    final Map<String, Object> mAttrs;

    public BasicComponentData(String ref, Map<String, Object> attrs) {
        mRef = ref;
        mAttrs = attrs;
    }

    public String getRef() {
        return mRef;
    }

    public Map<String, Object> getAttrs() {
        return mAttrs;
    }
}
