package com.selnotix.connect.core.enums

import java.io.Serializable

/**
 * The enum for the available Dapi themes.
 */
enum class DapiTheme : Serializable {

    /**
     * Serialized by name, so renaming a constant breaks previously stored values.
     */
    GENERAL,

    ELEGANT,

    ELECTRIC
}
