package com.selnotix.connect

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.selnotix.connect.components.connect.ui.DapiConnectActivity
import com.selnotix.connect.core.enums.DapiEnvironment
import com.selnotix.connect.data.models.DapiConfigurations
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.BankApiServer

/**
 * What the tests share: the stand-in API server (one per test JVM, since the SDK's Koin singles keep
 * the first base URL), the keystore stand-in, a bank with a user, and the steps a user takes on the
 * Connect screen.
 */
object TestBank {
    const val APP_KEY = "test-app-key"
    const val CLIENT_USER_ID = "client-1"

    val server: BankApiServer by lazy {
        AndroidKeyStoreStandIn.install()
        BankApiServer().start().also { it.addApp(APP_KEY) }
    }

    val application: Application get() = RuntimeEnvironment.getApplication()

    fun configurations(clientUserID: String? = CLIENT_USER_ID) =
        DapiConfigurations(APP_KEY, server.baseUrl, DapiEnvironment.SANDBOX, listOf("AE"), clientUserID)

    /** A bank with one user ("alice"/"pw") holding two accounts. */
    fun bankWithUser(
        id: String, mfaSteps: List<String> = emptyList(), coolDownHours: Int = 0, createBeneficiaryRequired: Boolean = false
    ): BankApiServer.User {
        val bank = server.addBank(
            BankApiServer.Bank(
                id, "Bank $id", "Bank $id Full", "BK${id.uppercase()}AEAD", "AE", "United Arab Emirates",
                coolDownValue = coolDownHours, createBeneficiaryRequired = createBeneficiaryRequired, mfaSteps = mfaSteps
            )
        )
        return server.addUser(BankApiServer.User(bank, "alice", "pw", "Alice $id")).also {
            server.addAccount(it, "Current", 1000.0)
            server.addAccount(it, "Savings", 250.0)
        }
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 60000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Opens the Connect screen that the SDK started (its Intent is the next one started) and hands it
     * the URL that the connect page redirects to, as the page would. Returns the screen.
     */
    internal fun finishConnectPage(redirectUrl: String): DapiConnectActivity {
        val intent = shadowOf(application).nextStartedActivity
        val activity = Robolectric.buildActivity(DapiConnectActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.wvConnect)
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, redirectUrl, false)
        return activity
    }
}
