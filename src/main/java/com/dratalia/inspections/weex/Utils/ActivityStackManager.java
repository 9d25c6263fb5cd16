package com.dratalia.inspections.weex.Utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps each page's activity under its router id, in the order they were opened.
 */
public class ActivityStackManager {

    private static ActivityStackManager instance;
    private final List<Pair<String, Activity>> stack = new ArrayList<>();

    public static ActivityStackManager getInstance() {
        if (instance == null) {
            synchronized (ActivityStackManager.class) {
                if (instance == null) {
                    instance = new ActivityStackManager();
                }
            }
        }
        return instance;
    }

    private ActivityStackManager() {
    }

    public void addActivity(String router, Activity activity) {
        stack.add(new Pair<>(router, activity));
    }

    /** Removes the activity's entries; with a router, only the one kept under it. */
    public void removeActivity(String router, Activity activity) {
        Iterator<Pair<String, Activity>> iterator = stack.iterator();
        while (iterator.hasNext()) {
            Pair<String, Activity> entry = iterator.next();
            if (entry.second == activity && (router == null || router.equals(entry.first))) {
                iterator.remove();
            }
        }
    }

    /**
     * Finishes every activity above the latest one kept under page and posts the intent to that
     * page as a MessageIntent.
     */
    public void navigateUpTo(String page, Intent intent) {
        int target = -1;
        for (int i = stack.size() - 1; i >= 0 && target < 0; i--) {
            if (page.equals(stack.get(i).first)) {
                target = i;
            }
        }
        if (target >= 0) {
            for (int i = stack.size() - 1; i > target; i--) {
                stack.get(i).second.finish();
            }
        }
        EventBus.getDefault().post(new MessageIntent(intent));
    }
}
