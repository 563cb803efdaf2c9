package com.selnotix.connect.data.models

data class DapiBeneficiaryInfo(
    var linesAddress: LinesAddress?,

    var accountNumber: String?,

    var name: String?,

    var bankName: String?,

    var swiftCode: String?,

    var iban: String?,

    var country: String?,


    var branchAddress: String?,


    var branchName: String?,

    private var phoneNumber: String? = null,

    ) {

    // Replaces the UAE international prefix ("+971" or "00971") with the local "0".
    var _phoneNumber: String?
        get() {
            phoneNumber ?: return null

            // Only a leading prefix counts.
            val countyCode = when {
                phoneNumber!!.startsWith("+971") -> "+971"
                phoneNumber!!.startsWith("00971") -> "00971"
                else -> null
            }

            // Only the leading prefix is replaced: "+971501234567" becomes "0501234567". Numbers
            // with neither code come back unchanged.
            return countyCode?.let { "0" + phoneNumber!!.removePrefix(it) } ?: phoneNumber
        }

        set(value) {
            phoneNumber = value
        }

}
