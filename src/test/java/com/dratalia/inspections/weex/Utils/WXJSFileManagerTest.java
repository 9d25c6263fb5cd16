package com.dratalia.inspections.weex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXJSFileManagerTest {

    private static final String LOGIN = "inspections.qiyue.com'&~login'&~login$$1.0.0";
    private static final String SHIPPED = "file://assets/jsFile/XC_" + LOGIN + "_1785542400.js";

    private static File download(File dir, String name) throws IOException {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void keepsNewestBundleOfEachPageAndDeletesOlderDownloads() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "jsFile");
        assertTrue(dir.mkdirs());
        File olderThanShipped = download(dir, "XC_" + LOGIN + "_1785542399.js");
        File oldOrder = download(dir, "XC_order_1785542401.js");
        File newOrder = download(dir, "XC_order_1785542402.js");
        download(dir, "notes.txt");

        WXJSFileManager manager = WXJSFileManager.getInstance();
        manager.init(app);

        assertEquals(SHIPPED, manager.getFilePathWithPage(LOGIN));
        assertEquals("file://" + newOrder.getPath(), manager.getFilePathWithPage("order"));
        assertFalse(oldOrder.exists());
        assertTrue(olderThanShipped.exists());
        assertNull(manager.getFilePathWithPage("notes"));

        File newerThanShipped = download(dir, "XC_" + LOGIN + "_1785542500.js");
        manager.init(app);
        assertEquals("file://" + newerThanShipped.getPath(), manager.getFilePathWithPage(LOGIN));
    }
}
