package com.example.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.selnotix.connect.R
import java.time.LocalDateTime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.BankApiServer

/**
 * Runs the example host app under Robolectric (the Android host here), against the stand-in API
 * server on localhost:  mvn test -Dtest=ExampleMain
 * It plays the two parts that a device and a bank would: the device's keystore, and the user who
 * logs in on the connect page when the SDK opens it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val server = BankApiServer().start()
        server.addApp(ExampleHostActivity.APP_KEY)
        val bank = server.addBank(BankApiServer.Bank("demo", "Demo Bank", "Demo Bank PJSC", "DEMOAEAD", "AE", "United Arab Emirates"))
        val user = server.addUser(BankApiServer.User(bank, "demo.user", "demo-password", "Demo User"))
        val current = server.addAccount(user, "Current", 5000.0, "AED", "UAE Dirham")
        server.addAccount(user, "Savings", 12000.0, "AED", "UAE Dirham", "savings")
        server.addTransaction(current, LocalDateTime.now().minusDays(12), 3000.0, "Salary")
        server.addTransaction(current, LocalDateTime.now().minusDays(3), -120.5, "Groceries")

        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
            .putExtra("API_BASE_URL", server.baseUrl)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()

        // The user logs in to the demo bank on the connect page that the SDK opens.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        waitFor { host.finished || application.peekNextStartedActivity() != null }
        if (!host.finished) {
            val connectIntent = application.nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(
                Class.forName(connectIntent.component!!.className) as Class<Activity>, connectIntent
            ).setup().get()
            val webView = screen.findViewById<WebView>(R.id.wvConnect)
            shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, server.login("demo", "demo.user", "demo-password"), false)
        }
        waitFor { host.finished }
        server.shutdown()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(condition()) { "the example did not finish" }
    }
}
