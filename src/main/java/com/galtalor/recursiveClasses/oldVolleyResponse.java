/*
 * Single-method callback taking a result string and its operation code, the same shape as
 * RequestHandler.ResponseListener.
 */
package com.galtalor.recursiveClasses;

public interface oldVolleyResponse {
    void onResponse(String result,String operation);
}
