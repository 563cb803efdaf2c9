/*
 * Bundles the settings a connection needs (app key, base URL, environment and country codes) with
 * optional user, theme, extra request data and endpoint settings, in one mutable,
 * Java-serializable value.
 */
package com.selnotix.connect.data.models

import com.selnotix.connect.core.enums.DapiEnvironment
import com.selnotix.connect.core.enums.DapiTheme
import java.io.Serializable

data class DapiConfigurations @JvmOverloads constructor(
    var appKey: String,
    var baseUrl: String,
    var environment: DapiEnvironment,
    var supportedCountriesCodes: List<String>,

    var clientUserID: String? = null,
    var isExperimental: Boolean = false,
    var theme: DapiTheme = DapiTheme.GENERAL,

    // These variables are used to customize further configurations.
    var extraHeaders: HashMap<String, String> = HashMap(),
    var extraParams: HashMap<String, String> = HashMap(),
    var extraBody: HashMap<String, String> = HashMap(),

    var dapiEndPoints: DapiEndpoints = DapiEndpoints(),

    var autoTruncate: Boolean = false

) : Serializable
