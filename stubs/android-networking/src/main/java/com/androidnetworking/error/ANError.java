/*
 * Stand-in for a library not served by the registry: Fast Android Networking
 * (com.androidnetworking). Only the members this app calls are here; the HTTP work is handed on
 * to OkHttp 3.14.9.
 */
package com.androidnetworking.error;

/**
 * Any failure of a request: no connection, a non-2xx reply, an unparsable reply or a bad URL.
 */
public class ANError extends Exception {

    private static final long serialVersionUID = 1L;

    public ANError(String message) {
        super(message);
    }

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
