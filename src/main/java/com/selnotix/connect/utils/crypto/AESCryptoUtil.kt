/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, using a key and IV held
 * in this object's fields. Callers must call setSecretKey and setIV before either operation.
 * encrypt returns the cipher bytes as Base64 text, and decrypt reverses that and reads the result
 * as UTF-8.
 */
package com.selnotix.connect.utils.crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AESCryptoUtil {

    private var secretKey: ByteArray? = null
    private var iv: String? = null

    fun setSecretKey(secretKey: String) {
        this.secretKey = secretKey.toByteArray()
    }

    fun setIV(IV: String) {
        iv = IV
    }

    fun encrypt(message: String): String {
        val srcBuff = message.toByteArray()
        val skeySpec = SecretKeySpec(secretKey, "AES")
        // iv!! throws if setIV was never called, and the IV's UTF-8 bytes must number 16, the AES
        // block size, or init throws.
        val ivSpec = IvParameterSpec(iv!!.toByteArray())

        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)
        val dstBuff: ByteArray = cipher.doFinal(srcBuff)
        // Base64.DEFAULT wraps long output and adds a trailing newline, so decrypt expects the
        // same flag.
        return Base64.encodeToString(dstBuff, Base64.DEFAULT)
    }

    fun decrypt(encrypted: String): String {
        val skeySpec = SecretKeySpec(secretKey, "AES")
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val ivSpec = IvParameterSpec(iv!!.toByteArray())
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)
        val raw = Base64.decode(encrypted, Base64.DEFAULT)
        val originalBytes: ByteArray = cipher.doFinal(raw)
        return String(originalBytes, charset("UTF-8"))
    }
}
