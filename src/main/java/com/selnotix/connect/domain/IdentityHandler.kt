package com.selnotix.connect.domain

import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.DapiRequest
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec

/**
 * Handles the retrieval and processing of user connections for an identity request.
 *
 * This class is a lambda implementation for [(List<InternalDapiConnection>) -> Unit]. It's invoked
 * with the local connections. Its role is to:
 *
 * 1.  **Filter Connections:** Find the connections that match the current `userId` in the provided `connections` list.
 * 2.  **Retrieve Secrets:** Fetch the stored user secret and the token of the first matching connection.
 * 3.  **Decrypt Credentials:** Once the secrets are confirmed present, decrypt the user secret.
 * 4.  **Prepare and Queue Request:** Assemble all necessary data (credentials, connection info, extra fields)
 * into a [DapiRequest] object and add it to the `AutoflowRepository.pendingRequests` queue.
 *
 * @param repository The central repository for managing data and operations.
 * @param requestBody A map containing fields to be passed to the API as `UserExtraBody`.
 * @param userId The ID of the user whose connection is to be used.
 * @param onSuccess A callback to be invoked on a successful operation.
 * @param onError A callback to handle any errors.
 */
internal class IdentityHandler(
    private val repository: AutoflowRepository,
    private val userId: String,
    private val requestBody: HashMap<String, Any>,
    private val onSuccess: ( Any?) -> Unit,
    private val onError: (DapiError) -> Unit
) : (List<InternalDapiConnection>) -> Unit {

    /**
     * Invokes the connection processing logic when the list of connections is available.
     *
     * @param connections The list of all [InternalDapiConnection]s retrieved from the local database.
     */
    override fun invoke(connections: List<InternalDapiConnection>) {
        // Only connections whose userID equals userId exactly count. The first match supplies the
        // token, the key parts and the MFA branding below.
        val matchedConnections = connections.filter {
            userId == it.userID
        }
        // With no match the request fails through failWith and nothing is queued.
        if (matchedConnections.isNotEmpty()) {
            // This may be null. The block below uses storedSecret with !!, so it must only run
            // when the secret is present.
            val storedSecret = repository.getStoredSecret(userId)
            val tokenID = matchedConnections[0].tokenID
            repository.runIfSecretsPresent(
                storedSecret,
                tokenID,
                {
                    // get decoded user secret and queue the request
                    val key = DapiKeyBuilder.buildKey(
                        matchedConnections.first().accessCode,
                        matchedConnections.first().userID,
                        matchedConnections.first().bankID,
                        matchedConnections.first().connectionID
                    )!!
                    // Decryption happens in two steps in this order. First the stored secret is
                    // decrypted with the key built from the connection fields, then decryptToken
                    // turns that result into the secret sent with the request.
                    val decryptedSecret =
                        UserSecretCodec.decryptUserSecret(key, storedSecret!!)
                    val map = HashMap<String, Any>()
                    // Throws if application is null.
                    val decodedUserSecret =
                        UserSecretCodec.decryptToken(repository.application!!, decryptedSecret)!!
                    map["userSecret"] = decodedUserSecret
                    map["tokenID"] = tokenID
                    map["sync"] = true
                    // The caller's fields are nested under UserExtraBody rather than merged into
                    // the top-level map.
                    map["UserExtraBody"] = requestBody

                    // BeneficiariesConsumer reads these four keys with !!, so each one must be set
                    // here.
                    val mfaMap = HashMap<String, String>()
                    mfaMap["fullLogo"] = matchedConnections.first().fullLogo
                    mfaMap["primaryColor"] = matchedConnections.first().primaryColor
                    mfaMap["secondaryColor"] =
                        matchedConnections.first().secondaryColor
                    mfaMap["shortBankName"] =
                        matchedConnections.first().shortBankName
                    // The request is queued rather than sent directly. onSuccess and onError are
                    // stored with it.
                    AutoflowRepository.pendingRequests.add(
                        DapiRequest(
                            ApiOperation.GET_IDENTITY,
                            decodedUserSecret,
                            matchedConnections.first(),
                            map,
                            mfaMap,
                            onSuccess,
                            onError
                        )
                    )

                },
                onSecretsMissing = {
                    val error = DapiError(
                        "LOCAL_STORE_ERROR",
                        it,
                        repository.packageName
                    )
                    onError(error)

                },
            )
        } else {
            // userID not found
            val error = DapiError(
                "INVALID_USER_ID_ERROR",
                "Wrong userID",
                repository.packageName
            )
            // This path goes through failWith, while the local-store error above calls onError
            // directly.
            repository.failWith(error, onError)
        }
    }
}
