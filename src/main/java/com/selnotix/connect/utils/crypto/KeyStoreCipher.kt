/*
 * Wraps a keystore key and encrypts or decrypts strings with it, picking the algorithm by Android
 * version. From API 23 it uses an AES key with GCM: each new ciphertext gets a random 12-byte
 * nonce in front and is Base64-encoded in URL-safe form. Decryption also accepts values made with
 * a constant nonce. Below API 23 both directions go through UserSecretCodec, keyed from the
 * private key's string form. Each instance is built with either a secret key or a key pair, and
 * the other stays null.
 */
package com.selnotix.connect.utils.crypto

import android.os.Build
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec

internal class KeyStoreCipher{

    private var secretKey: SecretKey?=null
    private var keyPair:KeyPair?=null
    constructor(secretKey: SecretKey?)
    {
        this.secretKey=secretKey
    }
    constructor(keyPair: KeyPair?)
    {
        this.keyPair=keyPair
    }
    /**
     * Builds the cipher for the constant-nonce GCM path on API 23+, or an RSA or AES-CBC cipher on
     * older versions; in this class only decryptGcm calls it.
     */
    private fun getCipher(mode:Int):Cipher{
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce is the first 12 bytes of this string's UTF-8 encoding and is the same on
            // every call, so decryptGcm can rebuild it when no nonce is stored.
            val fixedIv="AES/GCM/NoPadding".toByteArray(charset("UTF-8"))
            cipher.init(mode,secretKey,GCMParameterSpec(128,fixedIv,0,12))
            return cipher
        }
        else
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                val key=if(mode==Cipher.DECRYPT_MODE) keyPair!!.public else keyPair!!.private
                cipher.init(mode,key)
                return cipher

            }
            else
            {
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(mode,secretKey,IvParameterSpec(ByteArray(cipher.blockSize)))
                return cipher
            }
        }
    }

    private fun encryptWithRandomNonce(plain: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, nonce))
        // The output is the nonce followed by the ciphertext with its 16-byte tag, and decryptGcm
        // splits the value at byte 12.
        return nonce + cipher.doFinal(plain)
    }

    private fun decryptGcm(data: ByteArray): ByteArray {
        // Data of 12 bytes or fewer cannot hold a nonce plus ciphertext, so it goes straight to
        // the constant-nonce cipher.
        if (data.size > 12) {
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, data, 0, 12))
                return cipher.doFinal(data, 12, data.size - 12)
            } catch (ex: AEADBadTagException) {
                // values stored without a leading nonce use the one from getCipher
            }
        }
        return getCipher(Cipher.DECRYPT_MODE).doFinal(data)
    }

    /**
     * @param cleartext clear text value to encrypt
     * @return encoded ciphertext
     */
    fun encrypt(cleartext: String?):String? {
        if (cleartext==null)
        {
            return null
        }
        try
        {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
                return Base64.encodeToString(encryptWithRandomNonce(cleartext.toByteArray(charset("UTF-8"))),Base64.URL_SAFE)
            }
            else
            {
                return UserSecretCodec.encryptUserSecret(keyPair?.private.toString(),cleartext)
            }
        }
        catch (ex: GeneralSecurityException)
        {
            return null
        }
    }
    /**
     * @param ciphertext coded ciphertext
     * @return clear text value
     */
    fun decrypt(ciphertext: String?):String? {
        if (ciphertext==null)
        {
            return null
        }
        try
        {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
                val decrypted = decryptGcm(Base64.decode(ciphertext,Base64.URL_SAFE))
                return  String(decrypted)
            }
            else
            {
               return UserSecretCodec.decryptUserSecret(keyPair?.private.toString(),ciphertext)
            }
        }
        catch (ex: GeneralSecurityException)
        {
            // A value that fails both GCM attempts ends here as null, as does any other
            // GeneralSecurityException.
            return null
        }
    }
}
