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

            // Matches anywhere in the string, and "+971" is tested first, so it wins when both
            // appear.
            val countyCode = when {
                phoneNumber!!.contains("+971") -> "+971"
                phoneNumber!!.contains("00971") -> "00971"
                else -> null
            }

            // Every occurrence is replaced, not only a leading one: "+971501234567" becomes
            // "0501234567". Numbers with neither code come back unchanged.
            return countyCode?.let { phoneNumber!!.replace(it, "0") } ?: phoneNumber
        }

        set(value) {
            phoneNumber = value
        }

}
