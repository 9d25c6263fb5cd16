/*
 * Runs the update check as a toolChoose page triggers it, against a MockWebServer that serves the
 * page bundle first and then the version answer. A newer version must lead through the dialog,
 * Dexter and the download to an install intent, while an equal one shows no dialog.
 */
package com.dratalia.inspections.Utils.updater;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.karumi.dexter.DexterActivity;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws ReflectiveOperationException {
        // The check URL is a private static field, so reflection points it at the mock server
        // before each test; because it is static, the change also holds for the single Updater.
        Field url = Updater.class.getDeclaredField("App_update_check_url");
        url.setAccessible(true);
        url.set(null, server.url("/apk/android").toString());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Opens a toolChoose page from the server, waits its 2 s, and gives the dialog it shows, if any. */
    private AlertDialog openToolChooseWithServerVersion(int versionCode) throws InterruptedException {
        String page = server.url("/files/XC_inspections.qiyue.com'&~toolChoose'&~toolChoose$$1.0.0_1.js").toString();
        // MockWebServer answers in the order requests arrive, so the bundle response is queued
        // before the version answer.
        server.enqueue(new MockResponse().setBody("// toolChoose page"));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"apk\":{\"versionCode\":" + versionCode
                + ",\"url\":\"" + server.url("/apk/inspections.apk") + "\"}}"));
        Intent intent = new Intent(app, WXBaseActivity.class).putExtra("router", page).putExtra("url", page);
        Robolectric.buildActivity(WXBaseActivity.class, intent).setup();
        // Two seconds of main-looper time covers the delay before the page runs the check.
        ShadowLooper.idleMainLooper(2, SECONDS);
        // The first request is the bundle; the second must be the check.
        server.takeRequest(5, SECONDS);
        assertEquals("/apk/android", server.takeRequest(5, SECONDS).getPath());
        // The answer is handled on an OkHttp thread and posted to the main looper, so the test
        // polls up to 100 times at 20 ms each for the dialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void toolChoosePageOffersNewerVersionAndInstallsItWhenAccepted() throws InterruptedException {
        AlertDialog dialog = openToolChooseWithServerVersion(2);
        assertEquals("发现新版本，是否更新？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Queued as the APK body for the download started by the positive button.
        server.enqueue(new MockResponse().setBody("apk"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click goes through Dexter, which starts DexterActivity; creating it lets the granted
        // permission be delivered.
        Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        Intent install = null;
        // The download and install run off the main thread, so the test polls up to 250 times at
        // 20 ms each for the started intent.
        for (int i = 0; i < 250 && install == null; i++) {
            Thread.sleep(20);
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dratalia.inspections.updater/downloads/inspections.apk", install.getData().toString());
    }

    @Test
    public void noVersionOfferedWhenServerVersionIsNotNewer() throws InterruptedException {
        assertNull(openToolChooseWithServerVersion(1));
    }
}
