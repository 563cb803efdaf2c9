/*
 * Holds the transfer and connect callbacks as process-wide mutable fields, shared by all code that
 * reads them; null means no callback is registered.
 */
package com.selnotix.connect.utils

import androidx.annotation.Keep
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.core.callbacks.OnDapiTransferListener

@Keep
internal object Globals {
    @Keep
    internal var mDapiTransferListener: OnDapiTransferListener? = null
    @Keep
    internal var mDapiConnectListener: OnDapiConnectListener? = null
}
