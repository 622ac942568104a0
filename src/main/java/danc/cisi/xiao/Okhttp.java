/*
 * Runs GET requests on one shared OkHttp client and hands every result to an Objectcallback on the
 * main thread. A 2xx answer gives its body to onSuccess, and any other status gives the status
 * code and body to onFailure. A transport or body-read error gives -1 with the exception text, and
 * get2 just forwards to get.
 */
package danc.cisi.xiao;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步 GET 请求，结果回到主线程
 */
public class Okhttp {

    private static final OkHttpClient sClient = new OkHttpClient();

    public interface Objectcallback {

        void onSuccess(String st);

        void onFailure(int code, String errst);
    }

    public static void get(String url, Map<String, String> map, final Objectcallback callback) {
        // A malformed url throws here, on the caller's thread, before any callback.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Values are percent-encoded, so {"q": "a b"} adds ?q=a%20b; a null map adds
                // nothing.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(builder.build()).build();
        // Results come back on the main looper whatever thread called get.
        final Handler handler = new Handler(Looper.getMainLooper());
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(-1, String.valueOf(e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final boolean ok = response.isSuccessful();
                final String body;
                try {
                    // The body is read here on OkHttp's worker thread, so the main-thread callback
                    // only receives a finished string.
                    body = response.body().string();
                } catch (IOException e) {
                    // A failed read takes the same path as a network failure, so the callback gets
                    // -1.
                    onFailure(call, e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.onSuccess(body);
                        } else {
                            callback.onFailure(code, body);
                        }
                    }
                });
            }
        });
    }

    public static void get2(String url, Map<String, String> map, Objectcallback callback) {
        get(url, map, callback);
    }
}
