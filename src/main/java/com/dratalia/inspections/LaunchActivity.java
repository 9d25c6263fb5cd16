/*
 * Opens the login page in a WXBaseActivity, passing its router id and the bundle path
 * WXJSFileManager gives for that id, and finishes so the launcher is not left under the page.
 */
package com.dratalia.inspections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dratalia.inspections.Utils.ComUtils;
import com.dratalia.inspections.weex.Utils.PackageUtils;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;

/** The launcher: opens the first page, login, and closes. */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page = ComUtils.reversePkg("com.qiyue.inspections", ".");
        page = page + "'&~" + WXBaseActivity.LOGIN;
        // With version name 1.0.0 the id ends in '&~login'&~login$$1.0.0, as LaunchActivityTest
        // expects.
        page = page + "'&~" + WXBaseActivity.LOGIN + "$$" + PackageUtils.getVersionName(this);
        Intent intent = new Intent(this, WXBaseActivity.class);
        intent.putExtra("router", page);
        intent.putExtra("url", WXJSFileManager.getInstance().getFilePathWithPage(page));
        startActivity(intent);
        finish();
    }
}
