/*
 * Checks that a DapiClient data call on a bank with MFA steps goes through ActivityMFA.
 * getAccounts connects alice through the Connect screen and then calls client.data.getAccounts.
 * The SDK then starts ActivityMFA by Intent, which mfaScreen takes from the application's
 * started-activity queue and builds. answer fills the first row of the screen's list and taps
 * continue. The outcome lands in the accounts or error field, which each test polls. Each MFA step
 * in the bank's list opens a fresh screen, in list order.
 */
package com.selnotix.connect

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnotix.connect.core.base.DapiClient
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetIdentity
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.mfa.ui.ActivityMFA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J19: a DapiClient data call on a bank that asks for user input goes through ActivityMFA. */
@RunWith(RobolectricTestRunner::class)
class MfaTest {

    private val server get() = TestBank.server
    private var accounts: GetAccounts? = null
    /**
     * A test waits until either field is set, then asserts that the other is still null.
     */
    private var error: DapiError? = null

    /** Connects alice of a new bank through the Connect screen and asks for her accounts. */
    private fun getAccounts(bankId: String, mfaSteps: List<String>) {
        TestBank.bankWithUser(bankId, mfaSteps = mfaSteps)
        // The client user ID is derived from the bank ID, so tests do not share connections.
        val client = DapiClient(TestBank.application, TestBank.configurations("client-$bankId"))
        client.connect.present()
        TestBank.finishConnectPage(server.login(bankId, "alice", "pw"))
        // client.userID is set only after the redirect is handled, and the data call needs a
        // connected user.
        TestBank.waitUntil("connected") { client.userID != null }
        client.data.getAccounts({ accounts = it }, { error = it })
    }

    /** The MFA screen that the SDK started next, with its one input row. */
    private fun mfaScreen(): ActivityMFA {
        // peekNextStartedActivity leaves the Intent in the queue. The screen is started from
        // background work, so the test polls before taking it.
        TestBank.waitUntil("MFA screen started") { shadowOf(TestBank.application).peekNextStartedActivity() != null }
        val intent = shadowOf(TestBank.application).nextStartedActivity
        // Fails if the next started Intent is some other screen.
        assertEquals(ActivityMFA::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ActivityMFA::class.java, intent).setup().get()
    }

    private fun ActivityMFA.answer(inputId: String, answer: String) {
        val row = findViewById<RecyclerView>(R.id.rvMFA).getChildAt(0)
        // The input field depends on the step: "otp" uses etOTPAnswer, and any other ID uses the
        // security-question field.
        row.findViewById<EditText>(if (inputId == "otp") R.id.etOTPAnswer else R.id.etSecurityQuestionAnswer).setText(answer)
        findViewById<TextView>(R.id.btnSecurityQuestionContinue).performClick()
    }

    /**
     * Reads only the first row, since one row is expected per screen.
     */
    private fun ActivityMFA.question(id: Int) =
        findViewById<RecyclerView>(R.id.rvMFA).getChildAt(0).findViewById<TextView>(id).text.toString()

    @Test
    fun getAccountsAnswersTheOtpOnTheMfaScreenAndGetsTheAccounts() {
        getAccounts("mf1", listOf("otp"))
        val screen = mfaScreen()
        assertEquals("Enter the code sent to your phone ending in 000", screen.question(R.id.tvEnterSMSCodeText))

        // expectedAnswers maps each step ID to the answer the server accepts.
        screen.answer("otp", server.expectedAnswers().getValue("otp"))
        TestBank.waitUntil("accounts") { accounts != null || error != null }
        assertNull(error)
        assertEquals(listOf("Current", "Savings"), accounts!!.accounts!!.map { it!!.name })
        // The MFA screen finishes once the answer has been handled.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aWrongAnswerReachesOnFailure() {
        getAccounts("mf2", listOf("otp"))
        val screen = mfaScreen()
        // A wrong code reaches onFailure as INVALID_CREDENTIALS, and the screen still closes.
        screen.answer("otp", "not-the-code")
        TestBank.waitUntil("failure") { error != null || accounts != null }
        assertEquals("INVALID_CREDENTIALS", error!!.type)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aSecondStepOpensTheScreenAgain() {
        // The steps run in list order. The secret-question screen comes first, and after it is
        // answered a second ActivityMFA Intent follows for the OTP.
        getAccounts("mf3", listOf("secretQuestion", "otp"))
        val first = mfaScreen()
        assertEquals("What was the name of your first school?", first.question(R.id.tvSecurityQuestion))
        first.answer("secretQuestion", server.expectedAnswers().getValue("secretQuestion"))

        val second = mfaScreen()
        assertEquals("Enter the code sent to your phone ending in 000", second.question(R.id.tvEnterSMSCodeText))
        second.answer("otp", server.expectedAnswers().getValue("otp"))
        TestBank.waitUntil("accounts") { accounts != null || error != null }
        assertNull(error)
        assertEquals(2, accounts!!.accounts!!.size)
    }

    @Test
    fun identityAndTransfersAskedForInputGoThroughTheMfaScreen() {
        val user = TestBank.bankWithUser("mf4", mfaSteps = listOf("secretQuestion"))
        // Sets mfaFor on the bank to identity and transfer, and each of those calls below then
        // opens an MFA screen.
        user.bank.mfaFor = setOf("identity", "transfer")
        val client = DapiClient(TestBank.application, TestBank.configurations("client-mf4"))
        client.connect.present()
        TestBank.finishConnectPage(server.login("mf4", "alice", "pw"))
        TestBank.waitUntil("connected") { client.userID != null }

        var identity: GetIdentity? = null
        client.data.getIdentity({ identity = it }, { error = it })
        mfaScreen().answer("secretQuestion", server.expectedAnswers().getValue("secretQuestion"))
        TestBank.waitUntil("identity") { identity != null || error != null }
        assertNull(error)
        assertEquals("Alice mf4", identity!!.identity.name)

        var transfer: CreateTransfer? = null
        // bankWithUser adds Current (1000) and then Savings (250), so this moves 25 from Current
        // to the Savings account number.
        client.payment.createTransfer(user.accounts[1].number, "Me", 25.0, user.accounts[0].id, null, { transfer = it }, { error = it })
        mfaScreen().answer("secretQuestion", server.expectedAnswers().getValue("secretQuestion"))
        TestBank.waitUntil("transfer") { transfer != null || error != null }
        assertNull(error)
        assertEquals("done", transfer!!.status)
        assertEquals(975.0, user.accounts[0].balance, 0.0)
        // The balances are read back from the server's user objects: 1000 − 25 = 975 and 250 + 25
        // = 275.
        assertEquals(275.0, user.accounts[1].balance, 0.0)
    }
}
