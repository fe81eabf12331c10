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
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request, built by AndroidNetworking.get or post. getAsJSONObject and getAsString run it on
 * OkHttp's threads and deliver the reply, or an ANError for every failure (no connection, a
 * non-2xx reply, an unparsable reply, a bad or empty URL), on the main looper.
 */
public class ANRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    private final Request.Builder request;
    private final RuntimeException badRequest;

    private ANRequest(Builder builder) {
        Request.Builder request = null;
        RuntimeException badRequest = null;
        try {
            // url throws for a bad, empty or missing address
            request = new Request.Builder().url(builder.url);
            for (String[] header : builder.headers) request.addHeader(header[0], header[1]);
            if (builder.body != null) request.post(RequestBody.create(JSON, builder.body.toString()));
        } catch (RuntimeException e) {
            badRequest = e;
        }
        this.request = request;
        this.badRequest = badRequest;
    }

    /** Builds a GET, or a POST once a JSON body is added. */
    public static class Builder {
        private final String url;
        private final List<String[]> headers = new ArrayList<>();
        private JSONObject body;

        public Builder(String url) {
            this.url = url;
        }

        public Builder addJSONObjectBody(JSONObject jsonObject) {
            body = jsonObject;
            return this;
        }

        public Builder addHeaders(String key, String value) {
            headers.add(new String[]{key, value});
            return this;
        }

        /** OkHttp has no priorities: requests run in the order they are made. */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        execute(body -> {
            try {
                JSONObject json = new JSONObject(body);
                onMain(() -> listener.onResponse(json));
            } catch (JSONException e) {
                onMain(() -> listener.onError(new ANError("parseError: " + e.getMessage(), e)));
            }
        }, listener::onError);
    }

    public void getAsString(StringRequestListener listener) {
        execute(body -> onMain(() -> listener.onResponse(body)), listener::onError);
    }

    private void execute(Consumer<String> succeeded, Consumer<ANError> failed) {
        if (badRequest != null) {
            onMain(() -> failed.accept(new ANError("requestError: " + badRequest.getMessage(), badRequest)));
            return;
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMain(() -> failed.accept(new ANError("connectionError: " + e.getMessage(), e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String body = r.body().string();
                    if (r.isSuccessful()) succeeded.accept(body);
                    else onMain(() -> failed.accept(new ANError("responseFromServerError: HTTP " + r.code())));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
