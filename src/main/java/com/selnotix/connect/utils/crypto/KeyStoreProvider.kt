/*
 * Serves as the entry point that loads the Android keystore, gets a KeyStoreCipher for the running
 * Android version and encrypts or decrypts a token with it. Every call reloads the keystore and
 * resolves the key again, so nothing is cached between calls. When the factory returns no cipher,
 * the result is null.
 */
package com.selnotix.connect.utils.crypto

import android.content.Context
import android.os.Build
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

internal object KeyStoreProvider {
    private fun selectKeyStoreKey(context: Context): KeyStoreCipher? {
        return if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            val keyStore = loadKeyStore()
            KeyStoreKeyFactory.createOrLoadKey(keyStore!!)
        } else {
            val keyStore = loadKeyStore()
            KeyStoreKeyFactory.createOrLoadKeyPair(context,keyStore!!)
        }
    }
    private fun loadKeyStore(): KeyStore? {
        var keyStore:KeyStore?=null
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The keystore must be loaded before it can be queried. If load throws, the unloaded
            // instance is still returned, and later calls on it throw KeyStoreException, which the
            // factory catches.
            keyStore!!.load(null)

        } catch (ex: KeyStoreException) {

        }
        catch (ex: CertificateException)
        {

        }
        catch (ex: NoSuchAlgorithmException)
        {

        }
        catch (ex: IOException)
        {

        }

        return keyStore
    }
        fun encrypt(context: Context, token: String?): String? {
            val key = selectKeyStoreKey(context)
            return key?.encrypt(token)
        }
        fun decrypt(context: Context, token: String?): String? {
            val key = selectKeyStoreKey(context)
            return key?.decrypt(token)
        }
}
