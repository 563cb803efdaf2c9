/*
 * Describes a failure by type, message and domain, with optional job ID, title and beneficiary
 * cool-down period; the companion holds string constants named for error types and domains.
 */
package com.selnotix.connect.data.models

import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import java.io.Serializable

/**
 * type, msg and domain must be given but may be null. Java serialization fails if a non-null
 * coolDownPeriod's class is not Serializable.
 */
data class DapiError(
    var type: String?,
    var msg: String?,
    var domain: String?,
    var jobID: String? = null,
    var title: String? = null,
    var coolDownPeriod: BeneficiaryCoolDownPeriod? = null
) : Serializable {
    companion object {
        const val USER_CANCELLED = "USER_CANCELLED"
        const val LOCAL_STORE_ERROR = "LOCAL_STORE_ERROR"
        const val INVALID_USER_ID_ERROR = "INVALID_USER_ID_ERROR"
        const val API_ERROR = "API_ERROR"
        const val INVALID_PARAMS_ERROR = "INVALID_PARAMS_ERROR"
        const val UNKNOWN_ERROR = "UNKNOWN_ERROR"
        /**
         * The constant name and value differ; compare against the constant, not its name.
         */
        const val UNSUPPORTED_BENEFICIARY_TYPE = "UNSUPPORTED_BENEFICIARY"
        const val INVALID_PARAM_TYPE = "INVALID_PARAM"
        const val DAPI_PAYMENT_ERROR_DOMAIN = "com.selnotix.external"
        const val DAPI_CONNECT_ERROR_DOMAIN = "com.selnotix.connect"
        const val DAPI_AUTOFLOW_ERROR_DOMAIN = "com.selnotix.autoflow"
        const val INVALID_BENEFICIARY_INFO = "INVALID_BENEFICIARY_INFO"
    }
}
