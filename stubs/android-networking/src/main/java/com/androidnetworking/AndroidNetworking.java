/*
 * Stand-in for a library not served by the registry: Fast Android Networking
 * (com.androidnetworking). Only the members this app calls are here; the HTTP work is handed on
 * to OkHttp 3.14.9.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Entry point: AndroidNetworking.get(url) or post(url) gives a builder, build() the request.
 */
public class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(url);
    }
}
