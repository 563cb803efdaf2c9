package com.selnotix.connect.core.enums

import java.io.Serializable

/**
 * The enum for Dapi Environment.
 */
enum class DapiEnvironment : Serializable {

    /**
     * Sandbox Environment
     */
    SANDBOX,

    /**
     * Production Environment
     */
    PRODUCTION
}
