/*
 * Exposes page navigation and QR scanning to Weex JavaScript and routes the results back. openURL
 * and scanCodeNative both go through openUrl. openUrl resolves a page to a local JS file path via
 * WXJSFileManager, starts WXBaseActivity for a result, and runs an update check that downloads the
 * remote JS file on success. When no local path exists, the activity starts only after that check
 * succeeds, using the remote URL. scanCode and scanCodeNative store the JS callback in
 * scanCallback before a scan page opens, and onActivityResult answers it by request code.
 * backToPage instead hands an intent carrying optional passData to ActivityStackManager to return
 * to an earlier page.
 */
package com.dratalia.inspections.weex.Module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.inspections.R;
import com.dratalia.inspections.Utils.ComUtils;
import com.dratalia.inspections.weex.Utils.ActivityStackManager;
import com.dratalia.inspections.weex.Utils.PackageUtils;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.dratalia.inspections.weex.Utils.WXJsonMapConvert;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
action时间，供外部事件分发
 */

public class WXEventModule extends WXModule {
    //weex 监听BACK按钮回调
    public static final String DISABLE_BACK_PRESSED = "disable_back_pressed";
    public static final int RE_RENDER = 2018;
    /**
     * When params equals this value, it is not forwarded as "data", and the calling activity is
     * finished after the new page starts, the same as passing isFinish true.
     */
    public static final String LAUNCHFINISH = "shouldFinish";
    private static final String TAG = "WXEventModule";
    /**
     * The scan page opened by scanCodeNative also uses this code, so its result reaches
     * scanCallback in the same way as a CaptureActivity result.
     */
    private static final int scanRequestCode = 200;
    /**
     * Pages opened through openURL come back under this code, and their "passData" extra, when
     * set, is parsed as JSON in onActivityResult.
     */
    private static final int backDataRequestCode = 201;
    /**
     * Assigned only once camera permission is granted. A later scan overwrites it, so only the
     * most recent caller receives a scan result, and it is not cleared after being invoked.
     */
    private JSCallback scanCallback;

    /**
     * 打开新的url
     */
    @JSMethod
    public void openURL(String page, String params, boolean needBack, boolean isFinish) {
        // Always opens as a non-scan page, so any result comes back under backDataRequestCode.
        openUrl(page, params, needBack, isFinish, false);
    }

    @JSMethod
    public void backToPage(String page, String passData){
        Context context = mWXSDKInstance.getContext();
        String versionName = PackageUtils.getVersionName(context);
        // The lookup key joins the page name and the app version name with "$$", e.g. page "home"
        // and version "1.2" give "home$$1.2".
        String filePathWithPage = WXJSFileManager.getInstance().getFilePathWithPage(page+"$$"+versionName);
        Intent intent = new Intent();
        intent.putExtra("url",filePathWithPage);
        intent.setAction(page);
        // Uses the same extra key that onActivityResult reads under backDataRequestCode.
        if(passData!=null){
            intent.putExtra("passData",passData);
        }
        ActivityStackManager.getInstance().navigateUpTo(page,intent);
    }

    /**
     * 构建intent 传递到weexActivity
     * @param needback 是否需要监听手机back键的回调
     * @param isFinish 刷新 和 跳转之前告知关闭当前界面
     * @param page  page

     */
    private void openUrl(final String page, final String params, final boolean needback, final boolean isFinish, boolean isScanPage) {
        final Context context = mWXSDKInstance.getContext();
        // A null path means no local copy is known for this page, which sends control to the else
        // branch where the page opens only after the remote check succeeds.
        final String filePathWithPage = WXJSFileManager.getInstance().getFilePathWithPage(page);
        final Intent intent = new Intent(context, WXBaseActivity.class);
        if (filePathWithPage != null) {
            intent.putExtra("router", page);
            intent.putExtra("url", filePathWithPage);

            intent.putExtra("instanceId", mWXSDKInstance.getInstanceId());
            intent.putExtra(DISABLE_BACK_PRESSED, needback);
            if(isScanPage){
                intent.putExtra("needScanResult",true);
            }
            // The LAUNCHFINISH marker is a control value rather than page data, so it is kept out
            // of the "data" extra.
            if (!LAUNCHFINISH.equals(params)) {
                intent.putExtra("data", params);
            }

            Activity activity = (Activity) context;
            // Scan pages use scanRequestCode so onActivityResult routes their result to
            // scanCallback; every other page uses backDataRequestCode.
            activity.startActivityForResult(intent, isScanPage?scanRequestCode:backDataRequestCode);

            // Finishing happens only after startActivityForResult, so the new page is already
            // launched when the opener closes.
            if (LAUNCHFINISH.equals(params) || isFinish) {
                if (context instanceof Activity) {
                    activity.finish();
                }
            }
            // With a local file present, the page opens at once and the update check runs
            // afterwards, downloading the remote JS only when the check reports success; the page
            // already launched is not reloaded here.
            WXJSFileManager.getInstance().fileCheckUpdate(page, new WXJSFileManager.WXJSFileCallBack() {
                @Override
                public void httpResult(boolean isSuccess, String jsHttpUrl) {
                    if(isSuccess){
                        WXJSFileManager.getInstance().downLoadJSFile(jsHttpUrl,context);
                    }
                }
            });
        } else {
            // Without a local file, the intent is filled and started inside the callback, using
            // jsHttpUrl as both router and url. If the check fails, nothing opens and the JS
            // caller gets no signal.
            WXJSFileManager.getInstance().fileCheckUpdate(page, new WXJSFileManager.WXJSFileCallBack() {
                @Override
                public void httpResult(boolean isSuccess, String jsHttpUrl) {
                    if (isSuccess) {

                        intent.putExtra("router", jsHttpUrl);
                        intent.putExtra("url", jsHttpUrl);

                        intent.putExtra("instanceId", mWXSDKInstance.getInstanceId());
                        intent.putExtra(DISABLE_BACK_PRESSED, needback);
                        if(isScanPage){
                            intent.putExtra("needScanResult",true);
                        }
                        if (!LAUNCHFINISH.equals(params)) {
                            intent.putExtra("data", params);
                        }
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(intent, isScanPage?scanRequestCode:backDataRequestCode);

                        if (LAUNCHFINISH.equals(params) || isFinish) {
                            if (context instanceof Activity) {
                                activity.finish();
                            }
                        }
                        // The remote file is downloaded after the page has already been started
                        // from its URL.
                        WXJSFileManager.getInstance().downLoadJSFile(jsHttpUrl, context);
                    }
                }
            });

        }
    }

    /**
     * 扫码
     */
    @JSMethod
    public void scanCode(final JSCallback callback) {
        final Activity context = (Activity) mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }
        // Dexter requests CAMERA at runtime, and the scanner opens only from onPermissionGranted,
        // so a denial shows a toast and leaves the JS callback uncalled.
        Dexter.withActivity(context).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                Intent intent = new Intent(context, CaptureActivity.class);
                //扫描回调将放在onActivityResult进行处理
                context.startActivityForResult(intent, scanRequestCode);

                // onActivityResult reads this field when the CaptureActivity result arrives under
                // scanRequestCode.
                scanCallback = callback;
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                // Resumes the pending request after the toast, so the system permission dialog
                // still appears.
                if (null != token) token.continuePermissionRequest();
            }
        }).check();
    }


    @JSMethod
    public void scanCodeNative(final JSCallback callback) {
        final Activity context = (Activity) mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }
        Dexter.withActivity(context).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // Set before openUrl because, with no local scan page file, the page may only
                // start later from the update-check callback.
                scanCallback = callback;
                String page = ComUtils.reversePkg("com.qiyue.inspections",".");
                page = page + "'&~scan-qr";
                page = page + "'&~scan-qr$$" + PackageUtils.getVersionName(context);
                // The scan page is opened as a Weex page with isScanPage true, so its result goes
                // to the scanCallback set just above.
                openUrl(page, "", false, false,true);

            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                if (null != token) token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * 关闭本页面
     */
    @JSMethod
    public void back() {
        // Finishes the hosting activity without setting a result, so an opener waiting on
        // backDataRequestCode sees RESULT_CANCELED and fires nothing.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        activity.finish();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pages, including a scanner closed without a code, end here and leave callbacks
        // uncalled.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case scanRequestCode:
                if (scanCallback != null) {
                    // The scanned text is read from the "result" extra and passed to JS as a plain
                    // string.
                    scanCallback.invoke(data.getStringExtra("result"));
                }
                break;
            case backDataRequestCode:
                // The result is fired as the global event "PageData". Without "passData" no event
                // fires, and malformed JSON is only logged.
                String stringExtra = data == null ? null : data.getStringExtra("passData");
                if (stringExtra == null) {
                    break;
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(stringExtra);
                    HashMap<String, Object> map = WXJsonMapConvert.JsonObject2HashMap(jsonObject);
                    mWXSDKInstance.fireGlobalEventCallback("PageData",map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }
}
