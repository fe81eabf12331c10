/*
 * Stand-in for a library not served by the registry: Fast Android Networking
 * (com.androidnetworking). Only the members this app calls are here; the HTTP work is handed on
 * to OkHttp 3.14.9.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Receives a text reply or the error, on the main thread.
 */
public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
