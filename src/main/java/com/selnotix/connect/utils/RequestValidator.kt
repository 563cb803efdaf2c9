package com.selnotix.connect.utils

import android.util.Log
import com.selnotix.connect.data.endpoint_models.BeneficiaryValidation
import com.selnotix.connect.data.endpoint_models.TransferValidation
import com.selnotix.connect.data.endpoint_models.ValidationRequirement
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiError

/**
 * RequestValidator is a utility class that provides methods to validate and truncate beneficiary information and transfer details.
 * It checks against the allowed characters and maximum lengths defined in the validation criteria.
 */
internal object RequestValidator {

    /**
     * Validates and truncates a given string value based on the provided validation criteria.
     * If the string exceeds the maximum length, it will be truncated.
     * It also checks that the string contains only allowed characters.
     * 
     * @param value The string value to validate and potentially truncate.
     * @param validation The validation criteria containing required status and length.
     * @param setTruncatedValue A lambda function to handle the truncated value.
     * @return True if the value is valid, false otherwise.
     */
    private fun validateAndTruncate(
        value: String?,
        validation: ValidationRequirement?,
        setTruncatedValue: (String) -> Unit
    ): Boolean {
        var isValid = true

        // A missing requirement, or one that is neither required nor optional, accepts any value
        // unchecked.
        if (validation != null) {
            if (validation.required || validation.optional) {
                // A null value passes even when the field is marked required.
                if (value == null) {
                    isValid = true
                } else if ((validation.required || validation.optional) && !Regex(validation.allowedCharacters).matches(value)) {
                    isValid = false
                } else {
                    val maxLength = validation.length
                    if (value.length <= maxLength) {
                        isValid = true
                    } else {
                        // Truncating still returns false, so callers see the field as invalid even
                        // when a shortened value is handed back. maxOf clamps a negative length to
                        // 0 so substring cannot throw. Example: length 5 and "ABCDEFG" give
                        // "ABCDE" and false.
                        setTruncatedValue(value.substring(0, maxOf(maxLength, 0)))
                        isValid = false
                    }
                }
            } else {
                isValid = true
            }
        } else {
            isValid = true
        }

        return isValid
    }

    /**
     * Validates the beneficiary information against the provided validation criteria.
     * It checks each field of the DapiBeneficiaryInfo and truncates values if necessary.
     * 
     * @param beneficiaryInfo The beneficiary information to validate.
     * @param validationInfo The validation criteria to apply.
     * @param allowValueOverride Whether to allow overriding the original values with truncated versions.
     * @return A pair containing a boolean indicating validity and the updated DapiBeneficiaryInfo.
     */
    internal fun validateBeneficiary(
        beneficiaryInfo: DapiBeneficiaryInfo?,
        validationInfo: BeneficiaryValidation?,
        allowValueOverride: Boolean,
    ): Pair<Boolean, DapiBeneficiaryInfo?> {
        var isValid = true

        var addressLine1Truncated: String? = null
        var addressLine2Truncated: String? = null
        var addressLine3Truncated: String? = null
        var branchAddressTruncated: String? = null
        var branchNameTruncated: String? = null
        var countryTruncated: String? = null
        var nameTruncated: String? = null
        var phoneNumberTruncated: String? = null
        var swiftCodeTruncated: String? = null

        // Every field is validated before the results are combined, with no short-circuit. This
        // way each over-long field gets its truncated value and its own log line.
        val addressLine1Valid = validateAndTruncate(beneficiaryInfo?.linesAddress?.line1, validationInfo?.address?.line1) { addressLine1Truncated = it }
        val addressLine2Valid = validateAndTruncate(beneficiaryInfo?.linesAddress?.line2, validationInfo?.address?.line2) { addressLine2Truncated = it }
        val addressLine3Valid = validateAndTruncate(beneficiaryInfo?.linesAddress?.line3, validationInfo?.address?.line3) { addressLine3Truncated = it }
        val branchAddressValid = validateAndTruncate(beneficiaryInfo?.branchAddress, validationInfo?.branchAddress) { branchAddressTruncated = it }
        val branchNameValid = validateAndTruncate(beneficiaryInfo?.branchName, validationInfo?.branchName) { branchNameTruncated = it }
        val countryValid = validateAndTruncate(beneficiaryInfo?.country, validationInfo?.country) { countryTruncated = it }
        val nameValid = validateAndTruncate(beneficiaryInfo?.name, validationInfo?.name) { nameTruncated = it }
        val phoneNumberValid = validateAndTruncate(beneficiaryInfo?._phoneNumber, validationInfo?.phoneNumber) { phoneNumberTruncated = it }
        val swiftCodeValid = validateAndTruncate(beneficiaryInfo?.swiftCode, validationInfo?.swiftCode) { swiftCodeTruncated = it }

        // With override on, truncated values are written into the caller's beneficiaryInfo in
        // place, and the returned pair holds that same instance. With override off, the object is
        // left as it was.
        addressLine1Truncated?.let { if (allowValueOverride) beneficiaryInfo?.linesAddress?.line1 = it }
        addressLine2Truncated?.let { if (allowValueOverride) beneficiaryInfo?.linesAddress?.line2 = it }
        addressLine3Truncated?.let { if (allowValueOverride) beneficiaryInfo?.linesAddress?.line3 = it }
        branchAddressTruncated?.let { if (allowValueOverride) beneficiaryInfo?.branchAddress = it }
        branchNameTruncated?.let { if (allowValueOverride) beneficiaryInfo?.branchName = it }
        countryTruncated?.let { if (allowValueOverride) beneficiaryInfo?.country = it }
        nameTruncated?.let { if (allowValueOverride) beneficiaryInfo?.name = it }
        phoneNumberTruncated?.let { if (allowValueOverride) beneficiaryInfo?._phoneNumber = it }
        swiftCodeTruncated?.let { if (allowValueOverride) beneficiaryInfo?.swiftCode = it }

        // A truncated field keeps this false even when its shortened value was applied by the
        // override.
        isValid = addressLine1Valid &&
                addressLine2Valid &&
                addressLine3Valid &&
                branchAddressValid &&
                branchNameValid &&
                countryValid &&
                nameValid &&
                phoneNumberValid &&
                swiftCodeValid

        // These only log; the failure reaches the caller solely through the boolean in the
        // returned pair.
        if (!addressLine1Valid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid address line1", null, null).toString())
        if (!addressLine2Valid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid address line2", null, null).toString())
        if (!addressLine3Valid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid address line3", null, null).toString())
        if (!branchAddressValid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid branchAddress", null, null).toString())
        if (!branchNameValid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid branchName", null, null).toString())
        if (!countryValid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid country", null, null).toString())
        if (!nameValid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid name", null, null).toString())
        if (!phoneNumberValid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid phoneNumber", null, null).toString())
        if (!swiftCodeValid) Log.e("DapiError", DapiError("INVALID_PARAM", "Invalid swiftCode", null, null).toString())

        return Pair(isValid, beneficiaryInfo)
    }

    /**
     * Validates the remarks in the transfer against the provided validation criteria.
     * It truncates the remarks if necessary.
     * 
     * @param remarks The remarks to validate.
     * @param validationInfo The validation criteria to apply.
     * @param allowValueOverride Whether to allow overriding the original values with truncated versions.
     * @return A pair containing a boolean indicating validity and the updated remarks.
     */
    internal fun validateTransfer(
        remarks: String?,
        validationInfo: TransferValidation?,
        allowValueOverride: Boolean,
    ): Pair<Boolean, String?> {
        var truncatedRemarks: String? = null

        val result = validateAndTruncate(remarks, validationInfo?.remarks) { truncatedRemarks = it }
        // The truncated remarks are returned only when override is allowed. Otherwise the original
        // remarks come back, and the flag is still false if they were too long.
        truncatedRemarks?.let { if (allowValueOverride) return Pair(result, it) }
        return Pair(result, remarks)
    }
}
