/*
 * Holds the remarks requirement for one transfer kind in Transfer.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class TransferValidation(
    @SerializedName("remarks")
    val remarks: ValidationRequirement
)
