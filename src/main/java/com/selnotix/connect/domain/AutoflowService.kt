/*
 * Chains asynchronous AutoflowRepository calls through nested success and failure callbacks to
 * link bank connections, refresh them and send transfers. connect exchanges a token, stores a
 * placeholder connection, fills in account metadata and then stores it again. refreshConnection
 * rebuilds a stored connection from fresh accounts and metadata, and refreshAccounts updates one
 * in place with fresh balances. autoFlowTransfer asks the host app for beneficiary info through a
 * global listener and checks any pending cool down. It then builds a request body according to the
 * sender bank's short name, using ensureBeneficiary for banks other than HSBC and Liv. connect and
 * refreshConnection replace stored entries rather than editing them: the first entry with the same
 * userID is deleted, and the new one is created in the delete callback.
 */
package com.selnotix.connect.domain

import android.annotation.SuppressLint
import android.content.Context

import com.selnotix.connect.core.base.DapiClient
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.BeneficiariesItem
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.models.DapiBeneficiaryInfo
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.Globals
import com.selnotix.connect.utils.classifyTransfer
import com.selnotix.connect.utils.getCoolDownMillis
import com.selnotix.connect.utils.getCurrentTimestamp
import com.selnotix.connect.utils.runDelayed

import org.jetbrains.anko.runOnUiThread

/**
 * Holds no state apart from dataManager, which does every network, storage and error-reporting
 * step, so the nesting of callbacks here is the only thing that orders those steps.
 */
class AutoflowService(val dataManager: AutoflowRepository) {

    /**
     * Resolves which beneficiary to pay before a transfer. It reports null at once when the
     * connection does not require beneficiary creation. Otherwise it looks the beneficiary up from
     * the given info and creates it if none is found. A newly created beneficiary on a connection
     * with a positive cool down is recorded as pending, and this call then fails, so the first
     * transfer to that recipient does not go ahead in the same call.
     */
    private fun ensureBeneficiary(
        connection: InternalDapiConnection,
        userSecret: String,
        context: Context,
        info: DapiBeneficiaryInfo?,
        onSuccess: (beneficiary: BeneficiariesItem?) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // Check if a beneficiary must be created
        if (!connection.isCreateBeneficiaryRequired) {
            // A null beneficiary leads the caller to send receiverID as null in the transfer body.
            onSuccess(null)
        } else {
            // Try to retrieve the beneficiary
            if (info != null) {
                // Reached only when creation is required and info is present; a beneficiary the
                // lookup finds is used as is, with no cool down check.
                dataManager.fetchBeneficiaryItem(info = info, connection = connection, userSecret = userSecret, onSuccess = { beneficiaryItem ->
                    if (beneficiaryItem == null) {
                        // Beneficiary not found: create it
                        dataManager.createBeneficiaryItem(info = info, connection = connection, userSecret = userSecret, onSuccess = { beneficiary ->
                            if (connection.coolDownPeriod.value > 0) {
                                // Wait for the cool down period
                                dataManager.addPendingBeneficiary(beneficiary, connection, context = context)
                                // The pending record is saved with the given context before
                                // failing; autoFlowTransfer later ages it using its creationTime
                                // against the connection's cool down.
                                dataManager.failWith(DapiError("API_ERROR", msg = "Cool down period of " + connection.coolDownPeriod.value + " " + connection.coolDownPeriod.unit + " is needed before making the first transaction to this recipient", dataManager.packageName), onFailure)
                            } else {
                                // With a cool down value of zero or below, the created beneficiary
                                // is returned straight away, unless creation reported null, which
                                // fails with the cool down message.
                                if (beneficiary == null) {
                                    dataManager.failWith(DapiError("API_ERROR", msg = "Cool down period of " + connection.coolDownPeriod.value + " " + connection.coolDownPeriod.unit + " is needed before making the first transaction to this recipient", dataManager.packageName), onFailure)
                                } else {
                                    onSuccess(beneficiary)
                                }
                            }
                        }, onFailure = {
                            dataManager.failWith(it, onFailure)
                        })
                    } else {
                        // An existing beneficiary skips creation and adds no pending record.
                        onSuccess(beneficiaryItem)
                    }
                }, onFailure = {
                    dataManager.failWith(it, onFailure)
                })
            } else {
                // Creation is required but no info was given, so the flow fails instead of sending
                // without a beneficiary.
                dataManager.failWith(DapiError("API_ERROR", msg = "Beneficiary info is not provided for Connect. No beneficiary will be created.", dataManager.packageName), onFailure)
            }
        }
    }

    /**
     * The logo, colour and bank-name arguments are copied into the stored connection and also sent
     * as mfaBody with the metadata request. A failure of the token exchange, the metadata request
     * or the second connection lookup goes straight to onFailure.
     */
    @SuppressLint("SimpleDateFormat")
    fun connect(
        connectionID: String,
        accessCode: String,
        tokenID: String,
        userSecret: String,
        userID: String,
        bankID: String,
        fullLogo: String,
        halfLogo: String,
        miniLogo: String,
        primaryColor: String,
        secondaryColor: String,
        shortBankName: String,
        fullBankName: String,
        context: Context,
        onSuccess: () -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // The connection is stored twice. First a demo placeholder is saved right after the token
        // exchange, with one empty sub-account and no metadata. Then it is saved again after the
        // metadata request fills in swift code, country, cool down and validators. The metadata
        // request is issued once the first store is done. onSuccess is reported only after
        // the second store, on the UI thread, and a failure of the first lookup is only logged.
        // After onSuccess, the host app is asked for beneficiary info, and ensureBeneficiary runs on
        // the UI thread with its results ignored.
        dataManager.exchangeToken(
            connectionID = connectionID,
            accessCode = accessCode,
            tokenID = tokenID,
            onSuccess = {
                val connection = InternalDapiConnection(
                    clientUserID = dataManager.clientUserID,
                    userID = userID,
                    tokenID = tokenID,
                    accessCode = accessCode,
                    connectionID = connectionID,
                    bankID = bankID,
                    swiftCode = "",
                    country = "",
                    fullLogo = fullLogo,
                    halfLogo = halfLogo,
                    miniLogo = miniLogo,
                    primaryColor = primaryColor,
                    secondaryColor = secondaryColor,
                    shortBankName = shortBankName,
                    fullBankName = fullBankName,
                    isDemo = true,
                    subAccounts = listOf(AccountsItem(null, null, null, null, null, null, false, null, null, null)),
                    coolDownPeriod = BeneficiaryCoolDownPeriod(),
                    isCreateBeneficiaryRequired = false,
                    validators = null,
                    pendingBeneficiaries = listOf()
                )
                fun storeWithMetaData() {
                    // mfaBody carries the branding to the metadata request separately from the
                    // form body; autoFlowTransfer builds the same four keys for transfers.
                    val mfaBody = hashMapOf(
                        "fullLogo" to fullLogo,
                        "primaryColor" to primaryColor,
                        "secondaryColor" to secondaryColor,
                        "shortBankName" to shortBankName
                    )
                    // extraBody comes from the shared configurations and is forwarded under the
                    // UserExtraBody key, as in every form body built in this class.
                    val extraBody = dataManager.configurations.extraBody
                    // The map is typed String to Any so the Boolean sync flag and extraBody can
                    // sit beside the string values.
                    val formBody = hashMapOf<String, Any>(
                        "userSecret" to userSecret,
                        "tokenID" to tokenID,
                        "sync" to true,
                        "UserExtraBody" to extraBody
                    )
                    // On success, the same object that was stored as the placeholder is updated
                    // with metadata and then stored again. isDemo stays true and subAccounts keeps
                    // the single empty placeholder item.
                    dataManager.fetchAccountMetaDataWithBody(body = formBody, mfaBody = mfaBody, onSuccess = {
                        connection.swiftCode = it.accountsMetadata.swiftCode
                        connection.country = it.accountsMetadata.country.name
                        connection.coolDownPeriod = it.accountsMetadata.beneficiaryCoolDownPeriod
                        connection.isCreateBeneficiaryRequired = it.accountsMetadata.isCreateBeneficiaryEndpointRequired
                        connection.validators = it.accountsMetadata.validators
                        dataManager.fetchConnectionsSingle(onSuccess = { connections ->
                            // After storing, on the UI thread, the DapiClient instance that shares
                            // these configurations gets the new userID, so calls made through it
                            // use this connection. If no instance matches, only the stored
                            // connection changes. Then onSuccess is reported and the host app is
                            // asked for beneficiary info.
                            fun onStored() = context.runOnUiThread {

                                // find returns the first instance whose configurations are equal,
                                // so when several instances share the configurations, only that
                                // first one gets the new userID.
                                val dapiClientInstance =
                                    DapiClient.instances.find { dapiClient -> dapiClient.getConfigurations() == dataManager.configurations }
                                if (dapiClientInstance != null)
                                    dapiClientInstance.userID = userID

                                // onSuccess fires before beneficiary info is requested, so the
                                // caller sees success however the later beneficiary step ends.
                                onSuccess()

                                // With no mDapiConnectListener set, no beneficiary is resolved
                                // after connect.
                                Globals.mDapiConnectListener?.setBeneficiaryInfoOnConnect(bankID) {
                                    // the host app supplies the beneficiary info used to retrieve or create a beneficiary
                                    context.runOnUiThread { ensureBeneficiary(connection = connection, userSecret = userSecret, context = context, info = it, onSuccess = {

                                    }, onFailure = {

                                    }) }
                                }
                            }
                            val matchedConnections = connections.filter { dc -> dc.userID == connection.userID }.toMutableList()
                            if (matchedConnections.isEmpty()) {
                                // This stores the metadata-filled connection when no stored entry
                                // has this userID.
                                dataManager.createConnection(
                                    connection = connection,
                                    userSecret = userSecret,
                                    context = context,
                                    action = { onStored() }
                                )
                            } else {
                                // Only the first match is deleted, and the new entry is created
                                // only once the delete action runs.
                                dataManager.deleteConnection(
                                    connection = matchedConnections.first(),
                                    context = context,
                                    action = {
                                        dataManager.createConnection(
                                            connection = connection,
                                            userSecret = userSecret,
                                            context = context,
                                            action = { onStored() }
                                        )
                                    }
                                )
                            }

                        }, onFailure = {
                            onFailure(it)
                        })
                    }, onFailure = {
                        onFailure(it)
                    })
                }
                dataManager.fetchConnectionsSingle(onSuccess = { connections ->
                    val matchedConnections = connections.filter { dc -> dc.userID == connection.userID }.toMutableList()
                    if (matchedConnections.isEmpty()) {
                        // The placeholder is stored before metadata is fetched, so an entry for
                        // this userID exists even if the metadata request later fails.
                        dataManager.createConnection(
                            connection = connection,
                            userSecret = userSecret,
                            context = context,
                            action = { storeWithMetaData() }
                        )
                    } else {
                        // If more than one stored entry matches the userID, only the first is
                        // removed here and the others are left as they are.
                        dataManager.deleteConnection(
                            connection = matchedConnections.first(),
                            context = context,
                            action = {
                                dataManager.createConnection(
                                    connection = connection,
                                    userSecret = userSecret,
                                    context = context,
                                    action = { storeWithMetaData() }
                                )
                            }
                        )
                    }
                }, onFailure = {
                    dataManager.logError(it)
                    storeWithMetaData()
                })
            },
            onFailure = {
                onFailure(it)
            }
        )
    }

    /**
     * Rebuilds a stored connection from live data without modifying the passed-in object. It
     * fetches the accounts and builds a new non-demo connection that copies the IDs and branding.
     * It then fills in metadata and replaces the stored entry with the same userID. Success
     * reports the userID and bankID of the passed-in connection. Every failure also carries
     * bankID, so the caller can tell which bank failed. The rebuilt connection starts with an
     * empty pendingBeneficiaries list.
     */
    fun refreshConnection(
        connection: InternalDapiConnection,
        userSecret: String,
        context: Context,
        onSuccess: (userID: String?, bankID: String?) -> Unit,
        onFailure: (DapiError, bankID: String?) -> Unit
    ) {
        // The !! on accounts throws if the response has no accounts list, and null entries in the
        // list are dropped by filterNotNull.
        dataManager.fetchAccounts(userID = connection.userID, onSuccess = { getAccounts ->
            val accountConnection = InternalDapiConnection(
                clientUserID = dataManager.clientUserID,
                userID = connection.userID,
                tokenID = connection.tokenID,
                accessCode = connection.accessCode,
                connectionID = connection.connectionID,
                bankID = connection.bankID,
                swiftCode = "",
                country = "",
                fullLogo = connection.fullLogo,
                halfLogo = connection.halfLogo,
                miniLogo = connection.miniLogo,
                shortBankName = connection.shortBankName,
                fullBankName = connection.fullBankName,
                primaryColor = connection.primaryColor,
                secondaryColor = connection.secondaryColor,
                subAccounts = getAccounts.accounts!!.filterNotNull(),
                isDemo = false,
                coolDownPeriod = BeneficiaryCoolDownPeriod(),
                isCreateBeneficiaryRequired = false,
                validators = null,
                pendingBeneficiaries = listOf()
            )
            dataManager.fetchAccountMetaData(userID = connection.userID, onSuccess = {

                accountConnection.swiftCode = it.accountsMetadata.swiftCode
                accountConnection.country = it.accountsMetadata.country.name
                accountConnection.coolDownPeriod = it.accountsMetadata.beneficiaryCoolDownPeriod
                accountConnection.isCreateBeneficiaryRequired = it.accountsMetadata.isCreateBeneficiaryEndpointRequired
                accountConnection.validators = it.accountsMetadata.validators
                dataManager.fetchConnectionsSingle(onSuccess = { connections ->
                    val matchedConnections = connections.filter { dc -> dc.userID == accountConnection.userID }.toMutableList()
                    if (matchedConnections.isEmpty()) {
                        // No stored entry matches, so the rebuilt connection is simply created and
                        // success reported after storage.
                        dataManager.createConnection(
                            connection = accountConnection,
                            userSecret = userSecret,
                            context = context,
                            action = {
                                onSuccess(connection.userID, connection.bankID)
                            }
                        )
                    } else {
                        // Deletes the first match, then creates the rebuilt connection in the
                        // delete callback before reporting success.
                        dataManager.deleteConnection(
                            connection = matchedConnections.first(),
                            context = context,
                            action = {
                                dataManager.createConnection(
                                    connection = accountConnection,
                                    userSecret = userSecret,
                                    context = context,
                                    action = {
                                        onSuccess(connection.userID, connection.bankID)
                                    }
                                )
                            }
                        )
                    }
                }, onFailure = {
                    onFailure(it, connection.bankID)
                })
            }, onFailure = {
                onFailure(it, connection.bankID)
            })

        }, onFailure = {
            onFailure(it, connection.bankID)
        })
    }

    /**
     * Updates the given connection in place and stores it with createConnection without deleting
     * an earlier entry. Balances are merged into the account items, then cool down and the
     * beneficiary requirement are taken from metadata, and isDemo is cleared. swiftCode, country
     * and validators keep their earlier values.
     */
    fun refreshAccounts(
        userSecret: String,
        connection: InternalDapiConnection,
        context: Context,
        onSuccess: () -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // accounts gains one item per onNext pair. The balance of the pair's first element is
        // copied onto the second, which is stamped with the current timestamp. For example, three
        // pairs give three subAccounts in arrival order, and they replace the old list only when
        // fetchAllBalances succeeds.
        dataManager.fetchAccounts(userID = connection.userID, onSuccess = {
            val accounts = mutableListOf<AccountsItem>()
            dataManager.fetchAllBalances(userID = connection.userID, onNext = { pair ->
                pair.second.balance = pair.first.balance
                pair.second.lastRefreshedDate = getCurrentTimestamp()
                accounts.add(pair.second)
            }, onFailure = {
                onFailure(it)
            }, onSuccess = {
                connection.subAccounts = accounts
                dataManager.fetchAccountMetaData(userID = connection.userID, onSuccess = {
                    connection.coolDownPeriod = it.accountsMetadata.beneficiaryCoolDownPeriod
                    connection.isCreateBeneficiaryRequired = it.accountsMetadata.isCreateBeneficiaryEndpointRequired
                    connection.isDemo = false
                    dataManager.createConnection(
                        connection = connection,
                        userSecret = userSecret,
                        context = context,
                        action = {
                            onSuccess()
                        }
                    )
                }, onFailure = {
                    onFailure(it)
                })
            })
        }, onFailure = {
            onFailure(it)
        })
    }

    /**
     * Sends a transfer from one of the sender's sub-accounts once the host app supplies
     * beneficiary info. Results of the transfer request, and the HSBC unsupported-type and timeout
     * failures, are also reported to mDapiTransferListener. recipientAccountID is non-null only
     * when ensureBeneficiary resolved a beneficiary.
     */
    fun autoFlowTransfer(
        senderConnection: InternalDapiConnection,
        userSecret: String,
        amount: Double,
        senderID: String,
        onSuccess: (transfer: CreateTransfer) -> Unit,
        onFailure: (DapiError) -> Unit
    ) {
        // first throws NoSuchElementException when no sub-account has senderID, before the timeout
        // is scheduled or the listener is asked.
        val sender = senderConnection.subAccounts.first { account -> account.id == senderID }
        // Set to true when the host app's callback runs; the delayed check reads it to decide
        // whether to fail the call.
        var callCompleted = false
        // fail if the host app does not provide beneficiary info within a minute
        runDelayed(60 * 1000L) {
            // After 60 000 ms, a flag that is still false fails the call and notifies the listener
            // with a null recipient.
            if (!callCompleted) {
                val dapiError = DapiError("API_ERROR", msg = "setBeneficiaryInfoOnAutoFlow timeout. Beneficiary info must be provided.", "com.selnotix.autoflow")
                dataManager.failWith(dapiError, onFailure)
                Globals.mDapiTransferListener?.onAutoFlowFailure(error = dapiError, senderAccount = sender, recipientAccountID = null)
            }
        }
        // If no transfer listener is registered, nothing is requested and the only outcome is the
        // timeout failure a minute later.
        Globals.mDapiTransferListener?.setBeneficiaryInfoOnAutoFlow(senderConnection.bankID) { beneficiaryInfo ->

            callCompleted = true

            // At least one of iban or accountNumber must be present; the exception is thrown
            // inside the host app's callback rather than passed to onFailure.
            if (beneficiaryInfo.iban == null && beneficiaryInfo.accountNumber == null)
                throw IllegalStateException("No sufficient data in the given DapiBeneficiaryInfo.")

            // Derived from the connection's cool down value and unit; it is used only to age a
            // pending beneficiary.
            val coolDownMillis = getCoolDownMillis(senderConnection.coolDownPeriod)
            var ready = true

            // check if beneficiary exists in cool down period
            val pendingBeneficiary = dataManager.findPendingBeneficiary(beneficiaryInfo, senderConnection)
            // Example: a pending record with creationTime 1 000 000 and a coolDownMillis of 86 400
            // 000 expires at 87 400 000. Before that time the transfer fails; after it, the record
            // is removed and the transfer goes on.
            if (pendingBeneficiary != null) {
                val expireTime = pendingBeneficiary.creationTime + coolDownMillis
                if (expireTime < System.currentTimeMillis()) {
                    // An expired record is removed, so later transfers to this recipient find no
                    // pending record.
                    dataManager.removePendingBeneficiary(pendingBeneficiary, senderConnection)
                } else {
                    // Blocks every branch below; the cool down failure goes only to onFailure, not
                    // to the transfer listener.
                    ready = false
                    dataManager.failWith(DapiError("API_ERROR", msg = "Cool down period of " + senderConnection.coolDownPeriod.value + " " + senderConnection.coolDownPeriod.unit + " is needed before making the first transaction to this recipient", dataManager.packageName), onFailure)
                }
            }

            if (ready) {
                val extraBody = dataManager.configurations.extraBody
                val mfaBody = hashMapOf(
                    "fullLogo" to senderConnection.fullLogo,
                    "primaryColor" to senderConnection.primaryColor,
                    "secondaryColor" to senderConnection.secondaryColor,
                    "shortBankName" to senderConnection.shortBankName
                )
                // The sender's short bank name picks the request shape. HSBC classifies the
                // transfer by swift code and country, Liv always sends an IBAN body, and any other
                // bank resolves a beneficiary first and adds receiverID.
                when (senderConnection.shortBankName) {
                    "HSBC" -> {
                        // Compares the beneficiary's swift code and country with the sender
                        // connection's values, which come from the stored metadata.
                        val transferType = classifyTransfer(
                            beneSwift = beneficiaryInfo.swiftCode,
                            sendingSwiftCode = senderConnection.swiftCode,
                            beneCountry = beneficiaryInfo.country,
                            sendingCountryName = senderConnection.country
                        )
                        // Only the local and same classifications are sent: local pays by IBAN and
                        // same pays by account number.
                        when (transferType) {
                            "local" -> {
                                // A local HSBC transfer identifies the recipient by IBAN and name,
                                // with the tokenID and senderID from the sender's connection.
                                val formBody = hashMapOf(
                                    "userSecret" to userSecret,
                                    "tokenID" to senderConnection.tokenID,
                                    "iban" to beneficiaryInfo.iban,
                                    "name" to beneficiaryInfo.name,
                                    "senderID" to senderID,
                                    "amount" to amount,
                                    "sync" to true,
                                    "UserExtraBody" to extraBody
                                )
                                // The cast is unchecked, so null values such as a missing name are
                                // passed through to requestCreateTransfer unchanged.
                                dataManager.requestCreateTransfer(body = formBody as HashMap<String, Any>, mfaBody = mfaBody, onSuccess = {
                                    onSuccess(it)
                                    Globals.mDapiTransferListener?.onAutoFlowSuccessful(amount = amount, senderAccount = sender, recipientAccountID = null, jobID = it.jobID)
                                }, onFailure = {
                                    dataManager.failWith(it, onFailure)
                                    Globals.mDapiTransferListener?.onAutoFlowFailure(error = it, senderAccount = sender, recipientAccountID = null)
                                })
                            }
                            "same" -> {
                                // accountNumber can be null here if only an iban was supplied,
                                // since the earlier check requires just one of the two.
                                val formBody = hashMapOf(
                                    "userSecret" to userSecret,
                                    "tokenID" to senderConnection.tokenID,
                                    "accountNumber" to beneficiaryInfo.accountNumber,
                                    "name" to beneficiaryInfo.name,
                                    "senderID" to senderID,
                                    "amount" to amount,
                                    "sync" to true,
                                    "UserExtraBody" to extraBody
                                )
                                // Same reporting as the local branch: the caller first, then the
                                // listener with a null recipient and the returned jobID.
                                dataManager.requestCreateTransfer(body = formBody as HashMap<String, Any>, mfaBody = mfaBody, onSuccess = {
                                    onSuccess(it)
                                    Globals.mDapiTransferListener?.onAutoFlowSuccessful(amount = amount, senderAccount = sender, recipientAccountID = null, jobID = it.jobID)
                                }, onFailure = {
                                    dataManager.failWith(it, onFailure)
                                    Globals.mDapiTransferListener?.onAutoFlowFailure(error = it, senderAccount = sender, recipientAccountID = null)
                                })
                            }
                            else -> {
                                // Any other classification ends here without a request, and both
                                // the caller and the listener are told.
                                val error = DapiError("UNSUPPORTED_BENEFICIARY", msg = "The given beneficiary info indicates INTL beneficiary type when it must be SAME or LOCAL", "com.selnotix.autoflow")
                                dataManager.failWith(error, onFailure)
                                Globals.mDapiTransferListener?.onAutoFlowFailure(error = error, senderAccount = sender, recipientAccountID = null)
                            }
                        }
                    }
                    "Liv" -> {
                        // Liv always sends the IBAN body, whatever the transfer's classification
                        // would be.
                        val formBody = hashMapOf(
                            "userSecret" to userSecret,
                            "tokenID" to senderConnection.tokenID,
                            "iban" to beneficiaryInfo.iban,
                            "name" to beneficiaryInfo.name,
                            "senderID" to senderID,
                            "amount" to amount,
                            "sync" to true,
                            "UserExtraBody" to extraBody
                        )
                        // Success passes the transfer to the caller and the jobID to the listener;
                        // a failure goes through failWith and to the listener.
                        dataManager.requestCreateTransfer(body = formBody as HashMap<String, Any>, mfaBody = mfaBody, onSuccess = {
                            onSuccess(it)
                            Globals.mDapiTransferListener?.onAutoFlowSuccessful(amount = amount, senderAccount = sender, recipientAccountID = null, jobID = it.jobID)
                        }, onFailure = {
                            dataManager.failWith(it, onFailure)
                            Globals.mDapiTransferListener?.onAutoFlowFailure(error = it, senderAccount = sender, recipientAccountID = null)
                        })
                    }
                    else -> {
                        // The !! throws when the repository has no application; the application
                        // context is what ensureBeneficiary gets for recording a pending
                        // beneficiary.
                        val applicationContext = dataManager.application!!.applicationContext
                        // receiverID is null when the connection requires no beneficiary creation,
                        // and the listener then gets a null recipientAccountID.
                        ensureBeneficiary(
                            connection = senderConnection,
                            userSecret = userSecret,
                            context = applicationContext,
                            info = beneficiaryInfo,
                            onSuccess = { beneficiary ->
                                val formBody = hashMapOf(
                                    "userSecret" to userSecret,
                                    "tokenID" to senderConnection.tokenID,
                                    "receiverID" to beneficiary?.id,
                                    "iban" to beneficiaryInfo.iban,
                                    "name" to beneficiaryInfo.name,
                                    "senderID" to senderID,
                                    "amount" to amount,
                                    "sync" to true,
                                    "UserExtraBody" to extraBody
                                )
                                dataManager.requestCreateTransfer(body = formBody as HashMap<String, Any>, mfaBody = mfaBody, onSuccess = {
                                    onSuccess(it)
                                    Globals.mDapiTransferListener?.onAutoFlowSuccessful(amount = amount, senderAccount = sender, recipientAccountID = beneficiary?.id, jobID = it.jobID)
                                }, onFailure = {
                                    dataManager.failWith(it, onFailure)
                                    Globals.mDapiTransferListener?.onAutoFlowFailure(error = it, senderAccount = sender, recipientAccountID = beneficiary?.id)
                                })
                            },
                            onFailure = {
                                dataManager.failWith(it, onFailure)
                                Globals.mDapiTransferListener?.onAutoFlowFailure(error = it, senderAccount = sender, recipientAccountID = null)
                            }
                        )
                    }
                }
            }
        }
    }
}
