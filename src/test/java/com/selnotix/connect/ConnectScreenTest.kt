/*
 * Exercises DapiClient.connect under Robolectric. Each test presents the Connect screen, completes
 * the bank page through TestBank with a login against the server, and checks what the listener
 * heard, what the screen shows and what was stored. A good login must store the connection, report
 * the userID and bankID on the main thread, create the beneficiary the listener supplies and close
 * the screen. A wrong password or a refused access code must report the error with its bankID and
 * leave the screen open showing it. The last test checks that bank names, logos and colours are
 * stored exactly as the bank gave them.
 */
package com.selnotix.connect

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selnotix.connect.components.connect.ui.DapiConnectActivity
import com.selnotix.connect.core.base.DapiClient
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.domain.AutoflowRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BankApiServer

/** J14: the Connect screen through DapiClient.connect, and what the screen reads from the page's redirect. */
@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {

    /**
     * Records each callback; tests read the fields only after waiting, since the callbacks can
     * arrive later.
     */
    private class Listener(val beneficiary: DapiBeneficiaryInfo? = null) : OnDapiConnectListener {
        var connected: Pair<String, String>? = null
        var connectedOnMainThread = false
        var failure: Pair<DapiError, String>? = null
        var beneficiaryAskedFor: String? = null
        override fun setBeneficiaryInfoOnConnect(bankID: String, beneficiaryInfo: (DapiBeneficiaryInfo) -> Unit) {
            beneficiaryAskedFor = bankID
            // The beneficiary is handed over only when one was given; with none the callback is
            // never called.
            beneficiary?.let(beneficiaryInfo)
        }
        override fun onConnectionSuccessful(userID: String, bankID: String) {
            connected = userID to bankID
            // True only when the success callback ran on the main looper.
            connectedOnMainThread = Looper.myLooper() == Looper.getMainLooper()
        }
        override fun onConnectionFailure(error: DapiError, bankID: String) { failure = error to bankID }
    }

    private val server get() = TestBank.server

    /**
     * A DapiClient whose Connect screen is open; the listener hears it. Connect gives the new userID to the
     * first DapiClient with equal configurations, hence a clientUserID of its own where that is checked.
     */
    private fun present(listener: Listener, clientUserID: String = TestBank.CLIENT_USER_ID): DapiClient =
        DapiClient(TestBank.application, TestBank.configurations(clientUserID)).also {
            it.connect.setOnConnectListener(listener)
            it.connect.present()
        }

    /**
     * Reads the repository under the default clientUserID, so it finds only connections made
     * through present with its default; single throws when the bank has no connection or more than
     * one.
     */
    private fun stored(bankID: String): InternalDapiConnection {
        var connections: List<InternalDapiConnection>? = null
        AutoflowRepository.getInstance(TestBank.CLIENT_USER_ID, TestBank.configurations(), TestBank.application)
            .fetchConnectionsSingle({ connections = it }, { throw AssertionError(it.toString()) })
        TestBank.waitUntil("stored connections") { connections != null }
        return connections!!.single { it.bankID == bankID }
    }

    private fun assertShowsError(screen: DapiConnectActivity, message: String) {
        // Waits for the error icon, then checks the message beside it; unlike on success, the
        // screen must stay open.
        TestBank.waitUntil("error shown") { screen.findViewById<ImageView>(R.id.ivError).visibility == View.VISIBLE }
        assertEquals(message, screen.findViewById<TextView>(R.id.tvErrorMsg).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.tvErrorMsg).visibility)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun connectStoresTheConnectionTellsTheListenerAndCloses_dismissClosesAnOpenScreen() {
        // createBeneficiaryRequired makes Connect ask the listener for a beneficiary and create it
        // at the bank.
        val user = TestBank.bankWithUser("cn1", createBeneficiaryRequired = true)
        val listener = Listener(DapiBeneficiaryInfo(null, null, "Dana", null, null, "AE070331234567890123999", "AE", null, null))
        val client = present(listener, "client-cn1")
        val screen = TestBank.finishConnectPage(server.login("cn1", "alice", "pw"))
        TestBank.waitUntil("connected") { listener.connected != null }
        TestBank.waitUntil("screen closed") { screen.isFinishing }

        assertEquals(client.userID to "cn1", listener.connected)
        assertTrue(listener.connectedOnMainThread)
        // Beneficiary creation follows the connection, so it is awaited on its own after the
        // screen has closed.
        TestBank.waitUntil("asked for the beneficiary") { listener.beneficiaryAskedFor == "cn1" }
        TestBank.waitUntil("beneficiary created") { user.beneficiaries.any { it.name == "Dana" && it.iban == "AE070331234567890123999" } }
        var connections: List<DapiConnection>? = null
        client.connect.getConnections({ connections = it }, { throw AssertionError(it.toString()) })
        TestBank.waitUntil("connections") { connections != null }
        val connection = connections!!.single { it.bankID == "cn1" }
        assertEquals(client.userID, connection.userID)
        // The bank's swift code and country are on the stored connection right after connecting.
        assertEquals("BKCN1AEAD", connection.swiftCode)
        assertEquals("United Arab Emirates", connection.country)

        // A second present opens a new screen, and dismiss on the client must finish it.
        client.connect.present()
        val open = Robolectric.buildActivity(DapiConnectActivity::class.java, shadowOf(TestBank.application).nextStartedActivity).setup().get()
        client.connect.dismiss()
        assertTrue(open.isFinishing)
    }

    @Test
    fun errorRedirectTellsTheListenerAndShowsTheError() {
        TestBank.bankWithUser("cn2")
        val listener = Listener()
        present(listener)
        // A wrong password makes the bank page redirect with an error, which the screen reads and
        // shows.
        val screen = TestBank.finishConnectPage(server.login("cn2", "alice", "wrong"))

        assertShowsError(screen, "Invalid username or password for bankID cn2")
        assertEquals("INVALID_CREDENTIALS", listener.failure!!.first.type)
        assertEquals("cn2", listener.failure!!.second)
        assertNull(listener.connected)
    }

    @Test
    fun failedExchangeTellsTheListenerAndShowsTheError() {
        TestBank.bankWithUser("cn3")
        val listener = Listener()
        present(listener)
        // Keeps the login redirect but swaps its access code, everything up to the next &, for one
        // the server refuses, so the page succeeds and the exchange that follows it fails.
        val url = server.login("cn3", "alice", "pw").replace(Regex("accessCode=[^&]*"), "accessCode=used")
        val screen = TestBank.finishConnectPage(url)

        assertShowsError(screen, "The access code is wrong or was used already")
        assertEquals("INVALID_ACCESS_CODE", listener.failure!!.first.type)
        assertEquals("cn3", listener.failure!!.second)
        assertNull(listener.connected)
    }

    @Test
    fun namesAndLogosAreDecodedTwiceAndColoursReadFromTheColorJson() {
        // The names hold +, & and %, which URL encoding changes; the stored names must equal them
        // exactly, so the plus must not turn into a space.
        val bank = server.addBank(
            BankApiServer.Bank("cn4", "Pay+Save", "Pay & Save 100% Bank", "PSAVAEAD", "AE", "United Arab Emirates",
                primaryColor = "#112233", secondaryColor = "#445566")
        )
        server.addUser(BankApiServer.User(bank, "alice", "pw", "Alice")).also { server.addAccount(it, "Current", 10.0) }
        val listener = Listener()
        present(listener)
        TestBank.finishConnectPage(server.login("cn4", "alice", "pw"))
        TestBank.waitUntil("connected") { listener.connected != null }

        val connection = stored("cn4")
        assertEquals("Pay & Save 100% Bank", connection.fullBankName)
        assertEquals("Pay+Save", connection.shortBankName)
        // Each logo URL is the server's base URL plus logos/<bankID>/ and full, half or mini .png.
        assertEquals("${server.baseUrl}logos/cn4/full.png", connection.fullLogo)
        assertEquals("${server.baseUrl}logos/cn4/half.png", connection.halfLogo)
        assertEquals("${server.baseUrl}logos/cn4/mini.png", connection.miniLogo)
        // The colours are stored as the bank gave them.
        assertEquals("#112233" to "#445566", connection.primaryColor to connection.secondaryColor)
    }
}
