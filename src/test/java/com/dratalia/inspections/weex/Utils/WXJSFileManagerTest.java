/*
 * Checks how the bundle file manager picks each page's bundle, removes old downloads and talks to
 * the check service. Each test resets the static singleton and points the check URL at a mock
 * server, so getInstance returns a manager that knows nothing yet. init compares the files in the
 * app's jsFile folder against the bundles shipped in assets by the number at the end of each name.
 * fileCheckUpdate and fetchAllUpdate ask the server and answer off the test thread, so the tests
 * wait on a latch or poll.
 */
package com.dratalia.inspections.weex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXJSFileManagerTest {

    private static final String LOGIN = "inspections.qiyue.com'&~login'&~login$$1.0.0";
    /**
     * The login bundle shipped with the app carries 1785542400, and downloaded files compete
     * against it by that number.
     */
    private static final String SHIPPED = "file://assets/jsFile/XC_" + LOGIN + "_1785542400.js";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private WXJSFileManager manager;

    /** A manager with no bundles known yet, asking this test's server. */
    @Before
    public void setUp() throws ReflectiveOperationException {
        setStatic("instance", null);
        // Check requests go to this path followed by the page key, as the update test confirms.
        setStatic("Weex_JSFile_check_url", server.url("/jsFiles/").toString());
        manager = WXJSFileManager.getInstance();
    }

    /** The next test's app starts a new manager, which knows none of this test's downloads. */
    @After
    public void tearDown() throws IOException, ReflectiveOperationException {
        setStatic("instance", null);
        server.shutdown();
    }

    /**
     * Writes a static field of the manager by name through reflection; the event module tests use
     * it too.
     */
    static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = WXJSFileManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void serveCheck(String page, long timeStamp) {
        // Queues a check answer with code 0 that names a file on this server as
        // XC_page_timestamp.js.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"jsFile\":{\"timeStamp\":" + timeStamp
                + ",\"url\":\"" + server.url("/files/XC_" + page + "_" + timeStamp + ".js") + "\"}}"));
    }

    private String check(String page) throws InterruptedException {
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        // The answer arrives on another thread, and the latch hands it back; no answer within 5
        // seconds fails the test.
        manager.fileCheckUpdate(page, (downLoad, url) -> {
            result[0] = downLoad + " " + url;
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return result[0];
    }

    private static File download(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The file must not exist beforehand, so every name is created fresh.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void keepsNewestBundleOfEachPageAndDeletesOlderDownloads() throws IOException {
        File dir = new File(app.getFilesDir(), "jsFile");
        assertTrue(dir.mkdirs());
        // 1785542399 is one below the shipped number.
        File olderThanShipped = download(dir, "XC_" + LOGIN + "_1785542399.js");
        File oldOrder = download(dir, "XC_order_1785542401.js");
        File newOrder = download(dir, "XC_order_1785542402.js");
        download(dir, "notes.txt");

        manager.init(app);

        assertEquals(SHIPPED, manager.getFilePathWithPage(LOGIN));
        assertEquals("file://" + newOrder.getPath(), manager.getFilePathWithPage("order"));
        // Of the two order downloads, only the newest, 1785542402, is kept and the older one is
        // deleted.
        assertFalse(oldOrder.exists());
        // A download older than the shipped bundle loses to it but is not deleted.
        assertTrue(olderThanShipped.exists());
        // A file whose name is not shaped like a bundle is ignored.
        assertNull(manager.getFilePathWithPage("notes"));

        // 1785542500000 is larger than the shipped 1785542400, so after the next init this
        // download wins.
        File newerThanShipped = download(dir, "XC_" + LOGIN + "_1785542500000.js");
        manager.init(app);
        assertEquals("file://" + newerThanShipped.getPath(), manager.getFilePathWithPage(LOGIN));
    }

    @Test
    public void startCheckDownloadsNewerBundleOfEveryShippedPageAndServesIt() throws Exception {
        serveCheck(LOGIN, 1785542500);
        server.enqueue(new MockResponse().setBody("// newer login"));
        manager.init(app);

        manager.fetchAllUpdate(app);

        // The check request appends the page key to the check URL, and the download then fetches
        // the file named in the answer.
        assertEquals("/jsFiles/" + LOGIN, server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("/files/XC_" + LOGIN + "_1785542500.js", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        File stored = new File(app.getFilesDir(), "jsFile/XC_" + LOGIN + "_1785542500.js");
        // Storing finishes off the test thread, so this polls up to 250 times at 20 ms each, 5
        // seconds in all, before the final assertions.
        for (int i = 0; i < 250 && !("file://" + stored.getPath()).equals(manager.getFilePathWithPage(LOGIN)); i++) {
            Thread.sleep(20);
        }
        assertEquals("file://" + stored.getPath(), manager.getFilePathWithPage(LOGIN));
        assertEquals("// newer login", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
    }

    @Test
    public void checkOffersOnlyBundlesNewerThanTheLocalOne() throws InterruptedException {
        manager.init(app);
        serveCheck(LOGIN, 1785542400);
        // A server number equal to the shipped one is not newer, so no download is offered and the
        // url is null.
        assertEquals("false null", check(LOGIN));
        serveCheck("order", 1);
        // With no local order bundle at all, even the number 1 is offered along with its url.
        assertEquals("true " + server.url("/files/XC_order_1.js"), check("order"));
    }
}
