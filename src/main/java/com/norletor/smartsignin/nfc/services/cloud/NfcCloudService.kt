/*
 * Talks to the NFC cloud API on behalf of a user and a board. It lists a user's tag key ids,
 * deactivates tags, enrolls tags and exchanges a signed auth token for an access token. Token and
 * account-id Singles from the user and board clients feed the request builders. The builders sign
 * JWTs: RSA with the board's key for enrollment and ECDSA with the tag key for auth. The results
 * then go to `nfcClient.nfcApi`. Most API failures are wrapped by `packError` with an error type
 * and a per-request trace id. `isOneTap` decides whether counters go into the JWTs.
 */
package com.norletor.smartsignin.nfc.services.cloud

import com.norletor.smartid.client.SmartIdClientOrProxy
import com.norletor.smartsignin.clients.BoardAccountInfo
import com.norletor.smartsignin.clients.ServerClock
import com.norletor.smartsignin.nfc.error.NfcException
import com.norletor.smartsignin.nfc.error.packError
import com.norletor.smartsignin.nfc.error.printError
import com.norletor.smartsignin.nfc.services.cloud.client.INfcClient
import com.norletor.smartsignin.nfc.services.cloud.jwt.AuthJwt
import com.norletor.smartsignin.nfc.services.cloud.jwt.AuthJwtNoCounter
import com.norletor.smartsignin.nfc.services.cloud.jwt.EnrollJwt
import com.norletor.smartsignin.nfc.services.cloud.jwt.asAuthBody
import com.norletor.smartsignin.nfc.services.cloud.jwt.serverTimeInSecs
import com.norletor.smartsignin.nfc.services.encryption.base64UrlDecode
import com.norletor.smartsignin.nfc.services.encryption.ec.ECKey
import com.norletor.smartsignin.nfc.services.encryption.ec.JWTECDSA
import com.norletor.smartsignin.nfc.services.encryption.rsa.JWTRSA
import com.norletor.smartsignin.utils.isHttpUnauthorized
import com.norletor.smartsignin.utils.toLowerCaseString
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.util.UUID

/**
 * `isOneTap` is fixed per instance; it picks counterless enrollment JWTs and is the default mode
 * for `getAndroidUser`.
 */
internal class NfcCloudService(
    private val nfcClient: INfcClient,
    private val smartIdUserClient: SmartIdClientOrProxy,
    private val smartIdBoardClient: SmartIdClientOrProxy,
    private val isOneTap: Boolean
) : INfcCloudService {

    data class AuthErrorResponse(val timestamp: Long)

    data class Error (val timeStamp: Long?)

    data class TagErrorResponse (val error: Error?)

    /**
     * One trace id covers both attempts, because it is made before the chain. `retry(1)`
     * resubscribes the whole chain, token source included, only when the failure is HTTP
     * unauthorized. If the second attempt also fails that way, the user is asked to sign back in
     * with that same trace id.
     */
    override fun getUserTagKeyIds(): Single<List<String>> {
        val traceId = generateNewTraceId()
        return getUserTagKeyIds(smartIdUserClient.getTokenSource(), traceId)
            .retry(1) { it.isHttpUnauthorized() }
            .doOnError {
                it.printError(TAG)
                if (it.isHttpUnauthorized())
                    smartIdUserClient.showSignBackIn(traceId)
            }
    }

    override fun deactivateTag(keyId: String, tokenSource: Single<String>): Completable {
        // Held in a var so `doOnError` can report the id of the latest attempt. It stays empty if
        // the token source fails before `flatMapCompletable` runs.
        var traceId = ""
        return tokenSource.flatMapCompletable {
            // A new id is made on each subscription, so the retry gets a fresh trace id, unlike
            // `getUserTagKeyIds`.
            traceId = generateNewTraceId()
            nfcClient.nfcApi.deactivateTag(
                traceId, getAsBearer(it),
                keyId.toRequestBody()
            )
                .onErrorResumeNext { exception ->
                    Completable.error(
                        exception.packError(
                            NfcException.ErrorType.DEACTIVATE_TAG,
                            traceId,
                            exception
                        )
                    )
                }
        }
            .retry(1) { it.isHttpUnauthorized() }
            .doOnError {
                it.printError(TAG)
                if (it.isHttpUnauthorized())
                    smartIdUserClient.showSignBackIn(traceId)
            }
    }

    /**
     * Uses the signed-in user's token source; the overload above lets callers pass another token.
     */
    override fun deactivateTag(keyId: String): Completable {
        return deactivateTag(keyId, smartIdUserClient.getTokenSource())
    }

    /**
     * Resolves the board account id first, then builds and signs the auth body, then calls
     * `getAccessToken`. The returned user pairs the server's tokens with the board account id.
     */
    override fun getAndroidUser(
        params: AuthRequestParams,
        time: Long,
        oneTap: Boolean
    ): Single<AndroidUser> =
        smartIdBoardClient.getAccountId().flatMap { boardAccountId ->
            val traceId = generateNewTraceId()
            // `onErrorResumeNext` sits inside the outer `flatMap`. Failures from building the body
            // or from the API call are packed as `GET_ACCESS_TOKEN`, but a failure of
            // `getAccountId` itself passes through unwrapped.
            buildTagAuthRequestBody(params, boardAccountId, time, oneTap).flatMap { body ->
                nfcClient.nfcApi
                    .getAccessToken(traceId, body)
                    .map {
                        return@map AndroidUser(
                            it.accessToken,
                            it.refreshToken,
                            it.expiresIn,
                            boardAccountId
                        )
                    }
            }.onErrorResumeNext {
                (Single.error(
                    it.packError(
                        NfcException.ErrorType.GET_ACCESS_TOKEN,
                        traceId,
                        it
                    )
                ))
            }
        }

    /**
     * Falls back to the instance's one-tap mode.
     */
    override fun getAndroidUser(params: AuthRequestParams, time: Long): Single<AndroidUser> {
        return getAndroidUser(params, time, isOneTap)
    }

    /**
     * Takes the token and user account id from the user client. Errors are only logged, not
     * retried or turned into sign-in prompts.
     */
    override fun registerTag(
        tagId: String,
        counter: String,
        serverClock: ServerClock,
        traceId: String
    ): Single<EnrolledTagParams> =
        buildTagEnrollmentRequestData(
            tagId,
            counter, serverClock
        )
            .flatMap { registerTag(it, tagId, counter, traceId) }
            .doOnError { it.printError(TAG) }

    /**
     * Same flow, but the caller supplies the user token and account id, such as a user other than
     * the signed-in one.
     */
    override fun registerTag(
        token: Single<String>,
        accountId: Single<String>,
        tagId: String,
        counter: String,
        serverClock: ServerClock,
        traceId: String
    ): Single<EnrolledTagParams> =
        buildTagEnrollmentRequestData(
            tagId, counter, serverClock, token, accountId
        ).flatMap { registerTag(it, tagId, counter, traceId) }
            .doOnError { it.printError(TAG) }

    /**
     * Only errors from the HTTP call are packed as `REGISTER_TAG`. The `map` runs after that
     * wrapping, so a failure while decoding the key surfaces unwrapped.
     */
    private fun registerTag(
        requestData: TagEnrollRequestData,
        tagId: String,
        counter: String, traceId: String,
    ): Single<EnrolledTagParams> {
        return nfcClient.nfcApi.registerTag(traceId, getAsBearer(requestData.accessToken), requestData.request)
                .onErrorResumeNext { exception ->
                    Single.error(
                        exception.packError(
                            NfcException.ErrorType.REGISTER_TAG,
                            traceId,
                            exception
                        )
                    )
                }
                .map {
                    // The server returns the tag's private key base64url-encoded; only the EC
                    // scalar S is kept for signing later auth JWTs.
                    val decodedPrivateKeyBytes = it.privateKey.base64UrlDecode()
                    val privateKey = ECKey.extractSFromPrivateKey(decodedPrivateKeyBytes)

                    // The counter and tag id are echoed from the caller, while the key id comes
                    // from the server response.
                    EnrolledTagParams(
                            counter,
                            tagId,
                            it.keyId,
                            privateKey,
                            requestData.userAccountId
                    )
                }
    }

    /**
     * Both branches sign with the tag's EC key (`params.key`) and wrap the result with
     * `asAuthBody`. One-tap leaves out the counters, while the other branch carries the previous
     * and new counter values.
     */
    private fun buildTagAuthRequestBody(
        params: AuthRequestParams,
        boardId: String,
        time: Long,
        oneTap: Boolean
    ) = if (oneTap) {
        // `fromCallable` defers signing until subscription and turns any signing exception into an
        // error signal.
        Single.fromCallable {
            val jwtNoCounter = AuthJwtNoCounter(
                keyId = params.keyId,
                userAccountId = params.userAccountId,
                authority = nfcClient.authority,
                boardId = boardId,
                time = time
            )

            val jwt = JWTECDSA.createAndSignJWT(
                jwtNoCounter.header,
                jwtNoCounter.payload,
                params.key
            )

            jwt.asAuthBody().toRequestBody()
        }
    } else {
        Single.fromCallable {
            val jwt = AuthJwt(
                keyId = params.keyId,
                userAccountId = params.userAccountId,
                authority = nfcClient.authority,
                prevCx = params.prevCounter,
                newCx = params.newCounter,
                boardId = boardId,
                time = time
            )

            val signedJwt =
                JWTECDSA.createAndSignJWT(jwt.header, jwt.payload, params.key)

            signedJwt.asAuthBody().toRequestBody()
        }
    }

    //TODO - do not fetch kid, private key and bearer token funcitons again and again. Reuse the already fetched token
    private fun buildTagEnrollmentRequestData(
        tagId: String,
        counter: String,
        serverClock: ServerClock,
        tokenSource: Single<String>,
        accountId: Single<String>
    ): Single<TagEnrollRequestData> {
        // `defer` makes the board and token lookups happen per subscription rather than when the
        // Single is built. `zip` waits for one value from each of the five sources, and the first
        // error fails the whole enrollment.
        return Single.defer {
            Single.zip(smartIdBoardClient.getAccountId(),
                smartIdBoardClient.getKId(),
                smartIdBoardClient.getPrivateKey(),
                tokenSource,
                accountId
            ) { boardAccountId: String,
                kId: String,
                privateKey: String,
                accessToken: String,
                userAccountId: String ->
                val authority = nfcClient.authority

                // In one-tap mode the counter slot is null, so the enrollment JWT carries no
                // counter.
                val enrollJwt = if(isOneTap){
                    EnrollJwt(kId, boardAccountId, userAccountId, authority, null, tagId, serverClock.serverTimeInSecs())
                }else{
                    EnrollJwt(kId, boardAccountId, userAccountId, authority, counter, tagId, serverClock.serverTimeInSecs())
                }
                // Signed with the board's RSA private key, so the server can tie the enrollment to
                // this board's `kId`.
                val signedJwt =
                    JWTRSA.createAndSignJWT(enrollJwt.header, enrollJwt.payload, privateKey)

                // The access token is kept aside for the bearer header; only the signed JWT
                // becomes the request body.
                TagEnrollRequestData(
                    accessToken,
                    userAccountId,
                    signedJwt.toRequestBody()
                )
            }
        }
    }
    //TODO - do not fetch kid, private key and bearer token funcitons again and again. Reuse the already fetched token
    private fun buildTagEnrollmentRequestData(
        tagId: String,
        counter: String,
        serverClock: ServerClock
    ): Single<TagEnrollRequestData> {
        // Same as the overload above, except the token and user account id come from the user
        // client.
        return Single.defer {
            Single.zip(smartIdBoardClient.getAccountId(),
                smartIdBoardClient.getKId(),
                smartIdBoardClient.getPrivateKey(),
                smartIdUserClient.getTokenSource(),
                smartIdUserClient.getAccountId()
            ) { boardAccountId: String, kId: String, privateKey: String, accessToken: String, userAccountId: String ->
                val authority = nfcClient.authority
                val enrollJwt = if(isOneTap){
                    EnrollJwt(kId, boardAccountId, userAccountId, authority, null, tagId, serverClock.serverTimeInSecs())
                }else{
                    EnrollJwt(kId, boardAccountId, userAccountId, authority, counter, tagId, serverClock.serverTimeInSecs())
                }
                val signedJwt =
                    JWTRSA.createAndSignJWT(enrollJwt.header, enrollJwt.payload, privateKey)
                TagEnrollRequestData(
                    accessToken,
                    userAccountId,
                    signedJwt.toRequestBody()
                )
            }
        }
    }

    /**
     * The caller's `traceId` goes both into the request header and into any packed `GET_TAGS`
     * error.
     */
    override fun getUserTagKeyIds(tokenSingle: Single<String>, traceId: String): Single<List<String>> =
        tokenSingle.flatMap {
            nfcClient.nfcApi
                .getTags(traceId, getAsBearer(it))
                .onErrorResumeNext { exception ->
                    // A 404 means the user has no tags yet
                    if (exception is HttpException && exception.code() == 404)
                        Single.just<List<String>>(ArrayList<String>())
                    else
                        Single.error(
                            exception.packError(
                                NfcException.ErrorType.GET_TAGS,
                                traceId,
                                exception
                            )
                        )
                }
        }

    /**
     * Delegates entirely to `BoardAccountInfo` using the board client.
     */
    override fun getBoardAccountInfo(): Single<BoardAccountInfo> =
        BoardAccountInfo.getBoardAccountInfo(smartIdBoardClient)

    companion object {
        private const val TAG = "NfcCloudService"

        // Forms the Authorization header value from a raw token.
        private fun getAsBearer(token: String) = "Bearer $token"
        // A random UUID in lowercase, sent with each request so failures can be matched to server
        // logs.
        fun generateNewTraceId() = UUID.randomUUID().toLowerCaseString()
    }
}
