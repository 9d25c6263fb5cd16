/*
 * Checks the event module's navigation and scanning calls from inside real pages. bundle writes a
 * page's file into the jsFile folder and re-inits the shared file manager so it knows the page;
 * open then starts a page on that file and returns its event module. Results and permission
 * answers are fed back through Robolectric shadows. The test class is itself the JSCallback and
 * keeps only the last invoked value. The file manager is a static singleton, so tearDown clears it
 * before the next test.
 */
package com.dratalia.inspections.weex.Utils;

import static android.Manifest.permission.CAMERA;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dratalia.inspections.WeexLog;
import com.dratalia.inspections.weex.Module.WXEventModule;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEventModuleTest implements JSCallback {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private Object got;

    public void invoke(Object data) {
        // Only invoke records a value, and each call overwrites the previous one.
        got = data;
    }

    public void invokeAndKeepAlive(Object data) {
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the singleton makes the next getInstance build a new manager.
        WXJSFileManagerTest.setStatic("instance", null);
        server.shutdown();
    }

    private String bundle(String name) throws Exception {
        String key = "inspections.qiyue.com'&~" + name + "'&~" + name + "$$1.0.0";
        new File(app.getFilesDir(), "jsFile").mkdir();
        Files.write(new File(app.getFilesDir(), "jsFile/XC_" + key + "_1.js").toPath(), name.getBytes());
        // Re-initialising after each write makes the manager pick up the new file; routers and
        // getFilePathWithPage both use the returned key.
        WXJSFileManager.getInstance().init(app);
        return key;
    }

    private WXEventModule open(String name) throws Exception {
        String key = bundle(name);
        // The page's url is whatever the manager resolves for the key, which is the same path
        // openURL puts into its intents.
        return (WXEventModule) Robolectric.buildActivity(WXBaseActivity.class, new Intent(app, WXBaseActivity.class)
                .putExtra("router", key).putExtra("url", WXJSFileManager.getInstance().getFilePathWithPage(key)))
                .setup().get().mWXSDKInstance.getModule("event");
    }

    private static Activity page(WXEventModule event) {
        // The module's instance context is the activity hosting the page.
        return (Activity) event.mWXSDKInstance.getContext();
    }

    private static Intent started(WXEventModule event) {
        return shadowOf(page(event)).getNextStartedActivityForResult().intent;
    }

    private static String extras(Intent i) {
        // Joins the three extras with spaces, and a missing extra prints as null.
        return i.getStringExtra("router") + " " + i.getStringExtra("url") + " " + i.getStringExtra("data");
    }

    private DexterActivity dexter() {
        // Sets up the permission activity that the last request started, so the request's listener
        // can be answered.
        return Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void openURLOpensLocalBundleElseDownloadsServerOne() throws Exception {
        WXEventModule home = open("home");
        String order = bundle("order");
        // The order bundle exists locally, so the page is started directly with its router, its
        // local path and the given data.
        home.openURL(order, "{}", false, true);
        Intent opened = started(home);
        assertEquals(order + " " + WXJSFileManager.getInstance().getFilePathWithPage(order) + " {}", extras(opened));
        // A RESULT_OK answer from the opened page makes the opening page finish.
        shadowOf(page(home)).receiveResult(opened, Activity.RESULT_OK, new Intent());
        assertTrue(page(home).isFinishing());

        WXEventModule list = open("list");
        // No local map bundle exists, so the manager asks the check URL, which now points at the
        // mock server.
        WXJSFileManagerTest.setStatic("Weex_JSFile_check_url", server.url("/").toString());
        String url = server.url("/XC_map_5.js").toString();
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"jsFile\":{\"timeStamp\":5,\"url\":\"" + url + "\"}}"));
        list.openURL("map", "shouldFinish", false, false);
        // The first request taken is the check, and the second must be the download of the file
        // named in the check's answer.
        server.takeRequest(5, SECONDS);
        assertEquals("/XC_map_5.js", server.takeRequest(5, SECONDS).getPath());
        // After the download, the started intent carries the served url as both router and url,
        // with no data extra.
        assertEquals(url + " " + url + " null", extras(started(list)));
        assertTrue(page(list).isFinishing());
    }

    @Test
    public void backToPageClosesPagesAboveAndGivesPageData() throws Exception {
        WXEventModule target = open("target");
        WXEventModule above = open("above");
        // Calling bundle again rewrites the target's file and returns its key. The page above the
        // target finishes, the target stays open, and the data reaches it as a PageData global
        // event parsed to a map.
        above.backToPage(bundle("target"), "{\"k\":1}");
        assertTrue(page(above).isFinishing());
        assertFalse(page(target).isFinishing());
        assertTrue(WeexLog.lines().contains("globalEvent PageData {k=1}"));
    }

    @Test
    public void scanCodeGivesScannedTextElseToast() throws Exception {
        WXEventModule event = open("home");
        event.scanCode(this);
        // -1 is PackageManager.PERMISSION_DENIED; the denial shows the toast asserted below and
        // opens no scanner.
        dexter().onRequestPermissionsResult(0, new String[] {CAMERA}, new int[] {-1});
        assertEquals("请前往设置打开相机权限", ShadowToast.getTextOfLatestToast());
        // One more activity start is taken off the application's queue, and the null after it
        // shows nothing else was launched.
        shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the permission is granted, setting up the permission activity is enough for the
        // scanner to open for a result.
        shadowOf(app).grantPermissions(CAMERA);
        event.scanCode(this);
        dexter();
        Intent scanner = started(event);
        assertTrue(scanner.getComponent().getClassName().endsWith(".CaptureActivity"));
        // The scanned text comes back in the result extra and reaches the callback.
        shadowOf(page(event)).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "A1"));
        assertEquals("A1", got);
    }

    @Test
    public void scanCodeNativeGivesScanPageResult() throws Exception {
        WXEventModule event = open("home");
        // The native scan opens the scan-qr page through its router key, so that bundle must
        // exist; the page's RESULT_OK result extra reaches the callback.
        String scan = bundle("scan-qr");
        shadowOf(app).grantPermissions(CAMERA);
        event.scanCodeNative(this);
        dexter();
        Intent opened = started(event);
        assertEquals(scan, opened.getStringExtra("router"));
        shadowOf(page(event)).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("result", "A2"));
        assertEquals("A2", got);
    }

    @Test
    public void backClosesThePage() throws Exception {
        WXEventModule event = open("home");
        event.back();
        assertTrue(page(event).isFinishing());
    }
}
