/*
 * Carries one API call's operation, user secret, connection, request and MFA bodies, and the
 * callbacks that report its result.
 */
package com.selnotix.connect.data.models

import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.utils.ApiOperation

/**
 * onFailure receives a DapiError; onNext defaults to null, so callers may omit it.
 */
internal data class DapiRequest<T>(
    val jobName: ApiOperation,
    val userSecret: String,
    val connection: InternalDapiConnection,
    val body: HashMap<String, Any>,
    val mfaBody: HashMap<String, String>,
    val onSuccess: (T) -> Unit,
    val onFailure: (DapiError) -> Unit,
    val onNext: ((Pair<GetBalance, AccountsItem>) -> Unit)? = null
)
