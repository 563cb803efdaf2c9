/*
 * Adapts a response-body callback into an RxJava Consumer; a null body throws before the callback
 * runs.
 */
package com.selnotix.connect.data

import io.reactivex.functions.Consumer
import okhttp3.ResponseBody

internal class ResumeJobCallConsumer<T>(
    private val onSuccess: (response: ResponseBody) -> Unit
) : Consumer<ResponseBody> {
    override fun accept(t: ResponseBody?) {
        onSuccess(t!!)
    }
}
