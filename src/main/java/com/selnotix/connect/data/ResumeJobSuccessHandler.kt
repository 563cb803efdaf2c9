/*
 * Forwards each response body it is invoked with to the wrapped success callback, unchanged.
 */
package com.selnotix.connect.data

import okhttp3.ResponseBody

internal class ResumeJobSuccessHandler(
    private val onSuccess: (response: ResponseBody) -> Unit
) : (ResponseBody) -> Unit {
    override fun invoke(response: ResponseBody) {
        onSuccess(response)
    }
}
