/*
 * Receives a response body as text, with its request's HTTP status.
 */
package com.zendabex.util.uri;

public interface UriLoaderListener {
    void onResult(String result, int status);
}
