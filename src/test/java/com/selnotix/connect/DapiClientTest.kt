/*
 * Checks the data, metadata, payment and auth calls of a DapiClient once Connect has stored a
 * connection, each test against a bank of its own on TestBank's server. connected makes the
 * connection. answer turns a callback call into a value by waiting until onSuccess or onFailure
 * sets it, and success and failure then demand one side of it. Many tests also wait until the
 * stored connection reflects a call's result, since results are written back to the connection the
 * SDK keeps. The last two tests need no bank: they check how changing ids and configurations
 * rebuilds the sub-clients, and that release empties the shared disposable buckets.
 */
package com.selnotix.connect

import com.selnotix.connect.callbacks.ConfigurationListener
import com.selnotix.connect.core.base.DapiClient
import com.selnotix.connect.data.endpoint_models.AccountMetaData
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.endpoint_models.CreateBeneficiary
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.endpoint_models.DelinkUser
import com.selnotix.connect.data.endpoint_models.GetAccounts
import com.selnotix.connect.data.endpoint_models.GetBalance
import com.selnotix.connect.data.endpoint_models.GetBeneficiaries
import com.selnotix.connect.data.endpoint_models.GetIdentity
import com.selnotix.connect.data.endpoint_models.GetTransactions
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.utils.FlowType
import io.reactivex.disposables.Disposables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BankApiServer
import java.time.LocalDateTime
import java.util.GregorianCalendar
import java.util.concurrent.atomic.AtomicReference

/** J5-J13 and J16: a host's DapiClient with a connection stored by the Connect screen. */
@RunWith(RobolectricTestRunner::class)
class DapiClientTest {
    private val server get() = TestBank.server

    /** Connects "alice" of a new bank through client.connect, as a host does; each bank gets its own clientUserID. */
    private fun connected(bankId: String, coolDownHours: Int = 0): Pair<DapiClient, BankApiServer.User> {
        // Each bank gets its own clientUserID, so the new userID goes to this client.
        val user = TestBank.bankWithUser(bankId, coolDownHours = coolDownHours)
        val client = DapiClient(TestBank.application, TestBank.configurations("client-$bankId"))
        client.connect.present()
        val screen = TestBank.finishConnectPage(server.login(bankId, "alice", "pw"))
        // Both must hold: the userID has reached the client and the screen has closed.
        TestBank.waitUntil("connected") { client.userID != null && screen.isFinishing }
        return client to user
    }

    /** Runs an SDK call and returns what reached onSuccess or onFailure. */
    private fun answer(call: ((Any) -> Unit, (DapiError) -> Unit) -> Unit): Any {
        // The callbacks may run on another thread, so the result goes through an AtomicReference;
        // both callbacks set the same one, and a null result would keep the wait going.
        val result = AtomicReference<Any>()
        call({ result.set(it) }, { result.set(it) })
        TestBank.waitUntil("answer") { result.get() != null }
        return result.get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> success(call: ((T) -> Unit, (DapiError) -> Unit) -> Unit): T =
        answer { ok, no -> call({ ok(it as Any) }, no) }.also { if (it is DapiError) fail("failed: $it") } as T

    private fun failure(call: ((Any) -> Unit, (DapiError) -> Unit) -> Unit): DapiError =
        answer(call) as? DapiError ?: throw AssertionError("expected an error")

    private fun connections(client: DapiClient): List<*> =
        answer { ok, no -> client.connect.getConnections({ ok(it) }, { no(it!!) }) } as List<*>

    /** The stored connection that the SDK's calls update (the first one of the user). */
    private fun stored(client: DapiClient) = connections(client).first() as DapiConnection

    @Test
    fun identity() {
        val (client, _) = connected("d1")
        // Name of the connected user as the bank reports it.
        assertEquals("Alice d1", success<GetIdentity> { ok, no -> client.data.getIdentity(ok, no) }.identity.name)
    }

    @Test
    fun accountsAreStoredOnTheConnection() {
        val (client, user) = connected("d2")
        val accounts = success<GetAccounts> { ok, no -> client.data.getAccounts(ok, no) }.accounts!!
        assertEquals(user.accounts.map { it.id }, accounts.map { it!!.id })
        // The accounts are also written to the stored connection in the bank's order; the wait
        // covers that write landing after the callback.
        TestBank.waitUntil("accounts stored") { stored(client).subAccounts.map { it.id } == user.accounts.map { it.id } }
    }

    @Test
    fun balanceIsStoredOnTheAccount() {
        val (client, user) = connected("d3")
        // Fetched first so the stored connection has the accounts the balance is written onto.
        success<GetAccounts> { ok, no -> client.data.getAccounts(ok, no) }
        user.accounts[1].balance = 900.0
        // Raised to 900 at the bank before the call, so both the answer and the stored
        // subAccounts[1] show a fresh read.
        assertEquals(900.0, success<GetBalance> { ok, no -> client.data.getBalance(user.accounts[1].id, ok, no) }.balance.amount, 0.0)
        TestBank.waitUntil("balance stored") { stored(client).subAccounts[1].balance?.amount == 900.0 }
    }

    @Test
    fun transactionsInARange() {
        val (client, user) = connected("d4")
        val account = user.accounts[0]
        server.addTransaction(account, LocalDateTime.of(2024, 1, 10, 9, 0), -20.0, "Coffee")
        server.addTransaction(account, LocalDateTime.of(2024, 3, 1, 9, 0), -5.0, "Later")
        val byDates = success<GetTransactions> { ok, no ->
            client.data.getTransactions(account.id, GregorianCalendar(2024, 0, 1).time, GregorianCalendar(2024, 0, 31).time, ok, no)
        }
        assertEquals(listOf("Coffee"), byDates.transactions!!.map { it.description })
        @Suppress("DEPRECATION")
        val byStrings = success<GetTransactions> { ok, no -> client.data.getTransactions(account.id, "2024-01-01", "2024-12-31", ok, no) }
        assertEquals(listOf("Coffee", "Later"), byStrings.transactions!!.map { it.description })

        // A start after the end is refused with INVALID_DATE_RANGE.
        val error = failure { ok, no -> client.data.getTransactions(account.id, "2024-12-31", "2024-01-01", ok, no) }
        assertEquals("INVALID_DATE_RANGE", error.type)
    }

    @Test
    fun metadataIsStoredOnTheConnection() {
        val (client, _) = connected("d5", coolDownHours = 2)
        // Forget what the Connect screen stored, so only getAccountMetaData can bring it back.
        val repository = AutoflowRepository.getInstance("client-d5", client.getConfigurations(), TestBank.application)
        val connection = (answer { ok, no -> repository.fetchConnectionsSingle(ok, no) } as List<*>).first() as InternalDapiConnection
        // Overwrites the stored copy with the swift code, country, validators and cool-down
        // cleared; waiting for the empty swift code makes sure the clear landed before the
        // metadata call.
        repository.saveConnection(
            connection.copy(swiftCode = "", country = "", validators = null, coolDownPeriod = BeneficiaryCoolDownPeriod()), TestBank.application
        )
        TestBank.waitUntil("cleared") { stored(client).swiftCode == "" }

        val metadata = success<AccountMetaData> { ok, no -> client.metadata.getAccountMetaData(ok, no) }.accountsMetadata
        assertEquals("BKD5AEAD", metadata.swiftCode)
        TestBank.waitUntil("metadata stored") {
            // The swift code, the 2-hour cool-down and the validators must all come back on the
            // stored connection.
            stored(client).let { it.swiftCode == "BKD5AEAD" && it.coolDownPeriod.value == 2 && it.validators != null }
        }
        assertEquals("United Arab Emirates", stored(client).country)
    }

    @Test
    fun beneficiaries() {
        val (client, user) = connected("p1")
        server.addBeneficiary(user, "Bob", iban = "AE070331234567890123456")
        assertEquals(listOf("Bob"), success<GetBeneficiaries> { ok, no -> client.payment.getBeneficiaries(ok, no) }.beneficiaries!!.map { it.name })
    }

    @Test
    fun createBeneficiaryUnderACoolDownIsPending() {
        val (client, user) = connected("p2", coolDownHours = 24)
        val info = DapiBeneficiaryInfo(null, "123456789", "Carol", "Bank p2", "BKP2AEAD", null, "AE", null, null)
        // With a 24-hour cool-down the bank accepts the beneficiary, and the stored connection
        // lists it as pending, found by its account number.
        success<CreateBeneficiary> { ok, no -> client.payment.createBeneficiary(info, ok, no) }
        assertEquals(listOf("Carol"), user.beneficiaries.map { it.name })
        TestBank.waitUntil("pending beneficiary") { stored(client).pendingBeneficiaries.any { it.accountNumber == "123456789" } }
    }

    @Test
    fun transfersLowerTheBalance() {
        val (client, user) = connected("p3")
        val sender = user.accounts[0]
        val bob = server.addBeneficiary(user, "Bob", iban = "AE070331234567890123456")
        // First of three createTransfer overloads: to a beneficiary ID, then to an IBAN with a
        // name, then to an account number with a name, where that last overload takes the amount
        // before the sender ID.
        success<CreateTransfer> { ok, no -> client.payment.createTransfer(bob.id, sender.id, 100.0, "rent", ok, no) }
        success<CreateTransfer> { ok, no -> client.payment.createTransfer("AE070449876543210987654", "Dan", sender.id, 50.0, null, ok, no) }
        success<CreateTransfer> { ok, no -> client.payment.createTransfer(user.accounts[1].number, "Me", 25.0, sender.id, null, ok, no) }
        // 1000 - 100 - 50 - 25 = 825 on the sender, and the second account gets 250 + 25 = 275.
        assertEquals(825.0, sender.balance, 0.0)
        assertEquals(275.0, user.accounts[1].balance, 0.0)

        // 5000 is more than the 825 left, so the bank refuses and the balance does not change.
        val error = failure { ok, no -> client.payment.createTransfer(bob.id, sender.id, 5000.0, null, ok, no) }
        assertEquals("INSUFFICIENT_FUNDS", error.type)
        assertEquals(825.0, sender.balance, 0.0)
    }

    @Test
    fun aBeneficiaryThatBreaksTheBanksRulesIsNotSent() {
        val (client, user) = connected("p4")
        val info = DapiBeneficiaryInfo(null, "123456789", "Carol #1", "Bank p4", "BKP4AEAD", null, "AE", null, null)
        // The call fails with INVALID_BENEFICIARY_INFO, and nothing reaches the bank's list.
        assertEquals("INVALID_BENEFICIARY_INFO", failure { ok, no -> client.payment.createBeneficiary(info, ok, no) }.type)
        assertTrue(user.beneficiaries.isEmpty())
    }

    @Test
    fun anOverLongRemarkIsCutToTheBanksLengthWithAutoTruncate() {
        val (client, user) = connected("p5")
        client.getConfigurations().autoTruncate = true
        val remark = "Rent for the flat on the third floor, March"
        success<CreateTransfer> { ok, no -> client.payment.createTransfer("AE070449876543210987654", "Dan", user.accounts[0].id, 50.0, remark, ok, no) }
        // With autoTruncate on, the 43-character remark reaches the bank cut to its first 35
        // characters.
        assertEquals(remark.take(35), user.accounts[0].transactions.single().details)
    }

    @Test
    fun delinkForgetsTheUser() {
        val (client, _) = connected("a1")
        success<DelinkUser> { ok, no -> client.auth.delink(ok, no) }
        // Delinking removes the stored connection; afterwards calls for that user fail with
        // INVALID_USER_ID_ERROR.
        TestBank.waitUntil("connection deleted") { connections(client).isEmpty() }
        assertEquals(DapiError.INVALID_USER_ID_ERROR, failure { ok, no -> client.data.getAccounts(ok, no) }.type)
    }

    @Test
    fun idsAndConfigurationsRebuildTheSubClients() {
        val client = DapiClient(TestBank.application, TestBank.configurations("client-c1"))
        val heard = mutableListOf<DapiConfigurations>()
        // Collects every configurations object the client reports.
        client.onConfigurationsChangedListener = ConfigurationListener { heard += it }
        val first = client.data
        // Setting userID builds a new data client; for an unknown userID, both data and payment
        // calls fail with INVALID_USER_ID_ERROR.
        client.userID = "someone"
        assertNotSame(first, client.data)
        assertEquals(DapiError.INVALID_USER_ID_ERROR, failure { ok, no -> client.data.getIdentity(ok, no) }.type)
        assertEquals(DapiError.INVALID_USER_ID_ERROR, failure { ok, no -> client.payment.getBeneficiaries(ok, no) }.type)

        val payment = client.payment
        // Changing clientUserID builds a new payment client as well.
        client.clientUserID = "client-c2"
        assertNotSame(payment, client.payment)
        val other = TestBank.configurations("client-c3")
        client.setConfigurations(other)
        // Three reports by this point, the last being the very object passed to setConfigurations.
        assertEquals(3, heard.size)
        assertSame(other, heard.last())

        // Configurations without a clientUserID: the id is set on the client afterwards
        val later = DapiClient(TestBank.application, TestBank.configurations(null))
        // With configurations that carry no clientUserID, setting the id on the client afterwards
        // still yields sub-clients whose calls reach the user check.
        later.clientUserID = "client-c4"
        later.userID = "someone"
        assertEquals(DapiError.INVALID_USER_ID_ERROR, failure { ok, no -> later.data.getIdentity(ok, no) }.type)
    }

    @Test
    fun releaseClearsTheSharedCaches() {
        val client = DapiClient(TestBank.application, TestBank.configurations("client-r1"))
        // One bucket for each FlowType plus the external subscriptions, all held by
        // AutoflowRepository rather than by a client.
        val buckets = FlowType.values().map { AutoflowRepository.getDisposablesFor(it) } + AutoflowRepository.externalSubscriptions
        // Puts an undisposed Disposable in each bucket, so release must both dispose and clear
        // them.
        val held = buckets.map { Disposables.empty().also { d -> it.add(d) } }
        client.release()
        assertTrue(buckets.all { it.size() == 0 } && held.all { it.isDisposed })
    }
}
