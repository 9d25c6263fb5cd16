/*
 * Creates cinput components on a Weex instance tied to an opened login page activity, types key
 * presses into the resulting EditText, and checks the text that remains.
 */
package com.dratalia.inspections.weex.Component;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.taobao.weex.WXSDKInstance;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCInputTest {

    private EditText input(Map<String, Object> attrs) {
        String page = "inspections.qiyue.com'&~login'&~login$$1.0.0";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXBaseActivity.class)
                .putExtra("router", page)
                .putExtra("url", WXJSFileManager.getInstance().getFilePathWithPage(page));
        // The activity only supplies the Context; the component is created on a fresh
        // WXSDKInstance, not on the page's own.
        WXBaseActivity activity = Robolectric.buildActivity(WXBaseActivity.class, intent).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        return (EditText) instance.createComponent("cinput", null, attrs).getHostView();
    }

    private static void type(EditText editText, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Each key is sent as a down and an up event, as a keyboard would send it.
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    @Test
    public void numberInputTakesDigitsOnly() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("type", "number");
        EditText editText = input(attrs);
        // Of 1, A, minus, period and 7, only the digits remain, so the text is "17".
        type(editText, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_PERIOD,
                KeyEvent.KEYCODE_7);
        assertEquals("17", editText.getText().toString());
    }

    @Test
    public void textInputWithAllCapsShowsCapitals() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("type", "text");
        attrs.put("allCaps", "true");
        EditText editText = input(attrs);
        // With allCaps, a typed a shows as A, while the digit 1 is kept.
        type(editText, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1);
        assertEquals("A1", editText.getText().toString());
    }
}
