/*
 * Receives a request outcome: the response body with its token on success, or a DapiError on
 * failure.
 */
package com.selnotix.connect.callback;

import com.selnotix.connect.data.models.DapiError;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

public interface ResponseCallback {
    void onResponse(@NotNull ResponseBody result, @NotNull String token);
    void onError(@NotNull DapiError error);
}
