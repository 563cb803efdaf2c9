package com.selnotix.connect.utils.crypto

import android.content.Context

object UserSecretCodec {
    fun encryptToken(context: Context,token:String):String?{
        return KeyStoreProvider.encrypt(context,token)
    }
    fun decryptToken(context: Context,token:String):String?{
        return KeyStoreProvider.decrypt(context,token)
    }
    fun encryptUserSecret(key:String,userSecret: String):String{
        AesCipher.setSecretKey(key.substring(0,32))
        AesCipher.setIv(key.substring(0,16))
        val encrypted = AesCipher.encrypt(userSecret)
        return encrypted
    }
    fun decryptUserSecret(key:String,encUserSecret: String):String{
        AesCipher.setSecretKey(key.substring(0,32))
        AesCipher.setIv(key.substring(0,16))
        val decrypted = AesCipher.decrypt(encUserSecret)
        return decrypted
    }
}
