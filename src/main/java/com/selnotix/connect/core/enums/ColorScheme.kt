/*
 * Lists three color schemes, marked Serializable so they can be serialized.
 */
package com.selnotix.connect.core.enums

import java.io.Serializable

enum class ColorScheme: Serializable {
    GENERAL,
    ELEGANT,
    ELECTRIC
}
