/*
 * Creates or loads the entry under one fixed alias in the Android keystore and wraps it in a
 * KeyStoreCipher. createOrLoadKey handles an AES key for GCM on API 23+, and createOrLoadKeyPair
 * handles an RSA pair on older versions. Both generate the entry when the alias is absent.
 * createOrLoadKey returns a newly generated key directly, while createOrLoadKeyPair always reads
 * the pair back from the keystore by alias. Checked keystore and provider failures are swallowed,
 * and the method returns null when no entry can be loaded.
 */
package com.selnotix.connect.utils.crypto

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.util.Calendar
import javax.crypto.KeyGenerator
import javax.security.auth.x500.X500Principal

internal object KeyStoreKeyFactory{
    @TargetApi(Build.VERSION_CODES.M)
    fun createOrLoadKey(keyStore: KeyStore):KeyStoreCipher?
    {
        try {
            // If the alias check or generation throws one of the caught exceptions, control falls
            // through to loading whatever entry already exists.
            if(!keyStore.containsAlias("DAPI_ALIAS"))
            {
                val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                // Randomized encryption is turned off because KeyStoreCipher supplies its own GCM
                // nonces; with it on, the keystore rejects caller-provided IVs for encryption.
                keyGen.init(
                    KeyGenParameterSpec.Builder("DAPI_ALIAS", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build())
                val key = keyGen.generateKey()
                return KeyStoreCipher(key)
            }
        }catch (ex:KeyStoreException)
        {
            //do nothing and fall back to loading the key
        }catch (ex:NoSuchProviderException)
        {
            //do nothing and fall back to loading the key
        }catch (ex:NoSuchAlgorithmException)
        {
            //do nothing and fall back to loading the key
        }
        catch (ex: InvalidAlgorithmParameterException)
        {
            //do nothing and fall back to loading the key
        }
        try {
            // If the alias holds an entry of another type, such as the RSA pair made by
            // createOrLoadKeyPair, the as? cast fails and the method returns null.
            val secretKeyEntry = keyStore.getEntry("DAPI_ALIAS", null) as? KeyStore.SecretKeyEntry ?: return null
            return KeyStoreCipher(secretKeyEntry.secretKey)
        }catch (ex:KeyStoreException)
        {

        }catch (ex:NoSuchAlgorithmException)
        {
        }
        catch (ex: UnrecoverableEntryException)
        {

        }
        return null
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun createOrLoadKeyPair(context: Context?, keyStore: KeyStore):KeyStoreCipher?
    {
        try {
            if(!keyStore.containsAlias("DAPI_ALIAS"))
            {
                val start = Calendar.getInstance()
                val end = Calendar.getInstance()
                // The self-signed certificate for the pair is valid from now until one year later.
                end.add(Calendar.YEAR, 1)
                // context must be non-null here; otherwise this throws NullPointerException, which
                // none of the catches below handle.
                val spec = KeyPairGeneratorSpec.Builder(context!!)
                    .setAlias("DAPI_ALIAS")
                    .setSubject(X500Principal("CN=DAPI_ALIAS"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()
                val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                generator.initialize(spec)
                // The returned pair is discarded because it is read back from the keystore by
                // alias below.
                generator.generateKeyPair()

            }
        }

        catch (ex:KeyStoreException)
        {
            //do nothing and fall back to loading the key

        }catch (ex:NoSuchAlgorithmException)
        {
            //do nothing and fall back to loading the key

        }catch (ex: InvalidAlgorithmParameterException)
        {
            //do nothing and fall back to loading the key

        }
        catch (ex:NoSuchProviderException)
        {
            //do nothing and fall back to loading the key

        }
        try {
            // A PrivateKeyEntry stores the private key with its certificate, so the public half is
            // taken from that certificate.
            val privateKeyEntry = keyStore.getEntry("DAPI_ALIAS", null) as? KeyStore.PrivateKeyEntry ?: return null
            val publicKey = privateKeyEntry.certificate.publicKey
            val privateKey = privateKeyEntry.privateKey
            val keyPair = KeyPair(publicKey, privateKey)
            return KeyStoreCipher(keyPair)

        }
        catch (ex:KeyStoreException)
        {
        }
        catch (ex:NoSuchAlgorithmException)
        {
        }
        catch (ex: UnrecoverableEntryException)
        {
        }
        return null
    }


}
