/*
 * Sends a JSON POST asynchronously through one shared OkHttp client and delivers the outcome on
 * the activity's UI thread. A 2xx status goes to onResponse. Any other status, or a network
 * failure, goes to onError, and every callback passes id 0.
 */
package io.dcloud.uniplugin.comutil;

import android.app.Activity;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON POST，结果在 activity 的主线程回调
 */
public class HttpClientUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client is shared by every call, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void post(String url, String json, final Activity activity, final StringCallback callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                activity.runOnUiThread(() -> callback.onError(call, e, 0));
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                final int code = response.code();
                // The body is read in full and the response closed on OkHttp's thread, so the UI
                // callback gets only plain values.
                final String body = response.body().string();
                response.close();
                activity.runOnUiThread(() -> {
                    if (code >= 200 && code < 300) {
                        callback.onResponse(body, 0);
                    } else {
                        // For example, a 404 arrives as an IOException with the message "HTTP 404:
                        // " followed by the body.
                        callback.onError(call, new IOException("HTTP " + code + ": " + body), 0);
                    }
                });
            }
        });
    }
}
