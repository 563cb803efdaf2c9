/*
 * Two-value enum for picking sandbox or production, visible only inside this module.
 */
package com.selnotix.connect.data.models

internal enum class DapiEnvironment {
    SANDBOX, PRODUCTION
}
