/*
 * Defines the single callback that ApiClient calls once per request, with the success flag, any
 * transport error and the response.
 */
package com.garmevel.sdk.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import retrofit2.Response;

public abstract class ApiCallback<T> {

    public ApiCallback() {}

    public abstract void onResult(boolean successful, @Nullable Throwable error, @NonNull Response<T> response);

}
