/*
 * Drives DapiClient.autoFlow end to end under Robolectric. Each test connects one or more banks
 * through the Connect screen, presents AutoFlow, opens the started DapiAutoFlowActivity and clicks
 * through its account list, number pad and result screen. The shared listener supplies the
 * beneficiary when the flow asks for one, and it records the bank asked, the amount sent and any
 * failure. The tests compare those with the balances and beneficiaries kept by TestBank's server.
 * Calls must run in this order: clientWith, then present, then openScreen, because openScreen
 * takes the intent that present started.
 */
package com.selnotix.connect

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.selnotix.connect.components.autoflow.ui.DapiAutoFlowActivity
import com.selnotix.connect.core.base.DapiClient
import com.selnotix.connect.core.callbacks.OnDapiTransferListener
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.mfa.ui.ActivityMFA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J15: DapiClient.autoFlow and the AutoFlow screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AutoFlowTest {
    /**
     * Bank ID the flow passed to setBeneficiaryInfoOnAutoFlow; it stays null until the flow asks
     * for a beneficiary.
     */
    private var askedBank: String? = null
    /**
     * Amount reported by onAutoFlowSuccessful; it stays null when the transfer fails.
     */
    private var sent: Double? = null
    /**
     * Error reported by onAutoFlowFailure, which the tests expecting a server-side failure read.
     */
    private var failure: DapiError? = null

    /**
     * One listener serves every client built in a test; JUnit creates a new test instance per test
     * method, so the recorded fields start empty each time.
     */
    private val listener = object : OnDapiTransferListener {
        override fun setBeneficiaryInfoOnAutoFlow(bankID: String, beneficiaryInfo: (DapiBeneficiaryInfo) -> Unit) {
            askedBank = bankID
            // Answers at once with a beneficiary that holds only a name, an IBAN and a country,
            // with every other field null; the beneficiary tests look for this entry at the bank.
            beneficiaryInfo(DapiBeneficiaryInfo(null, null, "Bob", null, null, "AE070331234567890123456", "AE", null, null))
        }
        override fun preAutoFlowTransfer(amount: Double, senderAccount: AccountsItem) {}
        override fun onAutoFlowSuccessful(amount: Double, senderAccount: AccountsItem, recipientAccountID: String?, jobID: String) { sent = amount }
        override fun onAutoFlowFailure(error: DapiError, senderAccount: AccountsItem, recipientAccountID: String?) { failure = error }
        override fun willTransferAmount(amount: Double, senderAccount: Accounts.DapiAccount) {}
        override fun onTransferSuccess(senderAccount: Accounts.DapiAccount, amount: Double, reference: String?) {}
        override fun onTransferFailure(senderAccount: Accounts.DapiAccount, error: DapiError) {}
        override fun onUiDismissed() {}
    }

    /** A client of its own user, with the given banks connected through the Connect screen. */
    private fun clientWith(clientUserID: String, vararg bankIDs: String): DapiClient {
        val client = DapiClient(TestBank.application, TestBank.configurations(clientUserID))
        // Banks are connected one after another: each present opens a fresh Connect screen, and
        // waiting for it to finish means every bank is connected before autoFlow is used.
        bankIDs.forEach { bankID ->
            client.connect.present()
            val screen = TestBank.finishConnectPage(TestBank.server.login(bankID, "alice", "pw"))
            TestBank.waitUntil("$bankID connected") { screen.isFinishing }
        }
        // Set before any autoFlow.present, since the flow calls the listener while it asks for the
        // beneficiary and while it transfers.
        client.autoFlow.setOnTransferListener(listener)
        return client
    }

    /**
     * Builds the activity from the intent the last present() started and runs it to resumed;
     * nextStartedActivity consumes that intent, so each present allows one openScreen.
     */
    private fun openScreen(): DapiAutoFlowActivity = Robolectric.buildActivity(
        DapiAutoFlowActivity::class.java, shadowOf(TestBank.application).nextStartedActivity
    ).setup().get()

    /**
     * Id of the fragment shown in the payment navigation host, or null before the graph has a
     * destination.
     */
    private fun DapiAutoFlowActivity.destination() =
        Navigation.findNavController(this, R.id.payment_nav_host_fragment).currentDestination?.id

    private fun DapiAutoFlowActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The rows of the connected banks once every account shows its balance. */
    private fun DapiAutoFlowActivity.waitForRows(count: Int): RecyclerView {
        val list = findViewById<RecyclerView>(R.id.rvConnectedAccounts)
        TestBank.waitUntil("$count rows with balances") {
            // Robolectric does not lay the list out by itself, so each poll measures and lays it
            // out in a tall area; findViewHolderForAdapterPosition only finds rows that are laid
            // out.
            list.measure(0, 0); list.layout(0, 0, 1080, 4000)
            (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } && (0 until count).all {
                // Rows without a balance view, such as bank headers, give null, and null != false
                // lets them pass; account rows must read like "USD 1000.0", so a row that is still
                // loading keeps the wait going.
                list.row(it).findViewById<TextView>(R.id.tvBalanceAndCurrency)?.text?.matches(Regex("USD \\d+\\.\\d+")) != false
            }
        }
        return list
    }

    /** The position of the bank's header row; its accounts follow it. */
    private fun RecyclerView.headerOf(bankName: String) = (0 until adapter!!.itemCount).first {
        row(it).findViewById<TextView>(R.id.tvBankName)?.text == bankName
    }

    /**
     * The !! fails at once on a row that is not laid out.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun DapiAutoFlowActivity.continueToNumPad() {
        findViewById<TextView>(R.id.btnContinueConnectedAccounts).performClick()
        // Continue moves to the number pad with the marked account; waiting on the destination
        // covers navigation that lands after the click returns.
        TestBank.waitUntil("number pad") { destination() == R.id.fragmentNumPad }
    }

    /**
     * Enters the amount, taps Send and waits for the result screen, whether the transfer worked or
     * failed.
     */
    private fun DapiAutoFlowActivity.send(amount: String) {
        findViewById<EditText>(R.id.etNumPad).setText(amount)
        findViewById<TextView>(R.id.btnSend).performClick()
        TestBank.waitUntil("result screen") { destination() == R.id.fragmentResult }
    }

    @Test
    fun pickAnAccountEnterAnAmountAndSend() {
        val first = TestBank.bankWithUser("af1")
        val second = TestBank.bankWithUser("af2")
        val client = clientWith("af-user", "af1", "af2")

        client.autoFlow.present()
        val screen = openScreen()
        val rows = screen.waitForRows(6) // per bank: a header row and two accounts
        // The header of the second bank plus one is that bank's first account; with three rows per
        // bank and af1 listed first, the header sits at 3 and the pick at 4.
        val picked = rows.headerOf("Bank af2 Full") + 1
        rows.row(picked).performClick()
        rows.adapter!!.notifyDataSetChanged() // drawn again, the picked row stays marked
        screen.waitForRows(6)
        // A marked account card is tinted white; reading the tint after the rebind shows the
        // choice is kept by the adapter, not only by the old view.
        assertEquals(Color.WHITE, rows.row(picked).findViewById<View>(R.id.cvContentConnectionAccount).backgroundTintList?.defaultColor)
        screen.continueToNumPad()
        // The pad shows the picked account's balance, 1000 for af2's first account, which the
        // transfer later lowers to 900.
        assertEquals("USD 1000.0", screen.text(R.id.tvBalanceAmount))
        for (none in listOf("", "00")) { // no amount: Send stays off, and a tap only shakes the field
            screen.findViewById<EditText>(R.id.etNumPad).setText(none)
            assertFalse(screen.findViewById<TextView>(R.id.btnSend).isEnabled)
            screen.findViewById<TextView>(R.id.btnSend).performClick()
            assertEquals(R.id.fragmentNumPad, screen.destination())
        }

        // 100 leaves af2's first account (1000 - 100 = 900) while af1's first account stays at
        // 1000, so the money came from the bank that was picked.
        screen.send("100")
        // The beneficiary is asked for the sender's bank.
        assertEquals("af2", askedBank)
        assertEquals(100.0, sent)
        assertEquals(900.0, second.accounts[0].balance, 0.0)
        assertEquals(1000.0, first.accounts[0].balance, 0.0)
        assertEquals("Transfer Successful", screen.text(R.id.tvTitle))
    }

    @Test
    fun anAccountIDGoesStraightToTheNumberPad() {
        val user = TestBank.bankWithUser("ad1")
        val client = clientWith("ad-user", "ad1")

        // Passing an account ID and an amount skips the account list: the flow opens on the pad
        // with that account, here the second one at 250, and with 120 filled in.
        client.autoFlow.present(user.accounts[1].id, 120)
        val screen = openScreen()
        TestBank.waitUntil("number pad") { screen.destination() == R.id.fragmentNumPad }
        assertEquals("USD 250.0", screen.text(R.id.tvBalanceAmount))
        assertEquals("120", screen.text(R.id.etNumPad))

        screen.send("120")
        // 250 - 120 = 130 on the account given to present.
        assertEquals(130.0, user.accounts[1].balance, 0.0)
        assertEquals("Transfer Successful", screen.text(R.id.tvTitle))
        // The list stays beneath the pad in the back stack, so a second pad entry would show up
        // here instead of the list.
        val backStack = Navigation.findNavController(screen, R.id.payment_nav_host_fragment).previousBackStackEntry
        assertEquals(R.id.fragmentConnectedAccounts, backStack?.destination?.id) // the pad is not opened again
    }

    @Test
    fun amountsOutsideTheBoundsCannotBeSentAndOneAboveTheBalanceFailsAtTheServer() {
        val user = TestBank.bankWithUser("bd1")
        val client = clientWith("bd-user", "bd1")
        // The bounds set on the flow apply to the pad: an amount under 50 or over 5000 keeps Send
        // disabled and names the bound it breaks.
        client.autoFlow.minimumAmount = 50
        client.autoFlow.maximumAmount = 5000

        client.autoFlow.present()
        val screen = openScreen()
        screen.waitForRows(3).row(2).performClick() // the Savings account, 250
        screen.continueToNumPad()
        // 6000 breaks the maximum and 20 the minimum; the hint joins label and value, e.g.
        // "Minimum amount" + " " + "USD 50".
        for ((entered, hint) in listOf("6000" to "Maximum amount USD 5000", "20" to "Minimum amount USD 50")) {
            screen.findViewById<EditText>(R.id.etNumPad).setText(entered)
            assertFalse(screen.findViewById<TextView>(R.id.btnSend).isEnabled)
            assertEquals(hint, screen.text(R.id.tvMinimumOrMaximumText) + " " + screen.text(R.id.tvMinimumOrMaximumValue))
        }

        // 400 lies within 50..5000 but above the 250 balance, so the pad lets it through and the
        // bank's server refuses it; the result screen shows the server's message and the balance
        // stays at 250.
        screen.send("400")
        assertEquals("INSUFFICIENT_FUNDS", failure?.type)
        assertEquals(failure?.msg, screen.text(R.id.tvMsg))
        assertEquals(250.0, user.accounts[1].balance, 0.0)

        // dismiss on the client closes the screen that is still open.
        client.autoFlow.dismiss()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aNewBeneficiaryWithOnlyAnIbanIsCreatedAndPaidWhereAnotherAlsoLacksAnAccountNumber() {
        // createBeneficiaryRequired makes the flow create the listener's beneficiary before
        // paying; the existing beneficiary, like the new one, has an IBAN and no account number.
        val user = TestBank.bankWithUser("nb1", createBeneficiaryRequired = true)
        TestBank.server.addBeneficiary(user, "Old Landlord", iban = "AE070331111111111111111")
        val client = clientWith("nb-user", "nb1")

        client.autoFlow.present(user.accounts[0].id, 10)
        val screen = openScreen()
        TestBank.waitUntil("number pad") { screen.destination() == R.id.fragmentNumPad }
        screen.send("10")
        assertEquals("Transfer Successful", screen.text(R.id.tvTitle))
        // The new beneficiary is added after the old one rather than matched to it, and the
        // transaction names it as the payee.
        assertEquals(listOf("Old Landlord", "Bob"), user.beneficiaries.map { it.name })
        assertEquals("Transfer to Bob", user.accounts[0].transactions.last().description)
    }

    @Test
    fun aBankWithACoolDownRecordsTheNewBeneficiaryAsPendingAndFails() {
        // With a 24-hour cool-down the new beneficiary is recorded but cannot be paid yet.
        val user = TestBank.bankWithUser("cd1", coolDownHours = 24, createBeneficiaryRequired = true)
        val client = clientWith("cd-user", "cd1")

        client.autoFlow.present()
        val screen = openScreen()
        screen.waitForRows(2).row(1).performClick()
        screen.continueToNumPad()

        screen.send("10")
        val message = "Cool down period of 24 hrs is needed before making the first transaction to this recipient"
        assertEquals(message, failure?.msg)
        assertEquals(message, screen.text(R.id.tvMsg))
        // The beneficiary exists at the bank while 1000 stays untouched: the failure comes after
        // creation and before any money moves.
        assertEquals(listOf("Bob"), user.beneficiaries.map { it.name })
        assertEquals(1000.0, user.accounts[0].balance, 0.0)

        // Back on the list the bank waits among the connections in their cool-down
        screen.findViewById<TextView>(R.id.btnResult).performClick()
        TestBank.waitUntil("bank listed as cooling down") {
            // A header row plus one row per account, e.g. 3 rows for a bank with two accounts.
            screen.findViewById<RecyclerView>(R.id.rvVerifyingAccounts)?.let { it.isShown && it.adapter?.itemCount == user.accounts.size + 1 } == true
        }
        // Drawn again and again, its rows keep one countdown timer each
        val verifying = screen.findViewById<RecyclerView>(R.id.rvVerifyingAccounts)
        // Each pass rebinds every row; the live threads named TimeLeft must still match the number
        // of accounts, so rebinding a row must not start another timer.
        repeat(3) { verifying.adapter!!.notifyDataSetChanged(); verifying.measure(0, 0); verifying.layout(0, 0, 1080, 4000) }
        TestBank.waitUntil("one timer a row") { Thread.getAllStackTraces().keys.count { it.name == "TimeLeft" && it.isAlive } == user.accounts.size }
    }

    @Test
    fun aBankThatAsksForInputOnBalancesOpensTheInputScreenAndTheBalancesShow() {
        // The bank asks for an OTP step on balance requests.
        val user = TestBank.bankWithUser("mb1", mfaSteps = listOf("otp")).also { it.bank.mfaFor = setOf("balance") }
        val client = clientWith("mb-user", "mb1")

        client.autoFlow.present()
        val screen = openScreen()
        val rows = screen.waitForRows(3)
        // Changed at the server after the list shows its first balances, so 900 can only appear
        // once the update has gone through.
        user.accounts[0].balance = 900.0
        // btnUpdate sits on the bank's header row at position 0 and refreshes the balances of the
        // bank's accounts.
        rows.row(0).findViewById<TextView>(R.id.btnUpdate).performClick()
        repeat(user.accounts.size) { // the input screen opens for each account's balance
            // peek leaves the intent in place for nextStartedActivity to take on the next line;
            // each round answers one balance request.
            TestBank.waitUntil("input screen") { shadowOf(TestBank.application).peekNextStartedActivity()?.component?.className == ActivityMFA::class.java.name }
            val input = Robolectric.buildActivity(ActivityMFA::class.java, shadowOf(TestBank.application).nextStartedActivity).setup().get()
            // Answers with the code the server expects for the OTP step.
            input.findViewById<RecyclerView>(R.id.rvMFA).getChildAt(0).findViewById<EditText>(R.id.etOTPAnswer).setText(TestBank.server.expectedAnswers().getValue("otp"))
            input.findViewById<TextView>(R.id.btnSecurityQuestionContinue).performClick()
        }
        // Row 1, the first account, shows the changed 900, while row 2 keeps its 250.
        TestBank.waitUntil("balances shown") { screen.waitForRows(3).row(1).findViewById<TextView>(R.id.tvBalanceAndCurrency).text == "USD 900.0" }
        assertEquals("USD 250.0", rows.row(2).findViewById<TextView>(R.id.tvBalanceAndCurrency).text.toString())
    }
}
