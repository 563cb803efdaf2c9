/*
 * Builds a string from fixed-length prefixes of four identifiers and returns it encrypted with
 * AES, using a key and IV cut from that same string, or null if any step throws.
 */
package com.selnotix.connect.utils.crypto

import android.util.Log

internal object ComputedKeyGenerator {

    fun generateKeyUsing(accessCode: String, userID: String, bankID: String, connectionID: String): String? {
        val subAccessCode = if (accessCode.length > 5) accessCode.substring(0, 5) else null
        val subUserID = if (userID.length > 10) userID.substring(0, 10) else null
        val subBankID = if (bankID.length > 3) bankID.substring(0, 3) else null
        val subConnectionID = if (connectionID.length > 15) connectionID.substring(0, 15) else null

        // With every input above its length threshold the key has 5+10+3+15 = 33 characters,
        // enough for the 32-character substring below; an input at or under its threshold
        // contributes the text null instead.
        val key = "${subAccessCode}${subUserID}${subBankID}${subConnectionID}"

        return try {
            AESCryptoUtil.setSecretKey(key.substring(0, 32))
            AESCryptoUtil.setIV(key.substring(0, 16))
            AESCryptoUtil.encrypt(key)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("DapiError", "Encryption failed, operation aborted.")
            null
        }
    }

}
