/*
 * Encrypts and decrypts tokens through a KeyStoreCipher obtained from the Android keystore, using
 * KeyStoreKeyFactory.createOrLoadKey on API 23 and above and createOrLoadKeyPair with the context
 * below that. The keystore is loaded again on each call. encrypt and decrypt return null when no
 * cipher is returned, and clear removes the DAPI_ALIAS entry.
 */
package com.selnotix.connect.utils.crypto

import android.content.Context
import android.os.Build
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

internal object KeyStoreEncryptionUtils {

    /**
     * Returns null if getInstance throws, or a store whose load failed if load throws; all four
     * listed exceptions are swallowed.
     */
    private fun getKeyStore(): KeyStore? {
        var keyStore: KeyStore? = null
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore!!.load(null)
        } catch (e: KeyStoreException) {
            // Do nothing
        } catch (e: CertificateException) {
            // Do nothing
        } catch (e: NoSuchAlgorithmException) {
            // Do nothing
        } catch (e: IOException) {
            // Do nothing
        }

        return keyStore
    }

    fun encrypt(context: Context, token: String?): String? {
        val securityKey: KeyStoreCipher? = getSecurityKey(context)
        return securityKey?.encrypt(token)
    }

    fun decrypt(context: Context, token: String?): String? {
        val securityKey: KeyStoreCipher? = getSecurityKey(context)
        return securityKey?.decrypt(token)
    }

    private fun getSecurityKey(context: Context): KeyStoreCipher? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyStore: KeyStore? = getKeyStore()
            // keyStore!! throws here if getKeyStore returned null.
            return KeyStoreKeyFactory.createOrLoadKey(keyStore!!)
        } else {
            val keyStore: KeyStore? = getKeyStore()
            return KeyStoreKeyFactory.createOrLoadKeyPair(context, keyStore!!)
        }
    }

    fun clear() {
        val keyStore = getKeyStore()
        try {
            // Deletion happens only when the alias exists, and a KeyStoreException is ignored.
            if (keyStore!!.containsAlias("DAPI_ALIAS")) {
                keyStore.deleteEntry("DAPI_ALIAS")
            }
        } catch (e: KeyStoreException) {
        }
    }
}
