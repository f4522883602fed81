// Stand-in for the identity server (OAuth, accounts, local credentials, entitlements, NFC tag keys): a small HTTP server on loopback that answers from what it has issued.
package idserver

import com.norletor.smartregionapi.SMARTRegionManager
import com.norletor.userserviceclient.Utils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Start with [start]; it points SMARTRegionManager's URLs at this server. Tests add accounts with
 * [addAccount], sign the browser in with [signInBrowser] and approve a phone sign-in with
 * [approveDeviceCode]. The board client service stand-in registers its key with [registerBoard].
 */
object IdentityServer {
    class Feature(val name: String, val type: String, val expiry: Date?)
    class Account(val id: String, val email: String, val givenName: String, val familyName: String, val features: List<Feature>, val picture: Int?) {
        internal val localCredentials = mutableMapOf<String, JSONObject>()
        internal var lastLoggedInAt: Date? = null
    }
    class Tokens(val accessToken: String, val refreshToken: String, val expiresIn: Long)

    private class Board(val accountId: String, val kId: String, val publicKey: PublicKey)
    private class Token(val subject: String, val clientId: String, val refreshToken: String, val expiresAt: Long)
    private class Grant(
        val clientId: String, val expiresAt: Long, val redirectUri: String? = null, val challenge: String? = null,
        val deviceId: String? = null, var accountId: String? = null, val userCode: String? = null, val interval: Long = 0,
    ) {
        var lastPoll = 0L
    }
    private class TagKey(val accountId: String, val publicKey: PublicKey, var counter: String?) {
        var active = true
    }

    private const val TOKEN_LIFETIME_S = 3600L
    private const val CODE_LIFETIME_S = 600L
    private const val POLL_INTERVAL_S = 2L
    private const val CLOCK_SKEW_S = 300L
    private const val KEY_ID_PREFIX = "board.norletor.com:RFID-"
    /** Width and height of the account pictures the server makes. */
    const val PICTURE_SIZE = 48

    private var server: HttpServer? = null
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val boards = mutableMapOf<String, Board>()
    private val tokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Pair<String, String>>()
    private val grants = mutableMapOf<String, Grant>()
    private val tagKeys = mutableMapOf<String, TagKey>()
    private var browserAccountId: String? = null
    private val boardTokenRequests = mutableMapOf<String, MutableList<Long>>()

    /** How far the server's clock is ahead of this machine's (ms). */
    @Volatile
    var clockOffsetMs = 0L

    /** Token requests a board may make in a minute; more are answered 403 TOO_MANY_REQUESTS. */
    @Volatile
    var boardTokenRequestsPerMinute = Int.MAX_VALUE

    /** When set, the token endpoint answers this status with this raw body (empty: none), as a failing front-end server may. */
    @Volatile
    var tokenFailure: Pair<Int, String>? = null

    private class HttpError(val status: Int, val body: Any) : Exception()

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the base URL. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0): String {
        val http = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> synchronized(this@IdentityServer) { handle(exchange) } }
            start()
            server = this
        }
        val url = "http://127.0.0.1:${http.address.port}"
        System.setProperty(SMARTRegionManager.BASE_URL_PROPERTY, url)
        return url
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        clockOffsetMs = 0L
        boardTokenRequestsPerMinute = Int.MAX_VALUE
        tokenFailure = null
        System.clearProperty(SMARTRegionManager.BASE_URL_PROPERTY)
    }

    /** Adds an account and returns its id; with a [picture] colour (RGB) the account has a picture of that colour. */
    @JvmStatic
    @Synchronized
    fun addAccount(email: String, givenName: String, familyName: String, vararg features: Feature, picture: Int? = null): String {
        val id = UUID.randomUUID().toString()
        accounts[id] = Account(id, email, givenName, familyName, features.toList(), picture)
        return id
    }

    /** The account that the browser is signed in with; /oauth/auth authorises it (null: nobody, access is denied). */
    @JvmStatic
    @Synchronized
    fun signInBrowser(accountId: String?) {
        browserAccountId = accountId
    }

    /** What the phone user does on the verification page: approve the user code for an account. */
    @JvmStatic
    @Synchronized
    fun approveDeviceCode(userCode: String, accountId: String): Boolean {
        val grant = grants.values.firstOrNull { it.userCode == userCode && it.expiresAt > now() } ?: return false
        if (accountId !in accounts) return false
        grant.accountId = accountId
        return true
    }

    /** Registers a board's public key; returns its account id and key id. */
    @JvmStatic
    @Synchronized
    fun registerBoard(publicKey: PublicKey): Pair<String, String> {
        val board = Board(UUID.randomUUID().toString(), UUID.randomUUID().toString(), publicKey)
        boards[board.accountId] = board
        return board.accountId to board.kId
    }

    /** Tokens for a registered board (its own session). */
    @JvmStatic
    @Synchronized
    fun issueBoardTokens(boardAccountId: String): Tokens? =
        if (boardAccountId in boards) issue(boardAccountId, "board") else null

    /** A new pair for a refresh token, which is used up; null when it is unknown. */
    @JvmStatic
    @Synchronized
    fun refresh(refreshToken: String): Tokens? {
        val (subject, clientId) = refreshTokens.remove(refreshToken) ?: return null
        tokens.values.removeAll { it.refreshToken == refreshToken }
        return issue(subject, clientId)
    }

    /** Forgets an account or a board and everything issued to it. */
    @JvmStatic
    @Synchronized
    fun delete(subject: String) {
        accounts.remove(subject)
        boards.remove(subject)
        tokens.values.removeAll { it.subject == subject }
        refreshTokens.values.removeAll { it.first == subject }
        tagKeys.values.removeAll { it.accountId == subject }
    }

    private fun now() = System.currentTimeMillis() + clockOffsetMs

    private fun newSecret() = b64url(ByteArray(32).also(random::nextBytes))

    private fun b64url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun issue(subject: String, clientId: String): Tokens {
        val access = newSecret()
        val refresh = newSecret()
        tokens[access] = Token(subject, clientId, refresh, now() + TOKEN_LIFETIME_S * 1000)
        refreshTokens[refresh] = subject to clientId
        accounts[subject]?.lastLoggedInAt = Date()
        return Tokens(access, refresh, TOKEN_LIFETIME_S)
    }

    private fun Tokens.toJson() = JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
        .put("expires_in", expiresIn).put("refresh_token", refreshToken)

    private fun error(status: Int, error: Any, description: String? = null): HttpError =
        HttpError(status, JSONObject().put("error", error).apply { if (description != null) put("error_description", description) })

    private fun handle(exchange: HttpExchange) {
        var status: Int
        var body: String?
        var image: ByteArray? = null
        try {
            val result = route(exchange)
            status = if (result == null) 204 else 200
            image = result as? ByteArray
            body = result?.toString()
        } catch (e: HttpError) {
            status = e.status
            body = e.body.toString()
        } catch (e: Exception) {
            status = 400
            body = JSONObject().put("error", "invalid_request").put("error_description", e.toString()).toString()
        }
        if (status == 302) body = null
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        exchange.responseHeaders.set("Date", dateFormat.format(Date(now())))
        val bytes = image ?: body?.toByteArray() ?: ByteArray(0)
        if (body != null) exchange.responseHeaders.set("Content-Type", if (image != null) "image/png" else "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    /** The answer's JSON (Any: object or array) or a picture's PNG bytes, null for an empty 204; errors and redirects are thrown. */
    private fun route(exchange: HttpExchange): Any? {
        // Repeated slashes are merged, as common front-end servers do ("//x" would parse as an authority).
        val path = exchange.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val method = exchange.requestMethod
        val localCredential = Regex("/api/me/account/boards/([^/]+)/localcredential").matchEntire(path)
        val picture = Regex("/pictures/([^/]+)\\.png").matchEntire(path)
        return when {
            method == "GET" && path == "/oauth/auth" -> authorize(exchange, parseForm(exchange.requestURI.rawQuery))
            method == "POST" && path == "/oauth/device_authorization" -> deviceAuthorization(exchange, parseForm(body))
            method == "POST" && path == "/api/oauth2/token" ->
                tokenFailure?.let { throw HttpError(it.first, it.second) } ?: token(exchange, parseForm(body))
            method == "GET" && path == "/api/oauth2/revoke" -> {
                tokens.remove(bearer(exchange).first)?.let { refreshTokens.remove(it.refreshToken) }
                null
            }
            method == "GET" && path == "/api/account" -> userInfo(exchange, userAccount(exchange), bearer(exchange).second)
            method == "GET" && picture != null -> png(accounts[picture.groupValues[1]]?.picture ?: throw error(404, "not_found"))
            localCredential != null && method == "GET" -> {
                val account = userAccount(exchange)
                account.localCredentials[URLDecoder.decode(localCredential.groupValues[1], "UTF-8")]
                    ?: throw error(404, "Account not found")
            }
            localCredential != null && method == "PUT" -> {
                val account = userAccount(exchange)
                val boardId = URLDecoder.decode(localCredential.groupValues[1], "UTF-8")
                if (boardId !in boards) throw error(404, "Board not found")
                val credential = JSONObject(body)
                credential.getString("username")
                credential.getString("password")
                account.localCredentials[boardId] = credential
                null
            }
            method == "DELETE" && path == "/api/me" -> {
                delete(bearer(exchange).second.subject)
                null
            }
            method == "GET" && path == "/v2/api/me/entitlement" -> entitlements(userAccount(exchange))
            method == "POST" && path == "/api/rfid/register" -> registerTag(exchange, userAccount(exchange), body.trim())
            method == "GET" && path == "/api/me/rfid/keys" -> {
                val account = userAccount(exchange)
                JSONArray(tagKeys.filter { it.value.accountId == account.id && it.value.active }.keys.toList())
            }
            method == "PUT" && path == "/api/rfid" -> {
                val account = userAccount(exchange)
                val key = tagKeys[body.trim()]?.takeIf { it.accountId == account.id && it.active }
                    ?: throw error(404, "Key not found")
                key.active = false
                null
            }
            else -> throw error(404, "not_found")
        }
    }

    private fun parseForm(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val parts = it.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    private fun bearer(exchange: HttpExchange): Pair<String, Token> {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val value = header.removePrefix("Bearer ").trim()
        val token = tokens[value]?.takeIf { header.startsWith("Bearer ") && it.expiresAt > now() }
            ?: throw error(401, "invalid_token")
        return value to token
    }

    private fun userAccount(exchange: HttpExchange): Account =
        accounts[bearer(exchange).second.subject] ?: throw error(403, "forbidden", "Not a user token")

    private fun redirect(exchange: HttpExchange, uri: String, params: Map<String, String?>): Nothing {
        val query = params.filterValues { it != null }.entries.joinToString("&") {
            it.key + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        exchange.responseHeaders.set("Location", uri + (if ('?' in uri) "&" else "?") + query)
        throw HttpError(302, JSONObject())
    }

    /** The browser's part of the authorization request: the signed-in user agrees, and the browser is sent back with a code. */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>): Nothing {
        val redirectUri = query["redirect_uri"] ?: throw error(400, "invalid_request", "redirect_uri missing")
        val clientId = query["client_id"] ?: throw error(400, "invalid_request", "client_id missing")
        val state = query["state"]
        val responseType = query["response_type"]
        if (responseType != "device_code") {
            redirect(exchange, redirectUri, mapOf("error" to "unsupported_response_type", "state" to state))
        }
        val accountId = browserAccountId?.takeIf { it in accounts }
            ?: redirect(exchange, redirectUri, mapOf("error" to "access_denied", "error_description" to "No user signed in", "state" to state))
        val challenge = query["code_challenge"]
        if (challenge != null && query["code_challenge_method"] != "S256") {
            redirect(exchange, redirectUri, mapOf("error" to "invalid_request", "error_description" to "S256 only", "state" to state))
        }
        val code = newSecret()
        grants[code] = Grant(clientId, now() + CODE_LIFETIME_S * 1000, redirectUri, challenge, query["device_id"], accountId)
        redirect(exchange, redirectUri, mapOf(responseType to code, "state" to state))
    }

    private fun deviceAuthorization(exchange: HttpExchange, form: Map<String, String>): JSONObject {
        val clientId = form["client_id"]?.takeIf { it.isNotEmpty() } ?: throw error(400, "invalid_client")
        val deviceCode = newSecret()
        val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString("")
        grants[deviceCode] = Grant(clientId, now() + CODE_LIFETIME_S * 1000, userCode = userCode, interval = POLL_INTERVAL_S)
        val verificationUri = "http://" + exchange.requestHeaders.getFirst("Host") + "/device"
        return JSONObject().put("device_code", deviceCode).put("user_code", userCode)
            .put("verification_uri", verificationUri).put("verification_uri_complete", "$verificationUri?user_code=$userCode")
            .put("expires_in", CODE_LIFETIME_S).put("interval", POLL_INTERVAL_S)
    }

    private fun invalidGrant(description: String) =
        HttpError(400, JSONObject().put("error", "invalid_grant").put("error_description", description).put("timestamp", now()))

    private fun token(exchange: HttpExchange, form: Map<String, String>): JSONObject {
        val authority = exchange.requestHeaders.getFirst("Host")
        return when (form["grant_type"]) {
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val code = form["device_code"].orEmpty()
                val clientId = form["client_id"].orEmpty()
                val board = form["client_secret"]?.let { verifyBoardJwt(it, authority) { s -> invalidGrant(s) } }
                board?.let { throttle(it.accountId) }
                val grant = grants[code]?.takeIf { it.clientId == clientId } ?: throw invalidGrant("Unknown code")
                if (grant.expiresAt <= now()) {
                    grants.remove(code)
                    throw error(400, "expired_token")
                }
                if (grant.userCode == null) {
                    // Issued by /oauth/auth to the board's browser: the board and the PKCE verifier must match.
                    if (board == null || (grant.deviceId != null && grant.deviceId != board.accountId)) throw error(401, "invalid_client")
                    if (form["redirect_uri"] != null && form["redirect_uri"] != grant.redirectUri) throw invalidGrant("redirect_uri mismatch")
                    val verifier = form["code_verifier"]
                    if (grant.challenge != null &&
                        (verifier == null || b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) != grant.challenge)
                    ) throw invalidGrant("code_verifier mismatch")
                } else {
                    val polledAt = now()
                    val tooSoon = polledAt - grant.lastPoll < grant.interval * 1000
                    grant.lastPoll = polledAt
                    if (tooSoon) throw error(403, "slow_down", "Polling too fast")
                    if (grant.accountId == null) throw error(428, "authorization_pending", "The user has not approved yet")
                }
                grants.remove(code)
                issue(grant.accountId!!, clientId).toJson()
            }
            "urn:ietf:params:oauth:grant-type:rfid-jwt-bearer" -> rfidToken(form["assertion"].orEmpty(), authority)
            else -> throw error(400, "unsupported_grant_type")
        }
    }

    private fun throttle(boardAccountId: String) {
        val recent = boardTokenRequests.getOrPut(boardAccountId) { mutableListOf() }
        recent.removeAll { it < now() - 60_000 }
        recent.add(now())
        if (recent.size > boardTokenRequestsPerMinute) {
            throw HttpError(403, JSONObject().put("error", JSONObject().put("code", "TOO_MANY_REQUESTS").put("message", "Try again later")))
        }
    }

    private class Jwt(val header: JSONObject, val payload: JSONObject, val signingInput: ByteArray, val signature: ByteArray)

    private fun parseJwt(text: String): Jwt {
        val parts = text.split(".")
        require(parts.size == 3) { "Not a JWT" }
        val decoder = Base64.getUrlDecoder()
        return Jwt(
            JSONObject(String(decoder.decode(parts[0]))), JSONObject(String(decoder.decode(parts[1]))),
            (parts[0] + "." + parts[1]).toByteArray(), decoder.decode(parts[2]),
        )
    }

    private fun verified(jwt: Jwt, algorithm: String, key: PublicKey): Boolean =
        runCatching {
            Signature.getInstance(algorithm).run {
                initVerify(key)
                update(jwt.signingInput)
                verify(jwt.signature)
            }
        }.getOrDefault(false)

    /** A JWT signed RS512 by a registered board; a clock too far from the server's is answered by clockError. */
    private fun verifyBoardJwt(text: String, authority: String, clockError: (String) -> HttpError): Board {
        val jwt = parseJwt(text)
        val board = boards.values.firstOrNull { it.kId == jwt.header.optString("kid") }
        if (board == null || jwt.header.optString("alg") != "RS512" || !verified(jwt, "SHA512withRSA", board.publicKey) ||
            jwt.payload.optString("iss") != board.accountId || jwt.payload.optString("aud") != authority
        ) throw error(401, "invalid_client", "Board assertion rejected")
        checkTimes(jwt, clockError)
        return board
    }

    private fun checkTimes(jwt: Jwt, clockError: (String) -> HttpError) {
        val nowS = now() / 1000
        val iat = jwt.payload.optLong("iat")
        if (iat > nowS + CLOCK_SKEW_S || iat < nowS - CLOCK_SKEW_S || jwt.payload.optLong("exp") <= nowS) {
            throw clockError("Clock might not be in sync")
        }
    }

    private fun accessDenied(message: String) =
        HttpError(403, JSONObject().put("error", JSONObject().put("code", "ACCESS_DENIED").put("message", message)))

    /** A tag's ES512 assertion; with a counter (cx) the previous counter (jti) must be the one on record. */
    private fun rfidToken(assertion: String, authority: String): JSONObject {
        val jwt = parseJwt(assertion)
        val key = tagKeys[jwt.header.optString("kid")]?.takeIf { it.active } ?: throw accessDenied("Unknown key")
        if (jwt.header.optString("alg") != "ES512" || !verified(jwt, "SHA512withECDSAinP1363Format", key.publicKey) ||
            jwt.payload.optString("iss") != key.accountId || jwt.payload.optString("aud") != authority
        ) throw accessDenied("Assertion rejected")
        checkTimes(jwt) { HttpError(400, JSONObject().put("timestamp", now())) }
        if (jwt.payload.has("cx")) {
            if (jwt.payload.optString("jti") != key.counter) throw accessDenied("Counter expectation failed")
            key.counter = jwt.payload.getString("cx")
        }
        return issue(key.accountId, "board.norletor.com").toJson()
    }

    /** Enrols a tag for the user: the board's RS512 request names the user; the answer is the tag's new EC key. */
    private fun registerTag(exchange: HttpExchange, account: Account, body: String): JSONObject {
        val authority = exchange.requestHeaders.getFirst("Host")
        val jwt = parseJwt(body)
        verifyBoardJwt(body, authority) { HttpError(400, JSONObject().put("error", JSONObject().put("timeStamp", now()))) }
        if (jwt.payload.optString("accountId") != account.id) throw error(403, "forbidden", "Request names another account")
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp521r1")) }.generateKeyPair()
        val keyId = KEY_ID_PREFIX + UUID.randomUUID()
        tagKeys[keyId] = TagKey(account.id, pair.public, jwt.payload.optString("cx").takeIf { it.isNotEmpty() })
        return JSONObject().put("keyId", keyId).put("privateKey", b64url(pair.private.encoded))
    }

    private fun userInfo(exchange: HttpExchange, account: Account, token: Token): JSONObject =
        JSONObject().put("id", account.id).put("email", account.email)
            .put("name", account.givenName + " " + account.familyName)
            .put("givenName", account.givenName).put("familyName", account.familyName)
            .put("externalIdentifier", account.email).put("externalIdentifierRealm", "local")
            .put("roles", JSONArray()).put("status", "Active")
            .put("picture", account.picture?.let { "http://" + exchange.requestHeaders.getFirst("Host") + "/pictures/" + account.id + ".png" })
            .put("lastLoggedInAt", account.lastLoggedInAt?.let(Utils::dateToUtcString) ?: "")
            .put("clientId", token.clientId).put("occupation", "").put("idps", JSONArray())

    /** A square picture of one colour, as PNG. */
    private fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also {
        val image = BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, PICTURE_SIZE, PICTURE_SIZE, IntArray(PICTURE_SIZE * PICTURE_SIZE) { rgb }, 0, PICTURE_SIZE)
        ImageIO.write(image, "png", it)
    }.toByteArray()

    private fun entitlements(account: Account): JSONObject {
        val list = JSONArray()
        account.features.forEachIndexed { i, feature ->
            val expiry = feature.expiry?.let(Utils::dateToUtcString) ?: ""
            list.put(
                JSONObject().put("entitlementId", account.id + "-" + i).put("usageEndDate", expiry).put("status", "OK")
                    .put("features", JSONArray().put(
                        JSONObject().put("featureName", feature.name).put("featureType", feature.type)
                            .put("featureExpiry", JSONObject().put("date", expiry).put("serverExpiryDate", expiry))
                    ))
            )
        }
        return JSONObject().put("entitlements", list)
    }
}
