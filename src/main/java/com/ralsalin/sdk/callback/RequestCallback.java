/*
 * Receives the body of a request, or null when it failed or did not answer 200.
 */
package com.ralsalin.sdk.callback;

public interface RequestCallback {
    void getResult(String data);
}
