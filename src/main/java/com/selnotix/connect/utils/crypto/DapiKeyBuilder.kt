/*
 * Builds an encrypted key string from fixed-length prefixes of four identifiers. The joined text
 * is encrypted with AesCipher, under a key and IV cut from that same text.
 */
package com.selnotix.connect.utils.crypto

import android.util.Log

 internal object DapiKeyBuilder{
    fun buildKey(accessCode:String, userID:String, bankID:String, connectionID:String):String?{
        // A prefix is kept only when its input is strictly longer than the prefix length;
        // otherwise it is null and is joined as the text "null", so a 5-character access code
        // contributes "null".
        val trimAccessCode=if(accessCode.length>5) accessCode.substring(0,5) else null
        val trimUserId=if(userID.length>10) userID.substring(0,10) else null
        val trimBankId=if(bankID.length>3) bankID.substring(0,3) else null
        val trimConnectionId=if(connectionID.length>15) connectionID.substring(0,15) else null
        val concatStr=trimAccessCode.toString()+trimUserId.toString()+trimBankId.toString()+trimConnectionId
        try
        {
            // Under UserSecretCodec's lock, as AesCipher's key and IV are shared by every caller
            synchronized(UserSecretCodec) {
                // substring throws if the joined text is shorter than 32 characters, and the catch
                // below turns that into a null result.
                AesCipher.setSecretKey(concatStr.substring(0,32))
                AesCipher.setIv(concatStr.substring(0,16))
                return AesCipher.encrypt(concatStr)
            }
        }
        catch (ex:Exception)
        {
            Log.e("DapiError","Encryption failed, operation aborted.")
        }
        return null

    }
}
