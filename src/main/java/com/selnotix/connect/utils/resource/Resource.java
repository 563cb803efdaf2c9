/*
 * Holds an operation's outcome as a status plus either data, a thrown error or a DapiError. Each
 * mutator sets status and fields in place and returns the same instance, so creation and filling
 * chain, as in new Resource<T>().success(data).
 */
package com.selnotix.connect.utils.resource;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selnotix.connect.data.models.DapiError;

public class Resource<T> {

    public enum ResourceStatus {
        CREATED,
        SUCCESS,
        ERROR,
        LOADING,
        COMPLETE
    }

    @NonNull
    private ResourceStatus status;
    @Nullable
    private T data;
    @Nullable
    private Throwable error;
    @Nullable
    private DapiError dapiError;

    /**
     * A new instance starts as CREATED with every field null; none of the methods here set LOADING
     * or COMPLETE.
     */
    public Resource() {
        this.status = ResourceStatus.CREATED;
        this.data = null;
        this.error = null;
        this.dapiError = null;
    }

    /**
     * Clears both error fields, so an instance reused after a failure reports only the new data.
     */
    public Resource<T> success(@NonNull T data) {
        this.status = ResourceStatus.SUCCESS;
        this.data = data;
        this.error = null;
        this.dapiError = null;
        return this;
    }

    public Resource<T> failure(@NonNull Throwable t) {
        this.status = ResourceStatus.ERROR;
        this.data = null;
        this.error = t;
        return this;
    }

    public Resource<T> failWithDapiError(@NonNull DapiError dapiError) {
        this.status = ResourceStatus.ERROR;
        this.data = null;
        this.dapiError = dapiError;
        return this;
    }
    @NonNull
    public ResourceStatus getStatus() { return status; }

    @Nullable
    public T getData() {
        return data;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    @Nullable
    public DapiError getDapiError() { return dapiError; }
}
