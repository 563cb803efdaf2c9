/*
 * Lists the flow kinds; being Serializable lets a value travel in Bundle arguments.
 */
package com.selnotix.connect.utils

import java.io.Serializable

enum class FlowType : Serializable {
    CONNECT,
    AUTOFLOW,
    EXTERNAL
}
