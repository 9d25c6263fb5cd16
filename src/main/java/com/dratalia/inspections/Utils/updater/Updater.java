/*
 * Asks the server whether it offers a higher versionCode than the installed one and, if so, shows
 * a dialog on the activity set by initSelfUpdateSDK. Accepting downloads the APK into the app's
 * external Downloads directory and opens the package installer on it through a FileProvider URI.
 * The check and the download run on OkHttp threads, and only the dialog is moved onto the UI
 * thread. The single instance holds the activity and the permission flag, so initSelfUpdateSDK
 * must be called before checkUpdate, and setShouldRequestPermission before the user accepts.
 */
package com.dratalia.inspections.Utils.updater;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dratalia.inspections.Utils.HttpUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the update server for the newest version of the app and offers it on the activity given
 * to initSelfUpdateSDK. The server answers {"code": 0, "apk": {"versionCode": n, "url": "..."}}.
 */
public class Updater {

    private static Updater instance;
    private static String App_update_check_url = "https://api.inspections.example/v1/apk/android";
    private Activity activity;
    private boolean shouldRequestPermission = false;

    public static Updater get() {
        if (instance == null) {
            synchronized (Updater.class) {
                if (instance == null) {
                    instance = new Updater();
                }
            }
        }
        return instance;
    }

    private Updater() {
    }

    public void initSelfUpdateSDK(Activity activity) {
        this.activity = activity;
    }

    /** When set, the storage permission is asked for before the new version is downloaded. */
    public void setShouldRequestPermission(boolean shouldRequestPermission) {
        this.shouldRequestPermission = shouldRequestPermission;
    }

    public void checkUpdate() {
        final Activity activity = this.activity;
        // Without an activity from initSelfUpdateSDK, no request is sent at all.
        if (activity == null) {
            return;
        }
        HttpUtils.doGet(App_update_check_url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed before the status is checked, so a non-JSON body ends in
                    // the JSONException branch whatever the status code.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (response.code() != 200 || jsonObject.getInt("code") != 0) {
                        return;
                    }
                    JSONObject apk = jsonObject.getJSONObject("apk");
                    final String url = apk.getString("url");
                    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // Only a strictly higher versionCode is offered: in UpdaterTest a server value
                    // of 2 against the installed 1 shows the dialog, while 1 shows nothing.
                    if (apk.getInt("versionCode") > installed) {
                        // This callback runs on an OkHttp thread, so the dialog is built on the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                offerUpdate(activity, url);
                            }
                        });
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void offerUpdate(final Activity activity, final String url) {
        // The answer may arrive after the activity has started finishing; no dialog is shown then.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("发现新版本，是否更新？")
                .setNegativeButton("取消", null)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is read when the button is pressed, not when the dialog was
                        // built.
                        if (shouldRequestPermission) {
                            requestPermissionAndDownload(activity, url);
                        } else {
                            download(activity, url);
                        }
                    }
                }).show();
    }

    private void requestPermissionAndDownload(final Activity activity, final String url) {
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        download(activity, url);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(activity, "请前往设置打开存储权限", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Shows the hint but still continues the request so the system prompt
                        // appears; if it is then denied, the download never starts.
                        Toast.makeText(activity, "请前往设置打开存储权限", Toast.LENGTH_SHORT).show();
                        if (token != null) {
                            token.continuePermissionRequest();
                        }
                    }
                }).check();
    }

    private void download(final Activity activity, String url) {
        // The file name is the URL's last path segment, e.g. .../apk/inspections.apk gives
        // inspections.apk; a URL with no slash is used whole, since lastIndexOf gives -1 and the
        // substring starts at 0.
        final File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                url.substring(url.lastIndexOf("/") + 1));
        HttpUtils.downFile(url, apk.getPath(), new HttpUtils.HttpUtilCallback() {
            @Override
            public void callback(Boolean success) {
                // A failed download is dropped without notice; on success, install runs on the
                // OkHttp thread that wrote the file.
                if (success) {
                    install(activity, apk);
                }
            }
        });
    }

    private void install(Activity activity, File apk) {
        // The authority is the package name plus ".updater", which must match a FileProvider
        // declared for the app; UpdaterTest expects the path downloads/inspections.apk under it.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updater", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
