/*
 * Checks that the launcher finishes after starting WXBaseActivity with the login router id, that
 * the page then shows its bundle text and logs a render call, and that resuming and pausing the
 * page send the appear and disappear global events.
 */
package com.dratalia.inspections;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratalia.inspections.weex.Utils.WXBaseActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherOpensLoginPageThatRendersAndGetsAppearAndDisappearEvents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // setup runs onCreate through onResume, and the launcher has already called finish by
        // then.
        assertTrue(launcher.isFinishing());

        // Robolectric only records the started intent, so the page activity is built from it
        // below.
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WXBaseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("inspections.qiyue.com'&~login'&~login$$1.0.0", page.getStringExtra("router"));
        ActivityController<WXBaseActivity> controller = Robolectric.buildActivity(WXBaseActivity.class, page).setup();
        ShadowLooper.idleMainLooper(1, SECONDS);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The bundle text sits in the first child of the first child of the content view.
        TextView shown = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(shown.getText().toString().startsWith("// login page bundle"));
        // The url extra is the path WXJSFileManager gave, and no render options are passed.
        assertTrue(WeexLog.lines().contains("render " + page.getStringExtra("url") + " options {}"));
        assertTrue(WeexLog.lines().containsAll(List.of("globalEvent viewWillAppear null", "globalEvent viewDidAppear null")));

        // Pausing alone must trigger both disappear events.
        controller.pause();
        assertTrue(WeexLog.lines().containsAll(List.of("globalEvent viewWillDisappear null", "globalEvent viewDidDisappear null")));
    }
}
