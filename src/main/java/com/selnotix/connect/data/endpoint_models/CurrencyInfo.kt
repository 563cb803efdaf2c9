/*
 * Gson reads a currency code and name into this model, which, unlike Currency, is not
 * Serializable.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName

data class CurrencyInfo(
        @SerializedName("code")val code: String = "",
        @SerializedName("name")val name: String = "",
    )
