/*
 * Receives the parsed result of an HTTP call, or a NetworkException carrying its error code.
 */
package com.belrelia.sdk.core.events;

import com.belrelia.sdk.core.exceptions.NetworkException;

public interface HttpClientCallback {

    void onSuccess(Object result);

    void onFailure(NetworkException e);
}
