/*
 * Checks how the page activity handles the back key, a returned result and its window flags. Each
 * page is opened on a freshly written local bundle. open builds the router key from the page name,
 * writes a bundle file named from that key, and starts the activity with router, url and optional
 * data extras.
 */
package com.dratalia.inspections.weex.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import com.dratalia.inspections.WeexLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXBaseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the page with a local bundle, as WXEventModule.openUrl does. */
    private WXBaseActivity open(String name, String data) throws IOException {
        // The page name appears twice between the separators, followed by the version suffix, and
        // the bundle file name embeds the whole key.
        String router = "inspections.qiyue.com'&~" + name + "'&~" + name + "$$1.0.0";
        File bundle = new File(app.getFilesDir(), "XC_" + router + "_1.js");
        Files.write(bundle.toPath(), ("// " + name + " page").getBytes("UTF-8"));
        Intent intent = new Intent(app, WXBaseActivity.class).putExtra("router", router)
                .putExtra("url", "file://" + bundle.getPath()).putExtra("data", data);
        return Robolectric.buildActivity(WXBaseActivity.class, intent).setup().get();
    }

    @Test
    public void backKeyClosesThePageUnlessThePageTakesIt() throws IOException {
        // Data asking for backPressFinish makes back close the page.
        WXBaseActivity login = open("login", "{\"backPressFinish\":true}");
        login.onBackPressed();
        assertTrue(login.isFinishing());

        // Without that data, a page other than home keeps running and passes the back press to the
        // page as an androidback event on its root.
        WXBaseActivity order = open("order", null);
        order.onBackPressed();
        assertFalse(order.isFinishing());
        assertTrue(WeexLog.lines().contains("event _root androidback"));

        // The home page closes on back even without the data.
        WXBaseActivity home = open("home", null);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void resultWithCode2018RendersThePageAgainWithTheGivenData() throws IOException {
        WXBaseActivity home = open("home", null);
        Intent request = new Intent(app, WXBaseActivity.class);
        home.startActivityForResult(request, 201);
        String url = home.getIntent().getStringExtra("url");
        // Result code 2018, carrying url and data extras, makes the page render that url again,
        // with the data JSON turned into the options map {tab=2}.
        shadowOf(home).receiveResult(request, 2018, new Intent().putExtra("url", url).putExtra("data", "{\"tab\":2}"));
        assertTrue(WeexLog.lines().contains("render " + url + " options {tab=2}"));
    }

    @Test
    public void autoBatteryPageKeepsTheScreenOn() throws IOException {
        WXBaseActivity page = open("autoBattery", null);
        // A nonzero value means the keep-screen-on bit is set on the window.
        assertNotEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
