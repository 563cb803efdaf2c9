package com.selnotix.connect.utils.helpers

import android.util.Log
import com.selnotix.connect.data.models.DapiError
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Hands the Dapi path's failures to their onFailure callbacks as DapiErrors, logging each one.
 */
internal class ErrorProcessor {

    /**
     * A server error (HttpException) carries its type, msg and jobID in the JSON body; any
     * other throwable becomes UNKNOWN_ERROR.
     */
    fun returnErrorCallback(error: Throwable, onFailure: (DapiError) -> Unit) {
        var dapiError = DapiError("UNKNOWN_ERROR", error.message ?: "Something went wrong while performing the request", null)
        if (error is HttpException) {
            try {
                val body = JSONObject(error.response()?.errorBody()?.string().orEmpty())
                dapiError = DapiError(
                    body.optString("type", "UNKNOWN_ERROR"),
                    body.optString("msg", "Something went wrong while performing the request"),
                    DapiError.DAPI_CONNECT_ERROR_DOMAIN,
                    body.optString("jobID").ifEmpty { body.optString("operationID").ifEmpty { null } }
                )
            } catch (e: JSONException) {
                // A body that is not JSON leaves the UNKNOWN_ERROR above.
            }
        }
        returnErrorCallback(dapiError, onFailure)
    }

    fun returnErrorCallback(error: DapiError, onFailure: (DapiError) -> Unit) {
        logDapiError(error)
        onFailure(error)
    }

    fun logDapiError(error: DapiError) {
        Log.e("DapiError", error.toString())
    }
}
