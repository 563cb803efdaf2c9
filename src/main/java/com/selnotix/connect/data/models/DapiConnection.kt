/*
 * Holds one bank connection's user and bank identifiers, bank names, sub-accounts, beneficiary
 * cool-down and pending-beneficiary details as a single data value.
 */
package com.selnotix.connect.data.models

import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.endpoint_models.Validators

/**
 * Five fields are var and can be reassigned after construction, which changes equals and hashCode
 * results; validators is the only field that may be null.
 */
data class DapiConnection(
    val clientUserID: String,
    val userID: String,
    val bankID: String,
    var swiftCode: String,
    var country: String,
    val shortBankName: String,
    val fullBankName: String,
    var subAccounts: List<AccountsItem>,
    var coolDownPeriod: BeneficiaryCoolDownPeriod,
    var isCreateBeneficiaryRequired: Boolean,
    val pendingBeneficiaries: List<InternalDapiConnection.PendingBeneficiary>,
    val validators: Validators?
)
