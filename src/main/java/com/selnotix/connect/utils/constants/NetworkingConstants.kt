/*
 * Two relative endpoint paths; only the token path starts with a slash.
 */
package com.selnotix.connect.utils.constants

internal object NetworkingConstants {
    const val INIT_SDK_ENDPOINT = "v2/apps/GetAppConfig"
    const val EXCHANGE_TOKEN_ENDPOINT = "/auth/ExchangeToken"
}
