/*
 * Stand-in for a library not served by the registry: Fast Android Networking
 * (com.androidnetworking). Only the members this app calls are here; the HTTP work is handed on
 * to OkHttp 3.14.9.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One request, built by AndroidNetworking.get or post. getAsJSONObject and getAsString enqueue it
 * on OkHttp's own threads and deliver the reply, or an ANError for every failure (no connection,
 * a non-2xx reply, an unparsable reply, a bad or empty URL), on the main looper, never before
 * the call returns.
 */
public class ANRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client;

    private final String method;
    private final String url;
    private final List<String[]> headers;
    private final JSONObject jsonBody;
    private final Priority priority;

    private ANRequest(String method, String url, List<String[]> headers, JSONObject jsonBody, Priority priority) {
        this.method = method;
        this.url = url;
        this.headers = new ArrayList<>(headers);
        this.jsonBody = jsonBody;
        this.priority = priority;
    }

    public Priority getPriority() {
        return priority;
    }

    public static class GetRequestBuilder {
        private final String url;
        private final List<String[]> headers = new ArrayList<>();
        private Priority priority = Priority.MEDIUM;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addHeaders(String key, String value) {
            headers.add(new String[]{key, value});
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, headers, null, priority);
        }
    }

    public static class PostRequestBuilder {
        private final String url;
        private final List<String[]> headers = new ArrayList<>();
        private Priority priority = Priority.MEDIUM;
        private JSONObject jsonBody;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            this.jsonBody = jsonObject;
            return this;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.add(new String[]{key, value});
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("POST", url, headers, jsonBody, priority);
        }
    }

    // Delivers the reply parsed as a JSON object; a reply that is not one reaches onError
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Reply() {
            @Override
            void succeeded(String body) {
                final JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException | RuntimeException e) {
                    failed(new ANError("parseError: " + detail(e), e));
                    return;
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(json);
                    }
                });
            }

            @Override
            void failed(final ANError error) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    // Delivers the reply as text
    public void getAsString(final StringRequestListener listener) {
        execute(new Reply() {
            @Override
            void succeeded(final String body) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(body);
                    }
                });
            }

            @Override
            void failed(final ANError error) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    private abstract static class Reply {
        abstract void succeeded(String body);

        abstract void failed(ANError error);
    }

    private void execute(final Reply reply) {
        final Call call;
        try {
            // Request.Builder.url throws IllegalArgumentException for a bad or empty URL and
            // NullPointerException for none; addHeader throws for a bad header
            Request.Builder builder = new Request.Builder().url(url);
            for (String[] header : headers) {
                builder.addHeader(header[0], header[1]);
            }
            if ("POST".equals(method)) {
                String body = jsonBody != null ? jsonBody.toString() : "";
                builder.post(RequestBody.create(JSON, body));
            } else {
                builder.get();
            }
            call = client().newCall(builder.build());
        } catch (RuntimeException e) {
            reply.failed(new ANError("requestError: " + detail(e), e));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reply.failed(new ANError("connectionError: " + detail(e), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        reply.failed(new ANError("responseFromServerError: HTTP " + r.code()));
                        return;
                    }
                    ResponseBody body = r.body();
                    reply.succeeded(body != null ? body.string() : "");
                } catch (IOException | RuntimeException e) {
                    reply.failed(new ANError("connectionError: " + detail(e), e));
                }
            }
        });
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String detail(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
