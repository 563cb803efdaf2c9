/*
 * Parses a raw JSON beneficiaries response into GetBeneficiaries with Gson and passes the result
 * to onSuccess.
 */
package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.google.gson.Gson

internal class BeneficiariesResponseHandler(private val onSuccess: (GetBeneficiaries) -> Unit) : (String) -> Unit {

    override fun invoke(response: String) {
        onSuccess(Gson().fromJson(response, GetBeneficiaries::class.java))
    }
}
