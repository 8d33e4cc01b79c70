package com.bridania.master.api;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Handles the raw item string: empty results report null, others are parsed off the main thread
 * and then persisted; an item that cannot be parsed reports null.
 */
final class FetchItemConsumer implements Consumer {

    //region Fields
    private final FestApiClient apiClient;
    private final FestApiClient.FestApiCallback callback;
    private final String modelName;
    private final int appId;
    //endregion

    //region Constructor
    FetchItemConsumer(FestApiClient apiClient, FestApiClient.FestApiCallback callback, String modelName, int appId) {
        this.apiClient = apiClient;
        this.callback = callback;
        this.modelName = modelName;
        this.appId = appId;
    }
    //endregion

    @Override
    public final void accept(Object s) {
        final String response = (String) s;

        // The literal text "null" is what the API returns for a missing item.
        if (response == null || response.equals("null") || response.isEmpty()) {
            callback.onComplete(null);
        } else {
            Observable.fromCallable(() -> apiClient.createModelFromJson(modelName, response))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PersistModelConsumer(apiClient, appId, callback),
                            new CompleteCallbackConsumer(callback));
        }
    }
}
