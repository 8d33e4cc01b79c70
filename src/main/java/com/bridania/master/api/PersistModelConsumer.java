package com.bridania.master.api;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Starts saving the parsed model in the background and reports it to the callback straight away.
 */
final class PersistModelConsumer implements Consumer {

    //region Fields
    private final FestApiClient apiClient;
    private final int appId;
    private final FestApiClient.FestApiCallback callback;
    //endregion

    //region Constructor
    PersistModelConsumer(FestApiClient apiClient, int appId, FestApiClient.FestApiCallback callback) {
        this.apiClient = apiClient;
        this.appId = appId;
        this.callback = callback;
    }
    //endregion

    @Override
    public final void accept(Object createdModel) {
        final FestModel model = (FestModel) createdModel;
        // A failed save is dropped here; the callback never learns whether the save worked.
        Completable.fromAction(() -> {
            apiClient.persistModel(model, appId);
        })
                .subscribeOn(Schedulers.newThread())
                .subscribe(() -> { }, error -> { });
        // Runs before the save finishes, so a database read here may not yet see the row; the
        // model may be null.
        callback.onComplete(model);
    }
}
