/*
 * Rx consumer that ends a request by calling the fest callback with null; FestApiClient and
 * FetchItemConsumer use it as the error handler, so any failure reports no model.
 */
package com.bridania.master.api;

import io.reactivex.functions.Consumer;

final class CompleteCallbackConsumer implements Consumer {

    //region Fields
    private final FestApiClient.FestApiCallback callback;
    //endregion

    //region Constructor
    CompleteCallbackConsumer(FestApiClient.FestApiCallback callback) {
        this.callback = callback;
    }
    //endregion

    @Override
    public final void accept(Object o) throws Exception {
        notifyCallback(callback);
    }

    final static void notifyCallback(FestApiClient.FestApiCallback callback) throws Exception {
        callback.onComplete(null);
    }
}
