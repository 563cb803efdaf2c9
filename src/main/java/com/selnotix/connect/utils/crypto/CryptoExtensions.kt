/*
 * Top-level wrappers: the keystore pair delegates to KeyStoreEncryptionUtils, while the AES pair
 * loads AESCryptoUtil's shared key and IV from one string before each call.
 */
package com.selnotix.connect.utils.crypto

import android.content.Context

internal fun keyStoreEncrypt(context: Context, token: String): String? {
    return KeyStoreEncryptionUtils.encrypt(context, token)
}

internal fun keyStoreDecrypt(context: Context, token: String): String? {
    return KeyStoreEncryptionUtils.decrypt(context, token)
}

/**
 * key needs at least 32 characters; the IV is its first 16, so encryption and decryption must be
 * given the same key.
 */
internal fun aesEncrypt(key: String, userSecret: String): String {
    AESCryptoUtil.setSecretKey(key.substring(0, 32))
    AESCryptoUtil.setIV(key.substring(0, 16))
    return AESCryptoUtil.encrypt(userSecret)
}

internal fun aesDecrypt(key: String, encUserSecret: String): String {
    AESCryptoUtil.setSecretKey(key.substring(0, 32))
    AESCryptoUtil.setIV(key.substring(0, 16))
    return AESCryptoUtil.decrypt(encUserSecret)
}
