/*
 * Rx success consumer for form posts that ignores the response and calls onFinished, so any
 * successful HTTP response, whatever its status code, counts as finished.
 */
package com.bridania.master.api;

import io.reactivex.functions.Consumer;

final class FormFinishConsumer implements Consumer {

    //region Fields
    private final FestApiClient.OnFormSubmitListener listener;
    //endregion

    //region Constructor
    FormFinishConsumer(FestApiClient.OnFormSubmitListener listener) {
        this.listener = listener;
    }
    //endregion

    @Override
    public final void accept(Object s) throws Exception {
        notifyFormListener(listener);
    }

    final static void notifyFormListener(FestApiClient.OnFormSubmitListener listener) throws Exception {
        listener.onFinished();
    }
}
