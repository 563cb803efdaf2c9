package com.selnotix.connect.utils.resource;

import androidx.lifecycle.MutableLiveData;

/**
 * The LiveData that EventLiveData posts its Resources through.
 */
public class ResourceLiveData<T> extends MutableLiveData<T> {
}
