/*
 * Loads a remote connect page in a WebView and turns the page's final redirect into a result for
 * the host activity. The fragment reads a user ID and configuration from its arguments, builds the
 * page URL from them, and attaches a WebViewClient before loading it. The client watches every
 * recorded URL on the page's scheme and host. A path ending in "success" hands its query values to
 * the activity-scoped view model, and one ending in "error" posts a failure to the same
 * `connectStatus` LiveData. `observeState` reacts to that LiveData by finishing the activity or
 * showing the error views.
 */
package com.selnotix.connect.components.connect.ui.fragments

import android.graphics.PorterDuff
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.selnotix.connect.R
import com.selnotix.connect.components.connect.ui.ConnectViewModel
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.utils.Globals
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.resource.Resource
import com.selnotix.connect.utils.show
import com.google.gson.Gson
import java.net.URLDecoder
import java.util.Locale
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class FragmentConnect : Fragment(), KoinHost {

    // Shared with the host activity
    private val viewModel: ConnectViewModel by viewModel(
        owner = { ViewModelOwner.from(requireActivity(), requireActivity()) }
    ) {
        parametersOf(requireActivity().application, clientUserID, configurations)
    }

    private lateinit var clientUserID: String
    private lateinit var configurations: DapiConfigurations

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This order is required: `setupWebView` and the view model factory both read the fields
        // that `readArguments` sets.
        readArguments()
        setupWebView()
        observeState()
    }

    private fun readArguments() {
        val arguments = requireArguments()
        // Throws if the argument is missing, so whoever creates the fragment must always supply
        // this key.
        clientUserID = arguments.getString(CLIENT_USER_ID_KEY)!!
        // The cast fails if the entry is absent or of another type.
        configurations = arguments.getSerializable(CONFIG_KEY) as DapiConfigurations
    }

    private fun observeState() {
        // Observing with the view's lifecycle stops updates after `onDestroyView`; statuses other
        // than SUCCESS and ERROR change nothing.
        viewModel.connectStatus.observe(viewLifecycleOwner, Observer { data ->
            when (data.status) {
                // Finishes the whole host activity, not only this fragment.
                Resource.ResourceStatus.SUCCESS -> requireActivity().finish()
                // Swaps the WebView for the loader container, hiding the animation and its text
                // and showing the error icon and message.
                Resource.ResourceStatus.ERROR -> {
                    requireView().findViewById<WebView>(R.id.wvConnect).hide()
                    requireView().findViewById<ConstraintLayout>(R.id.clConnectLoader).show()
                    requireView().findViewById<LottieAnimationView>(R.id.connectLoader).hide()
                    requireView().findViewById<TextView>(R.id.tvAnimationText).hide()
                    requireView().findViewById<ImageView>(R.id.ivError).show()
                    requireView().findViewById<TextView>(R.id.tvErrorMsg).show()
                    requireView().findViewById<ImageView>(R.id.ivError).setColorFilter(
                        resources.getColor(R.color.colorBlack),
                        PorterDuff.Mode.MULTIPLY
                    )
                    // If the error has no message, the text view is set to null and shows nothing.
                    requireView().findViewById<TextView>(R.id.tvErrorMsg).text =
                        data.error?.message
                }
                else -> Unit
            }
        })
    }

    private fun setupWebView() {
        // Each entry except `baseUrl` becomes a query parameter of the page URL.
        val configurationOptions = HashMap<String, String>()
        configurationOptions["appKey"] =
            configurations.appKey
        configurationOptions["environment"] =
            configurations.environment.name.lowercase(Locale.getDefault())
        configurationOptions["showLogo"] = "true"
        // Kept in the map only so `buildConnectUrl` can read it; it is filtered out of the query.
        configurationOptions["baseUrl"] = CONNECT_BASE_URL
        configurationOptions["isExperimental"] = configurations.isExperimental.toString()
        val connectUrl  = buildConnectUrl(configurationOptions)
        requireView().findViewById<WebView>(R.id.wvConnect).settings.also {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
            // LOAD_NO_CACHE makes every load fetch the page afresh.
            it.cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // Remote debugging of the page only for a debuggable host app
        WebView.setWebContentsDebuggingEnabled((requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        // The client is set before loadConnectUrl so that the first navigation already reaches
        // doUpdateVisitedHistory.
        setupWebViewClient()
        loadConnectUrl(connectUrl)
    }

    private fun setupWebViewClient() {
        requireView().findViewById<WebView>(R.id.wvConnect)
            .webViewClient = object : WebViewClient() {
            // Runs for every URL the WebView records, including the first load.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                // While the loader container is visible, the first recorded URL replaces it with
                // the WebView. Safe calls are used because the fragment's view may already be
                // gone.
                if (this@FragmentConnect.view?.findViewById<ConstraintLayout>(R.id.clConnectLoader) != null && this@FragmentConnect.view?.findViewById<ConstraintLayout>(
                        R.id.clConnectLoader
                    )?.visibility == View.VISIBLE
                ) {
                    this@FragmentConnect.view?.findViewById<ConstraintLayout>(R.id.clConnectLoader)?.hide()
                    this@FragmentConnect.view?.findViewById<WebView>(R.id.wvConnect)?.show()
                }
                val uri = Uri.parse(url)
                // URLs whose scheme or host differs from the base URL are ignored past this point.
                if (!isConnectOrigin(uri)) return
                if (uri.lastPathSegment == "success") {
                    val params = parseQueryParams(uri)
                    val colorResponse = params["color"]
                    // The `color` parameter is expected to hold a JSON object whose `primaryColor`
                    // and `secondaryColor` keys are read below.
                    val gsonColorResponse = Gson().fromJson(
                        colorResponse,
                        Map::class.java
                    ) as Map<String, String>
                    val userSecret = params["userSecret"]
                    val tokenId = params["tokenID"]
                    val userId = params["userID"]
                    val accessCode = params["accessCode"]
                    val connectionId = params["connectionID"]
                    val bankId = params["bankId"]
                    val fullLogoPng = params["fullLogoPng"]
                    val halfLogoPng = params["halfLogoPng"]
                    val miniLogoPng = params["miniLogoPng"]
                    // A missing key gives the text "null" rather than failing.
                    val primaryColor = gsonColorResponse["primaryColor"].toString()
                    val secondaryColor = gsonColorResponse["secondaryColor"].toString()
                    val name = params["name"]
                    val fullName = params["fullName"]
                    // Every other value is required, and any missing parameter throws at its `!!`.
                    viewModel.connect(
                        connectionId!!,
                        accessCode!!,
                        tokenId!!,
                        userSecret!!,
                        userId!!,
                        bankId!!,
                        fullLogoPng!!,
                        halfLogoPng!!,
                        miniLogoPng!!,
                        primaryColor,
                        secondaryColor,
                        name!!,
                        fullName!!,
                        requireContext()
                    )
                    // While the view model works, a loader with "Verifying" text is shown until
                    // `connectStatus` reports a result.
                    requireView().findViewById<WebView>(R.id.wvConnect).hide()
                    requireView().findViewById<ConstraintLayout>(R.id.clConnectLoader).show()
                    requireView().findViewById<LottieAnimationView>(R.id.connectLoader).show()
                    requireView().findViewById<TextView>(R.id.tvAnimationText).show()
                    requireView().findViewById<TextView>(R.id.tvAnimationText)
                        .text = "Verifying your account.."
                    requireView().findViewById<ImageView>(R.id.ivError).hide()
                    requireView().findViewById<TextView>(R.id.tvErrorMsg).hide()
                }
                // Errors are logged, told to the host's listener and shown like a failed exchange.
                if (uri.lastPathSegment == "error") {
                    val params = parseQueryParams(uri)
                    val bankId = params["bankID"]
                    val errType = params["type"]
                    val errMsg = params["msg"]
                    // For msg "Invalid" and bankID "B1" the message becomes "Invalid for bankID
                    // B1"; absent values are rendered as "null".
                    val error = DapiError(errType, "$errMsg for bankID $bankId", "com.selnotix.connect")
                    Log.e("DapiError", error.toString())
                    // The listener is optional; a missing bank ID is passed as an empty string.
                    Globals.mDapiConnectListener?.onConnectionFailure(error, bankId ?: "")
                    viewModel.connectStatus.postFailure(Throwable(error.msg))
                }
            }
        }
    }

    /**
     * Scheme and host are compared case-insensitively, while port and path are not checked. A URL
     * using http against the https base does not match.
     */
    private fun isConnectOrigin(uri: Uri): Boolean {
        val base = Uri.parse(CONNECT_BASE_URL)
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true)
    }

    private fun loadConnectUrl(connectUrl: Uri) {
        requireView().findViewById<WebView>(R.id.wvConnect).loadUrl(connectUrl.toString())
    }

    /**
     * Adds the fixed `isWebview`, `isMobile` and `countries` parameters first, then every option
     * except `baseUrl`. Because the options are in a HashMap, their order in the URL is not fixed.
     */
    private fun buildConnectUrl(configurationOptions: HashMap<String, String>): Uri {
        val gson = Gson()
        val uriBase = configurationOptions["baseUrl"]
        val uriBuilder = Uri.parse(uriBase)
                .buildUpon()
        uriBuilder.appendQueryParameter("isWebview", "true")
            .appendQueryParameter("isMobile", "true")
            .appendQueryParameter("countries", gson.toJson(configurations.supportedCountriesCodes))
        configurationOptions.keys.filter { key -> key != "baseUrl" }.forEach { key ->
            uriBuilder.appendQueryParameter(key, configurationOptions[key])
        }
        return uriBuilder.build()
    }

    /**
     * Keeps only the first value for each parameter name. A parameter that appears twice, such as
     * `a=1&a=2`, yields "1".
     */
    fun parseQueryParams(uri: Uri): HashMap<String, String> {
        val map = HashMap<String, String>()
        uri.queryParameterNames.forEach { queryParamName ->
            val params = uri.getQueryParameters(queryParamName)
            val firstParam = params.firstOrNull()
            if (firstParam != null) {
                // These five values are decoded a second time after Uri's own decoding, so a
                // remaining "+" becomes a space. A malformed "%" sequence makes URLDecoder throw.
                if (queryParamName == "fullName" || queryParamName == "miniLogoPng" || queryParamName == "halfLogoPng" || queryParamName == "fullLogoPng" || queryParamName == "msg") {
                    val decodedParam = firstParam.let { param ->
                        URLDecoder.decode(param, "UTF-8")
                    }
                    map[queryParamName] = decodedParam
                } else {
                    map[queryParamName] = params.first()
                }
            }
        }
        return map
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The argument keys must match the ones used by whoever builds this fragment's arguments.
         */
        private const val CLIENT_USER_ID_KEY = "CLIENT_USER_ID"
        private const val CONFIG_KEY = "CONFIG"
        /**
         * Serves both as the base of the page URL and as the origin checked by `isConnectOrigin`.
         */
        private const val CONNECT_BASE_URL = "https://connect.example/v2/connection?"
    }

}
