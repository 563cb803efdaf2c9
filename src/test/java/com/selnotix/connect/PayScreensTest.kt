/*
 * Tests the pay screens DapiAccountsActivity and DapiNumPadActivity, started by Intent as a host
 * would after Dapi.start and a connected bank. Listener records each transfer callback as a string
 * in heard, so tests compare the exact order and count of callbacks. open builds each activity
 * through Robolectric and keeps its controller in opened. closeScreens destroys whatever is still
 * alive after each test, since destroying a pay screen can report a dismissal. Setup runs in
 * steps: connectedUser starts Dapi and connects a bank, and connectionWithAccounts also fetches
 * its accounts. Assertions check screen text together with the server's balances.
 */
package com.selnotix.connect

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.selnotix.connect.components.autoflow.accounts.ui.DapiAccountsActivity
import com.selnotix.connect.components.autoflow.numpad.ui.DapiNumPadActivity
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.core.callbacks.OnDapiTransferListener
import com.selnotix.connect.data.DataFlowProcessor
import com.selnotix.connect.data.Repository
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.helpers.getMatchedUserSecret
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.BankApiServer

/** J17 and J18: the pay screens a host starts by Intent after Dapi.start and Dapi.presentConnect. */
@RunWith(RobolectricTestRunner::class)
class PayScreensTest {

    /**
     * Only the transfer callbacks are recorded; the auto-flow callbacks are left empty.
     */
    private class Listener : OnDapiTransferListener {
        val heard = mutableListOf<String>()
        var failure: DapiError? = null
        override fun setBeneficiaryInfoOnAutoFlow(bankID: String, beneficiaryInfo: (DapiBeneficiaryInfo) -> Unit) {}
        override fun preAutoFlowTransfer(amount: Double, senderAccount: AccountsItem) {}
        override fun onAutoFlowSuccessful(amount: Double, senderAccount: AccountsItem, recipientAccountID: String?, jobID: String) {}
        override fun onAutoFlowFailure(error: DapiError, senderAccount: AccountsItem, recipientAccountID: String?) {}
        override fun willTransferAmount(amount: Double, senderAccount: Accounts.DapiAccount) { heard += "will $amount ${senderAccount.id}" }
        override fun onTransferSuccess(senderAccount: Accounts.DapiAccount, amount: Double, reference: String?) {
            // Records only whether a reference was given, not its value.
            heard += "success $amount ${senderAccount.id} ${reference != null}"
        }
        override fun onTransferFailure(senderAccount: Accounts.DapiAccount, error: DapiError) { heard += "failure"; failure = error }
        override fun onUiDismissed() { heard += "dismissed" }
    }

    /**
     * Assigned to Dapi.transferListener as each test instance is built, so every test starts with
     * an empty heard list.
     */
    private val listener = Listener().also { Dapi.transferListener = it }
    private val opened = mutableListOf<ActivityController<out AppCompatActivity>>()
    /**
     * The recipient passed to both screens under the BENEFICIARY extra.
     */
    private val beneficiary = DapiBeneficiary(null, null, "Bob", "Other Bank", "OTHRAEAD", "AE120000000000000000001", "AE", null, null, null)

    /**
     * Controllers that a test already destroyed are skipped.
     */
    @After
    fun closeScreens() = opened.forEach { if (!it.get().isDestroyed) it.destroy() }

    private lateinit var user: BankApiServer.User

    /** Starts Dapi for a client user of its own and connects a new bank's user through the Connect screen. */
    private fun connectedUser(id: String) {
        // Cleared so that start runs in full for this client user.
        Dapi.isStarted = false
        // outcome becomes true on success or holds the DapiError. The wait stops on either, and
        // the assertEquals then shows any error.
        var outcome: Any? = null
        Dapi.start(TestBank.application, TestBank.APP_KEY, id, TestBank.configurations(id), { outcome = true }, { outcome = it })
        TestBank.waitUntil("start") { outcome != null }
        assertEquals(true, outcome)
        user = TestBank.bankWithUser(id)
        // The same variable is reused for the connect result.
        outcome = null
        Dapi.connectListener = object : OnDapiConnectListener {
            override fun setBeneficiaryInfoOnConnect(bankID: String, beneficiaryInfo: (DapiBeneficiaryInfo) -> Unit) {}
            override fun onConnectionSuccessful(userID: String, bankID: String) { outcome = true }
            override fun onConnectionFailure(error: DapiError, bankID: String) { outcome = error }
        }
        Dapi.presentConnect()
        TestBank.finishConnectPage(TestBank.server.login(id, "alice", "pw"))
        TestBank.waitUntil("connected") { outcome != null }
        assertEquals(true, outcome)
    }

    private fun <T : AppCompatActivity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** A stored connection after the SDK fetched its accounts, as a host would hand it to the number pad. */
    private fun connectionWithAccounts(id: String): InternalDapiConnection {
        connectedUser(id)
        // A blocking read of the one stored connection for this client user, on an io thread.
        val stored = Dapi.koin.get<Repository>().getConnectionsOnce(id).subscribeOn(Schedulers.io()).blockingGet().single()
        var outcome: Any? = null
        // getAccountData fetches the bank's accounts into the connection using the secret matched
        // for it. numPad reads subAccounts[0], so this has to finish first.
        Dapi.koin.get<DataFlowProcessor>().getAccountData(stored, getMatchedUserSecret(stored, TestBank.application)!!,
            { _, _ -> outcome = true }, { error, _ -> outcome = error })
        TestBank.waitUntil("accounts") { outcome != null }
        assertEquals(true, outcome)
        return stored
    }

    private fun numPad(connection: InternalDapiConnection, inBackStack: Boolean = false): DapiNumPadActivity {
        // A Gson round trip copies the stored sub-account's JSON fields into an
        // Accounts.DapiAccount, the type sent in the ACCOUNT extra.
        val account = Gson().fromJson(Gson().toJson(connection.subAccounts[0]), Accounts.DapiAccount::class.java)
        return open(DapiNumPadActivity::class.java, Intent(TestBank.application, DapiNumPadActivity::class.java)
            .putExtra("ACCOUNT", account).putExtra("BENEFICIARY", beneficiary).putExtra("DAPI_CONNECTION", connection)
            .putExtra("REMARK", "rent").putExtra("IS_ACCOUNTS_ACTIVITY_IN_BACK_STACK", inBackStack))
    }

    /**
     * A null amount leaves AMOUNT out, which makes a picked account open the number pad instead of
     * transferring.
     */
    private fun accountsScreen(amount: Double? = 120.0) = open(DapiAccountsActivity::class.java, Intent(TestBank.application, DapiAccountsActivity::class.java)
        .putExtra("BENEFICIARY", beneficiary).putExtra("REMARK", "rent").also { if (amount != null) it.putExtra("AMOUNT", amount) })

    /** The accounts screen's list once the bank and its two accounts are listed. */
    private fun listed(screen: AppCompatActivity): LinearLayout = screen.findViewById<LinearLayout>(R.id.llAccounts).also {
        // Three rows means the bank row at index 0 and its two account rows at 1 and 2.
        TestBank.waitUntil("bank and its two accounts listed") { it.childCount == 3 }
    }

    private fun send(screen: AppCompatActivity, amount: String) {
        // The amount is set as text directly, not typed through the pad's keys.
        screen.findViewById<TextView>(R.id.etNumPad).text = amount
        screen.findViewById<TextView>(R.id.btnSend).performClick()
    }

    private fun resultTitle(screen: AppCompatActivity): String? {
        // The result view only exists once the transfer has finished, so the test polls for
        // tvTitle.
        TestBank.waitUntil("result screen") { screen.findViewById<TextView>(R.id.tvTitle) != null }
        return screen.findViewById<TextView>(R.id.tvTitle).text?.toString()
    }

    private fun closeResult(screen: AppCompatActivity) {
        screen.findViewById<TextView>(R.id.btnResult).performClick()
        assertTrue(screen.isFinishing)
        // The controllers are destroyed here so that any dismissal from destroy is already in
        // heard for the next assert.
        opened.forEach { if (!it.get().isDestroyed) it.destroy() }
    }

    // J17
    @Test
    fun accountsScreenListsTheAccountsAndTransfersFromThePickedOne() {
        connectedUser("j17")
        val screen = accountsScreen()
        val list = listed(screen)
        assertEquals("Current", list.getChildAt(2).findViewById<TextView>(R.id.tvAccountType).text)
        // The account number is masked as "**" plus its last four digits.
        assertEquals("**" + user.accounts[1].number.takeLast(4), list.getChildAt(2).findViewById<TextView>(R.id.tvAccountNumber).text)

        list.getChildAt(2).performClick()
        assertEquals("Transfer Successful", resultTitle(screen))
        // 250 − 120 = 130, the balance that "USD 130.0" shows later.
        assertEquals(250.0 - 120.0, user.accounts[1].balance, 0.0)
        val sender = user.accounts[1].id
        // "will" comes before "success", and a reference was given.
        assertEquals(listOf("will 120.0 $sender", "success 120.0 $sender true"), listener.heard)

        closeResult(screen)
        // Closing after a result adds no "dismissed".
        assertEquals(2, listener.heard.size)

        // Opened again, the list shows the new balance once the bank's Update is tapped
        val again = listed(accountsScreen())
        // Update on the bank row fetches the balances again.
        again.getChildAt(0).findViewById<TextView>(R.id.btnUpdate).performClick()
        TestBank.waitUntil("new balance") { again.getChildAt(2)?.findViewById<TextView>(R.id.tvBalanceAndCurrency)?.text == "USD 130.0" }
    }

    // J18
    @Test
    fun withoutAnAmountThePickedAccountOpensTheNumberPadWhichTransfersTheEnteredAmount() {
        connectedUser("j18")
        val accounts = accountsScreen(amount = null)
        listed(accounts).getChildAt(1).performClick()
        // Picking an account starts the number pad by Intent from the accounts screen.
        val screen = open(DapiNumPadActivity::class.java, shadowOf(accounts).nextStartedActivity)
        send(screen, "100")
        assertEquals("Transfer Successful", resultTitle(screen))
        assertEquals(1000.0 - 100.0, user.accounts[0].balance, 0.0)
        // The result message shows the transfer's reference.
        assertTrue(screen.findViewById<TextView>(R.id.tvMsg).text.startsWith("REF-"))
        val sender = user.accounts[0].id
        assertEquals(listOf("will 100.0 $sender", "success 100.0 $sender true"), listener.heard)

        closeResult(screen)
        // Closing the result also finishes the accounts screen behind the pad.
        assertTrue(accounts.isFinishing)
        assertEquals(2, listener.heard.size)
    }

    @Test
    fun anEmptyOrZeroAmountOnlyShakesTheField() {
        val screen = numPad(connectionWithAccounts("shake"))
        for (amount in listOf("", "0")) {
            // Clearing the animation first ensures the check below sees one started by this send.
            screen.findViewById<TextView>(R.id.etNumPad).clearAnimation()
            send(screen, amount)
            assertNotNull(screen.findViewById<TextView>(R.id.etNumPad).animation)
        }
        // No "will" callback was heard, the balance is unchanged, and no result screen appeared.
        assertEquals(emptyList<String>(), listener.heard)
        assertEquals(1000.0, user.accounts[0].balance, 0.0)
        assertNull(screen.findViewById<TextView>(R.id.tvTitle))
    }

    @Test
    fun aServerFailureShowsOnTheResultScreen() {
        val screen = numPad(connectionWithAccounts("fail"))
        // 5000 is more than the 1000 in Current, so the server answers INSUFFICIENT_FUNDS.
        send(screen, "5000")
        resultTitle(screen)
        assertEquals("INSUFFICIENT_FUNDS", listener.failure!!.type)
        assertEquals("The amount is greater than the balance", screen.findViewById<TextView>(R.id.tvMsg).text)
        assertEquals("failure", listener.heard.last())
    }

    @Test
    fun closingWithoutAResultTellsTheListenerUnlessTheAccountsScreenIsBehind() {
        val connection = connectionWithAccounts("dismiss")
        numPad(connection)
        numPad(connection, inBackStack = true)
        accountsScreen()
        // Recreating each screen, as a rotation would, reports nothing.
        opened.forEach { it.recreate() } // a rotation closes nothing
        assertEquals(emptyList<String>(), listener.heard)
        opened.forEach { it.destroy() }
        // Three screens are destroyed but only two report: the plain number pad and the accounts
        // screen. The pad opened with the accounts screen in its back stack stays silent.
        assertEquals(listOf("dismissed", "dismissed"), listener.heard)
    }
}
