/*
 * Exposes payment operations by forwarding each call to a lazily built DapiApiClient, adding the
 * stored userID and relaying results through the caller's onSuccess and onFailure lambdas. Both ID
 * checks run on use rather than at construction.
 */
package com.selnotix.connect.core.base

import android.app.Application
import com.selnotix.connect.callbacks.DapiApiClient
import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError

class DapiPaymentClient(
    private val application: Application,
    private val configurations: DapiConfigurations,
    private val userID: String?,
    private val clientUserID: String?,
) {
    /**
     * Built on the first call, which throws IllegalStateException when neither the constructor
     * nor the configurations supply a clientUserID.
     */
    private val client by lazy { DapiApiClient(application, getClientUserID(), configurations) }

    /**
     * The constructor value takes precedence over the configurations value. If both are null,
     * error() throws IllegalStateException.
     */
    private fun getClientUserID(): String {
        return clientUserID ?: configurations.clientUserID ?: error("You have to set a clientUserID")
    }

    /**
     * Checked on every call, so an instance built without a userID fails only when a payment
     * method runs.
     */
    private fun getUserID(): String {
        return userID ?: error("You have to set a userID")
    }

    /**
     * The receiver client is evaluated before its arguments, so a missing clientUserID throws
     * before a missing userID is checked.
     */
    fun getBeneficiaries(onSuccess: (GetBeneficiaries) -> Unit, onFailure: (DapiError) -> (Unit)) {
        client.getBeneficiaries(getUserID(), { onSuccess(it) }, { onFailure(it) })
    }

    fun createBeneficiary(beneficiaryInfo: DapiBeneficiaryInfo, onSuccess: (CreateBeneficiary) -> Unit, onFailure: (DapiError) -> (Unit)) {
        client.createBeneficiary(getUserID(), beneficiaryInfo, { onSuccess(it) }, { onFailure(it) })
    }

    /**
     * Receiver and sender strings followed by the amount select a transfer to an existing
     * beneficiary identified by receiverID.
     */
    fun createTransfer(
        receiverID: String,
        senderID: String,
        amount: Double,
        remark: String?,
        onSuccess: (CreateTransfer) -> Unit,
        onFailure: (DapiError) -> (Unit)
    ) {

        client.createTransfer(getUserID(), receiverID, senderID, amount, remark, { onSuccess(it) }, { onFailure(it) })
    }

    fun createTransfer(
        iban: String,
        name: String,
        senderID: String,
        amount: Double,
        remark: String?,
        onSuccess: (CreateTransfer) -> Unit,
        onFailure: (DapiError) -> (Unit)
    ) {
        client.createIbanTransfer(getUserID(), iban, name, senderID, amount, remark, { onSuccess(it) }, { onFailure(it) })
    }

    /**
     * Overloads are chosen by parameter order: three Strings and then Double selects the IBAN
     * transfer, while String, String, Double, String selects this one. Swapping amount and
     * senderID therefore changes which endpoint runs.
     */
    fun createTransfer(
        accountNumber: String,
        name: String,
        amount: Double,
        senderID: String,
        remark: String?,
        onSuccess: (CreateTransfer) -> Unit,
        onFailure: (DapiError) -> (Unit)
    ) {

        client.createAccountNumberTransfer(getUserID(), accountNumber, name, amount, senderID, remark, { onSuccess(it) }, { onFailure(it) })
    }
}
