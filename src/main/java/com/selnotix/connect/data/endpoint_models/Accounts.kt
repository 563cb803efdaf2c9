/*
 * Gson models for an accounts response. The outer Accounts carries the status, message and account
 * items. The nested DapiAccount, with its Balance and Currency, is the shape the cache stores as
 * JSON. @SerializedName fixes the JSON key of each annotated field.
 */
package com.selnotix.connect.data.endpoint_models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Members marked internal are readable only inside this module, though Gson still fills them from
 * the response.
 */
data class Accounts(

    @SerializedName("hlAPIStep")
    internal val hlAPIStep: String?,

    @SerializedName("accounts")
    val accounts: List<AccountsItem>,

    @SerializedName("operationID")
    val operationID: String?,

    @SerializedName("status")
    internal val status: String,

    @SerializedName("success")
    internal val success: Boolean,

    @SerializedName("userInputs")
    internal val userInputs: List<UserInputsItem>?,

    @SerializedName("msg")
    val msg: String,

    @SerializedName("type")
    internal val type: String?

) {

    data class DapiAccount(

        @SerializedName("balance")
        val balance: Balance?,

        @SerializedName("currency")
        val currency: Currency?,

        @SerializedName("iban")
        val iban: String?,

        @SerializedName("id")
        val id: String?,

        @SerializedName("name")
        val name: String?,

        @SerializedName("number")
        val number: String?,

        @SerializedName("type")
        val type: String?,

        internal var lastRefreshedDate: String? = "",
        internal var isSelected: Boolean?

    ) : Serializable {
        /**
         * Balance and Currency implement Serializable because serializing a DapiAccount also
         * serializes these fields, and a non-serializable field would throw
         * NotSerializableException.
         */
        data class Balance(

            @SerializedName("accountNumber")
            val accountNumber: String,

            @SerializedName("amount")
            val amount: Double,

            @SerializedName("currency")
            val currency: Currency

        ) : Serializable

        /**
         * Currency appears both directly on DapiAccount and inside Balance.
         */
        data class Currency(

            @SerializedName("code")
            val code: String,

            @SerializedName("name")
            val name: String

        ) : Serializable

    }

}
