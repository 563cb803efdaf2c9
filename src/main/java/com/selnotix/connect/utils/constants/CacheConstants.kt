/*
 * Holds preference key names; the sub-account value drops its name's _ID suffix.
 */
package com.selnotix.connect.utils.constants

internal object CacheConstants {
    const val MAIN_SHARED_PREFS = "MAIN_SHARED_PREFS"
    const val LAST_CHOSEN_SUB_ACCOUNT_ID = "LAST_CHOSEN_SUB_ACCOUNT"
}
