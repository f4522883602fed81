// Stand-in for SmartIdBoardClientService of the board's command service (another app, not served): the board's own identity-server account, key and session.
package com.norletor.smartid.client

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.norletor.smartid.IAsyncListener
import com.norletor.smartid.ISmartIdBoardClientService
import idserver.IdentityServer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64

/**
 * On first use the board makes an RSA key pair and registers its public key with the identity
 * server stand-in, which gives it an account id and a key id (kId); the private key is handed out
 * as Base64 PKCS#8. Tokens come from the same server.
 */
class SmartIdBoardClientService : Service() {
    private class Account(val accountId: String, val kId: String, val keys: KeyPair)
    private class Session(val tokens: IdentityServer.Tokens, val issued: Long) {
        val expires = issued + tokens.expiresIn * 1000
    }

    private var account: Account? = null
    private var session: Session? = null

    private val binder = object : ISmartIdBoardClientService.Stub() {
        override fun getAccessToken(listener: IAsyncListener) = answer(listener) {
            val current = session?.takeIf { it.expires > System.currentTimeMillis() }
            (current ?: newSession(IdentityServer.issueBoardTokens(account().accountId))).tokens.accessToken
        }

        /** Replaces the given access token, which must be the board's current one, with a fresh one. */
        override fun refreshAccessToken(token: String?, listener: IAsyncListener) = answer(listener) {
            val current = session?.takeIf { it.tokens.accessToken == token } ?: throw IllegalArgumentException("Unknown token")
            newSession(IdentityServer.refresh(current.tokens.refreshToken)).tokens.accessToken
        }

        override fun getAccountId(listener: IAsyncListener) = answer(listener) { account().accountId }

        override fun getKId(listener: IAsyncListener) = answer(listener) { account().kId }

        override fun getPrivateKey(listener: IAsyncListener) = answer(listener) {
            Base64.getEncoder().encodeToString(account().keys.private.encoded)
        }

        override fun deleteAccount(listener: IAsyncListener) = answer(listener) {
            val deleted = account ?: throw IllegalStateException("No account")
            forget()
            deleted.accountId
        }

        /** Drops the session; the account stays and signs in again when asked for a token. */
        override fun resetAccount() = synchronized(this@SmartIdBoardClientService) { session = null }

        override fun invalidateAndDeleteAccount() = synchronized(this@SmartIdBoardClientService) { forget() }

        override fun getDebugDisplayProperties(): Bundle = synchronized(this@SmartIdBoardClientService) {
            Bundle().apply {
                putString("token", session?.tokens?.accessToken)
                putString("accountId", account?.accountId)
                putLong("issueTime", session?.issued ?: 0L)
                putLong("expireTime", session?.expires ?: 0L)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private fun answer(listener: IAsyncListener, work: () -> String) {
        val result = try {
            synchronized(this) { work() }
        } catch (e: Exception) {
            listener.onError(e.message ?: e.toString())
            return
        }
        listener.onSuccess(result)
    }

    private fun account(): Account = account ?: run {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val (accountId, kId) = IdentityServer.registerBoard(keys.public)
        Account(accountId, kId, keys).also { account = it }
    }

    private fun newSession(tokens: IdentityServer.Tokens?): Session =
        Session(tokens ?: throw IllegalStateException("The identity server refused the board"), System.currentTimeMillis())
            .also { session = it }

    private fun forget() {
        account?.let { IdentityServer.delete(it.accountId) }
        account = null
        session = null
    }
}
