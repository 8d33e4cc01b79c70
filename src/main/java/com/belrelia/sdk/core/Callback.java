/*
 * Receives the outcome of an asynchronous call, either a response object or an exception.
 */
package com.belrelia.sdk.core;

public interface Callback {

    void onSuccess(Object response);

    void onFailure(Exception ex);
}
