/*
 * Drives the Dapi singleton the way a host app would, under Robolectric, against the shared
 * TestBank server. Dapi and the Repository it gets from Koin keep their state across the tests of
 * one JVM. So the start helper clears Dapi.isStarted each time, and each test uses its own client
 * user ID and bank IDs. SDK callbacks only set local variables, and TestBank.waitUntil runs the
 * main looper until those variables change. connect chains presentConnect, a server login and
 * finishConnectPage, so it needs a successful start first.
 */
package com.selnotix.connect

import com.selnotix.connect.components.connect.ui.DapiConnectActivity
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.data.Repository
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J1-J4: the Dapi singleton's start, presentConnect, dismissConnect and getConnections, as a host calls them. */
@RunWith(RobolectricTestRunner::class)
class DapiTest {

    /**
     * Holds the bank IDs that onConnectionSuccessful reports. connect waits for its own bank to
     * appear here, and each test instance starts with an empty list.
     */
    private val connected = mutableListOf<String>()
    private val listener = object : OnDapiConnectListener {
        override fun setBeneficiaryInfoOnConnect(bankID: String, beneficiaryInfo: (DapiBeneficiaryInfo) -> Unit) {}
        override fun onConnectionSuccessful(userID: String, bankID: String) { connected += bankID }
        override fun onConnectionFailure(error: DapiError, bankID: String) {}
    }

    /**
     * The Repository is fetched from Dapi.koin on every access rather than held.
     */
    private val repository get() = Dapi.koin.get<Repository>()

    /** Starts Dapi anew (its state is shared by the tests of this class); returns the error, if any. */
    private fun start(clientUserID: String, appKey: String = TestBank.APP_KEY): DapiError? {
        // With the flag cleared, Dapi.start runs its full path instead of failing with
        // DAPI_ALREADY_STARTED, as the second start in J1 does.
        Dapi.isStarted = false
        var done = false
        var error: DapiError? = null
        // Both callbacks set done, so the wait ends on either outcome. Only the failure callback
        // sets error, so a null return means the start succeeded.
        Dapi.start(TestBank.application, appKey, clientUserID, TestBank.configurations(clientUserID), { done = true }, { error = it; done = true })
        TestBank.waitUntil("start") { done }
        return error
    }

    /**
     * The query is subscribed on an io thread while the test thread blocks for the list.
     */
    private fun storedVariables() = repository.getSdkVariables().subscribeOn(Schedulers.io()).blockingGet()

    private fun clearStoredVariables() {
        Dapi.application = TestBank.application
        repository.deleteAllSdkVariables()
        // The deletion is not awaited here, so the helper polls until the stored list reads empty.
        TestBank.waitUntil("variables deleted") { storedVariables().isEmpty() }
    }

    private fun connections(): List<DapiConnection> {
        var result: List<DapiConnection>? = null
        // result stays null until the success callback runs. The failure callback throws an
        // AssertionError that carries the error text.
        Dapi.getConnections({ result = it }, { throw AssertionError(it.toString()) })
        TestBank.waitUntil("connections") { result != null }
        return result!!
    }

    /** Connects a new bank's user through Dapi.presentConnect. */
    private fun connect(bankId: String) {
        TestBank.bankWithUser(bankId)
        Dapi.connectListener = listener
        // presentConnect starts DapiConnectActivity by Intent. finishConnectPage takes the next
        // started Intent, so no other activity may start in between.
        Dapi.presentConnect()
        // login returns the redirect URL that the connect page would follow for alice's
        // credentials.
        val url = TestBank.server.login(bankId, "alice", "pw")
        val screen = TestBank.finishConnectPage(url)
        TestBank.waitUntil("connected to $bankId") { bankId in connected }
        TestBank.waitUntil("screen closed") { screen.isFinishing }
    }

    // J1
    @Test
    fun startStoresTheVariablesAndASecondStartFails() {
        // Nothing is cached, so this start has to wait for the server's answer.
        clearStoredVariables()
        assertNull(start("j1"))
        assertTrue(Dapi.isStarted)
        assertEquals(TestBank.server.baseUrl, Dapi.sdkVariables!!.appConfig!!.serverURL)
        // The variables are written after start reports success, so the test polls until exactly
        // one row exists.
        TestBank.waitUntil("variables stored") { storedVariables().size == 1 }

        var error: DapiError? = null
        // The error is read with no wait, so this refusal is delivered during the call itself.
        Dapi.start(TestBank.application, TestBank.APP_KEY, "j1", TestBank.configurations("j1"), {}, { error = it })
        assertEquals("DAPI_ALREADY_STARTED", error!!.type)
    }

    @Test
    fun startAgainstAFailingServerReachesOnFailure() {
        clearStoredVariables()
        // With an unknown key and nothing cached, the server's refusal reaches onFailure as
        // INVALID_APP_KEY.
        assertEquals("INVALID_APP_KEY", start("j1-fail", appKey = "unknown-key")!!.type)
        assertFalse(Dapi.isStarted)
    }

    @Test
    fun startWithStoredVariablesSucceedsAtOnceAndKeepsStartedWhenTheServerFails() {
        // nothing stored yet, so this start waits for the server and stores what it answers
        clearStoredVariables()
        assertNull(start("cached"))
        TestBank.waitUntil("variables stored") { storedVariables().isNotEmpty() }
        // The cached variables let this start succeed at once, even though the server will reject
        // the key.
        assertNull(start("cached", appKey = "unknown-key"))
        assertTrue(Dapi.isStarted)
        // the server's answer comes later and is dropped
        TestBank.waitUntil("server's answer") { ShadowLog.getLogsForTag("DapiError").any { "INVALID_APP_KEY" in it.msg } }
        assertTrue(Dapi.isStarted)
    }

    // J2
    @Test
    fun presentConnectThrowsBeforeStartAndAfterStartStoresTheConnection() {
        // Once the flag is cleared, presentConnect throws IllegalStateException.
        Dapi.isStarted = false
        assertThrows(IllegalStateException::class.java) { Dapi.presentConnect() }

        assertNull(start("j2"))
        connect("j2bank")
        val stored = connections().single()
        assertEquals("j2", stored.clientUserID)
        assertEquals("j2bank", stored.bankID)
        // bankWithUser builds the code as "BK" + the uppercased ID + "AEAD", so "j2bank" gives
        // BKJ2BANKAEAD.
        assertEquals("BKJ2BANKAEAD", stored.swiftCode)
    }

    // J3
    @Test
    fun dismissConnectClosesTheOpenScreenElseOnlyLogs() {
        assertNull(start("j3"))
        Dapi.presentConnect()
        // Building the started Intent into a live activity gives dismissConnect a screen to
        // finish.
        val screen = Robolectric.buildActivity(DapiConnectActivity::class.java, shadowOf(TestBank.application).nextStartedActivity).setup()
        Dapi.dismissConnect()
        assertTrue(screen.get().isFinishing)

        screen.destroy()
        // The screen is destroyed, so this call only logs "Connect component is not alive".
        Dapi.dismissConnect()
        assertTrue(ShadowLog.getLogsForTag("DapiError").any { it.msg == "Connect component is not alive" })
    }

    // J4
    @Test
    fun getConnectionsGivesAnEmptyListOrTheStoredConnections() {
        assertNull(start("j4"))
        // A client user with no connections gets an empty list, not a failure.
        assertEquals(emptyList<DapiConnection>(), connections())
        connect("j4a")
        connect("j4b")
        // The stored connections come back in the order they were connected.
        assertEquals(listOf("j4a", "j4b"), connections().map { it.bankID })
    }

    @Test
    fun getConnectionsLeavesOutAccountsWithoutId() {
        assertNull(start("noid"))
        connect("noid")
        fun stored() = repository.getConnectionsOnce("noid").subscribeOn(Schedulers.io()).blockingGet().single()
        val account = stored().subAccounts[0]
        // Two copies of the first account are written: one with a null id and one with "acc-1".
        repository.updateAccounts(stored().userID, listOf(account.copy(id = null), account.copy(id = "acc-1")))
        // stored() reads the repository again on each call, so the poll sees the update.
        TestBank.waitUntil("accounts stored") { stored().subAccounts.size == 2 }
        assertEquals(listOf("acc-1"), connections().single().subAccounts.map { it.id })
    }
}
