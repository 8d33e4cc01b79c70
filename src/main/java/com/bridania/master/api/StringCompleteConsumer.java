/*
 * Rx error consumer for package downloads that ignores the throwable and calls the string callback
 * with null, the same result a non-200 response gives.
 */
package com.bridania.master.api;

import io.reactivex.functions.Consumer;

final class StringCompleteConsumer implements Consumer {

    //region Fields
    private final FestApiClient.FestStringCallback callback;
    //endregion

    //region Constructor
    StringCompleteConsumer(FestApiClient.FestStringCallback callback) {
        this.callback = callback;
    }
    //endregion

    @Override
    public final void accept(Object o) throws Exception {
        notifyStringCallback(callback);
    }

    final static void notifyStringCallback(FestApiClient.FestStringCallback callback) throws Exception {
        callback.onComplete(null);
    }
}
