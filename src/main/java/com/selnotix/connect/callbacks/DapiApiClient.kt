/*
 * Gives callers account, balance, transaction, transfer and beneficiary requests for
 * bank-connected users, handing each to a shared AutoflowRepository and returning results through
 * onSuccess and onFailure callbacks. Identity, delink, transaction, beneficiary-list and transfer
 * requests pass straight through. Accounts, balance, metadata and beneficiary creation first
 * report success to the caller, then load the saved connections, find the one whose userID
 * matches, change it and save it again. That follow-up write always runs after onSuccess, and any
 * failure while loading connections is ignored.
 */
package com.selnotix.connect.callbacks

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log

import com.selnotix.connect.data.endpoint_models.AccountMetaData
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
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.domain.AutoflowRepository
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec
import com.selnotix.connect.utils.getCurrentTimestamp

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Runs the account, transfer and beneficiary requests for a user and keeps
 * the stored connection data in sync with the results.
 */
class DapiApiClient(
    private val application: Application,
    private val clientUserID: String?,
    private val configurations: DapiConfigurations
) {
    /**
     * Obtained once in init for the resolved client user ID and shared by every request method.
     */
    private val repository: AutoflowRepository
    /**
     * Used only as the third DapiError argument when getTransactionsByDate rejects its dates.
     */
    private val sourceName: String

    init {
        // getClientUserID runs during construction, so creating a client with no user ID anywhere
        // throws before any request is possible.
        this.repository = AutoflowRepository.getInstance(getClientUserID(), configurations, application)
        this.sourceName = "com.example.external"
    }

    /**
     * The constructor argument takes precedence, and configurations.clientUserID is used only when
     * it is null; if both are null, check throws IllegalStateException with the message shown.
     */
    private fun getClientUserID(): String {
        if (this.clientUserID == null) {
            check(configurations.clientUserID != null) { "You have to set a clientUserID" }
            return this.configurations.clientUserID!!
        }
        return clientUserID
    }


    /**
     * Passes the request straight to the repository, with the caller's callbacks unchanged.
     */
    fun getIdentity(userID: String, onSuccess: (GetIdentity) -> Unit, onFailure: (DapiError) -> Unit) {
        this.repository.fetchIdentity(
            userID,
            onSuccess,
            onFailure
        )
    }

    /**
     * Hands removal of the user's connections to the repository, with no local change to the saved
     * connection here.
     */
    fun delinkUser(userID: String, onSuccess: (DelinkUser) -> Unit, onFailure: (DapiError) -> Unit) {
        this.repository.deleteConnectionsFor(
            userID,
            onSuccess,
            onFailure
        )
    }

    fun getAccounts(
        userID: String,
        onSuccess: (GetAccounts) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // Fresh accounts from the server replace the saved list, but the stored balance and
        // refresh date carry over, so cached balances survive a plain account refresh.
        this.repository.fetchAccounts(
            userID,
            { accountsModel ->
                onSuccess(accountsModel)
                // filterNotNull drops null entries, and the !! means a response with no accounts
                // list throws inside this callback after onSuccess has already run.
                val list = accountsModel.accounts!!.filterNotNull()
                // Requires a saved connection for userID, because first throws
                // NoSuchElementException when none matches.
                this.repository.fetchConnectionsSingle(
                    { connections ->
                        val savedConnection =
                            connections.first { it.userID == userID }
                        // Matching is by id: if a saved account A1 had a balance of 100 and the
                        // fresh list also holds A1, the fresh A1 takes 100. Fresh accounts with no
                        // saved match keep whatever the response gave them.
                        for (item in savedConnection.subAccounts) {
                            val account = list.find { it.id == item.id }

                            // Fill balance from the saved account
                            account?.balance = item.balance

                            // Fill last refresh date from the saved account
                            account?.lastRefreshedDate = item.lastRefreshedDate
                        }
                        // Saved accounts missing from the fresh response are dropped here, since
                        // the whole list is replaced.
                        savedConnection.subAccounts = list
                        this.repository.saveConnection(savedConnection, application)
                    }
                ) {

                }
            },
            onFailure
        )

    }

    fun getBalance(
        userID: String,
        accountID: String,
        onSuccess: (GetBalance) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // After a successful fetch, the new balance and the current timestamp are written onto the
        // matching saved account.
        this.repository.fetchBalance(
            userID,
            accountID,
            { balanceModel ->
                onSuccess(balanceModel)
                val balance = balanceModel.balance
                this.repository.fetchConnectionsSingle(
                    { connections ->
                        val savedConnection = connections.first { it.userID == userID }
                        // If accountID is not among the saved sub-accounts, nothing is changed or
                        // saved.
                        val usedAccount = savedConnection.subAccounts.find {
                            it.id == accountID
                        }
                        usedAccount?.let {
                            // Store the fresh balance and the refresh time on the saved account
                            usedAccount.balance = balance
                            usedAccount.lastRefreshedDate = getCurrentTimestamp()
                            this.repository.saveConnection(savedConnection, application)
                        }
                    },
                    { }
                )
            },
            onFailure
        )
    }

    /**
     * Dates are passed on as the caller's strings, with no checking here.
     */
    fun getTransactions(
        userID: String, accountID: String,
        fromDate: String, toDate: String,
        onSuccess: (GetTransactions) -> Unit, onFailure: (DapiError) -> Unit
    ) {
        this.repository.fetchTransactions(
            userID, accountID,
            fromDate, toDate, onSuccess, onFailure
        )
    }

    /**
     * The lint warning is suppressed because the formatter uses the device's default locale and
     * time zone.
     */
    @SuppressLint("SimpleDateFormat")
    fun getTransactionsByDate(
        userID: String,
        accountID: String,
        fromDate: Date,
        toDate: Date,
        onSuccess: (GetTransactions) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // Turns each Date into a year-month-day string, four digits then two then two, which is
        // the form getTransactions forwards.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // The try also covers the getTransactions call, so any exception thrown synchronously by
        // the repository is reported as an invalid-date error too.
        try {
            val formattedFromDate = dateFormat.format(fromDate)
            val formattedToDate = dateFormat.format(toDate)
            this.getTransactions(userID, accountID, formattedFromDate, formattedToDate, onSuccess, onFailure)
        } catch (e: Exception) {
            Log.e("DapiError", "Invalid date")
            onFailure(
                DapiError(
                    "INVALID_PARAMS_ERROR",
                    "Invalid date", this.sourceName
                )
            )
        }
    }

    /**
     * Plain pass-through; the returned beneficiaries are not stored on the connection.
     */
    fun getBeneficiaries(
        userID: String,
        onSuccess: (GetBeneficiaries) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        this.repository.fetchBeneficiaries(userID, onSuccess, onFailure)
    }

    /**
     * Sends a transfer between IDs that the caller already knows, with description allowed to be
     * null.
     */
    fun createTransfer(
        userID: String, receiverID: String, senderID: String,
        amount: Double, description: String?, onSuccess: (CreateTransfer) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        this.repository.createTransfer(
            userID, receiverID, senderID,
            amount, description, onSuccess, onFailure
        )
    }

    /**
     * Here senderID comes before amount, the opposite of createAccountNumberTransfer, and the
     * order is kept the same in the repository call.
     */
    fun createIbanTransfer(
        userID: String,
        iban: String,
        name: String,
        senderID: String,
        amount: Double,
        description: String?,
        onSuccess: (CreateTransfer) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        this.repository.createTransferToIban(
            userID, iban, name,
            senderID, amount, description, onSuccess,
            onFailure
        )
    }

    /**
     * amount comes before senderID here, matching the argument order of createTransferToAccount.
     */
    fun createAccountNumberTransfer(
        userID: String,
        accountNumber: String,
        name: String,
        amount: Double,
        senderID: String,
        description: String?,
        onSuccess: (CreateTransfer) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        this.repository.createTransferToAccount(
            userID, accountNumber, name,
            amount, senderID, description, onSuccess,
            onFailure
        )
    }

    fun getAccountMetadata(
        userID: String,
        onSuccess: (AccountMetaData) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // On success, five metadata values are copied onto the saved connection for later use. The
        // cooldown period saved here decides whether createBeneficiary records a pending
        // beneficiary.
        this.repository.fetchAccountMetaData(
            userID,
            { accountMetadata ->
                onSuccess(accountMetadata)
                val swiftCode = accountMetadata.accountsMetadata.swiftCode
                // Only the country's name is kept, not the whole country object.
                val country = accountMetadata.accountsMetadata.country.name
                val beneficiariesCoolDown =
                    accountMetadata.accountsMetadata.beneficiaryCoolDownPeriod
                val isCreateBeneficiary =
                    accountMetadata.accountsMetadata.isCreateBeneficiaryEndpointRequired
                val validator = accountMetadata.accountsMetadata.validators
                // As in the other follow-up writes, a missing connection for userID makes first
                // throw, and a load failure is ignored.
                this.repository.fetchConnectionsSingle(
                    { connectionsList ->
                        val connection = connectionsList.first { it.userID == userID }
                        connection.swiftCode = swiftCode
                        connection.country = country
                        connection.coolDownPeriod = beneficiariesCoolDown
                        connection.isCreateBeneficiaryRequired = isCreateBeneficiary
                        connection.validators = validator
                        this.repository.saveConnection(connection, application)
                    }
                ) {

                }
            },
            onFailure
        )
    }

    /**
     * After the beneficiary is created, a connection with a positive cooldown period also gets the
     * new beneficiary stored as pending, presumably until the cooldown ends.
     */
    fun createBeneficiary(
        userID: String,
        beneficiaryInfo: DapiBeneficiaryInfo,
        onSuccess: (CreateBeneficiary) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // The caller's onSuccess runs before the pending-beneficiary work, so errors in that work
        // never reach onFailure.
        this.repository.createBeneficiary(
            userID, beneficiaryInfo,
            { createBeneficiary ->
                onSuccess(createBeneficiary)
                this.repository.fetchConnectionsSingle(
                    { connectionsList ->
                        val connection = connectionsList.first { it.userID == userID }
                        // Zero or a negative cooldown skips all the decryption and fetching below.
                        if (connection.coolDownPeriod.value > 0) {
                            // The stored cipher is decrypted with a key built from four fields of
                            // the saved connection, so those fields must still match the values
                            // used when the secret was stored.
                            val accessCodeCipher = this.repository.getStoredSecret(userID)
                            val secretCodeKey = DapiKeyBuilder.buildKey(
                                connection.accessCode,
                                connection.userID,
                                connection.bankID,
                                connection.connectionID
                            )

                            // The !! operators mean a missing stored secret or a key that cannot
                            // be built throws here instead of failing quietly.
                            val token = UserSecretCodec.decryptUserSecret(
                                secretCodeKey!!,
                                accessCodeCipher!!
                            )
                            // A second decryption step turns the user secret into the access token
                            // used for the beneficiary lookup.
                            val accessToken =
                                UserSecretCodec.decryptToken(
                                    application,
                                    token
                                )
                            // Loads the new beneficiary's details with the decrypted token, so it
                            // can be saved against this connection.
                            this.repository.fetchBeneficiaryItem(
                                beneficiaryInfo,
                                connection,
                                accessToken!!,
                                { beneficiaries ->
                                    beneficiaries?.let {
                                        // Only a non-null result is recorded, and errors from the
                                        // lookup are ignored.
                                        this.repository.addPendingBeneficiary(
                                            beneficiaries, connection, application
                                        )
                                    }
                                },
                                {

                                }
                            )
                        }
                    }
                ) {

                }
            },
            onFailure
        )
    }

}
