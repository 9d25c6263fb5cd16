/*
 * Stand-in for the Weex SDK's WXComponentProp annotation (the Weex SDK is not served): marks the
 * setter that a page's attribute of that name is handed to.
 */
package com.taobao.weex.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WXComponentProp {
    String name();
}
