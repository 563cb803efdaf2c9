/*
 * Chains calls on a lazily resolved DataProcessor to set up and store a bank connection. connect
 * exchanges a token, stores the connection, fetches account metadata, copies the swift code and
 * country onto the connection, stores it again, and then returns its public form. getAccountData
 * fetches accounts first, then metadata, and stores once. Each step runs only inside the previous
 * step's success callback, and any failure ends the chain through onFailure. Both methods change
 * the passed InternalDapiConnection in place.
 */
package com.selnotix.connect.data

import android.annotation.SuppressLint
import com.selnotix.connect.data.models.DapiConnection
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.utils.helpers.insertOrReinsertConnection
import kotlin.LazyThreadSafetyMode

internal class DataFlowProcessor : DapiKoinComponent {
    /**
     * The Koin lookup runs once, on first use; SYNCHRONIZED makes concurrent first callers share
     * that single result.
     */
    private val dataProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<DataProcessor>()
    }

    @SuppressLint("SimpleDateFormat")
    fun connect(
        demoConnection: InternalDapiConnection, userSecret: String,
        onSuccess: (dapiConnection: DapiConnection) -> Unit,
        onFailure: (error: DapiError) -> Unit
    ) {

        dataProcessor.exchangeToken(
            userID = demoConnection.userID,
            connectionID = demoConnection.connectionID,
            accessCode = demoConnection.accessCode,
            tokenID = demoConnection.tokenID,
            onSuccess = {
                insertOrReinsertConnection(dataProcessor, demoConnection, userSecret,
                    {
                        // The connection is already stored at this point, so a stored record
                        // exists even if the metadata call fails.
                        dataProcessor.getAccountsMetaData(
                            demoConnection,
                            { metaData ->
                                demoConnection.run {
                                    swiftCode = metaData.accountsMetadata.swiftCode
                                    country = metaData.accountsMetadata.country.name
                                }
                                // Store the connection again now that the bank metadata is known
                                insertOrReinsertConnection(dataProcessor, demoConnection, userSecret,
                                    {
                                        // Built after the second store, so the public form
                                        // includes the swift code and country.
                                        onSuccess(demoConnection.generatePublicConnection())
                                    },
                                    { error -> onFailure(error) }
                                )
                            }
                        ) { dapiError -> onFailure(dapiError) }
                    },
                    { error ->
                        dataProcessor.errorProcessor.logDapiError(error)
                        // Only a failure of the first store is logged through errorProcessor;
                        // every other failure goes straight to onFailure.
                        onFailure(error)
                    }
                )
            },
            onFailure = { error -> onFailure(error) }
        )

    }

    /**
     * Both callbacks receive bankID as their connectionId argument.
     */
    fun getAccountData(
        connection: InternalDapiConnection, userSecret: String,
        onSuccess: (userId: String, connectionId: String) -> Unit,
        onFailure: (error: DapiError, connectionId: String) -> Unit
    ) {
        dataProcessor.getAccounts(connection, { accounts ->
            connection.subAccounts = accounts.accounts
            // Set on the shared object before metadata is fetched, so the flag stays cleared even
            // if a later step fails.
            connection.isDemo = false
            dataProcessor.getAccountsMetaData(connection, { metaData ->
                connection.run {
                    swiftCode = metaData.accountsMetadata.swiftCode
                    country = metaData.accountsMetadata.country.name
                }
                // A single store that saves the accounts and metadata together.
                insertOrReinsertConnection(dataProcessor, connection, userSecret,
                    { onSuccess(connection.userID, connection.bankID) },
                    { error -> onFailure(error, connection.bankID) }
                )
            }, { error ->
                onFailure(error, connection.bankID)
            })
        }, { error ->
            onFailure(error, connection.bankID)
        })
    }


}

/**
 * The public form of a stored connection.
 */
internal fun InternalDapiConnection.generatePublicConnection() = DapiConnection(
    clientUserID, userID, bankID, swiftCode, country, shortBankName, fullBankName, subAccounts,
    coolDownPeriod, isCreateBeneficiaryRequired, pendingBeneficiaries, validators
)
