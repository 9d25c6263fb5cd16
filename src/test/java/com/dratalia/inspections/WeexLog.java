package com.dratalia.inspections;

import com.taobao.weex.WXSDKInstance;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The lines that the Weex stand-in logged in this test: the events that pages received. */
public final class WeexLog {

    public static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WXSDKInstance.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
