/*
 * Callback contract reporting either a raw ResponseBody with a job name, or a DapiError.
 */
package com.selnotix.connect.mfa

import com.selnotix.connect.data.models.DapiError
import okhttp3.ResponseBody

interface ResumeJobCallback {
    fun onSuccess(response: ResponseBody, jobName: String)

    fun onFailure(dapiError: DapiError)
}
