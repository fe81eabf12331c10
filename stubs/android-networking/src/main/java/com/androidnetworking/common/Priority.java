/*
 * Stand-in for a library not served by the registry: Fast Android Networking
 * (com.androidnetworking). Only the members this app calls are here; the HTTP work is handed on
 * to OkHttp 3.14.9.
 */
package com.androidnetworking.common;

/**
 * Request priority. OkHttp has no priorities, so the stand-in keeps it only as a label.
 */
public enum Priority {
    IMMEDIATE
}
