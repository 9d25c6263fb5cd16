/*
 * Adds a digits-only number mode and an all-capitals mode to the Weex input, both read once from
 * the attributes in the constructor. setType skips the parent's handling of "number" while the
 * number flag is set. appleStyleAfterCreated runs once the edit text exists and applies the number
 * input type, a key listener that accepts only 0 to 9, and an all-caps filter.
 */
package com.dratalia.inspections.weex.Component;

import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXInput;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXEditText;
import com.taobao.weex.utils.WXUtils;

/**
 * CInput 修改了 Weex的 Input部分属性
 * 增加了 number 类型 和 allCaps 属性
 */
public class WXCInput extends WXInput {

    /**
     * True only when the type attribute is exactly "number"; a missing or different type leaves it
     * false.
     */
    private boolean isNumber = false;
    private boolean textAllCaps = false;

    public WXCInput(WXSDKInstance instance, WXVContainer parent, boolean lazy, BasicComponentData basicComponentData) {
        super(instance, parent, lazy, basicComponentData);
        if (getAttrs().containsKey("type")) {
            isNumber = "number".equals(WXUtils.getString(getAttrs().get("type"), ""));
        }
        if (getAttrs().containsKey("allCaps")) {
            textAllCaps = WXUtils.getBoolean(getAttrs().get("allCaps"), false);
        }
    }

    @Override
    public void setType(String type) {
        if (isNumber && "number".equals(type)) {
            // number 类型由 appleStyleAfterCreated 中绑定的 KeyListener 处理
            return;
        }
        super.setType(type);
    }

    @Override
    protected void appleStyleAfterCreated(WXEditText editText) {
        super.appleStyleAfterCreated(editText);
        if (editText != null && isNumber) {
            // With isNumber set, this call returns at once, so the parent never applies its own
            // number handling; the two lines below set the keyboard and the accepted keys instead.
            setType("number");
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }
        if (editText != null && textAllCaps) {
            // setAllCaps does not transform the editable text of an EditText, so the typed text
            // is turned into capitals instead.
            editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }
    }
}
