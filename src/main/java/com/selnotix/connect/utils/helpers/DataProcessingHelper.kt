package com.selnotix.connect.utils.helpers

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.DataProcessor
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.endpoint_models.UserInputsItem
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.callback.ResponseCallback
import com.selnotix.connect.mfa.ui.ActivityMFA
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.getMainSharedPreferences
import com.selnotix.connect.utils.crypto.ComputedKeyGenerator
import com.selnotix.connect.utils.crypto.aesDecrypt
import com.selnotix.connect.utils.crypto.keyStoreDecrypt
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.util.HashMap
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * DataProcessingHelper.kt
 *
 * Contains helper functions used to process connections, MFA jobs and request extras
 */

// Gets the currently created (/ requesting) connection userSecret
fun getMatchedUserSecret(userID: String, application: Application) : String? {
    // Returns null when no secret has been stored for this userID.
    return application.getMainSharedPreferences().getString(userID, null)
}

// The connection's userSecret as the server takes it: the stored secret's AES layer (keyed by the
// connection) comes off first, then the keystore layer
internal fun getMatchedUserSecret(connection: InternalDapiConnection, application: Application): String? {
    val key = ComputedKeyGenerator.generateKeyUsing(connection.accessCode, connection.userID, connection.bankID, connection.connectionID)
    val userSecret = getMatchedUserSecret(connection.userID, application)
    return if (key == null || userSecret == null) null else keyStoreDecrypt(application, aesDecrypt(key, userSecret))
}

// Checks null safety for the current connection userSecret or tokenID
fun checkUserSecretAndTokenID(userSecret: String?, tokenID: String?,
    onSuccess: () -> Unit,
    onFailure: (String) -> Unit
) {
    // Both values must be non-null; otherwise the message is logged and passed to onFailure.
    if (userSecret != null && tokenID != null)
        onSuccess.invoke()
    else {
        "Missing userSecret or tokenID. This case only occurs after a migration to newer version of the SDK in staging only. Production code will not be affected.".also {
            Log.e("DapiError", it)
            onFailure.invoke(it)
        }
    }
}

// Launches the ActivityMFA
internal fun handleMFA(
    errorProcessor: ErrorProcessor,
    body: HashMap<String, Any?>, mfaBody: HashMap<String, String>, jobName: String,
    userInputs: Serializable, operationID: String?, hlAPIStep: String?,
    onSuccess: (String) -> Unit,
    onFailure: (DapiError) -> Unit
) {
    // Create the intent of ActivityMFA
    val intent = Intent(Dapi.application!!, ActivityMFA::class.java)

    // Create the bundle of the needed data
    val bundle = Bundle()
    // These writes change the caller's map, and the resume callback later reuses and mutates the
    // same map.
    body["operationID"] = operationID
    body["hlAPIStep"] = hlAPIStep

    // Set the bundle data
    bundle.apply {
        putString("JOB_NAME", jobName)
        putSerializable("MFA_USER_INPUTS", userInputs)
        putSerializable("REQUEST_BODY_MAP", body)
        putSerializable("MFA_BODY", mfaBody)
    }

    // Set intent flags and extras
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtra("RESUME_JOB_BUNDLE", bundle)

    // Start the ActivityMFA
    Dapi.application!!.startActivity(intent)

    // a general resume job callback that is called by user input required jobs
    val resumeJobCallback = object : ResponseCallback {
        override fun onResponse(response: ResponseBody, jobName: String) {
            // string() consumes the response body, so it can be read only once; every branch below
            // works from res.
            val res = response.string()
            val jsonResp = JSONObject(res)

            // Only "done" and "user_input_required" continue the flow; any other status, or no
            // status at all, is reported through errorProcessor.
            if (jsonResp.has("status")) {
                when (jsonResp.getString("status")) {
                    "done" -> {
                        onSuccess.invoke(res)
                        return
                    }
                    "user_input_required" -> {
                        val nextIntent = Intent(Dapi.application!!, ActivityMFA::class.java)
                        val nextBundle = Bundle()
                        // Overwrites the operationID in the shared body so the next resume targets
                        // the new operation, while hlAPIStep keeps its first value.
                        body["operationID"] = jsonResp.getString("operationID")
                        val mfaType = object : TypeToken<List<UserInputsItem>>() {}.type
                        // A user_input_required response without userInputs makes get() throw
                        // JSONException, which is not caught here.
                        val mfaUserInputs: List<UserInputsItem> =  Gson().fromJson(jsonResp.get("userInputs").toString(), mfaType)

                        nextBundle.apply {
                            putString("JOB_NAME", jobName)
                            putSerializable("MFA_BODY", mfaBody)
                            putSerializable("MFA_USER_INPUTS", mfaUserInputs as Serializable)
                            putSerializable("REQUEST_BODY_MAP", body)
                        }

                        nextIntent.putExtra("RESUME_JOB_BUNDLE", nextBundle)
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an activity.
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        Dapi.application!!.startActivity(nextIntent)
                        return
                    }
                }

                val type = if (jsonResp.has("type"))
                    jsonResp.getString("type")
                else
                    null
                val msg = if (jsonResp.has("msg"))
                    jsonResp.getString("msg")
                else
                    "Something went wrong"

                // coolDownPeriod is parsed only when present and is otherwise passed as null.
                val coolDownPeriod = if (jsonResp.has("coolDownPeriod"))
                    Gson().fromJson(
                        jsonResp.get("coolDownPeriod").toString(),
                        object : TypeToken<BeneficiaryCoolDownPeriod>() {}.type
                    )
                else
                    null

                // operationID is the value this function was called with, not one written into
                // body by a later user_input_required step.
                val error = DapiError(type, msg, operationID, coolDownPeriod = coolDownPeriod)
                errorProcessor.returnErrorCallback(error, onFailure)
            } else {
                val type = if (jsonResp.has("type"))
                    jsonResp.getString("type")
                else
                    null
                val msg = if (jsonResp.has("msg"))
                    jsonResp.getString("msg")
                else
                    "Something went wrong"

                val coolDownPeriod = if (jsonResp.has("coolDownPeriod"))
                    Gson().fromJson(
                        jsonResp.get("coolDownPeriod").toString(),
                        object : TypeToken<BeneficiaryCoolDownPeriod>() {}.type
                    )
                else
                    null

                val error = DapiError(type, msg, operationID, coolDownPeriod = coolDownPeriod)
                errorProcessor.returnErrorCallback(error, onFailure)
            }
        }

        override fun onError(dapiError: DapiError) {
            // return error back to the client
            errorProcessor.returnErrorCallback(dapiError, onFailure)
        }

    }

    // assign resume job callback to the correct one based on the job name
    if (jobName == ApiOperation.GET_IDENTITY.name)
        // The callback lives in a static field, so a later call for the same job replaces it; a
        // jobName matching none of these leaves no callback assigned.
        ActivityMFA.registerIdentityCallback(resumeJobCallback)
    else if (jobName == ApiOperation.GET_ACCOUNTS.name)
        ActivityMFA.registerAccountsCallback(resumeJobCallback)
    else if (jobName == ApiOperation.CREATE_TRANSFER_AUTOFLOW.name)
        ActivityMFA.registerTransferCallback(resumeJobCallback)
    else if (jobName == ApiOperation.CREATE_BENEFICIARY.name)
        ActivityMFA.registerCreateBeneficiaryCallback(resumeJobCallback)
    else if (jobName == ApiOperation.GET_BENEFICIARIES.name)
        ActivityMFA.registerBeneficiariesCallback(resumeJobCallback)
    else if (jobName == ApiOperation.GET_TRANSACTIONS.name)
        ActivityMFA.registerTransactionsCallback(resumeJobCallback)
    else if (jobName == ApiOperation.ACCOUNT_META_DATA.name)
        ActivityMFA.registerAccountMetaDataCallback(resumeJobCallback)

}

// Creates a demo bank connection
fun createDemoConnection(
    clientUserID: String, connectionID: String, accessCode: String,
    tokenID: String, userID: String, bankID: String,
    fullLogo: String, halfLogo: String, miniLogo: String,
    primaryColor: String, secondaryColor: String,
    shortBankName: String, fullBankName: String
) : InternalDapiConnection {
    // One all-null account keeps the accounts list non-empty for the demo connection.
    val emptyAccountList = AccountsItem(null, null,
        null, null, null, null, false, null, null, null)

    return InternalDapiConnection(null, clientUserID, userID, tokenID,
        accessCode, connectionID, bankID, "", "", fullLogo, halfLogo,
        miniLogo, shortBankName, fullBankName, primaryColor, secondaryColor, true,
        listOf(emptyAccountList), BeneficiaryCoolDownPeriod(), false, listOf(), null)
}

// Re-inserts the created connection, replaces an older connection only if they are
// already have the same user id
internal fun insertOrReinsertConnection(
    dataProcessor: DataProcessor,
    connection: InternalDapiConnection,
    userSecret: String,
    onSuccess: () -> Unit,
    onFailure: (DapiError) -> Unit
) {
    dataProcessor.getConnectionsOnce ({
        // Only the first connection with a matching userID is replaced; any further duplicates
        // stay.
        val connectionToReplace= it.find { conn ->  conn.userID == connection.userID }

        if (connectionToReplace == null){
            dataProcessor.insertConnection(connection, userSecret) {
                onSuccess.invoke()
            }
        }else{
            // The old connection is deleted before the new one is inserted, so both never exist at
            // once; only the initial read can reach onFailure.
            dataProcessor.deleteConnection(connectionToReplace) {
                dataProcessor.insertConnection(connection, userSecret) {
                    onSuccess.invoke()
                }
            }
        }
    }
    ) { onFailure.invoke(it) }
}

// Get the extra headers to send for each network request
fun getExtraHeaders(endpoint: String): HashMap<String, String> {
    // The configurations hold one set of extra headers, sent with every endpoint
    val allExtraHeaders = Dapi.configurations.extraHeaders

    // Create a map
    val headersMap = HashMap<String, String>()

    // The headers are copied into a new map, so callers can change the result without touching
    // the configuration.
    headersMap.putAll(allExtraHeaders)
    return headersMap
}

// Get the extra query parameters to send for each network request
fun getExtraParams(endpoint: String): HashMap<String, String> {
    // The configurations hold one set of extra query parameters, sent with every endpoint
    val allExtraParams = Dapi.configurations.extraParams

    // Create a map
    val paramsMap = HashMap<String, String>()

    // Add the params to its map
    paramsMap.putAll(allExtraParams)
    return paramsMap
}

// Get the extra request body to send for each network request
fun getExtraBody(endpoint: String): HashMap<String, String> {
    // The configurations hold one extra request body, sent with every endpoint
    val allExtraBody = Dapi.configurations.extraBody

    // Create a map
    val bodyMap = HashMap<String, String>()

    // Add the body parameters to its map
    bodyMap.putAll(allExtraBody)
    return bodyMap
}
