package com.selnotix.connect.utils.crypto

import android.content.Context

object UserSecretCodec {
    fun encryptToken(context: Context,token:String):String?{
        return KeyStoreProvider.encrypt(context,token)
    }
    fun decryptToken(context: Context,token:String):String?{
        return KeyStoreProvider.decrypt(context,token)
    }
    // AesCipher holds one key and IV for every caller, so setting them and using them is one step
    @Synchronized
    fun encryptUserSecret(key:String,userSecret: String):String{
        AesCipher.setSecretKey(key.substring(0,32))
        AesCipher.setIv(key.substring(0,16))
        return AesCipher.encrypt(userSecret)
    }
    @Synchronized
    fun decryptUserSecret(key:String,encUserSecret: String):String{
        AesCipher.setSecretKey(key.substring(0,32))
        AesCipher.setIv(key.substring(0,16))
        return AesCipher.decrypt(encUserSecret)
    }
}
