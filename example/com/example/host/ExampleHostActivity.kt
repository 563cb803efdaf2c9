/*
 * Runs one chain of nested callbacks. onCreate starts the SDK, and its success registers a connect
 * listener and opens the connect page. A successful connection then leads to readConnections,
 * readAccounts and readTransactions, each started only from the previous step's onSuccess. Every
 * onFailure goes to fail, so either the transaction read or the first failure sets finished, which
 * ExampleMain polls to know the run is over. configurations is built once in onCreate and reused
 * by the DapiClient that readConnections creates later.
 */
package com.example.host

import android.app.Activity
import android.os.Bundle
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.core.base.DapiClient
import com.selnotix.connect.core.callbacks.OnDapiConnectListener
import com.selnotix.connect.core.enums.DapiEnvironment
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * An example host app's screen: it starts the SDK, lets the user connect a bank, then reads the
 * connection's accounts, a balance and transactions and makes a transfer, printing each answer.
 * The API's base URL comes in the API_BASE_URL extra.
 */
class ExampleHostActivity : Activity() {

    /**
     * Becomes true exactly once the chain stops, by the last read succeeding or by any step
     * failing. The private setter leaves only this class's callbacks able to change it.
     */
    var finished = false
        private set

    /**
     * Assigned in onCreate before Dapi.start, so readConnections, which runs only after a
     * connection succeeds, always finds it set.
     */
    private lateinit var configurations: DapiConfigurations

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the launching intent has no API_BASE_URL extra, so whoever starts this
        // screen must supply it.
        configurations = DapiConfigurations(
            APP_KEY, intent.getStringExtra("API_BASE_URL")!!, DapiEnvironment.SANDBOX, listOf("AE"), CLIENT_USER_ID
        )
        Dapi.start(application, APP_KEY, CLIENT_USER_ID, configurations, onSuccess = {
            println("Dapi.start: started = ${Dapi.isStarted}")
            Dapi.connectListener = object : OnDapiConnectListener {
                override fun setBeneficiaryInfoOnConnect(bankID: String, beneficiaryInfo: (DapiBeneficiaryInfo) -> Unit) {}
                override fun onConnectionSuccessful(userID: String, bankID: String) = readConnections()
                override fun onConnectionFailure(error: DapiError, bankID: String) = fail("Connect", error)
            }
            Dapi.presentConnect()
        }, onFailure = { fail("Dapi.start", it) })
    }

    /**
     * first() throws NoSuchElementException on an empty list. Only the first connection's userID
     * goes on the client, so when several connections are stored, the rest are only printed.
     */
    private fun readConnections() {
        Dapi.getConnections(onSuccess = { connections ->
            connections.forEach {
                println("Stored connection: ${it.fullBankName} (${it.bankID}, ${it.swiftCode}, ${it.country}), user ${it.userID}")
            }
            val client = DapiClient(application, configurations)
            client.userID = connections.first().userID
            readAccounts(client)
        }, onFailure = { fail("Dapi.getConnections", it) })
    }

    private fun readAccounts(client: DapiClient) {
        // The transfer goes from the first listed account to the last. With a single account both
        // are the same account, and with none, first() throws. Balances are read before and after
        // the 150.0 transfer so both can be printed side by side.
        client.data.getAccounts(onSuccess = { result ->
            val accounts = result.accounts!!.filterNotNull()
            accounts.forEach { println("Account: ${it.name} ${it.number} (${it.iban}), ${it.currency?.code}") }
            val sender = accounts.first()
            val receiver = accounts.last()
            client.data.getBalance(sender.id!!, onSuccess = { before ->
                println("Balance of ${sender.name} before the transfer: ${before.balance.amount} ${before.balance.currency.code}")
                client.payment.createTransfer(receiver.iban!!, receiver.name!!, sender.id!!, 150.0, "Example transfer",
                    onSuccess = {
                        println("Transfer of 150.0 to ${receiver.name}: ${it.msg}")
                        client.data.getBalance(sender.id!!, onSuccess = { after ->
                            println("Balance of ${sender.name} after the transfer: ${after.balance.amount} ${after.balance.currency.code}")
                            readTransactions(client, sender.id!!)
                        }, onFailure = { fail("getBalance", it) })
                    }, onFailure = { fail("createTransfer", it) })
            }, onFailure = { fail("getBalance", it) })
        }, onFailure = { fail("getAccounts", it) })
    }

    private fun readTransactions(client: DapiClient, accountID: String) {
        val now = Date()
        // The window runs from 30 days ago to now: 30 × 86,400,000 = 2,592,000,000 ms back from
        // now. The transactions that ExampleMain adds 12 and 3 days back fall inside it.
        client.data.getTransactions(accountID, Date(now.time - TimeUnit.DAYS.toMillis(30)), now, onSuccess = { result ->
            result.transactions?.forEach { println("Transaction: ${it.date} ${it.type} ${it.amount} ${it.description}") }
            finished = true
        }, onFailure = { fail("getTransactions", it) })
    }

    /**
     * Logs the step name with the error's type and message, then ends the chain. No later step
     * runs, because each step is started only from the previous step's onSuccess.
     */
    private fun fail(step: String, error: DapiError) {
        println("$step failed: ${error.type} ${error.msg}")
        finished = true
    }

    companion object {
        /**
         * ExampleMain registers this same key with its server through addApp, and onCreate passes
         * it both to DapiConfigurations and to Dapi.start.
         */
        const val APP_KEY = "example-app-key"
        const val CLIENT_USER_ID = "example-client-user"
    }
}
