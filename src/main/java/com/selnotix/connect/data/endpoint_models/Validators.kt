/*
 * Gson-mapped holder that pairs the createTransfer and createBeneficiary entries as non-null
 * Transfer and Beneficiary values.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class Validators(
    @SerializedName("createTransfer")
    val createTransfer: Transfer,
    @SerializedName("createBeneficiary")
    val createBeneficiary: Beneficiary
)
