/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, under a key and IV kept
 * as shared state on a single object. Callers must set both before calling encrypt or decrypt, and
 * each call uses whatever values were set last. Ciphertext is carried as Base64 text.
 */
package com.selnotix.connect.utils.crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AesCipher{
    private var secretKeyBytes:ByteArray? = null
    private var iv:String? = null
    fun setSecretKey(secretKey:String){
        this.secretKeyBytes=secretKey.toByteArray(charset("UTF-8"))
    }
    fun setIv(IV:String){
        this.iv=IV
    }
    fun encrypt(message:String):String{
        val toBeEncrypted = message.toByteArray(charset("UTF-8"))
        val secretKey=SecretKeySpec(secretKeyBytes, "AES")
        // Throws NullPointerException if setIv has not been called yet.
        val iv= iv!!.toByteArray(charset("UTF-8"))
        val cipher=Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        return Base64.encodeToString(cipher.doFinal(toBeEncrypted),Base64.DEFAULT)
    }
    fun decrypt(encrypted:String):String{
        val secretKey=SecretKeySpec(secretKeyBytes, "AES")
        val cipher=Cipher.getInstance("AES/CBC/PKCS7Padding")
        val iv= iv!!.toByteArray(charset("UTF-8"))
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        // Uses the same Base64 flags as encrypt, so the line breaks that DEFAULT inserts are
        // accepted on the way back.
        val encryptedBytes = Base64.decode(encrypted,Base64.DEFAULT)
        val decryptedBytes = cipher.doFinal(encryptedBytes)
        return String(decryptedBytes)

    }
}
