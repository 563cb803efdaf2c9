/*
 * Mutable holder of a beneficiary's bank and contact details, all nullable; Java serialization of
 * an instance succeeds only if the address object is serializable too.
 */
package com.selnotix.connect.data.models

import java.io.Serializable

class DapiBeneficiary(
        var address: LinesAddress?,
        var accountNumber: String?,
        var name: String?,
        var bankName: String?,
        var swiftCode: String?,
        var iban: String?,
        var country: String?,
        var branchAddress: String?,
        var branchName: String?,
        var phoneNumber: String?) : Serializable
