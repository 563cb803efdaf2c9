/*
 * Wraps each success or failure in a fresh Resource and posts it through the inherited postValue,
 * so every posted value carries just one of data, error or DapiError.
 */
package com.selnotix.connect.utils.resource;

import com.selnotix.connect.data.models.DapiError;

public class EventLiveData<T> extends ResourceLiveData<Resource<T>> {

    public void postFailure(Throwable throwable) {
        postValue(new Resource<T>().failure(throwable));
    }

    public void postDapiFailure(DapiError error) {
        postValue(new Resource<T>().failWithDapiError(error));
    }

    public void postSuccess(T data) {
        postValue(new Resource<T>().success(data));
    }
}
