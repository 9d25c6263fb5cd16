/*
 * Runs the app the way a device would start it: it resolves the launch intent from the manifest,
 * creates that activity, takes the page intent the launcher started, creates the page activity and
 * lets the main looper run for a second. It then prints the page activity's class, its router and
 * url extras, the text of every TextView in its window, and the Weex log lines.
 */
package com.dratalia.inspections;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see the README): runs the app in Robolectric, the host, from its launcher as
 * a device would, and prints what the screen shows and the events that the page received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Robolectric records started activities instead of creating them, so the page activity is
        // built here from the recorded intent.
        Intent page = shadowOf(launcher).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(page.getComponent().getClassName()).asSubclass(Activity.class), page).setup().get();
        // Runs tasks posted up to one second ahead, so work the page schedules with a delay is
        // done before printing.
        ShadowLooper.idleMainLooper(1, SECONDS);
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("page: " + page.getStringExtra("router") + " from " + page.getStringExtra("url"));
        print(activity.getWindow().getDecorView());
        for (String line : WeexLog.lines()) {
            System.out.println("weex: " + line);
        }
    }

    private static void print(View view) {
        // The walk is depth-first; views that are neither TextViews nor ViewGroups print nothing.
        if (view instanceof TextView) {
            System.out.println("screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
