/*
 * Wraps one shared OkHttpClient: doGet sends an asynchronous GET whose Callback runs on an OkHttp
 * worker thread, and downFile builds on it to stream a response body to a file and report the
 * outcome as a Boolean.
 */
package com.dratalia.inspections.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    /**
     * One client serves all requests, so its connection pool and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface HttpUtilCallback {
        void callback(Boolean success);
    }

    public static void doGet(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Saves the body of url to path. The callback gets true once the file is written, false on any
     * failure.
     */
    public static void downFile(String url, final String path, final HttpUtilCallback callback) {
        doGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.callback(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read here, so the response is closed to release its
                // connection.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.callback(false);
                    return;
                }
                // The file is overwritten, not appended; both streams close before the outcome is
                // reported, and a failure while closing also reports false.
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(new File(path))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.callback(false);
                    return;
                }
                callback.callback(true);
            }
        });
    }
}
